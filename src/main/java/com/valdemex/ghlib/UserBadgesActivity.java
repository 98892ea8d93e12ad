/*
 * Shows one user's badges of a single type as a list. onResume reads the "uid" and "badgeType"
 * extras and picks the badge source: the signed-in user's own badges from the application object,
 * or else a friend's or cached user's badges. It copies the badges of the requested type into the
 * shared badges list, sorts them either newest date first or by descending data value, and tells
 * the adapter to redraw. MyAdapter reads that same list by position and fills each row, by badge
 * type, with header text, detail text, a flag or club logo, and a medal image. If the application
 * object is not initiated, both lifecycle methods relaunch the app's launch activity instead.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.valdemex.ghlib.R.drawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity for the badges per type.
 * 
 */
public class UserBadgesActivity extends Activity {

	/**
	 * Application object that holds the signed-in user's ID and badges, cached users, friends,
	 * leagues and badge categories. onResume reads it, and so does every row built by MyAdapter.
	 */
	public GroundhopperApplication delegate;

	/**
	 * Set from the "uid" extra on each resume and compared case-insensitively with the signed-in
	 * user's ID.
	 */
	private String userID = "";
	/**
	 * True when the listed badges belong to the signed-in user; reassigned on every resume that
	 * has extras.
	 */
	private Boolean ownBadges = false;
	/**
	 * Badge type taken from the "badgeType" extra; it both filters the badges and chooses the sort
	 * order.
	 */
	private int requestBadgeType;

	private ListView badgeList;
	/**
	 * Filtered and sorted badges for the current type. The adapter indexes this list directly, so
	 * it must be refilled before notifyDataSetChanged is called.
	 */
	private ArrayList<Badge> badges;
	private MyAdapter mAdapter;
	
