/*
 * Shows one sports ground, the application's selected ground: a header photo with an optional
 * credit strip, the name, address and capacity, the clubs that play there, and a gh1 user panel.
 * onResume drives the screen. It reads whether the ground is the user's own or a friend's, starts
 * the photo load and builds the header, then starts background POST tasks for anything not yet
 * cached. Each task's onPostExecute passes the reply to a process method, which stores the result
 * on the selected Ground and redraws. Flags set on that Ground (loadedGH1, gotCredit,
 * gotExtraInfo, matchCheckDone) let later resumes skip the network. The three-dot button opens an
 * action dialog; its entries set shared fields on the application object and then start other
 * screens.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.WikipediaActivity;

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
import org.json.JSONObject;

/**
 * Holds per-screen view references and a few flags. All ground data is read from, and written back
 * to, the application object's selectedGround, so other screens see what this one loads.
 */
public class GroundLogoActivity extends Activity {

	/**
	 * Action codes stored in the actions list beside each dialog label. The click handler switches
	 * on the code, not the row position, so optional entries can be left out without shifting the
	 * meaning of later rows.
	 */
	private static final int MENU_ADDMATCH=0;
	private static final int MENU_MYMATCHES=1;
	private static final int MENU_FRIENDMATCHES=2;
	private static final int MENU_FIXTURES=3;
	private static final int MENU_MAP=4;	
	private static final int MENU_WIKIPEDIA=5;
	private static final int MENU_DIRECTIONS=6;
	
	/**
	 * Application-wide state: the selected ground, friend and club, the user and session ids sent
	 * with every request, and cached screen metrics.
	 */
	private GroundhopperApplication delegate;	
	private TextView addressLabel;
	private TextView capacityLabel;
	private RelativeLayout gh1Container;
	private RelativeLayout gh1NoContainer;
	private ImageView gPhotoView;
	private LinearLayout groundHeader;
	/**
	 * Set by createCells or showGroundActions: the user's own visit count for an own ground, or
	 * the friend's count otherwise; onResume reads it to choose the day or night header.
	 */
	private int numberOfVisits;
	private ClubInfoAdapter ciAdapter;
	private GroundActionsAdapter gaAdapter;	
	private ArrayList<ListCell> cells;
	private ListView clbTable;
    /**
     * True when the ground is shown as the user's own; false when it is shown through the selected
     * friend, which changes the visit labels and the map mode.
     */
    private Boolean ownGround;
    private RelativeLayout creditView;
    private TextView creditLabel;
    private ImageView creditLink;
    /**
     * Set only by writeCredit when the credit starts with "--"; gotoCreditLink acts only while it
     * is true.
     */
    private Boolean linkToCredit;
    /**
     * Tells onDestroy whether the photo view holds a downloaded bitmap it may recycle, as opposed
     * to the bundled stock image.
     */
    private Boolean gotImageFromServer=false;
    /**
     * Parallel lists for the action dialog: names.get(i) is the label shown in row i and
     * actions.get(i) is its action code. They are always filled together.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> actions;
    /**
     * Shared by checkGH1 and checkForMatchData. processGH1Check, processMatchCheck and processInfo
     * each dismiss whatever dialog it currently holds.
     */
    private ProgressDialog pd;
    private ImageLoader imgLoader;
    private LinearLayout dot3Button;
	
