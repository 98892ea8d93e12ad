/*
 * Shows the signed-in user's friends as a list sorted by first name. Tapping a friend either opens
 * that friend's profile screen at once or first downloads the friend's grounds, rank, badges,
 * picture flag and latest match from the backend. onCreate and onResume send the user to
 * UserActivity whenever the shared GroundhopperApplication is not initiated. Otherwise onResume
 * rebuilds the cells from delegate.myFriends before the list redraws. A download goes through
 * getTheGrounds, which shows a blocking progress dialog, then GetGroundsTask, which posts in the
 * background and passes the body to processGrounds on the UI thread; processGrounds fills in
 * delegate.selectedFriend, closes the dialog and either navigates or shows a short message.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.Match;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FriendsActivity extends Activity {

	private GroundhopperApplication delegate;
	/**
	 * Rows in display order, rebuilt by prepareData; adapter positions and item clicks index into
	 * this list.
	 */
	private ArrayList<ListCell> cells;
	private Button plusButton;
	private MyAdapter mAdapter;
	private ListView friendList;
	private int loadingFriendIndex = -1;
	/**
	 * Created for each download in getTheGrounds and dismissed on every path through
	 * processGrounds.
	 */
	private ProgressDialog pd;
	/**
	 * Chooses the row layout in getView; prepareData sets it to true when there are fewer than 20
	 * friends, and nothing here sets it back to false.
	 */
	private Boolean showFB = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends);
		delegate = (GroundhopperApplication) getApplicationContext();
		// Without an initiated application state there is no friend data to show, so control goes
		// to UserActivity and this screen closes.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		friendList = (ListView) findViewById(R.id.friendlist);
		plusButton = (Button) findViewById(R.id.barbutton);
		plusButton.setOnClickListener(addFriends);
		
		plusButton.setTextColor(Color.WHITE); 
		plusButton.setText("+");
		plusButton.setTextSize(22);	
		cells = new ArrayList<ListCell>();
		mAdapter = new MyAdapter();
		
		friendList.setAdapter(mAdapter);
		
		friendList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped cell's friend becomes the shared selection that processGrounds later
				// fills in and OtherUserActivity is opened for.
				delegate.selectedFriend = cells.get(position).friend;
				delegate.selectedUserID = delegate.selectedFriend.DBID;
				// groundsLoaded acts as a cache flag, so a friend whose data was already fetched
				// opens without another request.
				if (delegate.selectedFriend.groundsLoaded)
				{
					Intent intent = new Intent(FriendsActivity.this, OtherUserActivity.class);
					startActivity(intent);
				}
				else
					getTheGrounds(delegate.selectedFriend.DBID);
			}
		});
	
	}
	
	public void onResume() {
		super.onResume();
		// Repeats the onCreate guard because onResume also runs each time the user comes back to
		// this screen.
		if (delegate != null && delegate.initiated){
			overridePendingTransition(0, 0);
			delegate.returnedFromLogin = false;
			prepareData();
			// cells were rebuilt just above, so the adapter must re-read them.
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	
	View.OnClickListener addFriends = new View.OnClickListener() {
		@Override
		public void onClick(View v1) {
			Intent intent = new Intent(FriendsActivity.this, AddFriendsActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pins the screen to portrait whenever a configuration change reaches this activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	}
	
	private void prepareData(){
		// Copies the friends into a new list so sorting leaves the order of delegate.myFriends
		// untouched; cells ends up the same length as myFriends, which getCount relies on.
		ArrayList<Friend> sortedFriends = new ArrayList<Friend>();
		for (Friend f : delegate.myFriends)
			sortedFriends.add(f);
		Collections.sort(sortedFriends, new CompareFriendNames());
		cells.clear();
		for (Friend f : sortedFriends) {
			ListCell cell = new ListCell();
			cell.special = false;
			cell.mainText = delegate.trimws(f.firstName + " " + f.lastName); 
			cell.secondaryText = "";
			cell.friend = f;
			cell.numValue = "";
			cells.add(cell);
		}
		// Example: 12 friends turns on the layout with profile pictures, while 25 leaves the flag
		// as it was.
		if (cells.size() < 20)
			showFB = true;
	}		
	
	private void showMsg(String msg)
	{
		// The message dialog closes itself after two seconds through delayRemoveDialog, so the
		// user does not have to dismiss it.
		final Dialog mDialog = new Dialog(FriendsActivity.this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(msg);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}
	
	private void delayRemoveDialog(final Dialog dialog) {
		// The Handler posts to the looper of the calling thread; showMsg is only called from UI
		// callbacks here, so the dismissal runs on the UI thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();	
			}
		}, 2000);
	}
	
	/**
	 * uid is the friend's DBID; the request also sends the user's own DBID and session id so the
	 * backend can authenticate the call.
	 */
	protected void getTheGrounds(String uid)
	{
		String text = (String) getResources().getText(R.string.downloadgroundspd);
		Friend f = delegate.selectedFriend;
		String downloading = (String) getResources().getText(R.string.downloading);
		String sgrounds = (String) getResources().getText(R.string.sgrounds);
		String msg = downloading + " " + delegate.trimws(f.firstName) + " " + sgrounds;
		pd = new ProgressDialog(this);
		pd.setMessage(msg);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		// The argument order must match doInBackground, which reads the user DBID, session id and
		// friend id from positions 0, 1 and 2.
		new GetGroundsTask().execute(delegate.gUserDBID, delegate.gUserSID, uid);
	}
	
	private class GetGroundsTask extends AsyncTask<String, Void, String> 
	{
	    /**
	     * Returns the response body, an empty string when the response has no entity, or "error"
	     * when anything throws.
	     */
	    protected String doInBackground(String... reqParams) {
	    	String responseString = "";
	        try{
	    	    HttpParams httpParameters = new BasicHttpParams();
	    	    // The connection and read timeouts are 30 s each.
	    	    int timeOut = 30000;
	    	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
	    	    int timeoutSocket = 30000;
	    	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    	    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	            String postURL = "https://backend.example/userbio4";
	            HttpPost post = new HttpPost(postURL); 
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
	            params.add(new BasicNameValuePair("gSID", reqParams[1]));
	            params.add(new BasicNameValuePair("bioID", reqParams[2]));
	            // Asks the backend for the JSON form that processGrounds parses.
	            params.add(new BasicNameValuePair("gf", "json"));
	            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8); 
	            post.setEntity(ent); 
	            HttpResponse responsePOST = client.execute(post); 
	            HttpEntity resEntity = responsePOST.getEntity();  
	            if (resEntity != null){
	              responseString = EntityUtils.toString(resEntity);
	            }
	        }
	        catch (Exception e){
	        	// Any exception becomes "error". That string is not empty and is not JSON, so
	        	// processGrounds dismisses the dialog in its outer catch and shows the server error.
	        	responseString = "error";
	        }
	        return responseString;
	    }

	    @SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
	    	processGrounds(result);
	    }
	}
	
	private void processGrounds(String result)
	{
		// The checks run in order: the literal authentication message is shown as is, an empty
		// body is reported as a failed bio, and anything else must parse as a JSON object.
		if (result.equalsIgnoreCase("Server authentication error!")){
			pd.dismiss();
			showMsg(result);
		}
		else if (result.length() == 0){
			pd.dismiss();
			showMsg((String) getResources().getText(R.string.failedbio));
		}
		else{
			try
			{
			    JSONObject mgo = new JSONObject(result);
			    if (mgo.length() == 0){
			    	pd.dismiss();
			    	showMsg((String) getResources().getText(R.string.failedbio));
					return;
			    }
			    Friend f = delegate.selectedFriend;
			    
			    // JSON object of ground IDs and visit counts
			    JSONObject ggo;
			    try
			    {
			    	// "g" holds a string that is parsed again as its own object, for example
			    	// {"17":"3"} adds ground 17 with a visit count of 3; ground IDs missing from
			    	// delegate.grounds are skipped.
			    	ggo = new JSONObject(mgo.getString("g"));
			    	Iterator<?> keys = ggo.keys();
			    	while (keys.hasNext()){
			    		String groundID = (String)keys.next(); 
			            // add this ground to the user
			            int iv = Integer.parseInt(ggo.getString(groundID));
			            Ground g = delegate.grounds.get(groundID);
			            if (g != null) f.addGround(g, iv);  
			            // Set inside the loop, so it becomes true only when "g" has at least one
			            // key; a friend with none is downloaded again on the next tap.
			            f.groundsLoaded = true;
			    	}
			       // will have a single club ID and rank
			        String s = mgo.getString("rank");
			        if (s.length() > 0){
			        	// The rank field has the form club,rank, so "12,3" gives club "12" and
			        	// rank 3; both are stored only when the club is known.
			        	String[] rs = s.split(",");
				        String cid = rs[0];
				        String rnk = rs[1];
				        Club c = delegate.clubs.get(cid);
			        	int rank = Integer.parseInt(rnk);
			        	if (c != null){
			        		f.sRankClub = c;
			        		f.sRank = rank;
			        	}
			        }
			        
			        // check badges for friend
			        if (Integer.parseInt(mgo.getString("badgecount")) > 0)
			        	f.hasBadges = true;
			        else
			        	f.hasBadges = false;
			        
			        // check if a profile picture exists
					int ipp = Integer.parseInt(mgo.getString("pp"));
				    f.hasProfilePicture = ipp == 1;
			        
			    	// take the latest of the last 3 matches
			    	s = mgo.getString("last3");
			    	if (s.length() > 0){
			    		// After "@@" is removed, the string is split on "%%", and only the first
			    		// five parts are read: date, ground ID, home team, away team and score.
			    		s = s.replace("@@", "");
			    		String[] spl = s.split("%%");
		        		if (spl.length > 0){
		        			String sDate = spl[0];
		        			Date d = new Date(delegate.dbStringAsMS(sDate));
		        			Match m = new Match(d);
		        			
		        			String gs = spl[1];
		        			Ground g = delegate.grounds.get(gs); 
		        			m.ground = g;
		        			
		        			String hts = spl[2];
		        			// A team field containing "|" holds a key and a value: a key
		        			// containing "a" means the value is a plain team name with no team
		        			// object, and any other key is looked up in nationalTeams; a field
		        			// without "|" is a club ID.
		        			if (hts.indexOf("|") > -1){
		        				String[] htspl = hts.split("\\|");
		        				String key = htspl[0];
		        				if (key.indexOf("a") > -1){
		        					m.homeTeam = null;
		        					m.homeTeamName = htspl[1];
		        				}
		        				else
		        					m.homeTeam = delegate.nationalTeams.get(htspl[0]);
		        			}
		        			else
		        				m.homeTeam = delegate.clubs.get(hts); // key must match id in clubs map in grounds (these are clubs)
		        			
		        			String ats = spl[3];
		        			if (ats.indexOf("|") > -1){
		        				String[] atspl = ats.split("\\|");
		        				String key = atspl[0];
		        				if (key.indexOf("a") > -1){
		        					m.awayTeam = null;
		        					m.awayTeamName = atspl[1];
		        				}
		        				else
		        					m.awayTeam = delegate.nationalTeams.get(atspl[0]);
		        			}
		        			else
		        				m.awayTeam = delegate.clubs.get(ats); // key must match id in clubs map in grounds (these are clubs)
		        			
		        			String scores = spl[4];
		        			// A score of "2-1" gives homeScore 2 and awayScore 1.
		        			spl = scores.split("-");
		        			m.homeScore = Integer.parseInt(spl[0]);
		        			m.awayScore = Integer.parseInt(spl[1]);
		        			
		        			// The match is kept only when its ground is known, so the friend's
		        			// latestMatch always has a ground.
		        			if (g != null) f.latestMatch = m;
		        		}
			    	}
			    }
			    catch (Exception e){
			    	// A missing field or a bad number ends processing here with no message and no
			    	// navigation; fields already written to the friend stay set.
			    	pd.dismiss();
			    	return;
			    }
			}
			catch (Exception e){
				pd.dismiss();
				showMsg((String) getResources().getText(R.string.servererror));
				return;
			}
			// This point is reached only when every field parsed, so the friend's data is complete
			// before the profile screen opens.
			pd.dismiss();
			Intent intent = new Intent(FriendsActivity.this, OtherUserActivity.class);
			startActivity(intent);
		}
	}
	
	
	protected class CompareFriendNames implements Comparator<Friend> 
	{
		@Override
		public int compare(Friend f1, Friend f2) {
			// Compares first names only, ignoring case; Collections.sort is stable, so friends
			// with the same first name keep their order from myFriends.
			return f1.firstName.compareToIgnoreCase(f2.firstName);
		}
    }

	
	private class MyAdapter extends BaseAdapter {
		private  LayoutInflater mInflater;
		
		public MyAdapter() {
			 mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}
		
		@Override
		public int getCount() {
			// Counts delegate.myFriends rather than cells; getView indexes cells, so the two lists
			// must have the same length, which prepareData ensures.
			return delegate.myFriends.size();
		}	
		
		@Override
		public String getItem(int position) {
			// Reads myFriends in stored order, not the sorted cells, so this name can differ from
			// the label shown at the same position.
			return delegate.myFriends.get(position).firstName;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView.
			View row;
			if (showFB)
			{
				row = mInflater.inflate(R.layout.friendcell, parent, false);
				ListCell cell = cells.get(position);
				TextView label=(TextView)row.findViewById(R.id.friendname);
				label.setText(cell.mainText);
				label.setTextColor(Color.parseColor("#000000"));
				FetchableImageView iv = (FetchableImageView) row.findViewById(R.id.friendimg);
				ProfilePictureView pp = (ProfilePictureView)row.findViewById(R.id.friendFBprofilePic);
				pp.setPresetSize(ProfilePictureView.SMALL);
				pp.setVisibility(View.GONE);
				Friend f = cell.friend;
				// Picture source, in order of preference: the uploaded picture fetched by the
				// friend's DBID, then the friend's Facebook picture when a Facebook profile is
				// signed in, then the default drawable.
				if (f.hasProfilePicture){
					String logoURL = "https://storage.googleapis.com/profilepics-bucket/" + f.DBID + ".png";
					iv.setImage(logoURL);
				}
				else{
					if (Profile.getCurrentProfile() != null){
						pp.setProfileId(f.facebookID);
						pp.setVisibility(View.VISIBLE);
						iv.setVisibility(View.INVISIBLE);
					}
					else{
						iv.setVisibility(View.VISIBLE);
						pp.setVisibility(View.INVISIBLE);
						iv.setImageResource(R.drawable.friend_default);
					}
				}
			}
			else
			{
				// Without the Facebook layout every row shows the default image, whatever the
				// friend's picture flags say.
				row = mInflater.inflate(R.layout.friendcellnofb, parent, false);
				ListCell cell = cells.get(position);
				TextView label=(TextView)row.findViewById(R.id.friendname);
				label.setText(cell.mainText);
				label.setTextColor(Color.parseColor("#000000"));
				ImageView iv = (ImageView) row.findViewById(R.id.friendimg);
				Friend friend = cell.friend;
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.friend_default);
			}
			return row;
		}
		
	}	
	
	
}
