/*
 * Shows one match visit at the selected ground as a fixed nine-row list, and lets the user view,
 * edit, save or delete it. Shared state lives on the application object: the selected ground,
 * match and club, plus the newVisit and editPreviousVisit flags, which onResume rereads each time
 * the screen comes back from a picker activity. The title-bar button drives a small state machine
 * over editIt and deleteIt that moves from view to edit and then to delete or save. Saves and
 * deletes are sent as form posts by background tasks, and each task hands the reply text to a
 * handler method on the UI thread that updates the ground's visits and closes the screen.
 */
package com.valdemex.groundhopperfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.AttendanceActivity;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;

import java.util.ArrayList;
import java.util.Date;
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

public class MatchActivity extends ListActivity {
    /**
     * One progress dialog serves both save and delete: it is shown just before a task starts and
     * dismissed in that task's response handler.
     */
    private ProgressDialog pd ;
    private GroundhopperApplication delegate;
    /**
     * When editIt is true, detail rows show arrows and open pickers when tapped. deleteIt is only
     * ever set together with editIt, and it makes the title button delete instead of save.
     */
    private Boolean editIt;
    private Boolean deleteIt;
    /**
     * getView captures this when it builds row 0, so saveMatch can disable it. It stays null until
     * the list has drawn that row.
     */
    private Button barButton;
    private MyAdapter mAdapter;
    private Dialog mDialog;
    
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	   // The theme is set before super.onCreate and setContentView, so it is in place before
    	   // any layout is inflated.
    	   getApplication().setTheme(R.style.Theme_Matchtheme);
            super.onCreate(savedInstanceState);
           
            // requestWindowFeature has to run before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);  
            setContentView(R.layout.match);
            editIt = false;
            deleteIt = false;
            pd = new ProgressDialog(this);
            delegate = (GroundhopperApplication) getApplicationContext();
    		// An application that is not initiated sends the user to UserActivity. finish does not
    		// return from this method, so the setup below still runs.
    		if (delegate == null || !delegate.initiated) { 
    			Intent intent = new Intent(this, UserActivity.class);
    			startActivity(intent); 
    			finish();
    		}
            adView = (AdView)this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
            		.addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
            		.build();
            adView.loadAd(adRequest);
            
