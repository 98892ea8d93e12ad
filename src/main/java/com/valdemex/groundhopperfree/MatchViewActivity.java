/*
 * Shows the details of the match held in the application object's selectedMatch. The screen has a
 * header with the ground photo, the ground name and its visit count, a date label, an optional
 * play button, and a fixed five-row list. The bar button either registers the match or deletes the
 * user's visit, each after a confirm dialog, through SaveMatchTask or DeleteMatchTask. Tapping row
 * 4 runs CheckAttendanceTask in two stages: the first fetches only a count, the second fetches the
 * list of other users. Each task posts form fields on a background thread and passes the reply
 * string to a process method on the UI thread. That method updates the shared match and ground
 * objects and refreshes the list, and the flags egenKamp and paaKamp read in onResume choose the
 * labels, the endpoints and the IDs sent.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.BadgeActivity;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.WikipediaActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no match data of its own: selectedMatch, selectedGround and the user's gUserDBID and
 * gUserSID all live on the GroundhopperApplication, so changes made here are seen by the other
 * screens that read it.
 */
public class MatchViewActivity extends Activity {
    private MyAdapter mAdapter;	
  	private static final int MENU_ADDMATCH = 0;
  	private ListView matchTable;
  	private LinearLayout wholeView, groundHeader;
  	private ImageView gPhotoView, playButton;
  	private TextView headerText, creditLabel;
  	private RelativeLayout creditView;
  	private Bitmap groundImage;
	/**
	 * gotImageFromServer becomes true only when imageLoaded receives a bitmap, and onDestroy
	 * recycles that bitmap only in that case. egenKamp has no initial value and is set from the EK
	 * extra in onResume. paaKamp starts false and is only ever switched to true.
	 */
	private Boolean gotImageFromServer = false, egenKamp, paaKamp = false;
	/**
	 * One progress dialog is shared by the save, delete and attendance requests. Each request
	 * creates a new one, and the matching process method dismisses whichever is current.
	 */
	private ProgressDialog pd;
	private View andreRad;
	private Button barButton;
	CallbackManager callbackManager;
	private Profile fbProfile;
	private GroundhopperApplication delegate;
	/**
	 * Copied from the ground's visited count each time updateContent runs.
	 */
	private int numberOfVisits;
	/**
	 * Replaced with a new loader, built with this activity, on every updateContent call.
	 */
	private ImageLoader imgLoader;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.matchviewvideo);

  	    delegate = (GroundhopperApplication) getApplicationContext();
	    
	    // When the application has not finished its start-up, the package's launch activity is
	    // restarted with CLEAR_TOP and this one is finished. onResume repeats the initiated check.
	    if (delegate == null || delegate.initiated == false) {
        	Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	finish();
	    }

	    wholeView = (LinearLayout) findViewById(R.id.groundbg);
        
        barButton = (Button) findViewById(R.id.barbutton);
        barButton.setTextColor(Color.WHITE);
        barButton.setText(getResources().getText(R.string.delete));
		barButton.setOnClickListener(done);
		headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(getResources().getText(R.string.matchdetails));
	    
      	groundHeader = (LinearLayout) findViewById(R.id.groundheader);	
  	    gPhotoView = (ImageView) findViewById(R.id.gphoto);
  	    creditView = (RelativeLayout) findViewById(R.id.creditView);
  	    creditLabel = (TextView) findViewById(R.id.creditlabel);
  	    playButton = (ImageView) findViewById(R.id.playbutton);
  	    playButton.setOnClickListener(playVideo);
        // The photo spans the full screen width reported by the application object.
        gPhotoView.getLayoutParams().width = delegate.screenWidth;
        // The height is 0.625 of the width, a 16:10 frame, so a 1080 px wide screen gives
        // round(675.0) = 675 px.
        gPhotoView.getLayoutParams().height = (int) Math.round(delegate.screenWidth * 0.625);
        gPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
  	    matchTable = (ListView) findViewById(R.id.matchTable);
  	    mAdapter = new MyAdapter();
  	    matchTable.setAdapter(mAdapter);
  	    
  	    //Initialize the Facebook SDK
  	    FacebookSdk.sdkInitialize(getApplicationContext());
  	    
  	    // Results from Facebook SDK flows reach this manager through onActivityResult.
  	    callbackManager = CallbackManager.Factory.create();
  	    
        matchTable.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?>parent, View v, int position, long id) {
        		// Row 4 works in stages. The first tap asks only for the count. A later tap asks
        		// for the full list. After that, taps open UserListActivity, but only if the list
        		// is not empty.
        		if (position == 4) {
            		if (delegate.selectedMatch.checkedNumberOfOtherUsers == false) {
            			checkAttendance(true);
            		} else if (delegate.selectedMatch.checkedOtherUsers == false) {
            			checkAttendance(false);
            		} else if (delegate.selectedMatch.otherUsers.size() != 0) {
            			Intent intent = new Intent(MatchViewActivity.this, UserListActivity.class);
                    	startActivity(intent);
            		}
            	} else {
            		// The other rows open MatchActivity for editing, but only for the user's own
            		// visit (egenKamp) that is not marked searchMatchAlreadyRegistered.
            		// processSaveMatchResponse sets that mark after a save from this screen.
            		if (egenKamp == true && delegate.selectedMatch.searchMatchAlreadyRegistered == false) {
                		// These flags tell MatchActivity to edit an existing visit instead of
                		// creating one, at the match's own ground.
                		delegate.newVisit = false;
                		delegate.editPreviousVisit = true;
            			delegate.selectedGround = delegate.selectedMatch.ground;
            			Intent intent = new Intent(MatchViewActivity.this, MatchActivity.class);
        				startActivity(intent);
            		}
            	}
        	}
        });
    }
    
    /**
     * Every configuration change is answered by locking the screen to portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the Facebook SDK callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (delegate != null && delegate.initiated == true) {
    		playButton.setVisibility(View.INVISIBLE);
        	// The extras are read again on each resume, so the flags follow the intent that
        	// launched the screen.
        	Bundle extras = getIntent().getExtras();
         	if (extras != null) {
             	// Bundle.getInt returns 0 for a missing key. So PK == 1 turns paaKamp on, while
             	// any other value leaves it as it was. EK == 1 sets egenKamp true, and any other
             	// value sets it false.
             	int value = extras.getInt("PK");
             	if (value == 1) {
                	paaKamp = true;
             	}
               	value = extras.getInt("EK");
             	if (value == 1) {
             		egenKamp = true;
     	    	} else {
     	    		egenKamp = false;
     	    	}
           }
        	// The content is refreshed before any badge screens are started, so the match view is
        	// current when the user returns to it.
        	updateContent();
        	
          	Ground ground = delegate.selectedMatch.ground;
        	Match m = delegate.selectedMatch;
				
            // Each badge not yet shown is marked as displayed before its BadgeActivity starts, so
            // the next onResume does not show it again. Several unshown badges start several
            // activities from one loop.
            if (paaKamp && m.earnedBadge == true) {
                for (Badge b : m.badges) {
                    if (b.wasDisplayed == false) {
                        delegate.badgesLoaded = false;
                        b.wasDisplayed = true;
                        Intent intent = new Intent(this, BadgeActivity.class);
                        intent.putExtra("badgetype", b.type);
                        startActivity(intent);
                    }
                }
            }
        } else {
        	Intent intent = new Intent(this, UserActivity.class);
        	startActivity(intent);
        	finish();
        }   
    }
    
    /**
     * Converts dp to px with the display density; at density 2.0, 10 dp gives 20 px.
     */
    private int diptopix(float dipValue) {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Captures the view through its drawing cache, then crops the band from the ground header down
     * past the list top. The view's cache setting and background color are changed for the capture
     * and put back at the end.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);
     
        boolean wasCacheEnabled = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
     
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
     
        // A cache built with a non-zero background color is thrown away so that it is rebuilt with
        // color 0.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
     
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            Log.e("grnd", "failed getViewBitmap(" + v + ")", new RuntimeException());
            return null;
        }
        // Copies the cache bitmap, because the cache is destroyed before the crop is returned.
        Bitmap cc = Bitmap.createBitmap(cacheBitmap);
        int y1, y2;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // ofs is the screen height not covered by the root layout. Subtracting it turns screen
        // positions into positions inside the view's bitmap. For example, a 1920 px display with a
        // 1845 px layout gives ofs 75, so a header at screen y 75 gives y1 = 0.
        int ofs = dm.heightPixels - wholeView.getMeasuredHeight();
        int[] pt = new int[2];
        
        groundHeader.getLocationOnScreen(pt);
        y1 = pt[1] - ofs;
        int dpy = diptopix(y1);
        
        matchTable.getLocationOnScreen(pt);
        // y2 is the list's top plus 115 px, shifted by ofs the same way. It is used as the crop
        // height, not as an end row.
        y2 = pt[1]+115-ofs;
        dpy = diptopix(y2);
        Log.v("grnd", "y1 = " + y1);
        Log.v("grnd", "y2 = " + y2);
        
        // Crops from row y1 at the full screen width, with y2 rows of height.
        Bitmap b = Bitmap.createBitmap(cc, 0, y1, delegate.screenWidth, y2);
        v.destroyDrawingCache();
        // Restores the cache settings saved at the start.
        v.setWillNotCacheDrawing(wasCacheEnabled);
        v.setDrawingCacheBackgroundColor(color);
        
        return b;
    }
    
    /**
     * Re-derives the whole header and bar button from selectedMatch and the flags. It runs on
     * every resume and again after a successful save.
     */
    private void updateContent() {
		// If it is not the user's own visit, the button shows "+" at 60 dp. An own visit that has
		// a stored visit ID shows delete at 90 dp, and an own visit without one hides the button.
		// The widths use the system display density.
		if (egenKamp == false) {
			barButton.setText("+");
			barButton.getLayoutParams().width = (int) (60 * Resources.getSystem().getDisplayMetrics().density);
       } else {
			if (delegate.selectedMatch.matchVisitDBID.length() > 0) {
				barButton.setText(getResources().getText(R.string.delete));
				barButton.getLayoutParams().width = (int) (90 * Resources.getSystem().getDisplayMetrics().density);
			} else {
				barButton.setVisibility(View.INVISIBLE);
			}
      }
      	fbProfile = Profile.getCurrentProfile();
        Ground g = delegate.selectedMatch.ground;
        imgLoader = new ImageLoader(delegate, delegate.screenWidth, this);
        // The photo is looked up by selectedGround's ID, while the name and visit count below come
        // from the match's own ground.
        imgLoader.DisplayImage(delegate.selectedGround.dbID);
        // Brings the photo, the header, the credit view and the play button to the front in turn,
        // so that each one sits above the one before it.
        gPhotoView.bringToFront();
 	    groundHeader.bringToFront();
 	    TextView tvName = (TextView) findViewById(R.id.groundheadername);
 	    // The text shrinks by name length. More than 30 characters gives 14, 26 to 30 gives 16,
 	    // and 21 to 25 gives 18. Names of 20 or fewer keep the layout's size, so a 27-character
 	    // name is shown at 16.
 	    if (g.name.length() > 30) {
 	    	tvName.setTextSize(14);
 	    } else if (g.name.length() > 25) {
 	    	tvName.setTextSize(16);
 	    } else if (g.name.length() > 20) {
 	    	tvName.setTextSize(18);
 	    }
 	    tvName.setText(g.name);
 	    TextView tvVisit = (TextView) findViewById(R.id.groundheadervisits);
 	    numberOfVisits = g.visited;
 	    tvVisit.setText(numberOfVisits+"");
 	    // A ground the user has visited gets the night stripe with light text. An unvisited ground
 	    // gets the day stripe with dark text. Both stripes use alpha 220 out of 255.
 	    if (numberOfVisits > 0) {
 	    	Drawable bg = getResources().getDrawable(R.drawable.toppstripe_natt_640x80);
 	    	bg.setAlpha(220);
 	    	groundHeader.setBackgroundDrawable(bg);
 	    	tvName.setTextColor(Color.parseColor("#afffff"));
			tvVisit.setTextColor(Color.parseColor("#afffff"));
 	    } else {
 	    	Drawable bg = getResources().getDrawable(R.drawable.toppstripe_dag_640x80);
 	    	bg.setAlpha(220);
 	    	groundHeader.setBackgroundDrawable(bg);
 	    	tvName.setTextColor(Color.parseColor("#262525"));
			tvVisit.setTextColor(Color.parseColor("#262525"));
 	    }

 	   // The pattern prints the full weekday, the day number, the full month name and a four-digit
 	   // year, in the default locale.
 	   DateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy");
       String d = df.format(delegate.selectedMatch.date);
       creditLabel.setText(d);
       creditLabel.setTextSize(12);
       creditView.bringToFront();
       // onResume hides the play button first, so it shows only when the match has a non-empty
       // youtube value.
       if (delegate.selectedMatch.youtube.length() > 0) {
    	   playButton.setVisibility(View.VISIBLE);
    	   playButton.bringToFront();
       }
       
       // The list is redrawn because the flags and match data that its rows read may have changed.
       mAdapter.notifyDataSetChanged();
    }
      
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Only a bitmap delivered by imageLoaded is recycled. The fallback image comes from app
    	// resources.
    	if (gotImageFromServer) {
    		// Clean memory
    		Drawable d = gPhotoView.getDrawable(); 
    	    if (d instanceof BitmapDrawable) { 
    	        BitmapDrawable bitmapDrawable = (BitmapDrawable) d; 
    	        Bitmap bitmap = bitmapDrawable.getBitmap(); 

    	        // Clean up 
    	        bitmap.recycle(); 
    	    } 
    	}
    	imgLoader = null;
    }
      
    /**
     * Feeds the list exactly five rows, numbered 0 to 4, all built from selectedMatch. Each row is
     * inflated fresh without reusing convertView, and getItem carries no data.
     */
    private class MyAdapter extends BaseAdapter {
      
    	private LayoutInflater mInflater;
		 	
      	public MyAdapter() {
        	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	}

      	public int getCount() {
        	return 5;
      	}

      	public String getItem(int position) {
        	return "";
      	}

      	public long getItemId(int position) {
        	return position;
      	}

      	public View getView(final int position, View convertView, ViewGroup parent) {
        	View rowView = null;
        	Match m = delegate.selectedMatch;
        	// Rows 0 and 1 show the home and away teams. The scores are left blank in paaKamp
        	// mode.
        	if (position < 2) {
          		rowView = mInflater.inflate(R.layout.matchiconcell, parent, false);
          		TextView clubNameLabel = (TextView) rowView.findViewById(R.id.clubname);
          		TextView scoreLabel = (TextView) rowView.findViewById(R.id.score);
          		if (position == 1) {
            		andreRad = rowView;
          		}
          		Club clb = null;
          		if (position == 0) {
          			clb = m.homeTeam;
            		clubNameLabel.setText(m.homeTeam.name);
            		if (paaKamp == false) {
            			scoreLabel.setText(m.homeScore+"");
            		} else {
              			scoreLabel.setText("");
            		}
          		} else {
          			clb = m.awayTeam;
            		clubNameLabel.setText(m.awayTeam.name);
            		if (paaKamp == false) {
            			scoreLabel.setText(m.awayScore+"");
            		} else {
              			scoreLabel.setText("");
            		}
          		}
          		// Only clubs that were not added by the user get an icon. National teams use a
          		// flag drawable found by reflection from the name "c" plus the country's dbID, so
          		// dbID 12 looks up R.drawable.c12.
          		if (clb.addedByUser == false) {
          			if (clb.nationalTeam) {
                  		Country ct = delegate.getNKCountry(clb.nk);
                  		String imgName = "c"+ct.dbID;
  	      	      	
                  		ImageView ivFlag = (ImageView) rowView.findViewById(R.id.matchicon);
                  		int id  = -1;
                  		try {
                  			Class res = R.drawable.class;
                  			Field field = res.getField(imgName);
                  			id = field.getInt(null);
                  		} catch (Exception e) {
                  		}
                  		// A missing drawable leaves id at -1, and the layout's own icon stays.
                  		if (id > -1)
                  			ivFlag.setImageResource(id);
          			} else {
                  		// Other clubs get a logo fetched from a URL built from the club's dbID.
                  		FetchableImageView clubLogo = (FetchableImageView) rowView.findViewById(R.id.matchicon);
	        			String logoURL = "https://clublogos.example/logos/" + clb.dbID + ".png";
                  		clubLogo.setImage(logoURL);
          			}
          		}
          		rowView.setBackgroundColor(Color.WHITE);
        	} else if (position == 2) {
          		rowView = mInflater.inflate(R.layout.matchinfocell, parent, false);
          		TextView cellValue = (TextView) rowView.findViewById(R.id.cellvalue);
          		Log.v("grnd", "Info: " + m.info);
          		if (m.info.length() > 0) {
         			// A leading "n|" is removed from m.info itself, so "n|abc" is stored back as
         			// "abc" and later redraws see it already stripped.
         			if (m.info.indexOf("n|") == 0) {
         				m.info = m.info.substring(2);
         			}
         			String s = m.info;
         			// Text longer than 50 characters has its line breaks joined with ", " to fit
         			// the cell.
         			if (s.length() > 50) {
         			  s = s.replace("\n", ", ");
         			}
         			cellValue.setText(s);
          		}
          		rowView.setBackgroundColor(Color.TRANSPARENT);
        	} else if (position == 3) {
          		rowView = mInflater.inflate(R.layout.matchinfocell, parent, false);
          		TextView cellValue = (TextView) rowView.findViewById(R.id.cellvalue);
          		String s = getResources().getText(R.string.attendancecolon)+ " " + m.attendance;
          		// With no attendance value the row is blank instead of showing a bare label.
          		if (m.attendance.length() == 0) {
            		s = "";
          		}
          		cellValue.setText(s);
          		rowView.setBackgroundColor(Color.TRANSPARENT);
        	} else if (position == 4) {
        		String s = null;
        		Boolean addChevron = false;
        		int v = 0;
        		// The count is the list size once the list has been fetched, and otherwise the
        		// number fetched by the count-only request.
        		if (m.checkedOtherUsers == true) {
      	    	  	v = m.otherUsers.size();
      		   	} else if (m.checkedNumberOfOtherUsers == true) {
          	    	v = m.numberOfOtherUsers;
        		}
        		// Before any request the row asks a question. Its wording depends on whether
        		// paaKamp is set, whether it is someone else's visit, or whether it is the user's
        		// own visit.
        		if (m.checkedOtherUsers == false && m.checkedNumberOfOtherUsers == false) {
          			if (paaKamp == true) {
            			s = (String) getResources().getText(R.string.whoelseis);
          			} else if (egenKamp == false) {
              			s = (String) getResources().getText(R.string.whowas);
          			} else {
      	      			s = (String) getResources().getText(R.string.whoelsewas);
          			}
      	      	} else {
      	    	  	// After a request, counts of 0 and 1 have their own strings. Larger counts put
      	    	  	// the number in front, so v = 3 in paaKamp gives "3 " followed by
      	    	  	// otherpresent2.
      	    	  	switch (v) {
        	        case 0:
        	        	if (paaKamp) {
        	        		s = (String) getResources().getText(R.string.otherpresent0);
        	        	} else if (egenKamp == false) {
          	        		s = (String) getResources().getText(R.string.otherthere0);
        	        	} else {
          	        		s = (String) getResources().getText(R.string.otherattendance0);
        	        	}
        	        	break;
        	        case 1:
        	        	if (paaKamp) {
        	        		s = (String) getResources().getText(R.string.otherpresent1);
        	        	} else if (egenKamp == false) {
          	        		s = (String) getResources().getText(R.string.otherthere1);
        	        	} else {
          	        		s = (String) getResources().getText(R.string.otherattendance1);
        	        	}
        	        	break;
        	        default:
        	        	if (paaKamp) {
        	        		s = v + " " + (String) getResources().getText(R.string.otherpresent2);
        	        	} else if (egenKamp == false) {
          	        		s = v + " " + (String) getResources().getText(R.string.otherthere2);
        	        	} else {
          	        		s = v + " " + (String) getResources().getText(R.string.otherattendance2);
        	        	}
        	        	break;
      	    	  	}
      	    	  	if (v > 0) {
      	    	  		addChevron = true;
      	    	  	} else {
      	    	  		addChevron = false;
      	    	  	}
      	      	}
          		rowView = mInflater.inflate(R.layout.matchdetailcell, parent, false);
          		TextView detailValue = (TextView) rowView.findViewById(R.id.cellvalue);
          		detailValue.setTextSize(14);
          		detailValue.setText(s);
          		detailValue.setTextColor(Color.parseColor("#afffff"));
          		rowView.setBackgroundColor(Color.parseColor("#525e65"));
        	}
        	return rowView;
    	}
		
	}
    
    /**
     * A non-null bitmap is shown and marked as coming from the server. Null shows the bundled
     * stadium image and clears the mark, so onDestroy leaves the resource bitmap alone.
     */
    public void imageLoaded(Bitmap b) { 
   		if (b != null) {
    		Drawable drawable = gPhotoView.getDrawable();
    	    if (drawable instanceof BitmapDrawable) { 
    	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable; 
    	        Bitmap bm = bitmapDrawable.getBitmap(); 
       	        bm = null;
     	    } 
    	   	gPhotoView.setImageBitmap(b);
    	   	groundImage = b;
       		gotImageFromServer = true;
    	} else {
    		Drawable drawable = gPhotoView.getDrawable();
    	    if (drawable instanceof BitmapDrawable) { 
    	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable; 
    	        Bitmap bm = bitmapDrawable.getBitmap(); 
       	        bm = null;
    	    } 
       		gotImageFromServer = false;
    		gPhotoView.setImageResource(R.drawable.stadion);
    	}
    }
    
    private void showOptions() {
    	Match selMatch = delegate.selectedMatch;
		// Builds a question such as add1 "Home - Away (2 - 1)" add2 "?". Yes starts the save and
		// No just closes the dialog.
		String msg = getResources().getText(R.string.add1) + " ";
		msg += selMatch.homeTeam.name;
		msg += " - ";
		msg += selMatch.awayTeam.name;
		msg += " (";
		msg += selMatch.homeScore;
		msg += " - ";
		msg += selMatch.awayScore;
		msg += ") ";
		msg += getResources().getText(R.string.add2);
		msg += "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setTitle(getResources().getText(R.string.addvisit)) 
               .setIcon(R.drawable.stadion_dag_trans_212x160)
               .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   saveMatchToServer();
                   }
               })
               .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

	private void saveMatchToServer() {
		Match selMatch = delegate.selectedMatch;
		// beingRegistered blocks a second save while one is running. Only the failure branch of
		// processSaveMatchResponse resets it.
		if (selMatch.beingRegistered == false) {
			delegate.didJustCompleteLeague = false;
			pd = new ProgressDialog(this);
			pd.setMessage((String) getResources().getText(R.string.savingmatch));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
			selMatch.beingRegistered = true;
			String htid = selMatch.homeTeam.dbID;
			String htn = "";
			String atid = selMatch.awayTeam.dbID;
			String atn = "";
			String gdb = "";
			String upd = "";
			
			// A national team is sent with ID "0" and a name of the form "dbID|name".
			// SaveMatchTask adds the name field only in that "0" case.
			if (selMatch.homeTeam.nationalTeam) {
				htid = "0";
				htn = selMatch.homeTeam.dbID + "|" + selMatch.homeTeam.name;
			}
		
			if (selMatch.awayTeam.nationalTeam) {
				atid = "0";
				atn = selMatch.awayTeam.dbID + "|" + selMatch.awayTeam.name;
			}
			
			upd = "0";
			gdb = selMatch.ground.dbID;
		
		// The positions are 0 user ID, 1 session ID, 2 ground, 3 to 6 home and away IDs and names,
		// 7 date, 8 and 9 scores, 10 attendance, 11 competition, 12 upd, 13 match ID and 14 visit
		// ID. The task posts positions 0 to 11 and reads position 12.
		new SaveMatchTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, gdb, htid, htn, atid, atn, delegate.dateAsDBString(selMatch.date), Integer.toString(selMatch.homeScore), Integer.toString(selMatch.awayScore), selMatch.attendance, selMatch.competition, upd, selMatch.matchDBID, selMatch.matchVisitDBID });

		}
	}
		
	private void processSaveMatchResponse(String responseString) {
		// Any reply that contains "error" anywhere counts as a failure, including the literal
		// "error" that SaveMatchTask returns when the request throws, and so does a reply without
		// a "|"; the match can then be saved again.
		if (responseString.indexOf("error") != -1 || responseString.indexOf("|") == -1) {
			delegate.selectedMatch.beingRegistered = false;
			pd.dismiss();
			showMsg((String) getResources().getText(R.string.couldnotstorematch));
		} else {
			Match selMatch = delegate.selectedMatch;
			// The save reply is expected as "visitID|matchID", so "123|456" stores 123 as the
			// visit ID and 456 as the match ID.
			String[] rsp = responseString.split("\\|");
			selMatch.matchVisitDBID = rsp[0];
			selMatch.matchDBID = rsp[1];
			selMatch.searchMatchAlreadyRegistered = true;
			Ground g = selMatch.ground;
			// Records the visit on the ground. A ground reaching its first visit is also added to
			// the user's grounds.
			g.addVisit(selMatch);
			if (g.visited == 1) delegate.addToMyGrounds(g);
			pd.dismiss();
			// Switching to own-visit mode makes updateContent show the delete button for the newly
			// stored visit.
			egenKamp = true;
			updateContent();
		}
	}
	
    /**
     * Asks for confirmation before deleteMatchFromServer runs.
     */
    private void deleteMatch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage((String) getResources().getText(R.string.reallydeletematch))
               .setTitle((String) getResources().getText(R.string.deletematch)) 
               .setIcon(R.drawable.stadion_dag_trans_212x160)
               .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   deleteMatchFromServer();
                   }
               })
               .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

	private void deleteMatchFromServer() {
		Match m = delegate.selectedMatch;
		pd = new ProgressDialog(this);
    	pd.setIndeterminate(true);
    	pd.setCancelable(false);
    	pd.show();
		String mid = m.matchVisitDBID;
		// The visit is identified by matchVisitDBID alone, together with the user's session
		// fields.
		new DeleteMatchTask().execute(new String[] { delegate.gUserDBID , delegate.gUserSID, mid });
	}

	private void processDeleteMatchResponse(String responseString) {
		setProgressBarIndeterminateVisibility(false);
		if (responseString.indexOf("error") != -1) {
			pd.dismiss();
			showMsg((String) getResources().getText(R.string.servererror));
		} else {
			// Success means no "error" in the reply and a length of at most one character, such as
			// "" or "1". Anything longer is shown as a server error.
			if (responseString.length() > 1) {
				pd.dismiss();
				showMsg((String) getResources().getText(R.string.servererror));
			} else {
				// On success the visit is removed from the ground, and a ground left with zero
				// visits leaves the user's list. The activity then closes, since the visit it
				// showed is gone.
				delegate.selectedGround.removeVisit(delegate.selectedMatch);
				delegate.selectedMatch.searchMatchAlreadyRegistered = false;
				if (delegate.selectedGround.visited == 0) {
					delegate.removeFromMyGrounds(delegate.selectedGround);
				}
				pd.dismiss();
   				finish();
			}
		}
	}
	
	private void checkAttendance(Boolean onlyNumber) {
		pd = new ProgressDialog(this);
    	pd.setIndeterminate(true);
    	// Unlike the save and delete dialogs, this one can be cancelled by the user.
    	pd.setCancelable(true);
     	pd.show();
     	String mid = delegate.selectedMatch.matchVisitDBID;
     	// && binds tighter than ||. So the match ID is sent when it is not the user's own visit,
     	// or when the match was registered here and paaKamp is off. Otherwise the visit ID is
     	// sent. CheckAttendanceTask uses the same test to pick its endpoint.
     	if (egenKamp == false || delegate.selectedMatch.searchMatchAlreadyRegistered == true && paaKamp == false) {
     		mid = delegate.selectedMatch.matchDBID;
     	}
    	Log.v("grnd", "mid = " + mid);
    	String s = "0";
    	// "1" asks the server for the count only, and "0" asks for the full list.
    	if (onlyNumber) {
    		s = "1";
    	}
    	new CheckAttendanceTask().execute(new String[] { delegate.gUserDBID, delegate.gUserSID, mid, s });
	}
	
	private void processAttendance(String result) {
		pd.dismiss();
    	Log.v("grnd", "Result: " + result);
    	// The order matters. Authentication and "error" replies show a message. A deadline reply
    	// changes nothing. An empty reply resets both flags, so row 4 goes back to the question
    	// prompt. Any other reply that is neither a count nor a list shows the message too.
    	if (result.equalsIgnoreCase("Server authentication error!")) {
    		showMsg((String) getResources().getText(R.string.servererror));
    	} else if (result.equals("error")) {
    		showMsg((String) getResources().getText(R.string.servererror));
    	} else if (result.indexOf("overall deadline") > -1) {
    		// the server ran out of time; nothing is updated
    	} else if (result.length() == 0) {
    		delegate.selectedMatch.checkedOtherUsers = false;
    		delegate.selectedMatch.checkedNumberOfOtherUsers = false;
    		delegate.selectedMatch.otherUsers.clear();
    		mAdapter.notifyDataSetChanged();
    	} else if (result.indexOf("[") == -1 && !result.matches("[0-9]+")) {
    		showMsg((String) getResources().getText(R.string.servererror));
    	} else {
    		// A plain number is a count. When the user is at the match or owns the visit, they are
    		// included in it, so one is taken off with a floor of 0, and "1" becomes 0.
    		if (result.indexOf("[") == -1) {
       			int n = Integer.parseInt(result);
    			if (egenKamp == true || paaKamp == true) {
    				n--;
    				if (n < 0) {
    					n = 0;
    				}
    			}
    			delegate.selectedMatch.numberOfOtherUsers = n;
    			delegate.selectedMatch.checkedNumberOfOtherUsers = true;
    			mAdapter.notifyDataSetChanged();
    		} else
    		try {
    			// A JSON array is the user list. Parse errors are only logged and leave the flags
    			// unchanged.
    			JSONArray jsa = new JSONArray(result);
    			// An empty array marks the list as fetched with no users, so row 4 shows the zero
    			// text and later taps do nothing.
    			if (jsa.length() == 0) {
    		    	delegate.selectedMatch.checkedOtherUsers = true;
    				delegate.selectedMatch.otherUsers.clear();
    				mAdapter.notifyDataSetChanged();
    			} else {
    				for (int i = 0; i < jsa.length(); i++) {
    					JSONObject mgo = jsa.getJSONObject(i);
    					User u = new User(mgo.getString("dbid"));
    					// The current user is skipped, so only other attendees are stored, and the
    					// list screen opens at once.
    					if (u.DBID.equalsIgnoreCase(delegate.gUserDBID) == false) {
    						u.firstName = mgo.getString("fn");
    						u.lastName = mgo.getString("ln");
    						u.nat = mgo.getString("nat");
    						u.country = delegate.getNatCountry(u.nat);
    						u.facebookID = mgo.getString("fbid");
    					 	delegate.selectedMatch.otherUsers.add(u);
    					}
    				}
    				delegate.selectedMatch.checkedOtherUsers = true;
    				Intent intent = new Intent(MatchViewActivity.this, UserListActivity.class);
    				startActivity(intent);
    			}
    		} catch (Exception ex) {
    			Log.v("grnd", ex.toString());
    		}
    	}
	}

	
   /**
    * Posts the visit as UTF-8 form fields with the application's User-Agent and 30 s connect and
    * read timeouts. Any exception becomes the reply "error", which processSaveMatchResponse treats
    * as failure. onPostExecute runs on the UI thread.
    */
   private class SaveMatchTask extends AsyncTask<String, Void, String> {
         @Override
         protected String doInBackground(String... reqParams) {
             String responseString = "";
             try {
            	 Boolean shareOnFB = false;
            	 if (reqParams[12] == "1") {
            		 shareOnFB = true;
            	 }
                 int timeoutConnection = 30000;
                 HttpParams httpParameters = new BasicHttpParams();
                 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                 int timeoutSocket = 30000;
                 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                 DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                 String postURL;
                 postURL = "https://matchserver.example/addmatchvisit";

                HttpPost post = new HttpPost(postURL);
				post.setHeader("User-Agent", delegate.UAString);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
                params.add(new BasicNameValuePair("gSID", reqParams[1]));
               	params.add(new BasicNameValuePair("groundID", reqParams[2]));
                params.add(new BasicNameValuePair("homeTeamID", reqParams[3]));
            	// The team name fields are added only for teams sent with ID "0", the
            	// national-team case from saveMatchToServer.
            	if (reqParams[3] == "0")
                    params.add(new BasicNameValuePair("homeTeamName", reqParams[4]));
                params.add(new BasicNameValuePair("awayTeamID", reqParams[5]));
            	if (reqParams[5] == "0")
                    params.add(new BasicNameValuePair("awayTeamName", reqParams[6]));
                params.add(new BasicNameValuePair("matchDate", reqParams[7]));
                params.add(new BasicNameValuePair("homeScore", reqParams[8]));
                params.add(new BasicNameValuePair("awayScore", reqParams[9]));
                params.add(new BasicNameValuePair("attendance", reqParams[10]));
                // The competition string is posted under the name notes.
                params.add(new BasicNameValuePair("notes", reqParams[11]));

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                post.setEntity(ent);

                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();
                
                // With no response body, the reply stays "" and is handled as a failure because it
                // has no "|".
                if (resEntity != null) {    
                   responseString = EntityUtils.toString(resEntity);
                }
             }
			catch (Exception e)
			{
				pd.dismiss();
				responseString = "error";
			}
             return responseString;
         }
         
         @Override
         protected void onPostExecute(String result) {
         	processSaveMatchResponse(result);
         }
    }

   /**
    * Uses shorter timeouts than the other tasks, 6 s to connect and 5 s to read. Any exception
    * becomes "error".
    */
   private class DeleteMatchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... reqParams) {
           String responseString = "";
           try {
               int timeoutConnection = 6000;
               HttpParams httpParameters = new BasicHttpParams();
               HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
               int timeoutSocket = 5000;
               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
               DefaultHttpClient client = new DefaultHttpClient(httpParameters);
               String postURL = "https://matchserver.example/deletematchvisit2";

               HttpPost post = new HttpPost(postURL);
               List<NameValuePair> params = new ArrayList<NameValuePair>();
               params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
               params.add(new BasicNameValuePair("gSID", reqParams[1]));
               params.add(new BasicNameValuePair("matchVisitID", reqParams[2]));

               UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
               post.setEntity(ent);

               HttpResponse responsePOST = client.execute(post);
               HttpEntity resEntity = responsePOST.getEntity();
               if (resEntity != null) {    
                  responseString = EntityUtils.toString(resEntity);
             	  Log.v("grnd", "Response = " + responseString);
               }
           } catch (Exception e) {
				responseString = "error";
           }
           return responseString;
        }
         
        @Override
        protected void onPostExecute(String result) {
        	processDeleteMatchResponse(result);
        }
   }
   
   /**
    * Posts the ID chosen in checkAttendance and passes the raw reply to processAttendance.
    */
   private class CheckAttendanceTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... reqParams) {
           String responseString = "";
           Boolean onlyNumber = false;
           if (reqParams[3].equalsIgnoreCase("1")) {
        	   onlyNumber = true;
           }
           String postURL = "https://matchserver.example/othermv";
           // The endpoint is picked the same way as the ID in checkAttendance. The paaKamp check
           // comes last, so its URL wins over both others.
           if (egenKamp == false || delegate.selectedMatch.searchMatchAlreadyRegistered == true && paaKamp == false) {
        	   postURL = "https://matchserver.example/othermvandre";
           }
           if (paaKamp) {
        	   postURL = "https://matchserver.example/othermvpk"; 
           }
           Log.v("grnd", postURL);
           try {
               int timeoutConnection = 30000;
               HttpParams httpParameters = new BasicHttpParams();
               HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
               int timeoutSocket = 30000;
               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
               DefaultHttpClient client = new DefaultHttpClient(httpParameters);

               HttpPost post = new HttpPost(postURL);

               List<NameValuePair> params = new ArrayList<NameValuePair>();
               params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
               params.add(new BasicNameValuePair("gSID", reqParams[1]));
               params.add(new BasicNameValuePair("mvDBID", reqParams[2]));
               if (onlyNumber) {
                  params.add(new BasicNameValuePair("onlyNumber", "1"));
               }
               // The gf field set to json is sent with every request, and processAttendance parses
               // list replies as a JSON array.
               params.add(new BasicNameValuePair("gf", "json"));

               UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
               post.setEntity(ent);

               HttpResponse responsePOST = client.execute(post);
               HttpEntity resEntity = responsePOST.getEntity();
               if (resEntity != null) {    
                  responseString = EntityUtils.toString(resEntity);
             	  Log.v("grnd", "Response = " + responseString);
               }
           } catch (Exception e) {
				responseString = "error";
				Log.v("grnd", e.toString());
          }
          return responseString;
        }
         
        @Override
        protected void onPostExecute(String result) {
        	processAttendance(result);
        }
   }
   
	/**
	 * Shows a message in a small dialog that closes itself after two seconds.
	 */
	private void showMsg(String s) {
		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.msgdialog);
		d.setTitle("");
		TextView text = (TextView) d.findViewById(R.id.TextView01);
		text.setText(s);
		d.show();
		delayRemoveDialog(d);
	}

	private void delayRemoveDialog(final Dialog d) {
		final Handler handler = new Handler();
		// The handler is created on the UI thread, so the dismiss runs there 2000 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
	   
    /**
     * The bar button registers the match when it is neither the user's own visit nor already
     * registered here. Otherwise it deletes, which after a successful save means the visit just
     * stored.
     */
    OnClickListener done = new OnClickListener() {
        public void onClick(View v) {
        	if (egenKamp == false && delegate.selectedMatch.searchMatchAlreadyRegistered == false)
        		showOptions();
        	else {
        		deleteMatch();
        	}
        }
    };
    
    OnClickListener playVideo = new OnClickListener() {
        public void onClick(View v) {
        	String url = delegate.selectedMatch.youtube;
            url = "https://" + url;
            Intent intent = new Intent(MatchViewActivity.this, WikipediaActivity.class);
            intent.putExtra("TW", url);
            startActivity(intent);
        }
    };
    
}