	/**
	 * Looked up on each resume for another user's ID. When the friend entry is non-null, its
	 * badges take precedence over the cached user's.
	 */
	User u;
	Friend f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userbadges);

		delegate = (GroundhopperApplication) getApplicationContext();

		// When the application object is not initiated, the app restarts from its launch activity
		// with CLEAR_TOP, which drops the activities above it, and this screen is closed.
		if (delegate == null || (!delegate.initiated)) {
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		badgeList = (ListView) this.findViewById(R.id.badgelist);
		badges = new ArrayList<Badge>();
		mAdapter = new MyAdapter();
		// The adapter is bound to the still-empty list here; onResume fills it.
		badgeList.setAdapter(mAdapter);

		ownBadges = false;
		// Row taps are received but trigger nothing, because the listener body is empty.
		badgeList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		super.onResume();

		// Same guard as in onCreate, repeated because onResume runs again every time the screen
		// returns.
		if (delegate == null || (!delegate.initiated)) {
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

		} else {

			// Cleared first so that repeated resumes do not stack duplicate badges.
			badges.clear();
			
			ArrayList<Badge> bd = null;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				userID = extras.getString("uid");
				// The signed-in user sees the application's own badge list. Any other user's
				// badges come from the friend entry when one exists, and otherwise from the cached
				// user.
				if (userID.equalsIgnoreCase(delegate.gUserDBID)) {
					ownBadges = true;
					bd = delegate.badges;
				} else {
					ownBadges = false;
					u = delegate.cachedUser(userID);
					f = delegate.userIsFriend(userID);
					if (f != null) bd = f.badges;
					else bd = u.badges;
				}
				requestBadgeType = extras.getInt("badgeType");
				Log.v("grnd", "requestBadgeType = " + requestBadgeType);
			}

			// Keeps the badges whose type equals the requested one. A request for home-team club
			// badges also pulls in away-team club badges. For example, requesting kClubBadgeHT
			// over badges of types kClubBadgeHT, kClubBadgeAT and kGroundBadge keeps the first
			// two.
			for (Badge b : bd) {
				if (b.type == requestBadgeType)
					badges.add(b);
				if ((b.type == GroundhopperApplication.kClubBadgeAT) && (requestBadgeType == GroundhopperApplication.kClubBadgeHT))
					badges.add(b);
			}

			Log.v("grnd", "Got " + badges.size() + " badges of this type");

			// Ground anniversary, match and home-team club lists sort by data value; the home-team
			// club case also covers the away-team badges added above. Every other type sorts by
			// date.
			Boolean sortByDate = true;

			if (requestBadgeType == GroundhopperApplication.kGroundAnniversaryBadge) sortByDate = false;
			if (requestBadgeType == GroundhopperApplication.kMatchBadge) sortByDate = false;
			if (requestBadgeType == GroundhopperApplication.kClubBadgeHT) sortByDate = false;

			if (sortByDate)
				Collections.sort(badges, new CompareBadgeDates());
			else
				Collections.sort(badges, new CompareBadgeData());

			mAdapter.notifyDataSetChanged();
			// Zero for both animation ids turns off the transition animation.
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Newest first: the natural date comparison is negated, so a later date sorts before an
	 * earlier one.
	 */
	protected class CompareBadgeDates implements Comparator<Badge> {
		public int compare(Badge b1, Badge b2) {
			return b1.date.compareTo(b2.date) * -1;
		}
	}

	/**
	 * Orders badges by data, largest first. For example, data values 5, 12 and 8 come out as 12,
	 * 8, 5. Equal values return 0, and because Collections.sort is stable they keep their filtered
	 * order.
	 */
	protected class CompareBadgeData implements Comparator<Badge> {
		public int compare(Badge b1, Badge b2) {
			long i1 = b1.data;
			long i2 = b2.data;
			if (i1 < i2)
				return 1;
			else if (i1 > i2)
				return -1;
			else
				return 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Shows the text in a dialog built from the msgdialog layout, then hands the dialog over so it
	 * is dismissed two seconds later.
	 */
	private void showMsg(String s) {
		final Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}

	private void delayRemoveDialog(final Dialog d) {
		// A no-argument Handler binds to the calling thread's looper, so this must run on the UI
		// thread; the Runnable dismisses the dialog after 2000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}

	/**
	 * Serves rows straight from the badges list, so its count tracks that list and each item id is
	 * simply the position.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return badges.size();
		}

		/**
		 * Items are not served through here; getView reads the badges list directly.
		 */
		public String getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so any view a branch below leaves alone keeps
			// the layout's default visibility and image.
			View row = mInflater.inflate(R.layout.badgecell, parent, false);

			TextView badgeHeader = (TextView) row.findViewById(R.id.badgeHeader);
			FetchableImageView clubLogo = (FetchableImageView) row.findViewById(R.id.clblogo);
			ImageView flag = (ImageView) row.findViewById(R.id.flagg);
			TextView badgeDetail = (TextView) row.findViewById(R.id.badgeDetail);
			FetchableImageView medal = (FetchableImageView) row.findViewById(R.id.medal);
			TextView dateLabel = (TextView) row.findViewById(R.id.dateLabel);
			TextView matchLabel = (TextView) row.findViewById(R.id.matchLabel);
			TextView groundLabel = (TextView) row.findViewById(R.id.groundLabel);

			Badge b = badges.get(position);

			// Date, match line and ground label are common to every badge type. Each team name
			// falls back to the stored name string when no team object is attached to the match.
			dateLabel.setText(delegate.dateAsString(b.date));
			Match m = b.match;

			String htname, atname;

			if (m.homeTeam != null)
				htname = m.homeTeam.name;
			else
				htname = m.homeTeamName;

			if (m.awayTeam != null)
				atname = m.awayTeam.name;
			else
				atname = m.awayTeamName;

			matchLabel.setText(htname + " - " + atname);

			groundLabel.setText(m.ground.name);

			// League completion badge. Both exclamation marks are stripped from the icomplete text
			// to make the header, the detail is the league name, and data holds the league id used
			// to find the country flag.
			if (b.type == GroundhopperApplication.kCompleteBadge) {
				clubLogo.setVisibility(View.INVISIBLE);
				flag.setVisibility(View.VISIBLE);
				String ht = (String) getResources().getText(
						R.string.icomplete);
				ht = ht.replace("!", "");
				badgeHeader.setText(ht.replace("¡", "").toUpperCase());
				badgeDetail.setText(b.leagueName.toUpperCase());

				// The numeric data is turned into the string key of the leagues map. If no league
				// is found, the raw id is shown as the detail and the flag is left unset.
				String lid = "" + b.data;
				League l = delegate.leagues.get(lid);

				if (l != null) {
					Country ct = l.pCountry;
					// Flag drawables are found by name through reflection on R.drawable, so
					// country dbID 47 gives field c47. A missing field throws inside the try,
					// drawableId stays -1 and the flag image is left as it was.
					String imgName = "c" + ct.dbID;
					int drawableId = -1;
					try {
						Class<drawable> res = R.drawable.class;
						Field field = res.getField(imgName);
						drawableId = field.getInt(null);
					} catch (Exception e) {
					}
					if (drawableId > -1)
						flag.setImageResource(drawableId);
				} else {
					badgeDetail.setText(lid);
				}

				// The fixed medal drawable is looked up the same way; a missing field leaves the
				// medal unchanged.
				int drawableId = -1;
				String imgName = "badgeleague";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kCountryBadge) {
				// Country badge. The %%% placeholder in the header text becomes the data value, so
				// data 12 puts 12 into the uppercase header, and the flag and detail come from the
				// match ground's country.
				clubLogo.setVisibility(View.INVISIBLE);
				flag.setVisibility(View.VISIBLE);

				String ht = (String) getResources().getText(
						R.string.icountry);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Country ct = b.match.ground.pCountry;

				badgeDetail.setText(ct.name.toUpperCase());

				String imgName = "c" + ct.dbID;
				int drawableId = -1;
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					flag.setImageResource(drawableId);

				drawableId = -1;
				imgName = "badgecountry";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kGroundBadge) {
				// Ground badge. It follows the country layout, but the detail is the ground's name
				// and the medal drawable is its own.
				clubLogo.setVisibility(View.INVISIBLE);
				flag.setVisibility(View.VISIBLE);
				String ht = (String) getResources().getText(
						R.string.iground);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Country ct = b.match.ground.pCountry;

				badgeDetail.setText(b.match.ground.name.toUpperCase());

				String imgName = "c" + ct.dbID;
				int drawableId = -1;
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					flag.setImageResource(drawableId);

				drawableId = -1;
				imgName = "badgeground";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kMatchBadge) {
				// Match badges reuse the ground-badge layout with the imatches text and their own
				// medal.
				clubLogo.setVisibility(View.INVISIBLE);
				flag.setVisibility(View.VISIBLE);
				String ht = (String) getResources().getText(
						R.string.imatches);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Country ct = b.match.ground.pCountry;

				badgeDetail.setText(b.match.ground.name.toUpperCase());

				String imgName = "c" + ct.dbID;
				int drawableId = -1;
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					flag.setImageResource(drawableId);

				drawableId = -1;
				imgName = "badgematch";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kGroundAnniversaryBadge) {
				// Ground-anniversary badges reuse the same layout with the igroundanniv text and
				// medal.
				clubLogo.setVisibility(View.INVISIBLE);
				flag.setVisibility(View.VISIBLE);
				String ht = (String) getResources().getText(
						R.string.igroundanniv);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Country ct = b.match.ground.pCountry;

				badgeDetail.setText(b.match.ground.name.toUpperCase());

				String imgName = "c" + ct.dbID;
				int drawableId = -1;
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					flag.setImageResource(drawableId);

				drawableId = -1;
				imgName = "badgegroundanniv";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kClubBadgeHT) { // home team

				// Home-team club badge. The club is the match's home team, and the header count
				// again comes from data through the %%% placeholder.
				String ht = (String) getResources().getText(
						R.string.iclub);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Club c = b.match.homeTeam;
				badgeDetail.setText(c.name.toUpperCase());

				// National teams show the flag of the country returned by getNKCountry. Other
				// clubs show a remote logo whose URL ends in the club's dbID plus .png, fetched by
				// the FetchableImageView.
				if (c.nationalTeam) {
					clubLogo.setVisibility(View.INVISIBLE);
					flag.setVisibility(View.VISIBLE);
					Country ct = delegate.getNKCountry(c.nk);
					String imgName = "c" + ct.dbID;
					int drawableId = -1;
					try {
						Class<drawable> res = R.drawable.class;
						Field field = res.getField(imgName);
						drawableId = field.getInt(null);
					} catch (Exception e) {
					}
					if (drawableId > -1)
						flag.setImageResource(drawableId);
				} else {
					clubLogo.setVisibility(View.VISIBLE);
					flag.setVisibility(View.INVISIBLE);
					String logoURL = "https://storage.googleapis.com/ghlogos/"
							+ c.dbID + ".png";
					clubLogo.setImage(logoURL);
				}

				int drawableId = -1;
				String imgName = "badgeclub";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else if (b.type == GroundhopperApplication.kClubBadgeAT) { // away team

				// Away-team variant: identical except that the club comes from the away team.
				// These rows appear in lists requested for home-team club badges.
				String ht = (String) getResources().getText(
						R.string.iclub);
				ht = ht.replace("!", "");
				ht = ht.replace("¡", "");
				badgeHeader.setText(ht.replace("%%%", "" + b.data)
						.toUpperCase());

				Club c = b.match.awayTeam;
				badgeDetail.setText(c.name.toUpperCase());

				if (c.nationalTeam) {
					clubLogo.setVisibility(View.INVISIBLE);
					flag.setVisibility(View.VISIBLE);
					Country ct = delegate.getNKCountry(c.nk);
					String imgName = "c" + ct.dbID;
					int drawableId = -1;
					try {
						Class<drawable> res = R.drawable.class;
						Field field = res.getField(imgName);
						drawableId = field.getInt(null);
					} catch (Exception e) {
					}
					if (drawableId > -1)
						flag.setImageResource(drawableId);
				} else {
					clubLogo.setVisibility(View.VISIBLE);
					flag.setVisibility(View.INVISIBLE);
					String logoURL = "https://storage.googleapis.com/ghlogos/"
							+ c.dbID + ".png";
					clubLogo.setImage(logoURL);
				}

				int drawableId = -1;
				String imgName = "badgeclub";
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					medal.setImageResource(drawableId);

			} else {

				// Any other type: the header comes from the badge category the application returns
				// for this type, and the detail from the badge's own text.
				Badge bc = delegate.getBadgeCategoryForType(b.type);
				badgeHeader.setText(bc.txt.toUpperCase());
				badgeDetail.setText(b.txt.toUpperCase());

				Ground g = b.match.ground;
				Country ct = g.pCountry;
				String imgName = "c" + ct.dbID;
				int drawableId = -1;
				try {
					Class<drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1)
					flag.setImageResource(drawableId);

				// The medal image is fetched from a remote file named after the type number, so
				// type 9 ends in b9.png.
				String url = "https://storage.googleapis.com/ghlogos/b"
						+ b.type + ".png";
				medal.setImage(url);

			}

			return row;
		}
	}

}