	/**
	 * Builds the views and listeners once. Ground-specific content is filled in onResume, so it is
	 * refreshed each time the screen returns to the front.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groundimglogo2);
		
		delegate = ((GroundhopperApplication)getApplicationContext());
		// An application object that has not been initiated sends the user to UserActivity first.
		if ((delegate == null)||(delegate.initiated==false)) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
		
		ownGround=true;
		groundHeader=(LinearLayout) findViewById(R.id.groundheader);
		
		gPhotoView = (ImageView)findViewById(R.id.gphoto);
		gh1Container=(RelativeLayout)findViewById(R.id.gh1container);
		gh1NoContainer=(RelativeLayout)findViewById(R.id.gh1nocontainer);
		gh1NoContainer.setBackgroundColor(Color.TRANSPARENT);
		
		gPhotoView.getLayoutParams().width=delegate.screenWidth;
		// Keeps the photo at a 16:10 ratio to the screen width, e.g. a width of 1080 gives
		// round(1080 × 0.625) = 675 px, and FIT_XY stretches any bitmap to that box.
		gPhotoView.getLayoutParams().height=(int)Math.round(delegate.screenWidth * 0.625);
		gPhotoView.setScaleType(ScaleType.FIT_XY);
		
		addressLabel=(TextView)findViewById(R.id.addresslabel);
		capacityLabel=(TextView)findViewById(R.id.capacitylabel);
		
		creditView=(RelativeLayout)findViewById(R.id.creditView);
		creditLabel=(TextView)findViewById(R.id.creditlabel);
		creditLink=(ImageView)findViewById(R.id.creditarrow);
		// Tapping the credit strip does something only when the credit carried the link marker;
		// see gotoCreditLink.
		creditView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	          gotoCreditLink();
	        }
	      });
		
		dot3Button = (LinearLayout)findViewById(R.id.dot3button);
		dot3Button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	showGroundActions();
	        }
	      });
		
		cells=new ArrayList<ListCell>();
		clbTable = (ListView)findViewById(R.id.clbTable);
		ciAdapter=new ClubInfoAdapter();
		clbTable.setAdapter(ciAdapter);
		
		names = new ArrayList<String>();
		actions = new ArrayList<Integer>();
		gaAdapter = new GroundActionsAdapter();
		
		// Position indexes selectedGround.clubs, the same list ClubInfoAdapter draws, so row i
		// opens club i in ClubActivity.
		clbTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                		Ground g=delegate.selectedGround;		
                		Club c=g.clubs.get(position);
                		delegate.selectedClub=c;
                		Intent intent = new Intent(GroundLogoActivity.this, ClubActivity.class);
    					startActivity(intent);                                              
	    		}
	    });
	}
	
	/**
	 * Locks the screen to portrait whenever a configuration change reaches the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Refreshes everything for the current selectedGround. It runs after onCreate and again each
	 * time the user comes back, so every cached-or-fetch step here must be cheap when the data is
	 * already on the Ground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if ((delegate != null)&&(delegate.initiated==true)) {
			ownGround=true;
			delegate.stadionVisninger+=1;
			// With extras present, "OG" equal to 1 means the user's own ground; a missing key
			// reads as 0 and selects friend mode. With no extras at all the screen stays in
			// own-ground mode.
			Bundle extras = getIntent().getExtras(); 
			if(extras !=null) { 
				int value = extras.getInt("OG"); 
				ownGround = (value == 1);
			}
			// Hidden until a downloaded photo arrives and its credit is known; imageLoaded and
			// writeCredit decide whether it reappears.
			creditView.setVisibility(View.INVISIBLE);
			final Ground g=delegate.selectedGround;				
			// The loader gets this activity, so a finished download can come back through
			// imageLoaded.
			imgLoader=new ImageLoader(delegate,delegate.screenWidth,this);
			imgLoader.DisplayImage(delegate.selectedGround.dbID);
			gPhotoView.bringToFront();
			groundHeader.bringToFront();
			final TextView tvName = (TextView)findViewById(R.id.groundheadername);
			if (g.name.length()>30) { //Dynamisk reduksjon av fontstørrelse
				tvName.setTextSize(14);
			}
			else if (g.name.length()>25) {
				tvName.setTextSize(16);
			}
			else if (g.name.length()>20) {
				tvName.setTextSize(18);
			}
			tvName.setText(g.name);
			// Must run before the visit check below because it sets numberOfVisits. A visited
			// ground gets the night stripe with light text, an unvisited one the day stripe with
			// dark text.
			createCells();
			if (numberOfVisits>0) {
				Drawable bg = getResources().getDrawable(R.drawable.toppstripe_natt_640x80_strek);
				bg.setAlpha(220);
				groundHeader.setBackgroundDrawable(bg);
				tvName.setTextColor(Color.parseColor("#afffff"));
			}
			else {
				Drawable bg = getResources().getDrawable(R.drawable.toppstripe_dag_640x80_strek);
				bg.setAlpha(220);
				groundHeader.setBackgroundDrawable(bg);
				tvName.setTextColor(Color.parseColor("#262525"));
			}
			// Cleared on every resume so a credit link from an earlier ground cannot fire before
			// writeCredit runs again.
			linkToCredit=false;
			addressLabel.setText(g.address);
			String cap=(String)getResources().getText(R.string.capacity);
			capacityLabel.setText(cap + " " + String.valueOf(g.capacity));
			ciAdapter.notifyDataSetChanged();
			names.clear();
			actions.clear();
			// Shows the gh1 panel, or starts the gh1 request if this ground has not been checked
			// yet.
			displayGH1();
			// Either flashes the menu button at once from cached data or fetches the address and
			// page link first.
			getExtraInfo();
		}
		else {
			// Reached when the application object was not initiated; the user is sent back to
			// UserActivity.
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Frees the bitmap only when it came from the server; the stock image is a resource drawable
	 * and is left alone.
	 */
	@Override
	public void onDestroy() {
		if (gotImageFromServer) {
			Drawable d = gPhotoView.getDrawable();
			if(d instanceof BitmapDrawable){
				BitmapDrawable bitmapDrawable = ((BitmapDrawable)d);
				Bitmap bitmap = bitmapDrawable.getBitmap();
		    	bitmap.recycle();
			}
		}
		imgLoader=null;
		super.onDestroy();
	}
	
