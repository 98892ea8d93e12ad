/*
 * Shows a fixed list of twelve football tournaments and opens the matching screen when a row is
 * tapped. Rows 0 to 6 open TournamentListActivity with the row index as the "WC" extra. Rows 7 to
 * 11 put the first entry of a club competition list from the shared GroundhopperApplication into
 * selectedTournament, then open TournamentMatchActivity. If the application object is not
 * initiated, onCreate and onResume send the user to UserActivity and close this screen. A banner
 * ad is loaded in onCreate and destroyed in onDestroy.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.GroundhopperApplication;

public class TournamentsActivity extends Activity {
	
	/**
	 * Application-wide object shared with the other screens; it holds the tournament lists and the
	 * selection this screen writes for the next one.
	 */
	private GroundhopperApplication delegate;
	private ListView yearList;
	private MyAdapter mAdapter;
	private TextView headerText;
	AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	setContentView(R.layout.yearpicker);
		delegate = (GroundhopperApplication)getApplicationContext();
	    // Redirects to UserActivity when shared state has not been set up; this method has no
	    // return here, so the ad and list setup below still run.
	    if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
	    	startActivity(k);
	    	finish();
	    } 
	    
	    //Ad
	    adView = (AdView)this.findViewById(R.id.adView);
 		// The request registers one test device; a new ad is requested on each creation of the
 		// activity.
 		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
 		adView.loadAd(adRequest);
	    
	    headerText = (TextView)findViewById(R.id.headerText);
	    yearList = (ListView)findViewById(R.id.yearlist);
	    mAdapter = new MyAdapter();
	    yearList.setAdapter(mAdapter);
	    yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			      public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			    	// the first seven entries are national team tournaments with a sub-list
			    	if(position < 7){
	    				// The row index 0 to 6 is the only data passed; for example, row 2 (Copa
	    				// América) arrives as WC = 2.
	    				Intent k1 = new Intent(TournamentsActivity.this, TournamentListActivity.class);
	    				k1.putExtra("WC", position);
	    				startActivity(k1);
			    	}else{
						// Rows 7 to 11 map one to one onto the club competition lists, and each
						// takes entry 0, so the chosen list must not be empty; for example, row 9
						// selects uefaCWC.get(0).
						switch (position){ 
				    		case 7: delegate.selectedTournament = delegate.uefaCL.get(0); break;
				    		case 8: delegate.selectedTournament = delegate.uefaEL.get(0); break;
				    		case 9: delegate.selectedTournament = delegate.uefaCWC.get(0); break;
				    		case 10: delegate.selectedTournament = delegate.copaLib.get(0); break;
				    		case 11: delegate.selectedTournament = delegate.copaSud.get(0); break;
			    		} 
			    		// The chosen tournament goes through the shared application object, not as
			    		// an intent extra.
			    		Intent k = new Intent(TournamentsActivity.this, TournamentMatchActivity.class);
						startActivity(k);
			    	}	
			    }
			}            
	    );
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	
    	// Checked again on every return to the screen; if the state is still not initiated, the
    	// user goes to UserActivity and this screen closes.
    	if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
        	startActivity(k);
        	finish();
        }else{
        	// Zero for both animations turns off the transition animation on resume.
        	overridePendingTransition(0, 0);
        	headerText.setText(getResources().getText(R.string.tournaments));
        }
        
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks the screen to portrait.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onDestroy() {
		
		if(adView != null){
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Row labels are fixed by position and must stay in step with the position mapping in the
	 * click listener.
	 */
	private class MyAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    public MyAdapter() { mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);} 
	    /**
	     * Twelve rows, matching positions 0 to 11 handled by the click listener.
	     */
	    public int getCount() { return 12; }
	    /**
	     * Returns an empty string; the labels are produced only in getView.
	     */
	    public String getItem(int position) { return ""; } 
	    public long getItemId(int position) { return position; }
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Each call inflates a new pickercell view; convertView is not used.
	    	View mView = mInflater.inflate(R.layout.pickercell, parent, false);
		       
	    	TextView lab = (TextView)mView.findViewById(R.id.textlabel);
	    	String opt = "";
	    	switch (position){ 
	    		// Rows 0, 1 and 6 take localized string resources, and the other rows use literal
	    		// names.
	    		case 0: opt = (String)getResources().getText(R.string.fifawc); break;
	    		case 1: opt = (String)getResources().getText(R.string.uefaem); break;
	    		case 2: opt = "Copa Am\u00e9rica"; break;
	    		case 3: opt = "AFC Asian Cup"; break;
	    		case 4: opt = "Africa Cup of Nations"; break;
	    		case 5: opt = "CONCACAF Gold Cup"; break;
	    		case 6: opt = (String)getResources().getText(R.string.fifacwc); break;
	    		case 7: opt= "UEFA Champions League"; break;
	    		case 8: opt= "UEFA Europa League"; break;
	    		case 9: opt= "UEFA Cup Winners' Cup"; break;
	    		case 10: opt= "Copa Libertadores"; break;
	    		case 11: opt= "Copa Sudamericana"; break;
	    	}  
	    	lab.setText(opt);
	    	lab.setTextColor(Color.DKGRAY);
	    	
	    	// Odd rows get a light grey background and even rows white, for example row 3 is grey
	    	// and row 4 white.
	    	if(position%2 != 0){
		    	mView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			}else {
		    	mView.setBackgroundColor(Color.WHITE);
		    }
	    	
	    	return mView;
	    }
	}
	
	
}
