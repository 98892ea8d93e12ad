/*
 * Shows another member's profile: name, country flag, ground, match and country totals, rank club,
 * picture, their latest match and the leagues whose every ground they have visited, plus buttons
 * for their grounds, badges and friendship. Each onResume picks a data source: a Friend from the
 * application's friend list, else a cached User, else a background POST whose JSON reply
 * processUserBio parses into a User, caches and displays. The application object held in delegate
 * carries the shared state: the selected user id, the ground, club and league maps, the friend
 * lists and sent requests. Adding or removing a friend runs a confirmation dialog, then a blocking
 * progress dialog, then an AsyncTask whose result handler updates that shared state.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OtherUserActivity extends Activity  {
	
    /**
     * Application-wide state shared with other screens; its selectedUserID decides whose profile
     * this screen shows.
     */
    public GroundhopperApplication delegate;
    /**
     * Filled only on the non-friend paths, from the cache or from the server reply; the friend
     * path leaves it as it was.
     */
    private User user;
    /**
     * One progress dialog reused by loading, adding and removing; each result handler dismisses
     * whichever dialog this field holds at that moment.
     */
    private ProgressDialog pd;
    /**
     * Reset to false on every resume and set true once a profile has been put on screen.
     */
    private Boolean userLoaded;
	private Boolean isFriend;
	/**
	 * True while a friend request to this user sits in the sent list; the friend icon ignores taps
	 * while it is set.
	 */
	private Boolean friendRequestPending;
	private FetchableImageView clubLogo;
	private ListView clView;
	private LinearLayout iconsView;
	/**
	 * Fully visited leagues in sorted order; adapter rows from 1 onward show index position-1 of
	 * this list.
	 */
	private ArrayList<League> completeLeagues;
	private LeagueAdapter clAdapter;
	private ImageLoader imgLoader;
	private ImageView groundImg;
	private TextView dateLabel;
	private TextView groundLabel;
	private TextView homeLabel;
	private TextView awayLabel;
	/**
	 * Shown in the adapter's first row; null leaves that row with the layout's defaults.
	 */
	private Match userLastMatch;
	/**
	 * Bitmap handed to imageLoaded and drawn in the adapter's first row; onDestroy recycles it
	 * only when a non-null one arrived.
	 */
	private Bitmap groundImage;
	private Boolean gotImageFromServer = false;
	private ImageView myGroundsIcon;
	private ImageView badgeIcon;
	private TextView badgeLabel;
	private ImageView friendIcon;
	private TextView friendLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Cleared so the first list row shows nothing from an earlier profile until new data comes
    	// in.
    	userLastMatch = null;
    	groundImage = null;
    	
    	// Window features have to be requested before setContentView, so both requests come before
    	// the layout is set.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	delegate = (GroundhopperApplication)getApplicationContext(); 
        // Without an initiated application the screen jumps to UserActivity; finish only marks the
        // activity for closing, so the rest of onCreate still runs and builds the views.
        if (delegate == null || delegate.initiated==false) {
   	 		Intent intent = new Intent(this,UserActivity.class);
   	 		startActivity(intent);
   	 		finish();	
   		}    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.otheruser2);
        iconsView = (LinearLayout)findViewById(R.id.iconsView);
  		clView = (ListView)findViewById(R.id.compleagues);
		// The adapter starts with a count of zero, so the list asks for no rows before
		// completeLeagues is created a few lines later.
		clAdapter = new LeagueAdapter();
        clView.setAdapter(clAdapter);
        completeLeagues = new ArrayList<League>();
	    clubLogo = (FetchableImageView)findViewById(R.id.clubLogo);
	    // Opens the rank club's page by storing it as the selected club before starting
	    // ClubActivity.
	    clubLogo.setOnClickListener(new OnClickListener() { 
         	public void onClick(View v) {
         		// Friends take their rank club from the Friend record, others from the loaded
         		// User (none while it loads); without a rank club the logo opens nothing.
         		Club rankClub = isFriend ? delegate.userIsFriend(delegate.selectedUserID).sRankClub
         				: user == null ? null : user.sRankClub;
         		if (rankClub != null) {
         			delegate.selectedClub = rankClub;
         			Intent intent = new Intent(OtherUserActivity.this, ClubActivity.class);
         			startActivity(intent); 
         		}
         	}
         });	    
         myGroundsIcon = (ImageView)findViewById(R.id.mygroundsimg);
         myGroundsIcon.setOnClickListener(new OnClickListener() { 
        	 public void onClick(View v) {
        		 Intent intent = new Intent(OtherUserActivity.this, FriendGroundsActivity.class);
        		 // The FRIEND extra is 1 when the shown person is a friend and 0 otherwise.
        		 if (isFriend) intent.putExtra("FRIEND", 1);
        		 else intent.putExtra("FRIEND", 0);
        		 startActivity(intent); 
        	 }
         });
         badgeIcon = (ImageView)findViewById(R.id.badgeIcon);
         badgeLabel = (TextView)findViewById(R.id.badgeLabel);
         badgeLabel.setText((String)getResources().getText(R.string.badges));
         friendIcon = (ImageView)findViewById(R.id.friendIcon);
         friendLabel = (TextView)findViewById(R.id.friendLabel);
         badgeIcon.setOnClickListener(new OnClickListener() { 
        	 public void onClick(View v) {
        		 // The badge flag comes from the selected friend or from the loaded user; only
        		 // when it is true does the collection open, with that person's DBID passed as
        		 // uid.
        		 Boolean hasBadges = false;
        		 if (isFriend) hasBadges = delegate.selectedFriend.hasBadges;
        		 else hasBadges = user.hasBadges;
        		 if (hasBadges) {
        			 Intent intent = new Intent(OtherUserActivity.this, BadgeCollectionActivity.class);
        			 if (isFriend) intent.putExtra("uid", delegate.selectedFriend.DBID);
        			 else intent.putExtra("uid", user.DBID);
        			 startActivity(intent);         			 
        		 }
        	 }
        });
         friendIcon.setOnClickListener(new OnClickListener() { 
        	 public void onClick(View v) {
        		 // A pending request blocks both actions; otherwise isFriend chooses between the
        		 // add and the remove confirmation.
        		 if (friendRequestPending==false) {
				     if (isFriend == false) {
					     confirmFriendRequest();
				     }
				     else { // remove friend
					     confirmUnfriendRequest();
				     }    			 
        		 }
        	 }
        });
	    // Fetches the last match's ground image by ground id and delivers it through imageLoaded.
	    imgLoader=new ImageLoader(delegate, 88, OtherUserActivity.this);
  		// These views come from the activity layout; the list's first row inflates its own copies
  		// of the same ids.
  		groundImg = (ImageView)findViewById(R.id.last3GroundImg);
        dateLabel = (TextView)findViewById(R.id.last3DateLabel);	
        groundLabel = (TextView)findViewById(R.id.last3GroundLabel);
        homeLabel = (TextView)findViewById(R.id.last3HomeLabel);	
        awayLabel = (TextView)findViewById(R.id.last3AwayLabel);
    }

    @Override    
	public void onResume() {
	    super.onResume();  
	    if (delegate==null || delegate.initiated==false) {
	   	 	Intent intent = new Intent(this,UserActivity.class);
   		   	startActivity(intent);
   		   	finish();	
		}
		else {
    		// The flags and league list are reset on every resume because the selected user may
    		// have changed while this screen was hidden.
    		userLoaded = false;
    		isFriend = false;
    		friendRequestPending = false;
    		completeLeagues.clear();
    		// Counts every resume that gets past the initiation check.
    		delegate.stadionVisninger++;
    		// A friend record is tried first; only when there is none does the screen fall back to
    		// the user cache or the server.
    		Friend f = delegate.userIsFriend(delegate.selectedUserID);
    		if (f != null) {
    			delegate.selectedFriend = f;
    			isFriend = true;
   			    String s = delegate.trimws(f.firstName) + " " + delegate.trimws(f.lastName);
   			    TextView tv = (TextView)findViewById(R.id.userName);
   			    tv.setText(s);
   			    Country ct = f.country;
   			    if (ct != null) {
   				   // The flag is a drawable named c followed by the country id, for example c12,
   				   // found by reflection on R.drawable; any failure leaves -1 and the flag image
   				   // is left as it was.
   				   String imgName = "c" + ct.dbID;
   				   tv = (TextView)findViewById(R.id.userCountry);
   				   tv.setText(ct.name);
   				   ImageView ivFlag = (ImageView)findViewById(R.id.userFlag); 
   				   int drawableId=-1;
   				   try {
                      Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
                      Field field;
                      field = res.getField(imgName);
                      drawableId = field.getInt(null);
   				   }catch (Exception e) {}  
       		       if (drawableId > -1) {
   			       ivFlag.setImageResource(drawableId);
   			       }
   			    }	
   			    tv = (TextView)findViewById(R.id.userGrounds);
   			    // For friends the ground count is the size of their ground list; the non-friend
   			    // path shows a count sent by the server instead.
   			    s = "" + f.grounds.size();
   			    tv.setText(s);
   			    tv = (TextView)findViewById(R.id.userMatches);
   			    // Builds text such as 45 matches / 3 countries, with both words taken from
   			    // resources.
   			    s = "" + f.totalMatchVisits() + " " + (String)getResources().getText(R.string.matches)+ " / ";
   			    s = s + f.totalCountries() + " " + (String)getResources().getText(R.string.countries);
   			    tv.setText(s);
   			    // The rank and club logo are filled only when a rank club is known; otherwise the
   			    // layout's existing text stays.
   			    if (f.sRankClub != null) {
	       			tv = (TextView)findViewById(R.id.userRank);
	       			tv.setText("#"+f.sRank);
	       			tv = (TextView)findViewById(R.id.rankClub);
	       			tv.setText(f.sRankClub.name);
	       			String logoURL = "https://storage.example/logos/" + f.sRankClub.dbID + ".png";
	       			clubLogo.setImage(logoURL);
	       		}
   			    // For a friend the icon offers unfriending, using the deletefriend drawable looked
   			    // up by the same reflection scheme.
   			    friendLabel.setText((String)getResources().getText(R.string.unfriend));
    			String imgName = "deletefriend";
    			int drawableId = -1;
    			try {
    				Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
    				Field field;
    				field = res.getField(imgName);
    				drawableId = field.getInt(null);
    			}catch (Exception e) {}  
    			if (drawableId > -1) {
    				friendIcon.setImageResource(drawableId);
    			}
	   			// The badge icon picks badge1 or badge0 depending on whether the friend has
	   			// badges.
	   			if (f.hasBadges) imgName = "badge1";
	   			else imgName = "badge0";
	   			drawableId = -1;
	   			try {
	   				Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
	   				Field field;
	   				field = res.getField(imgName);
	   				drawableId = field.getInt(null);
	   			}catch (Exception e) {}
	   			if (drawableId > -1) {
	   				badgeIcon.setImageResource(drawableId);
	   			}
			    userLastMatch = f.latestMatch;
			    // Requests the ground image for the latest match; the bitmap comes back later
			    // through imageLoaded.
			    if (userLastMatch != null) imgLoader.DisplayImage(userLastMatch.ground.dbID);
	    		// computeCompleteLeagues reads isFriend and selectedFriend, so both must be set
	    		// before this call.
	    		computeCompleteLeagues();
				showUserImage(f.facebookID);
	    		userLoaded = true;
    		}    		
    		else { // ok, so not a friend
    			user = delegate.cachedUser(delegate.selectedUserID);
    			if (user != null) {
    				// The pending flag is worked out before displayUserInfo because that method
    				// chooses the friend label from it.
    				friendRequestPending = isFriendRequestPending();
    				delegate.selectedUser = user;
    				displayUserInfo(user);
    				userLastMatch = user.latestMatch;
    			    if (userLastMatch != null) imgLoader.DisplayImage(userLastMatch.ground.dbID);
    				computeCompleteLeagues();
    				showUserImage(user.facebookID);
    				userLoaded = true;
    			}
    			else { // retrieve from server
    				// The league list and icons stay hidden until processUserBio has data to show
    				// and makes them visible again.
    				clView.setVisibility(View.INVISIBLE);
    				iconsView.setVisibility(View.INVISIBLE);
    				loadUser(delegate.selectedUserID);
    				userLoaded = false;
    			}
    		}
		}    		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
       // Any configuration change locks the screen to portrait.
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	@Override
	public void onDestroy() {
	   // Only a bitmap that really arrived is recycled; when none came groundImage is still null.
	   if (gotImageFromServer == true) {
	      groundImage.recycle();
	      groundImage = null;
	   }
	   imgLoader = null;
	   super.onDestroy();
	}
	
	/**
	 * Walks the sent-request list and reports true on the first entry whose DBID matches the
	 * loaded user's, ignoring case; it reads user, so it runs only after user is set.
	 */
	private Boolean isFriendRequestPending() {
		Friend tempF;
    	Boolean b = false;
    	for (Iterator<Friend> it=delegate.gUserFriendRequestsSent.iterator();it.hasNext();) {
        	tempF = it.next();
        	if (tempF.DBID.equalsIgnoreCase(user.DBID)) {
        		b = true;
        		break;
        	}
        }
    	return b;
	}
	
	/**
	 * Finds leagues whose every ground the person has visited by counting, for each league,
	 * visited grounds that host at least one of its clubs, and keeping leagues whose count reaches
	 * their number of grounds.
	 */
	private void computeCompleteLeagues() {
		ArrayList<Ground> theGrounds = new ArrayList<Ground>();
		ArrayList<League> visitedLeagues = new ArrayList<League>();
		completeLeagues.clear();
		if (isFriend) {
			Friend f = delegate.selectedFriend;
			for (Iterator<Ground> it=f.grounds.iterator();it.hasNext();) {				
				theGrounds.add(it.next());
			}
		}
		else {
			// Non-friends store visits keyed by ground id; ids missing from the application's
			// ground map are skipped.
			for (String groundID : user.groundVisits.keySet()) {
	            Ground g = delegate.grounds.get(groundID);
	            if (g != null) theGrounds.add(g);
	        }						
		}
		// The counters live on the shared League objects, so all are zeroed first; otherwise
		// counts from an earlier profile would add up.
		for (String leagueID : delegate.leagues.keySet()) {
				delegate.leagues.get(leagueID).userGroundsVisited = 0;
		}
		ArrayList<League> theLeagues = new ArrayList<League>();
		Ground g;
		League l;
		for (Iterator<Ground> it=theGrounds.iterator();it.hasNext();) {
			g = it.next();
			// theLeagues holds the leagues already counted for the current ground, so a ground
			// with two clubs in the same league adds one to it, not two.
			theLeagues.clear();
			for (Iterator<Club> it2=g.clubs.iterator();it2.hasNext();) {
				l = it2.next().pLeague;
				if (theLeagues.contains(l) == false) {
	             theLeagues.add(l);
	             l.userGroundsVisited = l.userGroundsVisited+1;
 	             // Leagues with level 90 or above are counted but never enter the candidate list.
 	             if (visitedLeagues.contains(l) == false && l.level < 90) visitedLeagues.add(l);
				}
			}			
		}
		for (Iterator<League> it2=visitedLeagues.iterator();it2.hasNext();) {
			l = it2.next();
			// Example: a league with 18 grounds becomes complete once 18 of the visited grounds
			// host one of its clubs.
			if (l.userGroundsVisited >= l.grounds.size()) completeLeagues.add(l);
		}
		// Sorted by country id, then by level, before the list is redrawn.
		Collections.sort(completeLeagues, new CompareUserLeagueLevels());
		displayCompleteLeagues();
	}
	
	private void displayCompleteLeagues() {
		// One extra row is added for the last-match cell at position 0; three complete leagues
		// give four rows.
		clAdapter.setRader(completeLeagues.size()+1);
		clAdapter.notifyDataSetChanged();		
	}
	
	private void loadUser(String dbid) {
	 	// The dialog cannot be cancelled, so it stays up until processUserBio dismisses it; while it
	 	// shows, a resume starts no second request.
	 	if (pd != null && pd.isShowing()) return;
	 	pd = new ProgressDialog(OtherUserActivity.this);
    	pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		// The three values arrive in doInBackground as indices 0, 1 and 2: own DBID, session id
		// and the profile's id.
		new LoadUserTask().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedUserID);		 
	}
	
	private class LoadUserTask extends AsyncTask<String, Void, String> {		  
  	    @Override
  	    protected String doInBackground(String... reqParams) {
  	      String responseString = "";
          try {	
  		    HttpParams httpParameters = new BasicHttpParams();
  		    int timeOut = 30000; 
  		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
  		    int timeoutSocket = 30000;
  		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
  	    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
  	    	String postURL = "https://api.example/userbio4";
  	    	HttpPost post = new HttpPost(postURL);  	    	
  	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
  	        params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
  	        params.add(new BasicNameValuePair("gSID", reqParams[1]));  	    	  
  	        params.add(new BasicNameValuePair("bioID", reqParams[2]));  
			// The request also carries a gf field with the value json.
			params.add(new BasicNameValuePair("gf", "json"));
  	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
  	    	post.setEntity(ent);
  	    	HttpResponse responsePOST = client.execute(post);
  	    	HttpEntity resEntity = responsePOST.getEntity();
  	    	if (resEntity != null) {
  	    		responseString = EntityUtils.toString(resEntity);
  	    	}  	    	
  	      } 
  	      catch (Exception e) {
  	    	  responseString = "error";
        }	
        return responseString;
  	    }	 
  	    @Override
  	    protected void onPostExecute(String result) {
  	    	// Runs on the UI thread, so processUserBio may touch views and the progress dialog.
  	    	processUserBio(result);
  	    }
    }	

    /**
     * Turns the server reply into a User, then stores, caches and shows it. A network failure
     * arrives as the text error, which is neither empty nor the authentication message, so
     * JSONObject throws and the outer catch shows the failedbio message.
     */
    private void processUserBio(String result) {
    	pd.dismiss();
    	Log.v("grnd", result);
    	// The server's authentication message is shown to the user word for word.
    	if(result.equalsIgnoreCase("Server authentication error!")){
	   	    showMsg(result);
	    }
    	else {
    		if (result.length() == 0) {
    			showMsg((String)getResources().getText(R.string.failedbio));
    			return;
    		}
    		else {
	    		try {
	    			JSONObject mgo = new JSONObject(result);  
	    	 		// An empty JSON object counts as a failed load, like an empty reply.
	    	 		if (mgo.length() == 0) {
		    			showMsg((String)getResources().getText(R.string.failedbio));
		    			return;
		    		} 
	    	 		else {
		    			user = new User(delegate.selectedUserID);
	    				user.firstName = mgo.getString("fn");
	    				user.lastName = mgo.getString("ln");
	    	        	user.location = mgo.getString("loc");
	    	        	// A location that comes back as the literal text null is shown as empty.
	    	        	if (user.location.equalsIgnoreCase("null")) user.location = "";
	    	        	user.uid = mgo.getString("uid");
	    	        	user.facebookID = mgo.getString("fbid");
	    	        	String s = mgo.getString("mc");
	    	        	// Counts arrive as strings; a non-numeric value throws, and the outer
	    	        	// catch shows the failedbio message.
	    	        	user.matches = Integer.parseInt(s);
	    	        	s = mgo.getString("cc");
	    	        	user.countries = Integer.parseInt(s);
	    	        	s = mgo.getString("gc");
	    	        	user.grounds = Integer.parseInt(s);
	    	        	int inv = Integer.parseInt(mgo.getString("inv"));
	    	        	if (inv == 1) user.invisible = true;
	    	        	else user.invisible = false;
	    	        	user.nat = mgo.getString("nat");
	    	        	s = mgo.getString("rank");
	    	        	// rank holds a club id and a rank separated by a comma, for example 57,3
	    	        	// gives club 57 and rank 3; they are kept only when the club is in the
	    	        	// application's club map.
	    	        	if (s.length() > 0) {
	    	        		String[] rs = s.split(",");
	    	        		String cid = rs[0];
	    	        		String rnk = rs[1];
	    	        		Club c = delegate.clubs.get(cid);
	    	        		int rank = Integer.parseInt(rnk);
	    	        		if (c != null) {
	    	        			user.sRankClub = c;
	    	        			user.sRank = rank;
	    	        		}
	    	        		// Badge count, profile-picture flag and last match are read only
	    	        		// inside this branch, so with an empty rank they stay as the new User
	    	        		// leaves them.
	    	        		int bc = Integer.parseInt(mgo.getString("badgecount"));
	    	        		if (bc > 0) user.hasBadges = true;
	    	        		else user.hasBadges = false;
	    	        		int ipp = Integer.parseInt(mgo.getString("pp"));
	    	        		user.hasProfilePicture = (ipp==1);
	    	        		s = mgo.getString("last3");
	    	        		if (s.length() > 0) {
	    	        			// last3 has @@ removed and is split on %% into date, ground id,
	    	        			// home team, away team and score.
	    	        			s = s.replace("@@","");
	    	        			String[] spl = s.split("%%");
	    	        			if (spl.length > 0) {
	    	        				String sDate = spl[0];
		    	               		Date d = new Date(delegate.dbStringAsMS(sDate));
	    	        			    Match m = new Match(d);
	    	                        String gs = spl[1];
		    	               		Ground g = delegate.grounds.get(gs);
		    	           		    m.ground = g;
		    	               	    String hts = spl[2];
		    	               	    // A team token containing a pipe is either a free-text name,
		    	               	    // when its key part contains a, or a national team id; a token
		    	               	    // without a pipe is a club id.
		    	               	    if (hts.indexOf("|")>-1) {
		    	               		   String[] htspl = hts.split("\\|");
		    	               		   String key = htspl[0];
		    	               		   if (key.indexOf("a") > -1) {
		    	               			   m.homeTeam = null;
		    	               			   m.homeTeamName = htspl[1];    
		    	               		   }
		    	               		   else m.homeTeam = delegate.nationalTeams.get(htspl[0]);
		    	               	    }
		    	               	    else m.homeTeam = delegate.clubs.get(hts);
		    	               	    String ats = spl[3];
		    	               	    if (ats.indexOf("|")>-1) {
		    	               		   String[] atspl = ats.split("\\|");
		    	               		   String key = atspl[0];
		    	               		   if (key.indexOf("a") > -1) {
		    	               			   m.awayTeam = null;
		    	               			   m.awayTeamName = atspl[1];    
		    	               		   }
		    	               		   else m.awayTeam = delegate.nationalTeams.get(atspl[0]);
		    	               	    }
		    	               	    else m.awayTeam = delegate.clubs.get(ats);
		    	               	    String scores = spl[4];
		    	               	    // A score such as 2-1 gives home 2 and away 1.
		    	               	    spl = scores.split("-");
		    	               	    m.homeScore = Integer.parseInt(spl[0]);
		    	               	    m.awayScore = Integer.parseInt(spl[1]);
		    	               	    // The match is kept only when its ground is known, because the
		    	               	    // display code reads the ground's id and name.
		    	               	    if (g != null) user.latestMatch = m;
	    	        			}
	    	        		}
	    	        	}	    	        	
	    	        	try {
	    	        		// g holds a nested JSON object of ground id to visit data, each pair
	    	        		// passed to addGround; a failure here is only logged and the profile
	    	        		// is still shown.
	    	        		JSONObject ggo = new JSONObject(mgo.getString("g")); 
		    	        	for (@SuppressWarnings("unchecked")
							Iterator<String> keys = ggo.keys(); keys.hasNext(); ) {	 
		    	        		String groundID = keys.next();
		    	        		String v1 = ggo.getString(groundID);
		    	        		user.addGround(groundID, v1);
			    			}	
	    	        	}
	    	        	catch (Exception ex) {
	    	        		Log.v("grnd",ex.toString());
	    	        	}
	    	      } 
	    		}
	    		catch (Exception ex) {
    	    		Log.v("grnd",ex.toString());
    	    		showMsg((String)getResources().getText(R.string.failedbio));
    	    		return;
    	    	}
    			// The country comes from the nationality code; an unknown code leaves the user's
    			// country unset.
    			Country ct = delegate.getNatCountry(user.nat);
	    		if (ct != null) user.country = ct;
	    		userLoaded = true;
	    		// Pending status is worked out again now that user refers to the freshly loaded
	    		// profile.
	    		friendRequestPending = isFriendRequestPending();
	    		// Caching lets the next resume for this id skip the server request.
	    		delegate.addCacheUser(user);
	    		delegate.selectedUser = user;
	    		iconsView.setVisibility(View.VISIBLE);
	    		clView.setVisibility(View.VISIBLE);
	    		displayUserInfo(user);
	    	    userLastMatch = user.latestMatch;
	    	    if (userLastMatch != null) imgLoader.DisplayImage(userLastMatch.ground.dbID);
	    		showUserImage(user.facebookID);
	    	    computeCompleteLeagues();
    	  }
    	}
    }
    
    /**
     * Fills the header for a non-friend from the User record, using the server's counts rather
     * than list sizes.
     */
    private void displayUserInfo(User user) {
    	
	    String s = delegate.trimws(user.firstName) + " " + delegate.trimws(user.lastName);
	    TextView tv = (TextView)findViewById(R.id.userName);
	    tv.setText(s);
	    Country ct = user.country;
		if (ct != null) {
			String imgName = "c" + ct.dbID;
			tv = (TextView)findViewById(R.id.userCountry);
			tv.setText(ct.name);
			ImageView ivFlag = (ImageView)findViewById(R.id.userFlag); 
			int drawableId=-1;
			try {
			   Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
			   Field field;
			   field = res.getField(imgName);
			   drawableId = field.getInt(null);
			}catch (Exception e) {}  
			if (drawableId > -1) {
			   ivFlag.setImageResource(drawableId);
			}
		}	
		tv = (TextView)findViewById(R.id.userGrounds);
		s = "" + user.grounds;
		tv.setText(s);
		tv = (TextView)findViewById(R.id.userMatches);
		s = "" + user.matches + " " + (String)getResources().getText(R.string.matches)+ " / ";
		s = s + user.countries + " " + (String)getResources().getText(R.string.countries);
		tv.setText(s);
    	if (user.sRankClub != null) {
			tv = (TextView)findViewById(R.id.userRank);
			tv.setText("#"+user.sRank);
			tv = (TextView)findViewById(R.id.rankClub);
			tv.setText(user.sRankClub.name);
			String logoURL = "https://storage.example/logos/" + user.sRankClub.dbID + ".png";
			clubLogo.setImage(logoURL);
		}
    	// The label shows pending while a request is outstanding, otherwise the add-as-friend
    	// text; the icon is always addfriend.
    	if (friendRequestPending) friendLabel.setText(getResources().getText(R.string.pending));
    	else friendLabel.setText(getResources().getText(R.string.addasfriend));
		String imgName = "addfriend";
		int drawableId = -1;
		try {
			Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
			Field field;
			field = res.getField(imgName);
			drawableId = field.getInt(null);
		}catch (Exception e) {}  
		if (drawableId > -1) {
			friendIcon.setImageResource(drawableId);
		}
		if (user.hasBadges) imgName = "badge1";
		else imgName = "badge0";
		drawableId = -1;
		try {
			Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
			Field field;
			field = res.getField(imgName);
			drawableId = field.getInt(null);
		}catch (Exception e) {}
		if (drawableId > -1) {
			badgeIcon.setImageResource(drawableId);
		}
    }
    
    /**
     * Puts a match into the activity's own labels and starts a new image loader for its ground; a
     * null match changes nothing.
     */
    void displayLastMatch(Match m) {
		if (m != null) {
			imgLoader = new ImageLoader(delegate, 100, OtherUserActivity.this);
			imgLoader.DisplayImage(m.ground.dbID);
			// Formats the day, the full month name and a four-digit year.
			DateFormat df = new SimpleDateFormat("d MMMM yyyy");
			String d = df.format(m.date);
			dateLabel.setText(d);
			groundLabel.setText(m.ground.name);	
			String ht,at;
			if (m.homeTeam != null) ht = m.homeTeam.name;
			else ht = m.homeTeamName;
			if (m.awayTeam != null) at = m.awayTeam.name;
			else at = m.awayTeamName;		
			homeLabel.setText(ht + " " + m.homeScore);
			awayLabel.setText(at + " " + m.awayScore);						
		}
	}
	
    /**
     * Stores the delivered bitmap and redraws the list so the first row picks it up; a null bitmap
     * keeps the default stadium image.
     */
    public void imageLoaded(Bitmap b) {
		groundImage = b;
		if (b != null) gotImageFromServer = true;
		clAdapter.notifyDataSetChanged();
	}
			
    /**
     * Picks one of three pictures: the person's uploaded picture by DBID, else their Facebook
     * picture when someone is logged in to Facebook and a Facebook id is known, else a default
     * image.
     */
    private void showUserImage(String fbid) {
		FetchableImageView fbImg = (FetchableImageView)findViewById(R.id.userFBimage); 
    	ProfilePictureView userPP = (ProfilePictureView)findViewById(R.id.userFBprofilePic);
    	fbImg.setVisibility(View.VISIBLE);
    	userPP.setVisibility(View.INVISIBLE);
        userPP.setPresetSize(ProfilePictureView.CUSTOM);
        Boolean hasPP = false;
        String uid;
        if (isFriend) {
        	hasPP = delegate.selectedFriend.hasProfilePicture;
        	uid = delegate.selectedFriend.DBID;
        }
        else {
        	hasPP = user.hasProfilePicture;
        	uid = user.DBID;
        }
        if (hasPP) {
        	String logoURL = "https://storage.example/profilepics/" + uid + ".png";
   			fbImg.setImage(logoURL);
        }
        else if(Profile.getCurrentProfile() != null) {
        	// Logged in to Facebook but with an empty Facebook id, nothing is changed and the
        	// plain image view stays as it is.
        	if (fbid.length() > 0) {
        		userPP.setProfileId(fbid);
            	userPP.setVisibility(View.VISIBLE);
            	fbImg.setVisibility(View.INVISIBLE);
        	}	
        }
        else {
       		fbImg.setImageResource(R.drawable.friend_default);
        }
	}
    
    /**
     * Orders leagues by country id read as a number, then by level, both ascending; a non-numeric
     * country id throws.
     */
    protected class CompareUserLeagueLevels implements Comparator<League>{
		public int compare(League l1, League l2) {
  		    long id1 = Long.parseLong(l1.pCountry.dbID);
  		    long id2 = Long.parseLong(l2.pCountry.dbID);
		    // Any negative value means l1 sorts first.
		    if (id1 < id2) return -11;
		    else if (id1 > id2) return 1;
		    else {
		    	if (l1.level < l2.level) return -1;
		    	else if (l1.level > l2.level) return 1;
		    	else return 0;			    	
		    }    	
		}
	}  
    
    /**
     * Serves a row count set from outside: row 0 is the last-match cell and every later row is one
     * complete league.
     */
    private class LeagueAdapter extends BaseAdapter {
    	private int rader;
		private LayoutInflater mInflater;
		
        public LeagueAdapter() {
        	rader = 0; 
        	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		public void setRader(int r) {
        	rader = r;
        }
		public int getCount() {
        	return rader;
        }
        public String getItem(int position) {
        	return "";
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Every call inflates a fresh row and never reuses convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) { // called each time list is redrawn
        	View row;
        	if (position == 0) {
        		row = mInflater.inflate(R.layout.otheruserinfocell, parent, false); 
                ImageView groundImg = (ImageView)row.findViewById(R.id.last3GroundImg);
                TextView dateLabel = (TextView)row.findViewById(R.id.last3DateLabel);	
                TextView groundLabel = (TextView)row.findViewById(R.id.last3GroundLabel);
                TextView homeLabel = (TextView)row.findViewById(R.id.last3HomeLabel);	
                TextView awayLabel = (TextView)row.findViewById(R.id.last3AwayLabel);
        		// With no latest match the cell keeps its layout defaults and the ground image is
        		// not touched.
        		Match m = userLastMatch;
        		if (m != null) {
        			DateFormat df = new SimpleDateFormat("d MMMM yyyy");
        			String d = df.format(m.date);
        			dateLabel.setText(d);
        			groundLabel.setText(m.ground.name);	
        			String ht,at;
        			if (m.homeTeam != null) ht = m.homeTeam.name;
        			else ht = m.homeTeamName;
        			if (m.awayTeam != null) at = m.awayTeam.name;
        			else at = m.awayTeamName;
        			homeLabel.setText(ht + " " + m.homeScore);
        			awayLabel.setText(at + " " + m.awayScore);        			
        			if (groundImage != null) {
        				groundImg.setImageBitmap(groundImage); 
        			}
        			else groundImg.setImageResource(R.drawable.stadion);
        		}	
        	}
        	else {
                row = mInflater.inflate(R.layout.compleague, parent, false);        	
                ImageView flag = (ImageView)row.findViewById(R.id.flag);
                TextView tvName = (TextView)row.findViewById(R.id.leaguename);
    			// Position 1 maps to the first complete league, hence the minus one.
    			League l = completeLeagues.get(position-1); 
    			String imgName = "c" + l.pCountry.dbID;
    			int drawableId=-1;
    			try {
    			   Class<com.valdemex.groundhopperfree.R.drawable> res = R.drawable.class;
    			   Field field;
    			   field = res.getField(imgName);
    			   drawableId = field.getInt(null);
    			}catch (Exception e) {}  
    			if (drawableId > -1) {
    			   flag.setImageResource(drawableId);	
    			}
            	tvName.setText(l.name);      
        	}
    		return row;            	
        }
    }
	
	/**
	 * Shows a message in a small dialog that closes by itself after two seconds.
	 */
	private void showMsg(final String s) {
   	 final Dialog mDialog=new Dialog(this);
        	mDialog.setContentView(R.layout.msgdialog);
        	mDialog.setTitle("");
          TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
          text.setText(s);
          mDialog.show(); 
          delayRemoveDialog(mDialog);  
	}
		
	private void delayRemoveDialog(final Dialog d) {
	    // The handler is created on the UI thread, so the dismissal runs there.
	    Handler handler = new Handler(); 
	    Runnable r; 
	    r = new Runnable() {  
	      public void run() {
	        	d.dismiss(); 	            
	      } 
	    };
	    handler.postDelayed(r, 2000); // dismiss the dialog after two seconds
	}	  
	
	/**
	 * Reads the names from user, so this is reached only for non-friends; Yes sends the request
	 * and No just closes the dialog.
	 */
	private void confirmFriendRequest() {
		 String msg = (String)getResources().getText(R.string.sendrequest) + " ";
		 msg = msg + user.firstName + " " + user.lastName + " ?";		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setMessage(msg)
		    	.setTitle((String)getResources().getText(R.string.friendrequest))
		    	.setIcon(R.drawable.stadion_dag_trans_212x160)
		    	.setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {			    			
		    	    	addFriend();
		    		}
		        })
		    	.setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		 AlertDialog alert = builder.create();
		 alert.show();
	}
	
	private void confirmUnfriendRequest() {
		String msg = (String)getResources().getText(R.string.unfriend1) + " ";
		// Takes the name from the selected friend when there is one, otherwise from the loaded
		// user.
		Friend f = delegate.selectedFriend;
		if (f != null) msg = msg + f.firstName + " " + f.lastName;
		else msg = msg + user.firstName + " " + user.lastName;
		msg = msg + " " + (String)getResources().getText(R.string.unfriend2) + " ?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		    	.setTitle((String)getResources().getText(R.string.unfriend))
		    	.setIcon(R.drawable.stadion_dag_trans_212x160)
		    	.setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {			    			
		    	    	removeFriend();
		    		}
		        })
		    	.setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		AlertDialog alert = builder.create();
		alert.show();		 
	}
	
	private void addFriend() {
	 	pd = new ProgressDialog(OtherUserActivity.this);
	 	pd.setMessage((String)getResources().getText(R.string.sendingfr));
    	pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		// The target is the loaded user's DBID.
		new AddFriendTask().execute(delegate.gUserDBID,delegate.gUserSID,user.DBID);		 
	}
	
	/**
	 * Same POST shape as the profile load, sending the target's DBID as gFriendDBID; failures
	 * return error.
	 */
	private class AddFriendTask extends AsyncTask<String, Void, String> {		  
	   @Override
	   protected String doInBackground(String... reqParams) {
	     String responseString = "";
	     try {		    	
		    HttpParams httpParameters = new BasicHttpParams();
		    int timeOut = 30000; 
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		    int timeoutSocket = 30000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	    	String postURL = "https://api.example/requestfriend";
	    	HttpPost post = new HttpPost(postURL);  	    	
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
	        params.add(new BasicNameValuePair("gSID", reqParams[1]));  	    	  
	        params.add(new BasicNameValuePair("gFriendDBID", reqParams[2]));  
	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
	    	post.setEntity(ent);
	    	HttpResponse responsePOST = client.execute(post);
	    	HttpEntity resEntity = responsePOST.getEntity();
	    	if (resEntity != null) {
	    		responseString = EntityUtils.toString(resEntity);
	    	}
	      } 
	      catch (Exception e) {
	    	  responseString = "error";
	      }	
	      return responseString;
	   } 
	   @Override
	   protected void onPostExecute(String result) {
		   processFriendRequest(result);
	   }
	}
	
	/**
	 * Any reply other than the authentication message or error counts as success, an empty reply
	 * included.
	 */
	private void processFriendRequest(String result) {
		pd.dismiss();       	
    	if(result.equalsIgnoreCase("Server authentication error!") || result.equals("error")){
    		showMsg((String)getResources().getText(R.string.servererror));			
	    }
    	else {
    		// A Friend copy goes into the sent list so isFriendRequestPending finds it later;
    		// setting the flag blocks further taps on the friend icon.
    		Friend f = new Friend(user.DBID);
    		f.firstName = user.firstName;
    		f.lastName = user.lastName;
    		f.uid = user.uid;
    		f.facebookID = user.facebookID;
    		// add requested friend to gUserFriendRequestsSent ArrayList
    		delegate.gUserFriendRequestsSent.add(f);
    		friendRequestPending = true;
    	}
	}
	
	private void removeFriend() {
	 	pd = new ProgressDialog(OtherUserActivity.this);
	 	pd.setMessage((String)getResources().getText(R.string.removingfr));
   	pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		// The target is the selected friend's DBID, so this needs selectedFriend to be set.
		new RemoveFriendTask().execute(delegate.gUserDBID,delegate.gUserSID,delegate.selectedFriend.DBID);		 
	}
	
	private class RemoveFriendTask extends AsyncTask<String, Void, String> {		  
	   @Override
	   protected String doInBackground(String... reqParams) {
	     String responseString = "";
	     try {		    	
		    HttpParams httpParameters = new BasicHttpParams();
		    int timeOut = 30000; 
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		    int timeoutSocket = 30000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	    	String postURL = "https://api.example/removefriend";
	    	HttpPost post = new HttpPost(postURL);  	    	
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
	        params.add(new BasicNameValuePair("gSID", reqParams[1]));  	    	  
	        params.add(new BasicNameValuePair("gFriendDBID", reqParams[2]));  
	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
	    	post.setEntity(ent);
	    	HttpResponse responsePOST = client.execute(post);
	    	HttpEntity resEntity = responsePOST.getEntity();
	    	if (resEntity != null) {
	    		responseString = EntityUtils.toString(resEntity);
	    	}
	      } 
	      catch (Exception e) {
	    	  responseString = "error";
	      }	
	      return responseString;
	   } 
	   @Override
	   protected void onPostExecute(String result) {
		   processUnfriendRequest(result);
	   }
	}
	
	/**
	 * On success the friend is dropped from the friend list and from both request lists, the list
	 * is saved and the screen closes.
	 */
	private void processUnfriendRequest(String result) {
		pd.dismiss();       	
    	if(result.equalsIgnoreCase("Server authentication error!") || result.equals("error")){
    		showMsg((String)getResources().getText(R.string.servererror));
	    }
    	else {
    		// remove deleted friend from myFriends ArrayList, or cancel received/sent request
    		Friend f = delegate.selectedFriend;
    		delegate.myFriends.remove(delegate.selectedFriend);
    		if (delegate.gUserFriendRequestsSent.contains(f)) delegate.gUserFriendRequestsSent.remove(f);
    		if (delegate.gUserFriendRequestsReceived.contains(f)) delegate.gUserFriendRequestsReceived.remove(f);
    		delegate.saveMyFriends();
    		isFriend = false;
    		finish();
    	}
	}
}