	/**
	 * Fades the three-dot button out and back with REVERSE mode, one pass taking 500 ms. For the
	 * first three calls (flashCount 0 to 2) it repeats 3 times, giving 4 passes or two full blinks
	 * in 2 s. After that it repeats once, giving one blink in 1 s. The counter lives on the
	 * application object, so it counts across all grounds.
	 */
	private void flashButton() {
		int r=1;
		if (delegate.flashCount<3) {
			r=3;
		}
		Animation animation = new AlphaAnimation((float) 1.0, (float) 0.0); // Change alpha from fully visible to invisible
        animation.setDuration(500); // duration - half a second
        animation.setRepeatCount(r);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.REVERSE); 
        dot3Button.startAnimation(animation);
        delegate.flashCount+=1;
	}
	
	/**
	 * Rebuilds both lists each time the dialog opens, so an entry such as Wikipedia appears once
	 * processInfo has filled in the link. For an own ground visited twice with a link, the rows
	 * are add match, my visits, fixtures, map, Wikipedia, directions, with codes 0, 1, 3, 4, 5, 6.
	 */
	private void showGroundActions() {
		  names.clear();
		  actions.clear();
		  if (ownGround==true) {
			  names.add((String)getResources().getText(R.string.addmatch));
			  actions.add(MENU_ADDMATCH);
			  numberOfVisits = delegate.selectedGround.visited;
			  if (numberOfVisits>0) {
				  names.add((String)getResources().getText(R.string.myvisits));
				  actions.add(MENU_MYMATCHES);
			  }  
		  }
		  else {
			  // Builds the friend label. With an empty first fragment it forms an English
			  // possessive: "James" becomes "James' " + s2 and "Ola" becomes "Ola's " + s2. For
			  // the "nb" language this is replaced by name + " sine " + s2.
			  numberOfVisits=delegate.selectedFriend.timesVisited(delegate.selectedGround);
			  String fn=delegate.selectedFriend.firstName;
			  String s1 = (String)getResources().getText(R.string.friendvisits1);
			  String s2 = (String)getResources().getText(R.string.friendvisits2);
			  String s=s1 + " " + fn + " " + s2;
			  if (s1.length()==0) {
				  int i=fn.length();
				  if (fn.charAt(i-1)=='s') {
					  s=fn + "' " + s2;
				  }
				  else {
					  s=fn + "'s " + s2;
				  }
			  }
			  if (delegate.language.equalsIgnoreCase("nb")) { //Norwegian
					s=fn + " sine " + s2;
			  }
			  names.add(s);
			  actions.add(MENU_FRIENDMATCHES);
		  }
		  names.add((String)getResources().getText(R.string.fixtures));
		  actions.add(MENU_FIXTURES);
		  names.add((String)getResources().getText(R.string.map));
		  actions.add(MENU_MAP);
		  if (delegate.selectedGround.wikipediaURL.length()>0) {
		    names.add("Wikipedia");
		    actions.add(MENU_WIKIPEDIA);
		  }
		  names.add((String)getResources().getText(R.string.directions));
		  actions.add(MENU_DIRECTIONS);
		  // A new dialog is built on every open; its item listener captures this instance so it
		  // can dismiss itself before acting.
		  final Dialog dialog = new Dialog(this);
		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  dialog.setContentView(R.layout.groundoptions);
		  ListView lv = (ListView) dialog.findViewById(R.id.optionslist);
		  lv.setAdapter(gaAdapter);
		  gaAdapter.notifyDataSetChanged();
		  
		  lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	    		// Looks up the stored code for the tapped row rather than trusting the position.
	    		int act=actions.get(position);
	    		dialog.dismiss();
	    		switch (act) {
	    			case MENU_ADDMATCH:
	    				searchOrManual();
	    				break;
	    			case MENU_MYMATCHES:
	    				Intent intent = new Intent(GroundLogoActivity.this, MatchListActivity.class);
	    				intent.putExtra("OM",1); 
    					startActivity(intent);
    					break;
	    			case MENU_FRIENDMATCHES:
	    				intent = new Intent(GroundLogoActivity.this, MatchListActivity.class);
	    				intent.putExtra("OM",0); 
    					startActivity(intent);
    					break;
	    			case MENU_FIXTURES: 
	    				intent = new Intent(GroundLogoActivity.this, ProMessageActivity.class);
    					startActivity(intent);
    					break;
    				case MENU_MAP: 
    					showMap();
    					break;
    				case MENU_WIKIPEDIA: 
    					showWikipedia();
    					break;
    				case MENU_DIRECTIONS: 
    					drivingDirections();
    					break;
	    		}
	    	}
	    });  
		  dialog.show();
	}
	
	/**
	 * Opens a maps URL in whatever app handles ACTION_VIEW. The destination is "lat,lng" of the
	 * ground. The start is the last known location, or empty when none was obtained, which leaves
	 * the start point to the map app.
	 */
	private void drivingDirections() {
	    Ground g=delegate.selectedGround;
	    String dest=g.latitude+","+g.longitude;
	    String start="";
	    if (delegate.gotLocation) {
	      start=delegate.myLocation.getLatitude()+","+delegate.myLocation.getLongitude();
	    }
	    String uri = "http://maps.google.com/maps?saddr="+start+"&daddr="+dest;
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	    	    Uri.parse(uri));
	    startActivity(intent);  
	}
	
	/**
	 * Sets the map mode flags on the application object before starting MapViewActivity. The
	 * friend map is used exactly when the ground is not the user's own, and the country is set to
	 * the ground's own country.
	 */
	private void showMap() {
		delegate.countryMap=false;
		if (ownGround==true) {
			delegate.friendMap=false;
		}
		else {
			delegate.friendMap=true;
		}
		delegate.selectedCountry=delegate.selectedGround.pCountry;
		delegate.updatemap=true;
		delegate.userMap=false;
		Intent intent = new Intent(this, MapViewActivity.class);
		intent.putExtra("groundinfo",1); 
 	 	intent.putExtra("isSelf",1); 
		startActivity(intent);  
	}
	
	
	/**
	 * Passes no extras; WikipediaActivity has to get the page from the shared application state.
	 */
	private void showWikipedia() {
		Intent intent = new Intent(this, WikipediaActivity.class);
		startActivity(intent);  
	}
	
	/**
	 * Also sets numberOfVisits, the same way showGroundActions does, and onResume relies on that
	 * for the header colour.
	 */
	private void createCells() {
		//This method initializes the cells array
		cells.clear();
		if (ownGround==true) {
			ListCell c = new ListCell();
			c.mainText=(String)getResources().getText(R.string.addmatch);
			cells.add(c);
			numberOfVisits = delegate.selectedGround.visited;
			if (numberOfVisits>0) {
				ListCell c2 = new ListCell();
				c2.mainText=(String)getResources().getText(R.string.myvisits);
				cells.add(c2);
			}
		}
		else {
			ListCell c = new ListCell();
			// Same label rules as in showGroundActions: a possessive built from the friend's first
			// name, or the "nb" form.
			numberOfVisits=delegate.selectedFriend.timesVisited(delegate.selectedGround);
			String fn=delegate.selectedFriend.firstName;
			String s1 = (String)getResources().getText(R.string.friendvisits1);
			String s2 = (String)getResources().getText(R.string.friendvisits2);
			String s=s1 + " " + fn + " " + s2;
			if (s1.length()==0) {
				int i=fn.length();
				if (fn.charAt(i-1)=='s') {
					s=fn + "' " + s2;
				}
				else {
					s=fn + "'s " + s2;
				}
			}
			if (delegate.language.equalsIgnoreCase("nb")) { //Norwegian
			      s=fn + " sine " + s2;
			}
			c.mainText=s;
			cells.add(c);
		}
		ListCell c3 = new ListCell();
		c3.mainText=(String)getResources().getText(R.string.fixtures);
		cells.add(c3);
	}
	
	/**
	 * Three states from the Ground: loaded with no gh1 shows the empty panel; not yet loaded hides
	 * both panels and starts a request; loaded with a user fills in the panel. processGH1Check
	 * calls back here after setting loadedGH1, so the request branch runs only once per ground
	 * unless parsing fails.
	 */
	private void displayGH1() {
		if ((delegate.selectedGround.loadedGH1==true)&&(delegate.selectedGround.gh1==null)) { //Don't display any GH
			gh1NoContainer.setVisibility(View.VISIBLE);
			gh1Container.setVisibility(View.GONE);
		}
		else if (delegate.selectedGround.loadedGH1==false) { //Don't display any GH
			gh1NoContainer.setVisibility(View.INVISIBLE);
			gh1Container.setVisibility(View.INVISIBLE);
			checkGH1();
		}
		else {
			gh1Container.setVisibility(View.VISIBLE);
			gh1NoContainer.setVisibility(View.GONE);
			gh1Container.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View arg0) {
			          showUser();
			        }
			      });
			TextView tv=null;
			String s="";
			int t;
			User u=delegate.selectedGround.gh1;
			tv = (TextView)findViewById(R.id.gh1username);
			// Uses trimws from the application object so stray spaces do not show around the first
			// and last name.
			s=delegate.trimws(u.firstName)+" "+delegate.trimws(u.lastName);
			tv.setText(s);
			tv = (TextView)findViewById(R.id.gh1uservisits);
			// A count of 1 or less uses the singular label without a number; e.g. 3 gives "3 "
			// plus the plural label.
			if (u.matches>1) {
				s=u.matches+" "+(String)getResources().getText(R.string.gh1visits);
			}
			else {
				s=(String)getResources().getText(R.string.gh1visit);
			}
			tv.setText(s);
			tv = (TextView)findViewById(R.id.gh1othervisits);
			// total counts the gh1 user too, so one is subtracted: total 1 gives the "no others"
			// text, 2 gives the "one other" text, and 5 gives "4 " plus the plural label.
			t=u.total-1;
			if (t==0) {
				s=(String)getResources().getText(R.string.nootherghs);
			}
			else if (t==1) {
				s=(String)getResources().getText(R.string.oneothergh);
			}
			else {
				s=t+" "+(String)getResources().getText(R.string.otherghs);
			}
			tv.setText(s);
			FetchableImageView gh1IV = (FetchableImageView) findViewById(R.id.gh1image); 
			ProfilePictureView gh1pp=(ProfilePictureView)findViewById(R.id.gh1FBprofilePic);
			gh1pp.setPresetSize(ProfilePictureView.CUSTOM);
			// Picture priority: an uploaded picture, keyed by the user's database id; then a
			// profile picture by the user's Facebook id, but only when someone is logged in to
			// Facebook here; otherwise the bundled default image.
			if (u.hasProfilePicture==true) {
				gh1pp.setVisibility(View.INVISIBLE);
				gh1IV.setVisibility(View.VISIBLE);
	    			String logoURL="https://storage.googleapis.com/ghprofilepics/"+u.DBID+".png";
	    			gh1IV.setImage(logoURL);
			}
			else {
				if (Profile.getCurrentProfile()!=null) {
					if (u.facebookID.length()>0) {
						gh1IV.setVisibility(View.INVISIBLE);
						gh1pp.setVisibility(View.VISIBLE);
						gh1pp.setProfileId(u.facebookID);
					}
					else {
						gh1pp.setVisibility(View.INVISIBLE);
						gh1IV.setVisibility(View.VISIBLE);
						gh1IV.setImageResource(R.drawable.friend_default);
					}
				}
				else {
				  gh1pp.setVisibility(View.INVISIBLE);
				  gh1IV.setVisibility(View.VISIBLE);
				  gh1IV.setImageResource(R.drawable.friend_default);
				}
			}
		}
	}
	
	/**
	 * The stored credit still carries the two-character "--" marker, so it is stripped before
	 * being passed as "CR".
	 */
	private void gotoCreditLink() {
		if (linkToCredit==true) {
			Intent intent = new Intent(this, WikipediaActivity.class);
			intent.putExtra("CR", delegate.selectedGround.credit.substring(2)); //remove indicator
			startActivity(intent);
		}
	}
	
	private void checkGH1() {
		if ((pd!=null)&&(pd.isShowing())) return; //a resume while the dialog shows starts no second request
		pd=new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new CheckGH1Task().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedGround.dbID);
	}
	
	/**
	 * Handles the gh1 reply on the UI thread. An authentication error leaves loadedGH1 false, so
	 * the next resume asks again. Both an empty body and "{}" record "no gh1". A reply that cannot
	 * be parsed, including the task's "error", returns before loadedGH1 is set, leaving the panels
	 * hidden.
	 */
	private void processGH1Check(String result) {
		if (pd!=null) {
			pd.dismiss();
		}
		Log.v("grnd",result);
		if (!result.equalsIgnoreCase("Server authentication error!")) {
			Ground g=delegate.selectedGround;
			if (result.length()==0) {
				//No matches
				g.gh1=null;
				g.loadedGH1=true;
				displayGH1();
			} 
			else {
				JSONObject mgo = null;
				try {
					mgo=new JSONObject(result);
					if (mgo.length()==0) {
						//No matches
						g.gh1=null;
						g.loadedGH1=true;
						displayGH1();
						return;
					}
					// Every field is read as a string and numbers are parsed from it. A missing
					// key or non-numeric value throws and is handled by the catch below.
					String dbid=mgo.getString("dbid");
					g.gh1=new User(dbid);
					g.gh1.firstName=mgo.getString("fn");
					g.gh1.lastName=mgo.getString("ln");
					g.gh1.facebookID=mgo.getString("fbid");
					g.gh1.uid=mgo.getString("uid");
					String s=mgo.getString("c");
					g.gh1.matches=Integer.parseInt(s);
					s=mgo.getString("ct");
					g.gh1.total=Integer.parseInt(s);
					// "inv" and "pp" are 0/1 flags; any value other than 1 reads as false.
					int inv=Integer.parseInt(mgo.getString("inv"));
			   	    if (inv==1) g.gh1.invisible=true;
			   	    else g.gh1.invisible=false;
			   	    int ipp=Integer.parseInt(mgo.getString("pp"));
			   	    g.gh1.hasProfilePicture=false;
			   	    if (ipp==1) g.gh1.hasProfilePicture=true;
			   	    g.loadedGH1=true;
				} catch (Exception e) {
					return;
				}
				displayGH1();
			}	
		}	
	}
	
	/**
	 * An empty credit, or one containing "error", hides the strip. A credit beginning with "--" is
	 * linked: the marker is dropped, the strip turns blue and the arrow shows. E.g. "--Ann" is
	 * displayed as the photo label + ": Ann". Any other credit gets the black strip with no arrow.
	 */
	private void writeCredit() {
		String c=delegate.selectedGround.credit;
		if ((c.length()==0)||(c.contains("error"))) {
			creditView.setVisibility(View.INVISIBLE);
			linkToCredit=false;
		}
		else {
			creditView.setVisibility(View.VISIBLE);
			if (c.substring(0,2).equalsIgnoreCase("--")==true) {
				c=c.substring(2);
				creditView.setBackgroundResource(R.drawable.bluecreditgradient);
				creditLink.setVisibility(View.VISIBLE);
				linkToCredit=true;
			}
			else {
				creditView.setBackgroundResource(R.drawable.blackcreditgradient);
				creditLink.setVisibility(View.INVISIBLE);
				linkToCredit=false;
			}
			c=(String)getResources().getText(R.string.photo)+": "+c;
			creditLabel.setText(c);
			creditView.bringToFront();
		}
	}
	
	/**
	 * Uses the credit cached on the Ground when there is one; otherwise fetches it. It is called
	 * only after a downloaded photo is shown.
	 */
	private void getPhotoCredit() {
		if (delegate.selectedGround.gotCredit==true) {
			writeCredit();
		}
		else {
			new GetCreditTask().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedGround.dbID);
		}
	}
	
	/**
	 * An authentication error leaves gotCredit false so the next photo load tries again. Any other
	 * reply, the task's "error" string included, is cached, and writeCredit then hides the strip
	 * for it.
	 */
	private void processCredit(String result) {
		if (result.equalsIgnoreCase("Server authentication error!")) {
			delegate.selectedGround.gotCredit=false;
		}
		else {
			if (delegate.selectedGround!=null) {
				delegate.selectedGround.credit=result;
				delegate.selectedGround.gotCredit=true;
				writeCredit();
			}
		}
	}
	
	/**
	 * Records the gh1 user as the selected user, and as the selected friend only when found among
	 * friends; otherwise the previous selectedFriend is kept. Then it opens GroundTop10Activity.
	 */
	private void showUser() {
		User gh1 = delegate.selectedGround.gh1;
		if (gh1!=null) {
			delegate.selectedUserID=gh1.DBID;
			Friend f=delegate.userIsFriend(gh1.DBID);
			if (f!=null) delegate.selectedFriend=f;
			Intent intent = new Intent(this, GroundTop10Activity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Public callback for the photo. A bitmap is shown and marked as downloaded, and only then is
	 * the credit looked up. A null bitmap falls back to the stock stadium image and the credit
	 * strip stays hidden.
	 */
	public void imageLoaded(Bitmap b) {
		if (b != null) {
			Drawable d = gPhotoView.getDrawable();
			if (d instanceof BitmapDrawable) {
	        }
			gPhotoView.setImageBitmap(b);
			gotImageFromServer=true;
			getPhotoCredit();
		}
		else {
			Drawable d = gPhotoView.getDrawable();
			if (d instanceof BitmapDrawable) {
	        }
			gotImageFromServer=false;
			gPhotoView.setImageResource(R.drawable.stadion); 
		}
	}
	
	/**
	 * The three branches cover every state. Matches already known: ask search or manual. Check
	 * done with none found: go straight to manual entry. Not checked yet, or the last check
	 * failed: ask the server.
	 */
	private void searchOrManual() {
		if (delegate.selectedGround.hasMatches==true) {
			 showOptions();
		  }
		  else if ((delegate.selectedGround.matchCheckDone==true)&&(delegate.selectedGround.hasMatches==false)) {
			 addVisit();
		  }
		  else if ((delegate.selectedGround.matchCheckDone==false)||(delegate.selectedGround.matchCheckFailed==true)) {
			  checkForMatchData();
		  }
	}
	
	private void showOptions() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage((String)getResources().getText(R.string.selectfromlist))
	    	   .setTitle((String)getResources().getText(R.string.addmatch))
	    	   .setIcon(R.drawable.stadion_dag_trans_212x160)
	           .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   searchMatches();
	               }
	           })
	           .setNegativeButton((String)getResources().getText(R.string.nomanually), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                    addVisit();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Blocks the screen with a non-cancelable progress dialog until processMatchCheck dismisses
	 * it.
	 */
	private void checkForMatchData() {
		pd=new ProgressDialog(this);
		pd.setMessage((String)getResources().getText(R.string.dbsearchpd));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new CheckMatchTask().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedGround.dbID);
	}
	
	/**
	 * "error", or any one-character reply, counts as a server failure: a message shows for two
	 * seconds and matchCheckFailed makes the next tap retry. An empty reply means no match data,
	 * so the user goes straight to a manual visit. Anything else is kept as matchYears for
	 * YearPickerActivity and the choice dialog is shown.
	 */
	private void processMatchCheck(String result) {
		if (pd!=null) {
			pd.dismiss();
		}
		if ((result.length()==1)||(result.equals("error"))) {
			showMsg((String)getResources().getText(R.string.servererror));
			delegate.selectedGround.matchCheckFailed=true;
		}
		else {
			delegate.selectedGround.matchCheckDone=true;
			delegate.selectedGround.matchCheckFailed=false;
			if (result.length()==0) {
				delegate.selectedGround.hasMatches=false;
				addVisit();
			} 
			else {
				delegate.selectedGround.hasMatches=true;
				delegate.selectedGround.matchYears=result;
				showOptions();
			}
		}
	}
	
	/**
	 * Shows a short message in a custom dialog that closes itself after two seconds.
	 */
	private void showMsg(String s) {
		final Dialog mDialog=new Dialog(this);
	    mDialog.setContentView(R.layout.msgdialog);
	    mDialog.setTitle("");
	    TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
	    text.setText(s);
	    mDialog.show();
	    delayRemoveDialog(mDialog);
	}
	
	/**
	 * The Handler is created on the calling UI thread, so the dismiss runs there 2000 ms later.
	 */
	private void delayRemoveDialog(final Dialog d) {
		final Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	      @Override
	      public void run() {
	    	  d.dismiss();
	      }
	    }, 2000);
	}
	
	/**
	 * Clears any selected match and sets the new-visit flags before opening MatchActivity;
	 * FIXTURE_DATE 0 starts the visit without a preset fixture date.
	 */
	private void addVisit() {
		delegate.selectedMatch=null;
		delegate.newVisit=true;
		delegate.editPreviousVisit=false;
		Intent intent = new Intent(this, MatchActivity.class);
		intent.putExtra("FIXTURE_DATE",0); 
		startActivity(intent);
	}
	
	private void searchMatches() {
		Intent intent = new Intent(this, YearPickerActivity.class);
		startActivity(intent);
	}
	
	/**
	 * When the extra info is cached the button flashes right away; otherwise processInfo flashes
	 * it when the reply arrives, whether or not the request succeeded.
	 */
	private void getExtraInfo() {
		if (delegate.selectedGround.gotExtraInfo==true) {
			ciAdapter.notifyDataSetChanged();
			flashButton();
		}
		else {
			new GetExtraInfoTask().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedGround.dbID);
		}
	}
	
	/**
	 * An authentication error, a reply containing "Server Error", or the task's "error" leaves
	 * gotExtraInfo false, so the next resume retries. A good reply has the form "address|page
	 * link". The text before the pipe replaces the address, and the link is stored only when there
	 * are exactly two parts. A reply with no pipe updates just the address.
	 */
	private void processInfo(String result) {
		if (pd!=null) {
			pd.dismiss();
		}
		flashButton();
		if (result.equalsIgnoreCase("Server authentication error!")) {
			delegate.selectedGround.gotExtraInfo=false;
		}
		else if ((result.indexOf("Server Error")>-1)||(result.equals("error"))) {
			delegate.selectedGround.gotExtraInfo=false;
		}
		else {
			if (delegate.selectedGround!=null) {
				String[] spl=result.split("\\|");
				delegate.selectedGround.address=spl[0];
			    if (spl.length==2) { 
				  delegate.selectedGround.wikipediaURL=spl[1];
			    }
				delegate.selectedGround.gotExtraInfo=true;
				addressLabel.setText(delegate.selectedGround.address);
				ciAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Lists the clubs of the selected ground. There are no rows when no ground is selected or its
	 * "other" flag is set.
	 */
	private class ClubInfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ClubInfoAdapter() {
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	        Ground g=delegate.selectedGround;
	    	if (g==null)    	return 0;
	    	if (g.other==true) 	return 0;
	    	return g.clubs.size();
	    }
	    public String getItem(int position) {
	        return "";
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    /**
	     * Inflates a fresh row on every call. A ground with a single club uses the clubinfocell
	     * layout; two or more use clubinfocell2.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Ground g=delegate.selectedGround;
	    	Club c=g.clubs.get(position);
	    	View row;
	    	if (g.clubs.size()==1) { //Only one club
	    		row = mInflater.inflate(R.layout.clubinfocell, parent, false);
	    	}
	    	else {
	    		row = mInflater.inflate(R.layout.clubinfocell2, parent, false);
	    	}
	        row.setBackgroundColor(Color.TRANSPARENT);
	        // Logos are fetched by club database id, and a default logo is passed for use when the
	        // fetch gives nothing.
	        final FetchableImageView clubLogo = (FetchableImageView) row.findViewById(R.id.clblogo); 
	    	String logoURL="https://storage.googleapis.com/ghlogos/"+c.dbID+".png";
	    	Drawable def=getResources().getDrawable(R.drawable.defaultclublogo);
	    	clubLogo.setImage(logoURL, def);
	        TextView clbName=(TextView)row.findViewById(R.id.clbname);
	        TextView lgName=(TextView)row.findViewById(R.id.clbleague);
	        clbName.setText(c.name);
	        // The league name is set only when the club has a league with a level below 40;
	        // otherwise the label keeps its layout text.
	        if (c.pLeague!=null) {
		          if (c.pLeague.level<40) {
		        	  lgName.setText(c.pLeague.name);
		          }
	        }
	        return row;
	    }
	}
	
	/**
	 * Draws the action dialog from names; its row count follows names, so the parallel actions
	 * list must have the same length.
	 */
	private class GroundActionsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public GroundActionsAdapter() {
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	    	return names.size();
	    }
	    public String getItem(int position) {
	        return "";
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = mInflater.inflate(R.layout.pickercell, parent, false);
	        TextView label1=(TextView)row.findViewById(R.id.textlabel);
	        label1.setText(names.get(position));
	        label1.setTextColor(Color.BLACK);
	        label1.setTextSize(18);
	        label1.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	        // Alternates row shading: odd positions light grey, even ones white.
	        if (position%2!=0) {
	        	row.setBackgroundColor(Color.parseColor("#f5f5f5"));
	        }
	        else row.setBackgroundColor(Color.WHITE);
	        return row;
	    }
	}
	
	/**
	 * Posts the user id, session id and ground id, in that order, and asks for JSON. The network
	 * call runs on a worker thread, and the reply string is handed to the UI thread.
	 */
	private class CheckGH1Task extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString="";
			try {
				// Both the connect timeout and the read timeout are 30 s, so a stalled server
				// produces "error" after about 30 s rather than hanging.
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut=30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket=30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL="https://groundapp.example/gh1";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList <NameValuePair> ();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("groundID", reqParams[2]));
				params.add(new BasicNameValuePair("gf", "json"));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);	  
				HttpEntity resEntity = responsePOST.getEntity();
				// A response with no body yields an empty string, which processGH1Check treats as
				// "no gh1".
				if (resEntity != null) {    
					responseString=EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				// Any failure, whether network, timeout or encoding, becomes the literal "error",
				// which each process method checks or cannot parse.
				responseString = "error";
			}	
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processGH1Check(result);
		}
	}
	
	/**
	 * Same request shape as CheckGH1Task but without the JSON flag. The reply goes to
	 * processMatchCheck, where an empty string means no match data.
	 */
	private class CheckMatchTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString="";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut=30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket=30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL="https://groundapp.example/checkmatches";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList <NameValuePair> ();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("groundID", reqParams[2]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);	  
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {    
					responseString=EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				responseString = "error";
			}	
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processMatchCheck(result);
		}
	}
	
	/**
	 * Same request shape; the plain-text "address|link" reply goes to processInfo.
	 */
	private class GetExtraInfoTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString="";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut=30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket=30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL="https://groundapp.example/extrainfo";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList <NameValuePair> ();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("groundID", reqParams[2]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);	  
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {    
					responseString=EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				responseString = "error";
			}	
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processInfo(result);
		}
	}
	
	/**
	 * Same request shape with the JSON flag; the reply is stored as the credit text by
	 * processCredit.
	 */
	private class GetCreditTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString="";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut=30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket=30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL="https://groundapp.example/imgattr";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList <NameValuePair> ();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("groundID", reqParams[2]));
				params.add(new BasicNameValuePair("gf", "json"));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);	  
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {    
					responseString=EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				responseString = "error";
			}	
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processCredit(result);
		}
	}	
	
}
