/*
 * Lists today's fixtures near the user and lets the user record being at one of them. onResume
 * rebuilds the cells list from the application object's nearMatches and fixSearchResults through
 * listTodayMatches, and MyAdapter draws those cells. A header cell is added when at least one
 * match is still unregistered, so list positions then sit one ahead of fixSearchResults indexes.
 * Tapping an unregistered match opens a confirmation, saveMatchToServer posts it on a
 * SaveMatchTask, and processSaveMatchResponse handles the reply on the UI thread. selMatch and pd
 * carry the tapped match and the progress dialog between these steps.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.Match;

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

public class NearbyFixturesActivity extends Activity {
	private GroundhopperApplication delegate;
	/**
	 * Rows shown by MyAdapter, in display order; the first may be a special header row that has no
	 * match behind it.
	 */
	private ArrayList<ListCell> cells;
	private TextView headerText;
	private RadioButton rb0, rb1, rb2;
	private ListView fixtureList;
	private MyAdapter mAdapter;
	/**
	 * Starts false and only onResume sets it, to true once nearMatches is non-empty, so it stays
	 * true for the rest of the activity's life.
	 */
	private Boolean showAtMatch = false;
	/**
	 * Created in saveMatchToServer and dismissed by processSaveMatchResponse, or by the task's
	 * catch block when the request throws.
	 */
	private ProgressDialog pd;
	/**
	 * The match last tapped in at-match mode; the save request and its response handler both read
	 * it.
	 */
	private Match selMatch;
	
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nearbyfixresults);
        delegate = (GroundhopperApplication) getApplicationContext();
        // Without an initiated application object the user is sent to UserActivity; finish() does
        // not end this method, so the views below are still set up.
        if (delegate==null || !delegate.initiated) {
        	Intent myIntent = new Intent(this, UserActivity.class);
        	this.startActivity(myIntent);
        	finish();
        } 
        cells = new ArrayList<ListCell>();

        headerText = (TextView)findViewById(R.id.headerText);
        headerText.setText( (String) getResources().getText(R.string.nearbyfixtures) );
        rb0 = (RadioButton)findViewById(R.id.radio_50);
        rb1 = (RadioButton)findViewById(R.id.radio_150);
        rb2 = (RadioButton)findViewById(R.id.radio_300);
        
        fixtureList = (ListView)findViewById(R.id.fixlist);
		mAdapter = new MyAdapter();
		fixtureList.setAdapter(mAdapter);
		fixtureList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				ListCell c = cells.get(i);
				// Header rows carry no match, so taps on them do nothing.
				if (c.special) return;
				if (showAtMatch) {
					// account for the header row
					if (cells.size()>delegate.fixSearchResults.size()) i--;
					selMatch = delegate.fixSearchResults.get(i);
					if (selMatch.beingRegistered) return;
					// Unregistered matches ask for confirmation first; registered ones open
					// MatchViewActivity directly with the "PK" extra.
					if (!selMatch.searchMatchAlreadyRegistered) {
						showOptions();
						return;
					}
					else {
						if (selMatch.searchMatchAlreadyRegistered) {
			            	delegate.selectedMatch = selMatch;
			            	delegate.selectedGround = selMatch.ground;
							Intent myIntent = new Intent(NearbyFixturesActivity.this, MatchViewActivity.class);
			            	myIntent.putExtra("PK", 1);
			            	NearbyFixturesActivity.this.startActivity(myIntent);
			            	return;
						}
					}
				}
				// Reached only when at-match mode is off; the cell's ground is opened in
				// GroundLogoActivity with the "OG" extra.
				Ground g = c.ground;
				if (g != null) {
	            	delegate.selectedGround = cells.get(i).ground;
					Intent myIntent = new Intent(NearbyFixturesActivity.this, GroundLogoActivity.class);
	            	myIntent.putExtra("OG", 1);
	            	NearbyFixturesActivity.this.startActivity(myIntent);					
				}
			}
		});
	}
	 
	@Override
	public void onResume() {
		super.onResume();
        if (delegate==null || !delegate.initiated) {
        	Intent myIntent = new Intent(this, UserActivity.class);
        	this.startActivity(myIntent);
        	finish();
        	return;
        }	
        // With no nearby matches the list is emptied rather than left showing stale rows.
        if (delegate.nearMatches.size()>0) {
        	showAtMatch = true;
        	listTodayMatches();
        } else {
	    	cells.clear();
	        mAdapter.notifyDataSetChanged();
        }
	}
	
	@Override	// prevent landscape mode
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	/**
	 * Reloads the application's fixtures from nearMatches, then marks each search result as
	 * registered when getMatchToken gives a non-empty token, which it keeps as matchVisitDBID. The
	 * "add match" header goes in only if some result is still unregistered. With 3 results of
	 * which 1 is registered, there are 4 cells with the header at 0, so tapped position 2 maps to
	 * result index 1; with all 3 registered there are 3 cells and no shift.
	 */
	void listTodayMatches() {
		cells.clear();
    	delegate.deleteFixtures();
    	for (Match m : delegate.nearMatches) {
    		delegate.addNearbyFixture(m);
    	}
    	if (!delegate.fixSearchResults.isEmpty()) {
    		Boolean allAdded = true;
    		for (Match m : delegate.fixSearchResults) {
    			String token = delegate.getMatchToken(m);
    			if (token.length()>0) {
    				m.searchMatchAlreadyRegistered = true;
    				m.matchVisitDBID = token;
    			}
    		}
    		// allAdded stays true only if every result is registered; an unregistered one makes it
    		// false for good.
    		for (Match m : delegate.fixSearchResults)
    			allAdded = allAdded && m.searchMatchAlreadyRegistered;
    		if (!allAdded) {
    			ListCell c=new ListCell();
				c.special = true;
				c.mainText = (String) getResources().getText(R.string.addmatch);
				c.mainText = c.mainText + ":";
				cells.add(c);
    		}
    		for (Match m : delegate.fixSearchResults) {
    			ListCell c=new ListCell();
    			c.special = false;
    			// An empty competition falls back to the home team's league name.
    			if (m.competition.length()>0) {
    				c.mainText = m.competition;
    			}	
    			else {
    				c.mainText = m.homeTeam.pLeague.name;
    			}		
    			String s = m.homeTeam.name + " - " + m.awayTeam.name;
    			c.secondaryText = s;
    			Ground g = m.ground;
    			// Converts metres to km with one decimal: 12345.0 m gives 12.345*10 = 123.45,
    			// which rounds to 123 and divides by 10.0 to 12.3.
    			double dd = Math.round(g.distance/1000*10)/10.0;
    			s = g.name + " (" + dd + " km)";
    			c.numValue = s;
    			s = (String) getResources().getText(R.string.kickoff) + ": " + m.kickoff;
    			c.thirdText = s;
    			c.ground = g;
    			c.club = m.homeTeam;
    			// Overwrites the ground set two lines above with the home team's ground; this is
    			// the ground opened when the row is tapped outside at-match mode.
    			c.ground = m.homeTeam.pGround;
    			c.match = m;
    			cells.add(c);
    		}
    		mAdapter.notifyDataSetChanged();
    	}
    	else 
    		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens ProMessageActivity on any click routed here; the clicked view is not inspected and the
	 * list is left as it is.
	 */
	public void onRadioButtonClicked(View v) {
		Intent myIntent = new Intent(NearbyFixturesActivity.this, ProMessageActivity.class);
        this.startActivity(myIntent);
	}

	/**
	 * Inflates a new row view on every call instead of reusing convertView, and reads rows
	 * straight from cells; getItem's empty string is never used here.
	 */
	private class MyAdapter extends BaseAdapter {	
		private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return cells.size();
        }

        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	ListCell c = cells.get(position);
        	View view;
        	
			// Header rows reuse the country header layout with its visits count hidden.
			if (c.special) {
				view = mInflater.inflate(R.layout.countryheader, parent, false);
				TextView label1 = (TextView) view.findViewById(R.id.countryheadername);
				label1.setText(c.mainText);			
				TextView label2 = (TextView) view.findViewById(R.id.countryvisits);
				label2.setVisibility(View.INVISIBLE);
				view.setBackgroundColor(Color.parseColor("#262525"));
			}
			else {		
				view = mInflater.inflate(R.layout.matchlogocell, parent, false);
		        TextView compLabel = (TextView) view.findViewById(R.id.matchcomplabel);
		        TextView dateLabel = (TextView) view.findViewById(R.id.matchdatelabel);
		        TextView homeTeamLabel = (TextView) view.findViewById(R.id.hometeamlabel);
		        TextView awayTeamLabel = (TextView) view.findViewById(R.id.awayteamlabel);
		        TextView resultLabel = (TextView) view.findViewById(R.id.scorelabel);       
		        Match m = c.match;
		        compLabel.setText(c.numValue);
		        dateLabel.setText(c.mainText);	        
		        homeTeamLabel.setText(m.homeTeam.name);
		        awayTeamLabel.setText(m.awayTeam.name);            
		        String k = m.kickoff;
		        // A blank kickoff is shown as "-" in the score slot.
		        if (k.length()==0) k="-";
		        resultLabel.setText(k);
		        
		        Club clb = m.homeTeam;
		        // Clubs added by the user get no logo; national teams get a bundled flag, and
		        // other clubs get a remote logo keyed by dbID.
		        if (!clb.addedByUser) {
		        	if (clb.nationalTeam) {
			        	Country ct = delegate.getNKCountry(clb.nk);
			        	String imgName = "c" + ct.dbID;
			    		ImageView ivFlag = (ImageView)view.findViewById(R.id.hometeamlogo);
			    		int drawableId=-1;
			    		// Resolves the flag drawable by reflection from a field named "c" plus the
			    		// country dbID; if the field is missing, drawableId stays -1 and the image
			    		// is left unset.
			    		try {
			    		        Class<R.drawable> res = R.drawable.class;
			    		        Field field;
			    		        field = res.getField(imgName);
			    		        drawableId = field.getInt(null);
				    	} catch (Exception e) {  
				    	}
				    	if (drawableId>-1) ivFlag.setImageResource(drawableId);
			        }
		        	else {
		            	FetchableImageView clubLogo = (FetchableImageView) view.findViewById(R.id.hometeamlogo);
		            	String logoURL = "https://storage.googleapis.com/ghlogos/" + clb.dbID + ".png";
		            	clubLogo.setImage(logoURL);
		        	}
		        }
		        clb = m.awayTeam;
		        if (!clb.addedByUser) {
		        	if (clb.nationalTeam) {
			        	Country ct = delegate.getNKCountry(clb.nk);
			        	String imgName = "c" + ct.dbID;
			    		ImageView ivFlag = (ImageView)view.findViewById(R.id.awayteamlogo);
			    		int drawableId=-1;
			    		try {
			    		        Class<R.drawable> res = R.drawable.class;
			    		        Field field;
			    		        field = res.getField(imgName);
			    		        drawableId = field.getInt(null);
				    	} catch (Exception e) {  
				    	}
				    	if (drawableId>-1) ivFlag.setImageResource(drawableId);
			        }
		        	else {
		            	FetchableImageView clubLogo2 = (FetchableImageView) view.findViewById(R.id.awayteamlogo);
		            	String logoURL = "https://storage.googleapis.com/ghlogos/" + clb.dbID + ".png";
		            	clubLogo2.setImage(logoURL);
		        	}
		        }
	            dateLabel.setTextColor(Color.parseColor("#800000"));
	            // Rows whose ground has been visited get the darker label style.
	            if (m.ground.visited>0) {
	            	compLabel.setTextColor(Color.parseColor("#afffff"));
	            	compLabel.setBackgroundColor(Color.parseColor("#525e65"));
	            }
	            else {
	            	compLabel.setTextColor(Color.BLACK);
	            	compLabel.setBackgroundColor(Color.parseColor("#ececec"));
				}
	        	// Odd and even rows alternate backgrounds; in at-match mode the block below
	        	// overrides these colours.
	        	if (position%2 != 0) 
	        		view.setBackgroundColor(Color.parseColor("#f5f5f5"));
	           	else
	           		view.setBackgroundColor(Color.WHITE);
	        	if (showAtMatch) {
	        		homeTeamLabel.setTextColor(Color.BLACK);
					awayTeamLabel.setTextColor(Color.BLACK);
	 				resultLabel.setTextColor(Color.DKGRAY);
	 				dateLabel.setTextColor(Color.DKGRAY);
	 				compLabel.setTextColor(Color.BLACK);
	 				compLabel.setBackgroundColor(Color.TRANSPARENT);
	 				view.setBackgroundColor(Color.parseColor("#f0ffff"));
					// Applies the same header offset as the click handler, so the row's colour
					// follows the result it maps to; registered matches are drawn green.
					int j = position;
					if (cells.size()>delegate.fixSearchResults.size()) j--;
					Match m1 = delegate.fixSearchResults.get(j);
					if (m1.searchMatchAlreadyRegistered) {
						view.setBackgroundColor(Color.parseColor("#90ee90"));
					}
	        	}
			}
			return view;
		}
	}	
	
	/**
	 * Shows a short message that closes by itself after 2000 ms.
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
		// A Handler made on the UI thread posts the dismissal back to that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() { 
				d.dismiss();
			}
		}, 2000);
	}
	
	/**
	 * Builds a Yes/No dialog naming both teams; Yes starts saveMatchToServer, and No only cancels
	 * the dialog.
	 */
	private void showOptions() {
    	String msg = "\n" + selMatch.homeTeam.name;
    	msg += " - ";
    	msg += selMatch.awayTeam.name + "\n\n";
		msg += (String) getResources().getText(R.string.resultlater);
		String titleString = (String) getResources().getText(R.string.addvisit) + "?";
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
    	builder.setMessage(msg)
    	       .setTitle(titleString)	
    		   .setIcon(R.drawable.mygroundsround)
	     	   .setPositiveButton( (String) getResources().getText(R.string.yes), 
	     	    	     new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
	        	           	saveMatchToServer();
	        	       }
	        	   })
        	   .setNegativeButton( (String) getResources().getText(R.string.no), 
        	                 new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	   });
    	AlertDialog alert = builder.create();
    	alert.show();
    	// The message view is looked up after show(), once the dialog's content exists, so that it
    	// can be centred and resized.
    	TextView messageView = (TextView)alert.findViewById(android.R.id.message);
    	messageView.setGravity(Gravity.CENTER);
    	messageView.setPadding(1, 1,1, 1);
    	messageView.setTextSize(16f);
    }
	
	private void saveMatchToServer() {
		Match m = selMatch;
		// beingRegistered blocks a second save of the same match while one is in progress; the
		// click handler checks it too.
		if (!m.beingRegistered) {
			pd = new ProgressDialog(this);
			pd.setMessage((String) getResources().getText(R.string.savingmatch));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();	
			m.beingRegistered = true;
	        String htid = m.homeTeam.dbID;
	        String htn = "";
	        String atid = m.awayTeam.dbID;
	        String atn = "";
	        // National teams are sent with id "0" and a "dbID|name" string, which makes the task
	        // post a team name instead of an id.
	        if (m.homeTeam.nationalTeam) {
	        	htn = m.homeTeam.dbID + "|" + m.homeTeam.name;
	        	htid = "0";
	        }
	        if (m.awayTeam.nationalTeam) {
	        	atn = m.awayTeam.dbID + "|" + m.awayTeam.name;
	        	atid = "0";
	        }
	        String upd="0";
	        // The argument order is fixed: doInBackground reads these by position, 0 to 15, so
	        // adding or moving one shifts every later field.
	        new SaveMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, selMatch.ground.dbID, htid, htn, atid, atn, delegate.dateAsDBString(m.date), Integer.toString(m.homeScore),
	       		 Integer.toString(m.awayScore), m.attendance, m.competition, upd, m.matchDBID, m.matchVisitDBID, m.fixtureID);
	     }
	}
	
	 private void processSaveMatchResponse(String responseString) {
	        pd.dismiss();
	    	// Badge flags are reset before the response is handled, whether the save worked or
	    	// not.
	    	delegate.completeBadgeShown=false; delegate.countryBadgeShown=false; delegate.clubBadgeShownAT=false; delegate.clubBadgeShownHT=false;
	    	delegate.groundAnniversaryBadgeShown=false; delegate.groundBadgeShown=false; delegate.didJustEarnGroundAnniversaryBadge=false;
	    	delegate.didJustEarnGroundBadge=false; delegate.didJustEarnClubBadgeHT=false; delegate.didJustEarnClubBadgeAT=false;
	    	delegate.didJustCompleteLeague=false; delegate.didJustVisitNewCountry=false;
			// Any response containing "error" counts as failure, including the "error" the task
			// returns on an exception, and so does one without the "|" of the visit and match ids;
			// the match can then be tapped again.
			if (responseString.indexOf("error")!=-1 || responseString.indexOf("|")==-1)  {
				selMatch.beingRegistered = false;
				showMsg((String) getResources().getText(R.string.couldnotstorematch));
			}
			else {
				// On success the list is rebuilt so the match shows as registered, and then its
				// match view opens.
				delegate.processSavedAtMatch(selMatch, responseString);
				listTodayMatches();
            	delegate.selectedMatch = selMatch;
            	delegate.selectedGround = selMatch.ground;
				Intent myIntent = new Intent(NearbyFixturesActivity.this, MatchViewActivity.class);
            	myIntent.putExtra("PK", 1);
            	NearbyFixturesActivity.this.startActivity(myIntent);
			}
	}
	
	/**
	 * Posts the visit as a UTF-8 form with 30-second connect and read timeouts. It returns the
	 * response body, an empty string when there is no entity, or "error" on any exception. An
	 * empty body has no "|", so it takes the failure path.
	 */
	private class SaveMatchTask extends AsyncTask <String, Void, String> {
		@Override
	    protected String doInBackground(String... reqParams) { 
			String responseString="";
			try {
				Boolean update = (reqParams[12]=="1");
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut=30000; HttpConnectionParams.setConnectionTimeout(httpParameters,timeOut);
				int timeoutSocket=30000; HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://matchvisits.example/addmatchvisit";
				HttpPost post = new HttpPost(postURL);
				post.setHeader("User-Agent", delegate.UAString);
		    	List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
		        params.add(new BasicNameValuePair("gSID", reqParams[1]));
		        params.add(new BasicNameValuePair("groundID", reqParams[2]));
		        params.add(new BasicNameValuePair("homeTeamID", reqParams[3]));
		        // The team name is added only when saveMatchToServer replaced the id with "0",
		        // which happens only for national teams.
		        if (reqParams[3]=="0") params.add(new BasicNameValuePair("homeTeamName", reqParams[4]));
		        params.add(new BasicNameValuePair("awayTeamID", reqParams[5]));
				if (reqParams[5]=="0") params.add(new BasicNameValuePair("awayTeamName", reqParams[6]));
				params.add(new BasicNameValuePair("matchDate", reqParams[7]));
				params.add(new BasicNameValuePair("homeScore", reqParams[8]));
				params.add(new BasicNameValuePair("awayScore", reqParams[9]));
				params.add(new BasicNameValuePair("attendance", reqParams[10]));
		        // The "notes" field carries the match's competition, passed at position 11.
		        params.add(new BasicNameValuePair("notes", reqParams[11]));		       
				params.add(new BasicNameValuePair("prov", "1"));
				params.add(new BasicNameValuePair("badgestats", "1"));
				params.add(new BasicNameValuePair("fixtureID", reqParams[15]));								
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);			
				HttpEntity resEntity = responsePOST.getEntity();				
				if (resEntity != null) {    
		           responseString = EntityUtils.toString(resEntity);
				}
			}
			catch(Exception e) {
				pd.dismiss();
				responseString="error";				
			}
			return responseString;
		}
			
			/**
			 * Runs on the UI thread, so the response handler can update dialogs, the list and
			 * start activities.
			 */
			protected void onPostExecute(String result) {
				processSaveMatchResponse(result);	
			}
	}
}
