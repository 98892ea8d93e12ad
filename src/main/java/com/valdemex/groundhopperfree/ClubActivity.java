/*
 * Shows the page of the club held in delegate.selectedClub: its logo, name, the user's rank, a GH1
 * panel with one user's name, visit count and picture, a Twitter feed in a WebView, and an ad
 * banner. onResume drives each refresh. It fills the header, then starts background POST tasks for
 * the rank, the GH1 user and the Twitter account. Each task's onPostExecute writes its result into
 * the shared Club object and redraws. The options dialog opened by strekButton starts other
 * activities, sometimes after fetching match availability or a league table URL first. A custom
 * WebChromeClient swaps the WebView for a fullscreen container while video plays, and the back key
 * or onStop swaps it back.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.WikipediaActivity;

import java.lang.reflect.Field;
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
 * Keeps no club data of its own. Every handler reads and writes delegate.selectedClub at the
 * moment it runs, so a task's result lands on whichever club is selected when the task finishes.
 */
public class ClubActivity extends Activity
{
	private GroundhopperApplication delegate;
	private RelativeLayout gh1Container;
	private FetchableImageView clubLogo;
	private TextView  clubName;
	private TextView  userRank;
	private ProgressDialog pd;
	private ImageButton favButton;
	private ImageButton strekButton;
	private ClubActionsAdapter actionsAdapter;
	private WebView twitterView;
	private myWebChromeClient mWebChromeClient;    // hack to go full screen on twitter video
	/**
	 * Non-null only while the WebView's fullscreen view is attached to customViewContainer;
	 * inCustomView tests this field.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	/**
	 * Kept so onHideCustomView can tell the WebView that its fullscreen view was closed.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	AdView adView;                     // ad banner
	/**
	 * dbID of the club shown at the last onResume. It starts empty, so the first resume with a
	 * non-empty dbID sets reloadTwitter.
	 */
	private String previousClubID = "";
	/**
	 * When false, showTwitterContent leaves the WebView's current page in place instead of
	 * clearing and reloading it.
	 */
	private Boolean reloadTwitter = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.club);
       
    	delegate = (GroundhopperApplication) getApplicationContext();
    	
    	// finish() does not return early, so the view lookups below still run. onResume repeats
    	// this check before it touches delegate.
    	if ((delegate == null) || (!delegate.initiated))
    	{
    		Intent intent  = new Intent(this, UserActivity.class); 
        	startActivity(intent);
        	finish();
    	} 
    	
        gh1Container        = (RelativeLayout) findViewById(R.id.gh1container);
        clubLogo = (FetchableImageView) findViewById(R.id.clubLogo);
       
        clubName   = (TextView)  findViewById(R.id.clubName);
        userRank   = (TextView)  findViewById(R.id.userRank);
        favButton  = (ImageButton) findViewById(R.id.favbutton);
        strekButton = (ImageButton) findViewById(R.id.strekbutton);
        actionsAdapter  = new ClubActionsAdapter(); 
        	
        mWebChromeClient = new myWebChromeClient();
        	
        twitterView = (WebView) findViewById(R.id.twitterview);
        // Embedded feeds need JavaScript, DOM storage and pop-up windows. The user-agent string
        // makes loaded pages see a mobile browser.
        twitterView.getSettings().setJavaScriptEnabled(true);
        twitterView.getSettings().setDomStorageEnabled(true);
        twitterView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        twitterView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        twitterView.getSettings().setAppCacheEnabled(true);
        twitterView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
        twitterView.setWebChromeClient(mWebChromeClient);
        	
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        
        favButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		favClub();
        	}
        });
        
        strekButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		showClubActions();
        	}
        });
        	
        // Any navigation the loaded page starts is caught here. The URL opens in WikipediaActivity
        // under the "TW" extra, and returning true stops the WebView from loading it itself.
        twitterView.setWebViewClient(new WebViewClient()
        {
        	public void onLoadResource (WebView view, String url) {}
        		
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		Log.v("grnd", "error: " + description);
        	}
        		
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		Intent intent  = new Intent(ClubActivity.this, WikipediaActivity.class); 
            	intent.putExtra("TW", url);
            	startActivity(intent);
            	return true;
        	}
        });
        	
        adView = (AdView) this.findViewById(R.id.adView);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	     super.onConfigurationChanged(newConfig);
	     // Each configuration change delivered here pins the activity back to portrait.
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if ((delegate != null) && (delegate.initiated))
    	{
			Club c = delegate.selectedClub;
			// The ids are compared ignoring case. Returning to the same club keeps the feed
			// already shown; a different club records its id and forces a reload.
			if (c.dbID.equalsIgnoreCase(previousClubID))
				reloadTwitter = false;
			else
			{
				previousClubID = c.dbID;
				reloadTwitter = true;
			}
			// The button shows the unfavourite drawable when the club is already in myClubs,
			// matching what favClub will do on the next tap.
			if (delegate.myClubs.contains(c))
				favButton.setBackgroundResource(R.drawable.unfavbtnselector);
			else
				favButton.setBackgroundResource(R.drawable.favbtnselector);
			
			if (c.nationalTeam)
			{
				// National teams use a bundled drawable named "c" plus the country dbID, looked up
				// by reflection on R.drawable. For example, dbID "12" reads field c12. A missing
				// field throws, the exception is swallowed, id stays 0 and the logo is left
				// unchanged.
				Country ct = delegate.getNKCountry(c.nk);
			
				String imgName = "c" + ct.dbID;
				int id = 0;
				
				try 
				{
					Class res = R.drawable.class;
					Field field = res.getField(imgName);
					id = field.getInt(null);
				}
				catch (Exception e) {}
			
				if (id > 0)
					clubLogo.setImageResource(id);
			}
			else
			{
				// Other clubs fetch their logo from a URL built from dbID, for example dbID 305
				// gives .../ghlogos/305.png.
				String logoURL =  "https://storage.googleapis.com/ghlogos/" + c.dbID + ".png";
				clubLogo.setImage(logoURL);
			}
			
			clubName.setText(c.name);
			
			// Hidden until displayGH1 has data to show.
			gh1Container.setVisibility(View.INVISIBLE);
		
			// A positive selfRank is a known rank shown as, for example, "#5". Zero or less clears
			// the label.
			if (c.selfRank > 0)
				userRank.setText("#" + c.selfRank);
			else
				userRank.setText("");
			
			// A fresh ad request is built and loaded on every resume.
			AdRequest adRequest = new AdRequest.Builder()
        		.addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
        		.build();
			adView.loadAd(adRequest);
			
			// The rank is fetched only while unknown. Once processRank stores a positive value,
			// later resumes skip the request.
			if (c.selfRank <= 0)
				loadSelfRank();
			
			// Runs after the reloadTwitter decision above, which showTwitterContent depends on.
			showTwitterContent();
			
			displayGH1();
		}
		else
    	{
    		Intent intent  = new Intent(this, UserActivity.class); 
        	startActivity(intent);
        	finish();
    	}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Leaving the activity during fullscreen video restores the normal layout, so the user
		// does not return to a detached video view.
		if(inCustomView()) 
		    hideCustomView();      
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
	    // While a video is fullscreen, back only closes it and consumes the key. Otherwise the
	    // default handling, which finishes the activity, applies.
	    if (keyCode == KeyEvent.KEYCODE_BACK && inCustomView()) 
	    {
	    	hideCustomView();
	    	ret = true;
	    }
	    else
	    	ret = super.onKeyDown(keyCode, event);
	    
	    return ret;
	}
	
	    public boolean inCustomView()
	    {
	    	return (mCustomView != null);
	    }
	    
	    public void hideCustomView()
	    {
	    	// Goes through the chrome client so that every exit from fullscreen uses the same
	    	// cleanup.
	    	mWebChromeClient.onHideCustomView();
	    }
	/**
	 * Toggles the selected club in myClubs, flips the button drawable, and writes the whole list
	 * to preferences.
	 */
	private void favClub()
	{
		Club c = delegate.selectedClub;
		Boolean isAlreadyFav = delegate.myClubs.contains(c);
		
		if (isAlreadyFav)
		{
			delegate.myClubs.remove(c);
			favButton.setBackgroundResource(R.drawable.favbtnselector);
		}
		else
		{
			delegate.myClubs.add(c);
			favButton.setBackgroundResource(R.drawable.unfavbtnselector);
		} 
		
		// Joins the dbIDs with commas. For example, clubs "12" and "n7" give "12,n7", and an empty
		// list stores "".
		String s;
		String mc = "";
		for (Club clb: delegate.myClubs)
		{
			s = clb.dbID;
			if (mc.length() == 0)
				mc = s;
			else
				mc = mc + "," + s;
		}
				
		// store new myclubs list
		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		// commit() writes synchronously before returning.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("myclubs", mc);
		      
		// Commit the edits
		editor.commit();
	}

	/**
	 * Builds a dialog listing actionsAdapter's rows. A tap maps its position to an action: 0 visit
	 * statistics, 1 match search, 2 ProMessageActivity, 3 league table. Position 3 exists only
	 * when getCount returns 4.
	 */
	private void showClubActions()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.groundoptions);
		ListView lv = (ListView) dialog.findViewById(R.id.optionslist);
		
		lv.setAdapter(actionsAdapter);
		// The row count depends on the current selectedClub, so the list is refreshed each time
		// the dialog opens.
		actionsAdapter.notifyDataSetChanged();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View row, int position, long id)
			{	
				switch (position)
				{
					case 0:
						Intent intent  = new Intent(ClubActivity.this, FriendStats2Activity.class); 
						
						// Shared state is set on delegate before FriendStats2Activity starts, with
						// the "LC" extra set to 0.
						delegate.stat2Type = GroundhopperApplication.kShowAllMatches;
						delegate.statSelectedClub = delegate.selectedClub;
						
						intent.putExtra("LC", 0);
		
						startActivity(intent);
						break;
					case 1:
						Club c = delegate.selectedClub;
						
						// Three states are checked in order. Known matches open the year picker. A
						// completed check with no matches shows a message. No check yet, or a
						// failed one, queries the server, and the callback may then open the
						// picker.
						if (c.hasMatches)
						{
							searchMatches();
						}
						else if ((c.matchCheckDone) && (!c.hasMatches))
						{
							showMsg((String) getResources().getText(R.string.nomatches));
						}
						else if ((!c.matchCheckDone) || (c.matchCheckFailed))
						{
							checkForMatchData();
						}
						
						break;
					
					case 2: 
						Intent intent2 = new Intent(ClubActivity.this, ProMessageActivity.class);
						startActivity(intent2);
						break;
						
					case 3: 
						// The table URL is cached on the league. An empty tableURL means it is not
						// yet fetched, so the first tap fetches and later taps open it directly.
						if (delegate.selectedClub.pLeague.tableURL.length() == 0)
							loadTableURL();
						else
							displayLeagueTable();
						break;
				}
			}
		});				
		dialog.show();
	}
	
	private void displayGH1()
	{
		// If the GH1 user is not loaded, the panel stays hidden and checkGH1 starts a fetch. Its
		// callback sets loadedGH1 and calls back here.
		if (!delegate.selectedClub.loadedGH1)
		{
			gh1Container.setVisibility(View.INVISIBLE);
			
			checkGH1();
		}
		else
		{
			gh1Container.setVisibility(View.VISIBLE);
	        gh1Container.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					showUser();
				}
			});
			
			// gh1 is null when the server reported none. The panel is then visible with its text
			// left as laid out.
			User u = delegate.selectedClub.gh1;
			
			if (u != null)
			{
				TextView tv = (TextView) findViewById(R.id.gh1username);
				String s = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
				tv.setText(s);
				tv = (TextView) findViewById(R.id.gh1uservisits);
				
				// Plural text includes the count, for example 3 gives "3 " plus gh1visits. One or
				// fewer shows the singular string without a number.
				if (u.matches > 1)
					s = u.matches + " " + (String) getResources().getText(R.string.gh1visits);
				else
					s = (String) getResources().getText(R.string.gh1visit);
				tv.setText(s);
				tv = (TextView) findViewById(R.id.gh1header);
				tv.setText(getResources().getText(R.string.no1supporter));
				
				FetchableImageView gh1IV = (FetchableImageView) findViewById(R.id.gh1image);
				ProfilePictureView gh1pp = (ProfilePictureView) findViewById(R.id.gh1FBprofilePic);
				gh1pp.setPresetSize(ProfilePictureView.CUSTOM);
				
				// Picture order: an uploaded picture fetched by the user's DBID, then the Facebook
				// picture when a Facebook profile is signed in and the user has a facebookID, and
				// otherwise the bundled default.
				if (u.hasProfilePicture)
				{
					String logoURL =  "https://storage.googleapis.com/ghprofilepics/" + u.DBID + ".png";
					gh1IV.setImage(logoURL);
				}
				else if (Profile.getCurrentProfile() != null)
				{
					if (u.facebookID.length() > 0)
					{
						gh1IV.setVisibility(View.INVISIBLE);
						gh1pp.setVisibility(View.VISIBLE);
						gh1pp.setProfileId(u.facebookID);
					}
					else
					{
						gh1pp.setVisibility(View.INVISIBLE);
						gh1IV.setVisibility(View.VISIBLE);
						
						gh1IV.setImageResource(R.drawable.friend_default);
					}
				}
				else
				{
					gh1pp.setVisibility(View.INVISIBLE);
					gh1IV.setVisibility(View.VISIBLE);
					
					gh1IV.setImageResource(R.drawable.friend_default);
				}
			}
		}
	}
	
	private void checkGH1()
	{
		// Cancelable, so the user can dismiss it before processGH1Check does.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		
		// AsyncTask parameters are all Strings, so the national-team flag travels as "1" or "0".
		String s = "0";
		if (delegate.selectedClub.nationalTeam.booleanValue())
			s = "1";
				
		new CheckGH1Task().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID, s);
	}
	
	/**
	 * Parameters are [user DBID, session id, club dbID, national flag]. The task returns the
	 * response body, "" when there is no entity, or "error" on any exception.
	 */
	private class CheckGH1Task extends AsyncTask<String, Void, String>
	{
	    protected String doInBackground(String... reqParams) 
	    {
	    	String responseString = "";
			
			try
			{
				String postURL  = "https://api.example/clubno1";
			
				String cid = reqParams[2];
				Boolean nt = reqParams[3].equalsIgnoreCase("1");
				
				if (nt)
				{
					// National-team ids drop every "n" and use a different endpoint, for example
					// "n45" becomes "45".
					cid = cid.replace("n", "");
					postURL = "https://api.example/natno1";
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				// Connection and socket timeouts are each 30 seconds, so a stalled request ends in
				// the "error" result.
				int timeoutConnection = 30000;
		  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  		int timeoutSocket = 30000;
		  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client     = new DefaultHttpClient(httpParameters);
		  		HttpPost post = new HttpPost(postURL); 
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("clubID", cid));
				params.add(new BasicNameValuePair("gf", "json"));
			
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    	post.setEntity(ent);
		    	HttpResponse responsePOST = client.execute(post); 
		    	HttpEntity resEntity = responsePOST.getEntity(); 
            
		    	if (resEntity != null) 
		    	{
		    		responseString = EntityUtils.toString(resEntity);
		    	}
			}
			catch (Exception e) 
			{
				responseString = "error";
			}
			return responseString;
	    }
      
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	processGH1Check(result);
	    }
	}
	
	/**
	 * Runs on the UI thread. The exact authentication-error text leaves loadedGH1 false and
	 * changes nothing else.
	 */
	private void processGH1Check(String result)
	{
		pd.dismiss();
		
		if (!result.equalsIgnoreCase("Server authentication error!"))
		{
			Club c = delegate.selectedClub;
			
			// An empty body or an empty JSON object both mean no GH1 user. The club is marked
			// loaded with gh1 null, so no new request is made.
			if (result.length() == 0)
			{
				c.gh1 = null;
				c.loadedGH1 = true;
				displayGH1();
			}
			else
			{
				JSONObject mgo;
				
				// Every numeric field arrives as a string and is parsed. A missing key, bad number
				// or non-JSON body such as "error" throws. The failure is logged and the method
				// returns with loadedGH1 still false, so the next resume retries.
				try 
				{
					mgo = new JSONObject(result);
					
					if (mgo.length() == 0)
					{
						c.gh1 = null;
						c.loadedGH1 = true;
						displayGH1();
						return;
					}
					String dbid  = mgo.getString("dbid");
					c.gh1 = new User(dbid);
					c.gh1.firstName = mgo.getString("fn");
					c.gh1.lastName = mgo.getString("ln");
					c.gh1.facebookID = mgo.getString("fbid");
					c.gh1.uid = mgo.getString("uid");
					String s = mgo.getString("c");
					c.gh1.matches = Integer.parseInt(s);
					int inv = Integer.parseInt(mgo.getString("inv"));
					// Only "1" marks the user invisible. Any other number clears the flag.
					if (inv == 1)
						c.gh1.invisible = true;
					else
						c.gh1.invisible = false;
					int ipp = Integer.parseInt(mgo.getString("pp"));
					// "pp" of 1 makes displayGH1 load the uploaded picture.
					c.gh1.hasProfilePicture = (ipp == 1) ? true: false;
					c.loadedGH1 = true;
				} 
				catch (Exception e) 
				{
					Log.v("grnd", e.toString());
					return;
				}
				
				displayGH1();
			}
		}
	}
	
	private void showUser()
	{
		// Does nothing when no GH1 user is loaded. Otherwise it sets the selected user and club on
		// delegate before opening ClubTop10Activity with "FRIENDS" 0.
		User gh1 = delegate.selectedClub.gh1;
		
		if (gh1 != null)
		{
			delegate.selectedUserID = gh1.DBID;
			
			Friend f = delegate.userIsFriend(gh1.DBID);
			// selectedFriend is replaced only when the user is a friend. Otherwise its previous
			// value stays.
			if (f != null)
				delegate.selectedFriend = f;  // substitute informatin
			
			delegate.statSelectedClub = delegate.selectedClub;
			
			Intent intent = new Intent(ClubActivity.this, ClubTop10Activity.class); 
			intent.putExtra("FRIENDS", 0);
        	startActivity(intent);
		}
	}
	
	private void loadSelfRank()
	{
		// Uses the same "1"/"0" flag encoding as checkGH1, but shows no progress dialog.
		String s = "0";
		if (delegate.selectedClub.nationalTeam.booleanValue())
			s = "1";
				
		new LoadRankTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID, s);
	}
	
	/**
	 * Same request pattern as CheckGH1Task, but with no "gf" field. Any exception yields ""
	 * instead of "error".
	 */
	private class LoadRankTask extends AsyncTask<String, Void, String>
	{
	    protected String doInBackground(String... reqParams) 
	    {
	    	String responseString = "";
			
			try
			{
				String postURL  = "https://api.example/getselfrank";
			
				Boolean nt = reqParams[3].equalsIgnoreCase("1");
				String cid = reqParams[2];
						
				if (nt)
				{
					postURL = "https://api.example/getselfranknat";
					cid = cid.replace("n", "");
				}
				
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
		  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  		int timeoutSocket = 30000;
		  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client     = new DefaultHttpClient(httpParameters);
		  		HttpPost post = new HttpPost(postURL); 
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("clubID", cid));
			
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    	post.setEntity(ent);
		    	HttpResponse responsePOST = client.execute(post); 
		    	HttpEntity resEntity = responsePOST.getEntity(); 
            
		    	if (resEntity != null) 
		    	{
		    		responseString = EntityUtils.toString(resEntity);
		    	}
			}
			catch (Exception e) 
			{}
			return responseString;
	    }
      
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	processRank(result);
	    }
	}
	
	private void processRank(String result)
	{
		// Any text containing "rror" ("error", "Error") is ignored. For example, "17" sets
		// selfRank 17 and shows "#17". "0" or "-3" changes nothing, and "" throws, is caught, and
		// leaves the label alone.
		if (result.indexOf("rror") <= -1)
		{
			try
			{
				int irnk = Integer.parseInt(result);
				if (irnk > 0)
				{
					delegate.selectedClub.selfRank = irnk;
					userRank.setText("#" + result);
				}
			}
			catch (NumberFormatException e)
			{
				// empty or non-numeric response, keep the current rank
			}
		}
	}
	
	private void loadTableURL()
	{
		// Sends the league's dbID, not the club's.
		new LoadTableTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.pLeague.dbID);
	}
	
	private class LoadTableTask extends AsyncTask<String, Void, String>
	{
	    protected String doInBackground(String... reqParams) 
	    {
	    	String responseString = "";
			
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
		  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  		int timeoutSocket = 30000;
		  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client     = new DefaultHttpClient(httpParameters);
		  			
				String postURL = "https://api.example/getleaguetableurl";
		  		HttpPost post = new HttpPost(postURL); 
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("leagueID", reqParams[2]));
			
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    	post.setEntity(ent);
		    	HttpResponse responsePOST = client.execute(post); 
		    	HttpEntity resEntity = responsePOST.getEntity(); 
            
		    	if (resEntity != null) 
		    	{
		    		responseString = EntityUtils.toString(resEntity);
		    	}
			}
			catch (Exception e) 
			{}
			return responseString;
	    }
      
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	processTable(result);
	    }
	}
	
	/**
	 * An empty result is stored as well, so the next tap on the table option fetches again.
	 */
	private void processTable(String result)
	{
		if (result.indexOf("rror") <= -1)  // might be error or error code
		{
			delegate.selectedClub.pLeague.tableURL = result;
			displayLeagueTable();
		}
	}
	
	private void displayLeagueTable()
	{
		Intent intent = new Intent(ClubActivity.this, WikipediaActivity.class); 
		// Opens the cached URL under the "CR" extra.
		intent.putExtra("CR", delegate.selectedClub.pLeague.tableURL);
		startActivity(intent);
	}
	
	private void checkForMatchData()
	{
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.dbsearchpd));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		
		// Unlike the other fetches, the endpoint is chosen here and passed to the task as the
		// fourth parameter. National-team ids again lose every "n".
		String cid = delegate.selectedClub.dbID;
		
		String url = "https://api.example/checkmatchesclub";
		
		if (delegate.selectedClub.nationalTeam)
		{
			url = "https://api.example/checkmatchescountry";
			cid = cid.replace("n", "");
		}
		
		new CheckMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, cid, url);
	}
	
	private class CheckMatchTask extends AsyncTask<String, Void, String>
	{
	    protected String doInBackground(String... reqParams) 
	    {
	    	String responseString = "";
			
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
		  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  		int timeoutSocket = 30000;
		  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client     = new DefaultHttpClient(httpParameters);
		  			
				String postURL = reqParams[3];
		  		HttpPost post = new HttpPost(postURL); 
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("clubID", reqParams[2]));
			
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    	post.setEntity(ent);
		    	HttpResponse responsePOST = client.execute(post); 
		    	HttpEntity resEntity = responsePOST.getEntity(); 
            
		    	if (resEntity != null) 
		    	{
		    		responseString = EntityUtils.toString(resEntity);
		    	}
			}
			catch (Exception e) 
			{
				responseString = "error";
			}
			return responseString;
	    }
      
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	processMatchCheck(result);
	    }
	}
	
	private void processMatchCheck(String result)
	{	
		// Runs on the UI thread once CheckMatchTask finishes.
		pd.dismiss();
		
		// A one-character body or "error" counts as a server failure. It sets matchCheckFailed and
		// leaves matchCheckDone as it was, so option 1 retries on the next tap.
		if (result.length() == 1 || result.equals("error"))
		{
			showMsg((String) getResources().getText(R.string.servererror));
			delegate.selectedClub.matchCheckFailed = true;
		}
		else
		{
			delegate.selectedClub.matchCheckDone = true;
			delegate.selectedClub.matchCheckFailed = false;
    	
			// An empty body records that the club has no matches. Any longer body is kept as
			// matchYears and opens the year picker at once.
			if (result.length() == 0)
				delegate.selectedClub.hasMatches = false;
			else
			{
				delegate.selectedClub.hasMatches = true;
				delegate.selectedClub.matchYears = result;
		
				searchMatches();
			}
		}
	}
	
	 /**
	  * Shows s in a small dialog that closes itself after two seconds.
	  */
	 private void showMsg(String s)
	    {
	        // custom dialog
			final Dialog mDialog = new Dialog(this);
			mDialog.setContentView(R.layout.msgdialog);
			mDialog.setTitle("");
			TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
			text.setText(s);
			        		
			mDialog.show();
			
			delayRemoveDialog(mDialog);
	    }
	 
	  private void delayRemoveDialog(final Dialog d)
	  {
		  // The Handler binds to the calling thread's looper, here the main thread, so dismiss
		  // runs on the UI thread 2000 ms later.
		  Handler handler = new Handler();
		  handler.postDelayed(new Runnable()
		  {
			  public void run()
			  {
				  d.dismiss();
			  }
		  }, 2000);
	  }
	
	 /**
	  * Clears the match selection and flags a new visit on delegate before opening MatchActivity
	  * with "FIXTURE_DATE" 0.
	  */
	 private void addVisit()
	 {
		delegate.selectedMatch = null;
		delegate.newVisit = true;
		delegate.editPreviousVisit = false;
		
		Intent intent = new Intent(this, MatchActivity.class); 
    	
		intent.putExtra("FIXTURE_DATE", 0);
		startActivity(intent);
	 }
	 
	 private void searchMatches()
	 {
		 // The "clubsearch" extra set to 1 opens the picker for the selected club's match years.
		 Intent intent = new Intent(this, YearPickerActivity.class); 
		 intent.putExtra("clubsearch", 1);
		 startActivity(intent);
	 }
	 
		/**
		 * Row labels for the options dialog. The dialog's click handler uses only the row
		 * position, never getItem.
		 */
		private class ClubActionsAdapter extends BaseAdapter 
	    {
			private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			public ClubActionsAdapter() {}
			
			public int getCount()
			{
				// National teams and leagues at level 20 or above get 3 rows, which hides the
				// table row. For example, level 20 gives 3 rows and level 19 gives 4.
				if ((delegate.selectedClub.nationalTeam) || (delegate.selectedClub.pLeague.level >= 20))
					return  3;
				else
					return 4;
			}

			public String getItem(int position) 
			{
				return "";
			}
			
			public long getItemId(int position)
			{
				return position;
			}
			
			/**
			 * Inflates a new row on every call and ignores convertView, so each row is built fresh
			 * with current strings.
			 */
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Inflate pickercell.xml file for each row
	    		convertView = mInflater.inflate(R.layout.pickercell, parent, false);
	    		
	    		// Get the TextView for the option text
	    		TextView label1 = (TextView) convertView.findViewById(R.id.textlabel);
	    		
	    		switch (position)
	    		{
	    			case 0:
	    				label1.setText(getResources().getText(R.string.myvisits));
	    				break;
	    			case 1:
	    				label1.setText(getResources().getText(R.string.clubresults));
	    				break;
	    			case 2:
	    				label1.setText(getResources().getText(R.string.clubfixtures));
	    				break; 
	    			case 3:
	    				String s = delegate.selectedClub.pLeague.name + " " + getResources().getText(R.string.table);
	    				// With language "ru", the row shows only the table word, without the
	    				// league name.
	    				if (delegate.language.equals("ru"))
	    					s = (String) getResources().getText(R.string.table);
	    				label1.setText(s);
	    				break; 
	    		}
	    		label1.setTextColor(Color.BLACK);
	    		label1.setTextSize(18.0f);
	    		
	    		label1.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    	
	    		// Odd positions get a light grey background and even ones white, so rows
	    		// alternate.
	    		if ((position % 2) != 0)
	    			convertView.setBackgroundColor(Color.parseColor("#f5f5f5"));
	    		else
	    			convertView.setBackgroundColor(Color.WHITE);
		
	    		return convertView;
			}
	    }
		    
		    /**
		     * Fetches the club's Twitter account with the same POST pattern. Any exception yields
		     * "".
		     */
		    private class LoadTwitterTask extends AsyncTask<String, Void, String>
			{
			    protected String doInBackground(String... reqParams) 
			    {
			    	String responseString = "";
					
					try
					{
						String postURL  = "https://api.example/gettwitter";
					    
						HttpParams httpParameters = new BasicHttpParams();
						int timeoutConnection = 30000;
				  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				  		int timeoutSocket = 30000;
				  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						DefaultHttpClient client     = new DefaultHttpClient(httpParameters);
				  		HttpPost post = new HttpPost(postURL); 
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();
				    
						params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
						params.add(new BasicNameValuePair("gSID", reqParams[1]));
						params.add(new BasicNameValuePair("clubID", reqParams[2]));
					
				    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				    	post.setEntity(ent);
				    	HttpResponse responsePOST = client.execute(post); 
				    	HttpEntity resEntity = responsePOST.getEntity(); 
		            
				    	if (resEntity != null) 
				    	{
				    		responseString = EntityUtils.toString(resEntity);
				    	}
					}
					catch (Exception e) 
					{}
					return responseString;
			    }
		      
			    @Override
			    protected void onPostExecute(String result) 
			    {
			    	processTwitter(result);
			    }
			}
		    
		    private void processTwitter(String result)
		    {
		    	// Unless the response contains the authentication-error text, it stores the
		    	// account and marks the club as checked.
		    	Club c;
		    	
		    	if (result.indexOf("Server authentication error") <= -1)
		    	{
		    		// "-" means no account, so twitter keeps its old value. checkedTwitter still
		    		// becomes true, which stops showTwitterContent from fetching again.
		    		if (!result.equalsIgnoreCase("-"))
		    			delegate.selectedClub.twitter = result;
		    		
		    		c = delegate.selectedClub;
		    		c.checkedTwitter  = true;
		    		// Calls back into showTwitterContent, which now takes the display branch
		    		// because checkedTwitter is true.
		    		showTwitterContent();
		    	}
		     }
		    
		    void getTwitterAccount()
		    {
		    	new LoadTwitterTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedClub.dbID);
		    }
		    
		    void showTwitterContent() 
		    {
		    	String s;
		    	// Clears the previous club's feed before anything new is loaded.
		    	if (reloadTwitter)
		    		twitterView.loadUrl("about:blank");
		    	
		    	Club c = delegate.selectedClub;
		    	// An empty account that was never checked starts a fetch, and processTwitter calls
		    	// this method again when it completes.
		    	if ((c.twitter.length() == 0) && (!c.checkedTwitter))
		    	{
		    		getTwitterAccount();
		    	}
		    	else
		    	{
		    		s = c.twitter;
		    		// Any value not containing "twitter", including empty, is replaced by a grey
		    		// "no news" HTML page.
		    		if (!s.contains("twitter"))
		    		{
		    			s = "<html><head><style>span {color: '#778899'; font-size: small;}</style></head><body><span>";
		    			s = s + getResources().getText(R.string.nonews);
		    			s = s + "</span></body></html>";
		    		}
		    		
		    		// Uses the reloadTwitter value set by the latest onResume, so a fetch that
		    		// completes for the same club shows nothing new.
		    		if (reloadTwitter)
		    			twitterView.loadData(s, "text/html", null);
		    	}
		    }
		    
		    /**
		     * Moves the WebView's fullscreen video view into customViewContainer and hides the
		     * WebView, then reverses this on hide. It shares mCustomView and customViewCallback
		     * with the activity.
		     */
		    class myWebChromeClient extends WebChromeClient 
			{
				private Bitmap mDefaultVideoPoster;
				private View mVideoProgressView;
				
			    @Override
			    public void onShowCustomView(View view, CustomViewCallback callback)
			    {    
			    	//if a view already exists then immediately terminate the new one
			    	 Log.v("grnd", "onShowCustomView");
			    	 Log.v("grnd", view.getClass().getName());
			    	 // Only one fullscreen view is allowed. A second request is refused at once
			    	 // through its own callback.
			    	 if (mCustomView != null) 
			    	 {
			    		 callback.onCustomViewHidden();
			    		 return;
			    	 }
			    	 
			    	mCustomView = view;
			    	twitterView.setVisibility(View.GONE);  
			    	customViewContainer.setVisibility(View.VISIBLE);
			    	customViewContainer.addView(view);
			    	customViewCallback = callback;
			    }
			   
			    @Override
			    public View getVideoLoadingProgressView() 
			    {
			    	// Inflated on first request, then the same view is reused.
			    	if (mVideoProgressView == null) 
			    	{
			    		LayoutInflater inflater = LayoutInflater.from(ClubActivity.this);
			    		mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			    	}
			    	
			    	return mVideoProgressView;
			    }
			    
			    @Override
			    public void onHideCustomView() 
			    {
			    	super.onHideCustomView();
			    	
			    	// Nothing to undo when no fullscreen view is showing.
			    	if (mCustomView == null)
			    		return;
			    	
			    	twitterView.setVisibility(View.VISIBLE);  
			    	customViewContainer.setVisibility(View.GONE);
			    	mCustomView.setVisibility(View.GONE);
			    	
			    	customViewContainer.removeView(mCustomView);
			    	// The WebView is told the view is gone. Clearing mCustomView then makes
			    	// inCustomView false, so back and onStop stop calling here.
			    	customViewCallback.onCustomViewHidden();
			    	mCustomView = null;
			    }
			}
}
