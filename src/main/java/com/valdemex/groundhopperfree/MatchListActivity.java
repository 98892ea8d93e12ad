/*
 * Shows the matches attended at the application's selected ground, either the current user's or a
 * selected friend's, grouped under year headers with per-year counts. onResume picks the mode from
 * the "OM" extra. It then either starts DownloadMatchesTask, which posts in the background and
 * hands the reply to processDownloadedMatches on the UI thread, or calls prepareData directly.
 * prepareData rebuilds sortedMatches and cells, and MyAdapter reads cells to draw the rows.
 * Tapping one of the user's own matches stores it on the application object and opens
 * MatchViewActivity.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class MatchListActivity extends Activity {

	AdView adView;
	private GroundhopperApplication delegate;
	private ListView statList;
	/**
	 * True lists the current user's visits, false lists delegate.selectedFriend's. It also decides
	 * which team-name fields are shown, whether rows can be tapped and whether highlighting
	 * applies.
	 */
	private Boolean ownMatches = true;
	private ArrayList<Match> sortedMatches;
	/**
	 * Flattened list rows: special cells are year headers carrying the year and its match count,
	 * the rest wrap one match. Indices match list positions.
	 */
	private ArrayList<ListCell> cells;
	private TextView headerText;
	private MyAdapter mAdapter;
	/**
	 * Created in downloadMatches and dismissed in processDownloadedMatches.
	 */
	private ProgressDialog pd;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        delegate=(GroundhopperApplication) getApplicationContext();
        // Missing or uninitiated application state sends the user back to UserActivity.
        if(delegate==null || delegate.initiated==false) {
       	 Intent i = new Intent(this, UserActivity.class);
   	   startActivity(i);
   	   finish();
        }
		setContentView(R.layout.friendstats);
		statList = (ListView) findViewById(R.id.statlist);
		headerText = (TextView) findViewById(R.id.headerText);
		
		sortedMatches = new ArrayList<Match>();
		cells = new ArrayList<ListCell>();
		
	    //****** Make Ads!	    
	    adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
	    .build();
	    adView.loadAd(adRequest);

		mAdapter = new MyAdapter();
		statList.setAdapter(mAdapter);
		
		statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {                                                             
				// The adapter reports cells.size(), so the clicked position indexes cells
				// directly.
				ListCell c = cells.get(position);
				// Year header rows do nothing when tapped.
				if(c.special==true)
					return;
				// Friend matches open nothing; only own matches lead to the detail screen.
				if(ownMatches==true) {
					delegate.selectedMatch = c.match;
					delegate.newVisit = false;
					delegate.editPreviousVisit = false;
					Intent i = new Intent(MatchListActivity.this, MatchViewActivity.class);
					i.putExtra("PK", 0);
					i.putExtra("EK", 1);
					MatchListActivity.this.startActivity(i);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if(delegate!=null && delegate.initiated==true) {
			ownMatches = true;
			Bundle extras = getIntent().getExtras();
			if(extras!=null) {
				// getInt yields 0 when "OM" is absent, so any value but 1, a missing key included,
				// selects friend mode. With no extras at all, the mode stays own.
				int om = extras.getInt("OM");
				if(om==1)
					ownMatches = true;
				else
					ownMatches = false;				
			}
			Ground g = delegate.selectedGround;
			headerText.setText(delegate.selectedGround.name);
			
			// Own mode downloads only when neither all matches nor this ground's matches are
			// loaded. Friend mode downloads when the friend has no visit list for this ground yet.
			// Otherwise the local data is shown.
			if(ownMatches==true && delegate.allMatchesDownloaded==false && g.matchesLoaded==false) {
				downloadMatches(delegate.gUserDBID);
			} else if (ownMatches==false && delegate.selectedFriend.groundVisits.get(g)==null) { 
				downloadMatches(delegate.selectedFriend.DBID);
			} else {
				prepareData();
			}
			// On the download path this refresh still shows the previous cells;
			// processDownloadedMatches refreshes again when the reply arrives.
			mAdapter.notifyDataSetChanged();
		} else {
			Intent i = new Intent(this, UserActivity.class);
	   	    startActivity(i);
	   	    finish();
		}
	}
	
	  @Override
	  public void onDestroy() {
		   if (adView != null) {
		     adView.destroy();
		   }
		   super.onDestroy();
	  }
	
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change re-requests portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void prepareData() {
		Ground g = delegate.selectedGround;
		sortedMatches.clear();
		if(ownMatches) {
			for(Match m : g.visits) {
				sortedMatches.add(m);
			}
		} else {
			// This return comes before cells.clear(), so the adapter keeps whatever rows it
			// already had.
			if(delegate.selectedFriend.groundVisits.get(g)==null)
				return;
			for(Match m: delegate.selectedFriend.groundVisits.get(g)) {
				sortedMatches.add(m);
			}
		}		

		// Newest first, so a change of year while walking the list always starts a new header.
		Collections.sort(sortedMatches, new compareMatchDatoer());
		
		cells.clear();
		
		// With no matches the list stays empty, not even a header is added.
		if(sortedMatches.size()==0)
			return;
		
		Match m = sortedMatches.get(0);
		// The year is the first four characters of the database-format date string.
		String year = delegate.dateAsDBString(m.date).substring(0, 4);
				
		ListCell c = new ListCell();
		c.mainText = year;
		c.special = true;
		cells.add(c);
		// Example: matches dated 2015, 2015 and 2014 produce header 2015, match, match, header
		// 2014, match.
		for(Match mtch : sortedMatches) {
			String thisYear = delegate.dateAsDBString(mtch.date).substring(0, 4);
			if(thisYear.equalsIgnoreCase(year)==false) {
				c = new ListCell();
				c.mainText = thisYear;
				c.special = true;
				cells.add(c);
				year = thisYear;
			}
			c = new ListCell();
			c.special = false;
			c.secondaryText = delegate.dateAsString(mtch.date);
			String s = "";
			if(ownMatches) {
				s += mtch.homeTeam.name + " - " + mtch.awayTeam.name;
			} else {
				// For a friend, a non-empty name string on the match wins over the linked team's
				// name.
				s += mtch.homeTeamName.length()>0 ? mtch.homeTeamName : mtch.homeTeam.name;
				s += " - ";
				s += mtch.awayTeamName.length()>0 ? mtch.awayTeamName : mtch.awayTeam.name;
			}
			c.mainText = s;
			c.numValue = mtch.homeScore + " - " + mtch.awayScore;
			// Provisional matches show a blank placeholder instead of a score.
			if(mtch.prov==true)
				c.numValue = "  -  ";
			c.match = mtch;
			cells.add(c);
		}
		
		// walk backwards so each year header gets the number of matches below it
		int yearCount = 0;
		int numberOfCells = cells.size();
		// Tracing [H2015, m, m, H2014, m] backwards: the last m counts 1 and H2014 gets "1" before
		// the counter resets; the two m count 2 and H2015 gets "2".
		for (int i=numberOfCells - 1; i >= 0; i--) {
			c = cells.get(i);
			if(c.special==false)
				yearCount++;
			else {
				c.numValue = yearCount + "";
				yearCount = 0;
			}
		}
		
	}
	
	protected class compareMatchDatoer implements Comparator<Match> {
		 
		@Override
		public int compare(Match m1, Match m2) {
		    // Negating the date comparison reverses it, so later dates sort first.
		    return m1.date.compareTo(m2.date) * (-1);
		}
	}
	
	private class MyAdapter extends BaseAdapter{
		
		/**
		 * Obtained when the adapter is constructed, which happens in onCreate after the activity
		 * has a context.
		 */
		private	LayoutInflater mInflater = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE));

		public MyAdapter(){
			
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public String getItem(int position) {
			// Rows are drawn straight from cells, so this returns an empty string for every
			// position.
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListCell c = cells.get(position);
			View row = null;
			// A fresh row is inflated on every call; convertView is never reused.
			if(c.special) {
				row = mInflater.inflate(R.layout.countryheader, parent, false);
				TextView label = (TextView) row.findViewById(R.id.countryheadername);
				label.setText(c.mainText);

				label = (TextView) row.findViewById(R.id.countryvisits);
				label.setText(c.numValue);
				row.setBackgroundColor(Color.parseColor("#000000"));
			} else {				
				row = mInflater.inflate(R.layout.matchcell, parent, false);
				TextView label = (TextView) row.findViewById(R.id.matchdatelabel);
				label.setText(c.secondaryText);
				label = (TextView) row.findViewById(R.id.matchteamslabel);
				label.setText(c.mainText);
	
				label = (TextView) row.findViewById(R.id.matchscorelabel);
				label.setText(c.numValue);
				
				((TextView) row.findViewById(R.id.matchdatelabel)).setTextColor(Color.parseColor("#808080"));
				((TextView) row.findViewById(R.id.matchteamslabel)).setTextColor(Color.DKGRAY);
				((TextView) row.findViewById(R.id.matchscorelabel)).setTextColor(Color.DKGRAY);
				// Striping follows list position, and headers count as positions, so a match's
				// shade depends on where it sits among all cells.
				if(position%2!=0) {
					row.setBackgroundColor(Color.parseColor("#f5f5f5"));				
				} else {
					row.setBackgroundColor(Color.WHITE);
				}
				
				// Friend matches that duplicateMatch flagged during download turn green,
				// overriding the stripe colour.
				if(ownMatches==false && c.match.friendMatchAlreadyRegistered==true) {
					row.setBackgroundColor(Color.parseColor("#90ee90"));
				}
	
			}
			return row;
		}	
	}
	
	protected void downloadMatches(String uid) {
		// The dialog cannot be cancelled, so it blocks the screen until processDownloadedMatches
		// dismisses it.
		pd = new ProgressDialog(MatchListActivity.this);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
        pd.show();
        // The argument order fixes reqParams indexes 0 to 3 in doInBackground. uid is either the
        // user's own ID or the friend's DBID.
        new DownloadMatchesTask().execute(delegate.gUserDBID, delegate.gUserSID, uid, delegate.selectedGround.dbID);
	}

	private void processDownloadedMatches(String responseString) {
		pd.dismiss();
        Log.v("grnd",responseString);
        // "error" is the sentinel doInBackground returns on any exception; in that case only the
        // dialog is dismissed and nothing is refreshed.
        if (!responseString.equals("error")) {
       	try {
       		int matchCount = 0;
       	
    			JSONObject jso = new JSONObject(responseString);
    			@SuppressWarnings("unchecked")
    			Iterator<String> mv = jso.keys();
   			while(mv.hasNext()){
   				matchCount++;
   				String mvs = mv.next();
   				JSONObject mvo = jso.getJSONObject(mvs);
   				Match m = delegate.parseMatchDBRecord(mvo.toString(), ownMatches);
      			// Only friend matches are flagged and added to the friend here; in own mode the
      			// loop just calls parseMatchDBRecord.
      			if(ownMatches==false && m!=null) { // then m is a visit of a friend
      				// Marked when the user's own visits at this ground hold the same match.
      				m.friendMatchAlreadyRegistered = delegate.duplicateMatch(m);
   					delegate.selectedFriend.addVisit(m);
      			}
   			}
       	 } catch(Exception e)     {
       		 // Any parse failure, including the empty string from a reply without a body, shows a
       		 // toast and skips marking the ground loaded, so a later onResume downloads again.
       		 Toast.makeText(getBaseContext(), (String) getResources().getText(R.string.servererror), Toast.LENGTH_SHORT).show();
       		 return;
       	 }
   			// Setting the flag stops onResume from downloading this ground's own matches again.
   			if (ownMatches) delegate.selectedGround.matchesLoaded = true;
   			prepareData();
   			mAdapter.notifyDataSetChanged();
   	 }
		
	}
	
	private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... reqParams) {
       	 String responseString = "";
       	 try {
           	 HttpParams httpParameters = new BasicHttpParams();
              // The 30000 ms limit applies only to opening the connection; no read timeout is set.
              int timeoutConnection = 30000;
              HttpConnectionParams.setConnectionTimeout(httpParameters , timeoutConnection);
              
              DefaultHttpClient client = new DefaultHttpClient(httpParameters);
              String postURL = "https://sportsvisits.example/getuservisitsground";
              HttpPost post = new HttpPost(postURL);
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
              params.add(new BasicNameValuePair("gSID", reqParams[1]));
              params.add(new BasicNameValuePair("gFriendDBID", reqParams[2]));
              params.add(new BasicNameValuePair("groundID", reqParams[3]));
              params.add(new BasicNameValuePair("gf", "json"));
              UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
              post.setEntity(ent);
              HttpResponse responsePOST = client.execute(post);
              HttpEntity resEntity = responsePOST.getEntity(); 
              // A reply without a body leaves responseString empty, not "error".
              if (resEntity != null)    {  
            	  responseString = EntityUtils.toString(resEntity);
              }
       	 } catch (Exception exception)  {
                responseString = "error";
       	 }
            return responseString;
        }
       @Override
       protected void onPostExecute(String result) {
      	 // onPostExecute runs on the UI thread, so the handler can dismiss the dialog and update
      	 // the list.
      	 processDownloadedMatches(result);
        }
	}

}
