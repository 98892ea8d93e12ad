/*
 * Builds a badge card for the application's selected match and shares a picture of it through the
 * system share chooser. onCreate inflates the layout, looks up the views, sets up the Facebook
 * callback manager and share dialog, and wires the share button. onResume reads the "sharetype"
 * extra and fills the header, name, flag and background for that badge type, resolving bundled
 * drawables by name through reflection on R.drawable. A click on the share button renders
 * shareFrame to a bitmap with getViewBitmap, writes it as a PNG file and hands a FileProvider URI
 * for it to the chooser. onActivityResult passes results on to the callback manager.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ShareActivity extends Activity {
	
	/**
	 * Application object holding shared state; onResume reads selectedMatch from it to fill every
	 * badge.
	 */
	private GroundhopperApplication delegate;
	
	/**
	 * Badge background: a bundled small-badge drawable for the fixed badge types, or a remote
	 * image for data-driven badges.
	 */
	private FetchableImageView canvas;
	private ImageView ghlogo;
	private LinearLayout badgeText;
	private TextView tvHeader;
	private TextView tvLeague;
	/**
	 * Shows a country flag drawable, or for a club that is not a national team a logo loaded from
	 * a remote URL.
	 */
	private FetchableImageView ivFlag;
	private LinearLayout fbButton;
	
	/**
	 * The view whose rendered pixels become the shared image, so only what sits inside it appears
	 * in the share.
	 */
	private RelativeLayout shareFrame;
	
	//Facebook stuff
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException, so both window settings come first.
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share);
		
		
		// This cast only succeeds if the manifest declares GroundhopperApplication as the
		// application class.
		this.delegate = (GroundhopperApplication) this.getApplicationContext();
		
		this.canvas = (FetchableImageView) this.findViewById(R.id.canvas);
		this.ghlogo = (ImageView) this.findViewById(R.id.badgeghlogo);
		this.badgeText = (LinearLayout) this.findViewById(R.id.badgetext);
		this.tvHeader = (TextView) this.findViewById(R.id.headingtext);
		this.tvLeague = (TextView) this.findViewById(R.id.leaguename);
		this.ivFlag = (FetchableImageView) this.findViewById(R.id.flag);
		this.fbButton = (LinearLayout) this.findViewById(R.id.shareicon);
		
		this.shareFrame = (RelativeLayout) this.findViewById(R.id.shareframe);
		
		//Facebook stuff
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		// Receives the activity results forwarded in onActivityResult.
		this.callbackManager = CallbackManager.Factory.create();
		this.shareDialog = new ShareDialog(this);

		
		fbButton.setOnClickListener(fbClick);

	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Filling the views here rather than in onCreate rebuilds the card each time the activity
		// returns to the foreground; with no extras the views keep their layout defaults.
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			// getInt gives 0 when the key is missing, which then falls through to the data-driven
			// branch unless 0 matches one of the badge constants.
			int shareType = extras.getInt("sharetype");
			
			// The logo stays hidden for every fixed badge type; only the final data-driven branch
			// shows it again.
			this.ghlogo.setVisibility(View.INVISIBLE);
			
			if (shareType == GroundhopperApplication.kCompleteBadge) {
				tvHeader.setText(this.getResources().getText(R.string.icomplete));
				
				Match thisMatch = this.delegate.selectedMatch;
				League l = thisMatch.badgeCompleteLeague;
				
				String s = l.name;
				s = s.toUpperCase();
				
				tvLeague.setText(s);
				
				
				// The flag is a drawable field named "c" plus the country's dbID, so a dbID of 45
				// looks up R.drawable.c45; if no such field exists getField throws, the exception
				// is swallowed, ac stays -1 and the flag keeps its previous image.
				String imgName = "c" + l.pCountry.dbID;
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				// The background drawable is found by the same reflective lookup, with the same
				// skip-on-missing behaviour.
				imgName = "badgeleaguesmall";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}

				
			} else if (shareType == GroundhopperApplication.kCountryBadge) {
				String s = (String) getResources().getText(R.string.icountry);
				// The "%%%" placeholder in the string resource is replaced with the count, so with
				// badgeCountries 12 the header shows 12 where the placeholder was.
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeCountries);
				tvHeader.setText(s);
				
				Match thisMatch = this.delegate.selectedMatch;
				// For this badge the name and flag come from the country of the match's ground,
				// not from either team.
				Country c = thisMatch.ground.pCountry;
				
				tvLeague.setText(c.name.toUpperCase());

				
				String imgName = "c" + c.dbID;
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgecountrysmall";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
				
				
			} else if (shareType == GroundhopperApplication.kMatchBadge) {
				String s = (String) getResources().getText(R.string.imatches);
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeMatchVisits);
				tvHeader.setText(s);

				Match thisMatch = this.delegate.selectedMatch;
				Country c = thisMatch.ground.pCountry;
				
				tvLeague.setText(c.name.toUpperCase());


				
				String imgName = "c" + c.dbID;
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgematchsmall";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
				
			} else if (shareType == GroundhopperApplication.kGroundAnniversaryBadge) {
				Match thisMatch = this.delegate.selectedMatch;
				
				String s = (String) getResources().getText(R.string.igroundanniv);
				Ground g = thisMatch.ground;
				
				// Same placeholder rule, filled with the ground's anniversary visit count.
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeGroundAnniversaryVisits);
				tvHeader.setText(s);
				

				tvLeague.setText(g.name.toUpperCase());
				
				String imgName = "c" + g.pCountry.dbID;
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgegroundannivsmall";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
			

			} else if (shareType == GroundhopperApplication.kGroundBadge) {
				String s = (String) getResources().getText(R.string.iground);
				Ground g = this.delegate.selectedMatch.ground;
				

				
				// Filled with the match's badgeGrounds count.
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeGrounds);
				tvHeader.setText(s);
				
				tvLeague.setText(g.name.toUpperCase());
				
				
				String imgName = "c" + g.pCountry.dbID;
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgegroundsmall";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
			
				
				
			} else if (shareType == GroundhopperApplication.kClubBadgeHT) {
				String s = (String) getResources().getText(R.string.iclub);
				Club c = this.delegate.selectedMatch.homeTeam;
				
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeHTMatches);
				tvHeader.setText(s);
				

				tvLeague.setText(c.name.toUpperCase());


				// A national team has no club logo, so its nk code is mapped through getNKCountry
				// to a Country and that country's flag drawable is used; any other club gets a
				// remote PNG named after its dbID.
				if (c.nationalTeam) {
					Country ct = this.delegate.getNKCountry(c.nk);
					
					String imgName = "c" + ct.dbID;
					int ac = -1;
					try {
						Class<?> res = R.drawable.class;
						Field field = res.getField(imgName);
						ac = field.getInt(null);
					} catch (Exception e) {
					}
					if (ac>-1) {
						ivFlag.setImageResource(ac);
					}
				} else {
					String logoURL = "https://storage.googleapis.com/ghlogos/"+c.dbID+".png";
					ivFlag.setImage(logoURL);
				}
				String imgName = "badgeclubsmall";
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
				
			} else if (shareType == GroundhopperApplication.kClubBadgeAT) {
				String s = (String) getResources().getText(R.string.iclub);
				// Same as the home-team case but using the away team and its badgeATMatches count.
				Club c = this.delegate.selectedMatch.awayTeam;
				
				s=s.replace("%%%", ""+this.delegate.selectedMatch.badgeATMatches);
				tvHeader.setText(s);
				

				tvLeague.setText(c.name.toUpperCase());


				if (c.nationalTeam) {
					Country ct = this.delegate.getNKCountry(c.nk);
					
					String imgName = "c" + ct.dbID;
					int ac = -1;
					try {
						Class<?> res = R.drawable.class;
						Field field = res.getField(imgName);
						ac = field.getInt(null);
					} catch (Exception e) {
					}
					if (ac>-1) {
						ivFlag.setImageResource(ac);
					}
				} else {
					String logoURL = "https://storage.googleapis.com/ghlogos/"+c.dbID+".png";
					ivFlag.setImage(logoURL);
				}
				String imgName = "badgeclubsmall";
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
				
			} else if (shareType == GroundhopperApplication.kThe92Badge) {
				tvHeader.setText(this.getResources().getText(R.string.icomplete92));
				// Fixed label rather than data from the match; it is uppercased to match the other
				// branches.
				String s = "The 92";
				s = s.toUpperCase();
				
				tvLeague.setText(s);
				
				
				// The flag drawable name is fixed here instead of being built from a country's
				// dbID.
				String imgName = "c2001";
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgethe92small";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
			} else if (shareType == GroundhopperApplication.kThe42Badge) {
				tvHeader.setText(this.getResources().getText(R.string.icomplete42));
				String s = "The 42";
				s = s.toUpperCase();
				
				tvLeague.setText(s);
				
				
				String imgName = "c37008";
				int ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					ivFlag.setImageResource(ac);
				}
				imgName = "badgethe42small";
				ac = -1;
				try {
					Class<?> res = R.drawable.class;
					Field field = res.getField(imgName);
					ac = field.getInt(null);
				} catch (Exception e) {
				}
				if (ac>-1) {
					canvas.setImageResource(ac);
				}
			} else {
				// Any other shareType is treated as a data-driven badge: the first entry in
				// selectedMatch.badges whose type equals shareType supplies the text, and the logo
				// is shown again.
				this.ghlogo.setVisibility(View.VISIBLE);
				Badge thisBadge = null;
				for (Badge b : this.delegate.selectedMatch.badges) {
					if (b.type == shareType) {
						thisBadge = b;
						break;
					}
				}
				
				// If no badge has this type, the views keep their previous content apart from the
				// now visible logo.
				if (thisBadge != null) {
					// Set coloured background image
					String url = "https://storage.googleapis.com/ghlogos/b" + shareType + ".png";
					canvas.setImage(url);
					
					// The text elements
					tvHeader.setText(thisBadge.header);
					
					tvLeague.setText(thisBadge.txt.toUpperCase());
					

					// The country logo
					Country ct;
					// An icon of "g" in any case takes the flag from the ground's country;
					// anything else takes it from the home team, with national teams mapped
					// through getNKCountry.
					if (thisBadge.icon.equalsIgnoreCase("g")) {
						Ground g = this.delegate.selectedMatch.ground;
						ct = g.pCountry;
					} else {
						Club c = this.delegate.selectedMatch.homeTeam;
						if (c.nationalTeam) {
							ct = this.delegate.getNKCountry(c.nk);
						} else {
							ct = c.pCountry;
						}
					}
					String imgName = "c" + ct.dbID;
					int ac = -1;
					try {
						Class<?> res = R.drawable.class;
						Field field = res.getField(imgName);
						ac = field.getInt(null);
					} catch (Exception e) {
					}
					if (ac>-1) {
						ivFlag.setImageResource(ac);
					}
					
				}
			}
			
		}
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait whenever a configuration change is delivered here; this callback only
		// runs for changes the manifest lists in configChanges.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	
	// Facebook stuff
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets Facebook SDK flows started from this activity receive their results.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	View.OnClickListener fbClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareOnFacebook();
		}
	};
	
	
	private void shareOnFacebook() {
		// getViewBitmap returns null when the drawing cache cannot be built; the share is then
		// dropped without feedback.
		Bitmap icon = getViewBitmap(shareFrame);
		if (icon == null) return;
		
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		
		
		//Write file
		String mFilename = Environment.getExternalStorageDirectory().getPath() + File.separator + "tmpfile.png";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		icon.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		
		File f = new File(mFilename);
		try {
			// createNewFile returns false when the file already exists, and the FileOutputStream
			// then truncates it, so the old image is replaced.
			f.createNewFile();
		
			//write the bytes in file
			FileOutputStream fo = new FileOutputStream(f);
			// The finally block closes the stream even when the write throws.
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The authority must match a FileProvider declared in the manifest whose paths cover this
		// file, otherwise getUriForFile throws IllegalArgumentException.
		Uri fileUri = FileProvider.getUriForFile(ShareActivity.this, "com.myfileprovider", new File(mFilename));
		
		
		// Without this grant the app chosen from the chooser could not read the content URI.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
		String s = (String) getResources().getText(R.string.share);
		startActivity(Intent.createChooser(shareIntent, s));
	}
	
	
	
	/**
	 * Converts density-independent pixels to pixels for this display and truncates; for example
	 * 10.5 dp at density 1.5 gives 15.75, returned as 15.
	 */
	private int diptopix(float d) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, metrics);
		return (int) px;
	}
	
	
	/**
	 * Snapshots a view through its drawing cache, copies the result, then puts back the view's
	 * caching settings.
	 */
	private Bitmap getViewBitmap(View v) {
		Bitmap bitmap = null;
		
		// Clearing focus and pressed state keeps highlight drawables out of the snapshot.
		v.clearFocus();
		v.setPressed(false);
		
		// Saved so the view's own caching preference can be restored at the end.
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		
		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		
		// A cache left from before may have been drawn over the old background color, so it is
		// destroyed to force a rebuild on a transparent background.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			Log.e("grnd", "failed getViewBitmap(" + v + ")", new RuntimeException());
			return null;
		}
		
		// A copy is needed because destroyDrawingCache below releases the cache bitmap that the
		// view owns.
		bitmap = Bitmap.createBitmap(cacheBitmap);
		
		// Restore the view
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		
		return bitmap;
	}
}