            // The adapter is created once. Later changes to the shared match reach the screen
            // through notifyDataSetChanged.
            mAdapter = new MyAdapter();
            setListAdapter(mAdapter);
    }
   /**
    * Runs on first display and again after every picker activity returns, so edits made there
    * appear in the rows.
    */
   public void onResume() {
	   super.onResume();
	   if (delegate == null || !delegate.initiated) {
		   Intent intent = new Intent(this, UserActivity.class);
		   startActivity(intent);
		   finish();
	   } else {

		   // A new visit opens straight in edit mode, while an existing one starts read-only.
		   if (!delegate.newVisit ) { 
			   editIt = false;
		   } else {
			   editIt = true;
			   if (delegate.selectedMatch == null) { 
				   // When no match is chosen yet, a blank match dated today is put on the shared
				   // state so the pickers have something to fill.
				   Date today = new Date();
				   delegate.selectedMatch = new Match(today);
				   if (delegate.selectedGround.clubs.size() > 0) {  
					   // The club last viewed is the home team only where it plays.
					   if (!delegate.selectedGround.clubs.contains(delegate.selectedClub)) delegate.selectedMatch.homeTeam = delegate.selectedGround.clubs.get(0); 
					   else delegate.selectedMatch.homeTeam = delegate.selectedClub;  
				   } 
			   }
		   }
		   // editMatch sets editPreviousVisit, so an existing visit stays editable after any
		   // picker returns. deleteIt is cleared here, which turns the title button from Delete
		   // into Save.
		   if (delegate.editPreviousVisit) { 
			   editIt = true; deleteIt = false;
		   }
		   mAdapter.notifyDataSetChanged();
		   // On every resume, the shared selected country is reset to the ground's own country.
		   delegate.selectedCountry = delegate.selectedGround.pCountry;
	   }
   }
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Any configuration change locks the screen back to portrait.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  	@Override
    public void onDestroy() {
 	   // The ad view is released before the activity is torn down.
 	   if (adView != null) adView.destroy();
 	   super.onDestroy();
    }
    /**
     * The order of the checks matters because editMatch sets both flags. For example, a tap in
     * view mode calls editMatch and the button then shows Delete, so a second tap deletes. After a
     * picker returns, onResume clears deleteIt and the next tap saves.
     */
    View.OnClickListener done = new View.OnClickListener () {
   		public void onClick(View v) {
   			if (deleteIt) deleteMatch();
   			else if (!editIt) editMatch(); //Go to Edit mode
   			else saveMatch();
   		}
   	};
   	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 
    	// Position 0 is the title bar and position 1 the ground header, so taps only act in edit
    	// mode on detail rows. Those are shifted so that 0 is the first detail row; for example,
    	// list position 5 becomes 3, the away team.
    	if (editIt && (position >= 2)) {
    	position -= 2; 
     	if (position == 0) { //date
    		Intent intent = new Intent(MatchActivity.this, DatoPickerActivity.class);
    		intent.putExtra("FIXTURE_DATE", 0);
	        startActivity(intent);
     	} else if (position == 1 || position == 3) { // home team or away team
     		// Home and away share one picker. teamBeingSelected tells it which side to fill,
     		// domestic teams are the default, and teamSelected is cleared before it opens.
     		if (position == 1) delegate.teamBeingSelected = GroundhopperApplication.kHomeTeam;
     		else delegate.teamBeingSelected = GroundhopperApplication.kAwayTeam;
    		delegate.teamNationalityBeingSelected = GroundhopperApplication.kDomesticTeam;
     		delegate.teamSelected = false;
			Intent intent2 = new Intent(MatchActivity.this, TeamPickerActivity.class);
			startActivity(intent2);  
     	} else if (position == 4) {
    		Intent intent = new Intent(MatchActivity.this, ResultPickerActivity.class);
	        startActivity(intent);
     	} else if (position == 5) { //Tilskuerant
     		Intent intent = new Intent(MatchActivity.this, AttendanceActivity.class);
	        startActivity(intent);
     	} else if (position == 6) { //info
     		Intent intent = new Intent(MatchActivity.this, NotesActivity.class);
	        startActivity(intent);
     	} 
    	}
    }
    /**
     * Builds nine fixed rows: the title bar, the ground header and seven match details. Items
     * carry no data; each row is rebuilt from the shared ground and match on every getView call.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(MatchActivity.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            // Nine is one title row, plus one header row, plus the seven detail cases 0 to 6.
            return 9;
        }
        public String getItem(int position) {
            return "";
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
        	// convertView is ignored. Every call inflates a new row from one of three layouts.
        	View row;
        	if (position == 0)  { 
    			row = mInflater.inflate(R.layout.textbuttontitlebar,parent,false); 
    			TextView tvName = (TextView) row.findViewById(R.id.titleText);
    			tvName.setText(getResources().getText(R.string.matchdetails));
    			// Each time row 0 is drawn, it rebinds barButton and its listener, so the field
    			// points at the button now on screen.
    			barButton = (Button) row.findViewById(R.id.barbutton);
    	    	barButton.setOnClickListener(done);
    	    	barButton.setTextColor(Color.WHITE);
    	    	// The label mirrors the done listener: Edit when read-only, Delete when both flags
    	    	// are set, and Save otherwise.
    	    	if (!editIt) barButton.setText(getResources().getText(R.string.edit));
    	    	else { 
    	    		if (deleteIt) barButton.setText(getResources().getText(R.string.delete));
    	    		else  barButton.setText(getResources().getText(R.string.save));
    	    	}
    	    	barButton.setEnabled(true);
        	} else {
        		int i = position -1; 
        		Ground g = delegate.selectedGround;
        		if (i == 0) { 
          			row = mInflater.inflate(R.layout.groundheader,parent,false); 
          			TextView tvName = (TextView) row.findViewById(R.id.groundheadername);
          			// Longer ground names get smaller text. A 27-character name gets size 14 and a
          			// 35-character name gets 12; names of 20 characters or fewer keep the layout's
          			// size.
          			if (g.name.length() > 30) tvName.setTextSize(12);
          			else if (g.name.length() > 25) tvName.setTextSize(14);
          			else if (g.name.length() > 20) tvName.setTextSize(16);
          			tvName.setText(g.name);
          			TextView tvCnt = (TextView) row.findViewById(R.id.groundheadervisits);
          			tvCnt.setVisibility(View.INVISIBLE);
          			// Visited grounds get the night stripe with light text, and unvisited ones the
          			// day stripe with dark text.
          			if (g.visited > 0) {
         				row.setBackgroundDrawable(getResources().getDrawable(R.drawable.toppstripe_natt_640x80));
          				tvName.setTextColor(Color.parseColor("#afffff"));
          			} else {
          				row.setBackgroundDrawable(getResources().getDrawable(R.drawable.toppstripe_dag_640x80));
          				tvName.setTextColor(Color.parseColor("#262525"));
          			}
           		} else {
           			// i is now the detail index, two below the list position; for example,
           			// position 8 gives 6, the notes row.
           			i--;
           			row = mInflater.inflate(R.layout.matchdetailcell,parent,false);  
           			TextView typeTV = (TextView) row.findViewById(R.id.cellvalue); 
           			ImageView accImg = (ImageView) row.findViewById(R.id.arrow);
           			// This sets the default arrow visibility, and some cases below override it.
           			if (!editIt) accImg.setVisibility(View.INVISIBLE);
           			else accImg.setVisibility(View.VISIBLE);
           			Match m = delegate.selectedMatch;
           			switch (i) {
           			case 0: // Dato
           				typeTV.setText(delegate.dateAsString(m.date));
           				typeTV.setTextColor(Color.DKGRAY);
           				typeTV.setTextSize(14);
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.NORMAL );
           				break; 
           			case 1: // Hjemmelag
           				// When there is no home team yet, the cell keeps whatever text the layout
           				// gives it.
           				if (m.homeTeam != null) {
           					String nName = m.homeTeam.name; 
           					typeTV.setText(nName);
           					typeTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
           					typeTV.setTextColor(Color.BLACK);
           					// Team names shrink in steps: a 22-character name gets 20, and 20
           					// characters or fewer get 24.
           					if (nName.length() > 30) typeTV.setTextSize(14);
           					else if (nName.length() > 25) typeTV.setTextSize(18);
           					else if (nName.length() > 20) typeTV.setTextSize(20);
           					else typeTV.setTextSize(24);
           				} 
           				break; 
           			case 2: //VS.
           				typeTV.setText(getResources().getText(R.string.vs));
           				typeTV.setTextColor(Color.DKGRAY);
           				typeTV.setTextSize(14);
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.NORMAL );
           				// The vs row never shows an arrow, even in edit mode, which matches its
           				// taps being ignored.
           				accImg.setVisibility(View.INVISIBLE);
           				break; 
           			case 3: // Bortelag
           				if (m.awayTeam != null) {  
           					String nName = m.awayTeam.name; 
           					typeTV.setText(m.awayTeam.name);
           					if (nName.length() > 30) typeTV.setTextSize(14);
           					else if (nName.length() > 25) typeTV.setTextSize(18);
           					else if (nName.length() > 20) typeTV.setTextSize(20);
           					else typeTV.setTextSize(24);
           				} else typeTV.setText("");
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
           				typeTV.setTextColor(Color.BLACK);
           				break; 
           			case 4: // Result
           				// Both scores are always shown, for example "2 - 1" for a home score of 2
           				// and an away score of 1.
           				typeTV.setText(Integer.toString(m.homeScore) + " - " + Integer.toString(m.awayScore));
           				typeTV.setTextColor(Color.BLACK);
           				typeTV.setTextSize(20);
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
           				break; 
           			case 5: // Attendance
           				String att = (String) getResources().getText(R.string.attendancecolon);
           			 	// The attendance string is appended as-is after the localised label.
           			 	typeTV.setText(att + m.attendance);
           				typeTV.setTextColor(Color.DKGRAY);
           				typeTV.setTextSize(12);
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.NORMAL );
            			break; 
           			case 6: // Notes
           				// Notes longer than 30 characters show the arrow in any mode. Empty notes
           				// show a prompt in edit mode and nothing otherwise, and the cell is
           				// limited to one line.
           				if ((m.info.length()) > 0) {
               				typeTV.setText(m.info );
               				if (m.info.length() > 30) { 
               					accImg.setVisibility(View.VISIBLE);
               				}
               			} else if (editIt) {  
               				typeTV.setText(getResources().getText(R.string.notescolon));
               				accImg.setVisibility(View.VISIBLE);
               			} else {
               				typeTV.setText("");
               				accImg.setVisibility(View.INVISIBLE);
               			}
           				typeTV.setTextColor(Color.DKGRAY);
           				typeTV.setTextSize(14);
           				typeTV.setTypeface(Typeface.DEFAULT, Typeface.NORMAL );
           				typeTV.setLines(1);
           				break;
           			}
           			// Detail rows are transparent so the list background shows through.
           			row.setBackgroundColor(Color.TRANSPARENT) ; 
           		} // else
           	} // else
        	return row;
        }  
    } // adapt
    /**
     * Switches an existing visit into edit mode. Setting editPreviousVisit on the shared state
     * makes onResume keep edit mode after pickers return, and deleteIt makes the button offer
     * Delete first.
     */
    private void editMatch() {
    	editIt = true;
    	delegate.editPreviousVisit = true;
    	deleteIt = true;
    	mAdapter.notifyDataSetChanged();
    }
    private void deleteMatch() {
 	   // Only the Yes button sends the delete request; No just closes the dialog.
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
   private void saveMatch() {
   	   // The button is disabled to block repeat taps. It is turned back on only when a check
   	   // fails; on the server path it stays off.
   	   barButton.setEnabled(false);
   		if ((delegate.selectedMatch.homeTeam == null) || (delegate.selectedMatch.awayTeam == null)) {
   			showMsg((String) getResources().getText(R.string.bothteams));
   			barButton.setEnabled(true); 
   		} else {
   			// The duplicate check runs only for new visits, so saving an edited visit is never
   			// compared with itself.
   			if (delegate.newVisit && delegate.duplicateMatch(delegate.selectedMatch) ) {
   				showMsg((String) getResources().getText(R.string.alreadyregistered));
   				barButton.setEnabled(true); 
   			} else {
   				// newVisit picks an add request, and otherwise an update of the existing records
   				// is sent.
   				if (delegate.newVisit) saveMatchToServer(false);
   				else { 
   					saveMatchToServer(true);
   				}
   			}
   		}
   } 
   private void saveMatchToServer(Boolean update) {
   		Match m = delegate.selectedMatch;
   		setProgressBarIndeterminateVisibility(true);
   		String htid = m.homeTeam.dbID;
   		String htn = "";  // Put names there. 
   		String atid = m.awayTeam.dbID;
   		String atn = ""; // Put names there. 
   		// A team added by the user, or a national team, is sent with id "0" and a name field of
   		// dbID, "|" and name. For example, dbID 7 with name X gives "7|X". Other teams send their
   		// own id and an empty name.
   		if (m.homeTeam.addedByUser || m.homeTeam.nationalTeam ) { 
   			htn = m.homeTeam.dbID + "|" + m.homeTeam.name;
   			htid = "0";
   		}
   		if (m.awayTeam.addedByUser || m.awayTeam.nationalTeam) {
   			atn = m.awayTeam.dbID + "|" + m.awayTeam.name;
   			atid = "0";
   		}

   		String s = update ? "1" : "0";
   		pd.setIndeterminate(true);
   		pd.setCancelable(false);
   		pd.show();
   		// The argument order is what SaveMatchTask reads by index: 0 user id, 1 session, 2 ground,
   		// 3 and 4 home id and name, 5 and 6 away id and name, 7 date, 8 and 9 scores, 10
   		// attendance, 11 notes, 12 update flag, 13 match id, 14 visit id.
   		new SaveMatchTask().execute(delegate.gUserDBID,	delegate.gUserSID, delegate.selectedGround.dbID, htid, htn, atid, atn, delegate.dateAsDBString(m.date), 
   				Integer.toString(m.homeScore), Integer.toString(m.awayScore), m.attendance,	m.info, s, m.matchDBID, m.matchVisitDBID);
   		}
    private class SaveMatchTask extends AsyncTask<String, Void, String> {
   		@Override
   		protected String doInBackground(String... reqParams) {
   			String responseString;
   			String gUserDBID, gSID, groundID, homeTeamID, homeTeamName, awayTeamID, awayTeamName, matchDate, homeScore, awayScore, attendance, notes ,
   			matchVisitID, matchID;
   			Boolean update;
   			try {
   				responseString = ""; 
   				// The flag at index 12 chooses the endpoint and whether the two record ids are
   				// sent.
   				update = reqParams[12] == "1";
   				HttpParams httpParameters = new BasicHttpParams();
   				// Connection and read timeouts are each 30000 ms, that is 30 seconds.
   				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
   				DefaultHttpClient client = new DefaultHttpClient(httpParameters);           
   				String postURL = "https://matchserver.example/addmatchvisit";
   				if (update) postURL = "https://matchserver.example/updatematchvisit";
   				HttpPost post = new HttpPost(postURL); 
   				post.setHeader("User-Agent", delegate.UAString);
   				List<NameValuePair>params = new ArrayList<NameValuePair>();
   				gUserDBID = reqParams[0];
   				gSID = reqParams[1];
   				groundID = reqParams[2];
   				homeTeamID = reqParams[3];
   				homeTeamName = "";
   				awayTeamID = reqParams[5];
   				awayTeamName = "";
   				matchDate = reqParams[7];
   				homeScore = reqParams[8];
   				awayScore = reqParams[9];
   				attendance = reqParams[10];
   				notes = reqParams[11];
   				params.add(new BasicNameValuePair("gUserDBID", gUserDBID));
   				params.add(new BasicNameValuePair("gSID", gSID));
   				params.add(new BasicNameValuePair("groundID", groundID));
   				params.add(new BasicNameValuePair("homeTeamID", homeTeamID));
   				// A team name is posted only alongside an id of "0". It is read from index 4 for
   				// the home team or index 6 for the away team.
   				if (homeTeamID == "0") { 
   					homeTeamName = reqParams[4]; 
   					params.add(new BasicNameValuePair("homeTeamName", homeTeamName));
   				}
   				params.add(new BasicNameValuePair("awayTeamID", awayTeamID));
   				if (awayTeamID == "0") { 
   					awayTeamName = reqParams[6];
   					params.add(new BasicNameValuePair("awayTeamName", awayTeamName));
   				}
   				params.add(new BasicNameValuePair("matchDate", matchDate));
   				params.add(new BasicNameValuePair("homeScore", homeScore));
   				params.add(new BasicNameValuePair("awayScore", awayScore));
   				params.add(new BasicNameValuePair("attendance", attendance));
				params.add(new BasicNameValuePair("notes", notes));
   				// Updates also send the match id and visit id from indexes 13 and 14 so the server
   				// can find the stored records.
   				if (update) {  
   					matchID = reqParams[13];
   					matchVisitID = reqParams[14];
   					params.add(new BasicNameValuePair("matchID", matchID));
   					params.add(new BasicNameValuePair("matchVisitID", matchVisitID));
   				} 
   				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
   				post.setEntity(ent);
   				HttpResponse responsePOST = client.execute(post);  
   				HttpEntity resEntity = responsePOST.getEntity();  
   				if (resEntity != null) {    
   				    responseString = EntityUtils.toString(resEntity);
   				}
   			} catch(Exception e){
   					// Any exception, a timeout included, becomes the reply "error", which
   					// processSaveMatchResponse treats as a failure.
   					responseString = "error"; 
   			}
   			return responseString;
   		}
   		@Override
   		protected void onPostExecute(String result) {
   			// onPostExecute runs on the UI thread, so the handler can safely touch the dialogs and
   			// views.
   			processSaveMatchResponse(result);
   		}
    }
   private void processSaveMatchResponse(String responseString) {
   		setProgressBarIndeterminateVisibility(false);
   		pd.dismiss();
   		// Success needs a "|" and no "error" anywhere in the reply. For example, "812|97" stores
   		// visit id 812 and match id 97.
   		if (responseString.indexOf("error") != -1 || responseString.indexOf("|") == -1) {
    		showMsg((String) getResources().getText(R.string.couldnotstorematch));
   		} else {  
   			String[] rsp = responseString.split("\\|");
   			delegate.selectedMatch.matchVisitDBID = rsp[0];
   			delegate.selectedMatch.matchDBID = rsp[1];
   			delegate.selectedMatch.ground = delegate.selectedGround;
   			// A new visit is added to its ground. When the ground's visit count then reaches 1,
   			// this was its first visit, so the ground joins the user's grounds.
   			if (delegate.newVisit) {
   				delegate.selectedGround.addVisit(delegate.selectedMatch);
   				if (delegate.selectedGround.visited == 1 ) {
   				delegate.addToMyGrounds(delegate.selectedGround);
   				}
   			}  else pd.dismiss();
   			// The screen closes only on success; after a failure it stays open with the entered
   			// data.
   			finish();
   		}
    }
   private void deleteMatchFromServer() {
  		Match m = delegate.selectedMatch;
  		pd.setIndeterminate(true);
  		pd.setCancelable(false);
  		pd.show();
  		// A delete needs only the user id, the session and the visit id.
  		new DeleteMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, m.matchVisitDBID);
    }
   private class DeleteMatchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString;
			String gUserDBID, gSID, matchVisitID; 
			try {
				responseString = "";
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);                     
				String postURL = "https://matchserver.example/deletematchvisit2";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair>params = new ArrayList<NameValuePair>();
				gUserDBID = reqParams[0];
				gSID = reqParams[1];
				matchVisitID = reqParams[2];
				params.add(new BasicNameValuePair("gUserDBID", gUserDBID));
				params.add(new BasicNameValuePair("gSID", gSID));
				params.add(new BasicNameValuePair("matchVisitID", matchVisitID)); 
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);  
				HttpEntity resEntity = responsePOST.getEntity();  
				if (resEntity != null) {    
				    responseString = EntityUtils.toString(resEntity);
				}
			} catch(Exception e){
					// As with saving, any exception becomes "error" for the response handler.
					responseString = "error"; 
			}
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processDeleteMatchResponse(result);
		}
	}
   private void processDeleteMatchResponse(String responseString) {
  		setProgressBarIndeterminateVisibility(false);
  		pd.dismiss();
  		// A delete counts as done only when the reply has no "error" and is at most one character
  		// long; any longer reply is reported as a server error.
  		if (responseString.indexOf("error") != -1) {
   			showMsg((String) getResources().getText(R.string.servererror));
   		} else if (responseString.length() > 1) {  
   			showMsg((String) getResources().getText(R.string.servererror));
  		} else {
   			// Remove from selected Ground.
  			Ground g = delegate.selectedGround;
  			g.removeVisit(delegate.selectedMatch);
  			// This mirrors saving: once the visit is removed, a ground left with zero visits is
  			// dropped from the user's grounds.
  			if (delegate.selectedGround.visited == 0 ) { 
  				delegate.removeFromMyGrounds(g);
  			}
  			finish();
  		} 
    }
   /**
    * Shows the text in a small dialog that closes itself.
    */
   private void showMsg(String s) {
 	   Dialog mDialog = new Dialog(this); 
 	   mDialog.setContentView(R.layout.msgdialog); 
 	   mDialog.setTitle(""); 
 	   TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
 	   text.setText(s);
 	   mDialog.show();
 	   delayRemoveDialog(mDialog);
    }
   private void delayRemoveDialog(final Dialog d) {
 	    // The Handler is bound to the calling thread's looper, which is the UI thread for every
 	    // caller here, so the dismissal runs there 2000 ms later.
 	    Handler handler = new Handler(); 
 	    handler.postDelayed(new Runnable() { 
 	         public void run() { 
 	        	 d.dismiss();
 	         } 
 	    }, 2000); 

   }
   //Adview
   AdView adView;
}
