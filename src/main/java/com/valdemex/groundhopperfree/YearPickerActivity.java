/*
 * Shows the years in which the selected ground or club has matches, newest first, and starts a
 * match search for the tapped year. Each onResume reads the "clubsearch" extra into clubSearch,
 * and prepareData then rebuilds the year list from the space-separated matchYears of either
 * selectedClub or selectedGround. A tap stores the year in the shared searchYear. A year below
 * yearLimit opens ProMessageActivity with YEAR and LIMIT extras; any other year opens
 * MatchSearchActivity, which gets clubsearch = 1 when clubSearch is set. Shared state that is not
 * initiated sends the user to UserActivity.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.GroundhopperApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class YearPickerActivity extends Activity {
	
	private GroundhopperApplication delegate;
	private ArrayList<String> years;
	private ListView yearList;
	private MyAdapter mAdapter;
	/**
	 * True only while the launching intent carries clubsearch = 1; it chooses the source of the
	 * years and is passed on to the search screen.
	 */
	private Boolean clubSearch = false;
	AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	setContentView(R.layout.yearpicker);
		delegate = (GroundhopperApplication)getApplicationContext();
	    if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
	    	startActivity(k);
	    	finish();
	    } 
	    
	    adView = (AdView)this.findViewById(R.id.adView);
 		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
 		adView.loadAd(adRequest);
	    
	    yearList = (ListView)findViewById(R.id.yearlist);
	    // Created empty before the adapter, which reads it; it is filled on each resume by
	    // prepareData.
	    years = new ArrayList<String>();
	    mAdapter = new MyAdapter();
	    yearList.setAdapter(mAdapter);
	    yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			      public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			    	// The year is stored in shared state before the limit check, so it is set
			    	// whichever screen opens next.
			    	delegate.searchYear = years.get(position);
			    	// Each entry must be a plain integer string; parseInt throws
			    	// NumberFormatException otherwise.
			    	int iYear = Integer.parseInt(delegate.searchYear);
			    	// years before the limit are only available in the pro version
			    	if(iYear < delegate.yearLimit){
						// For example, with yearLimit 2000, tapping 1998 lands here, and the limit
						// is sent along for display.
						Intent k = new Intent(YearPickerActivity.this, ProMessageActivity.class);
						k.putExtra("YEAR", 1);
						k.putExtra("LIMIT", delegate.yearLimit);
						startActivity(k);
			    	}else{
			    		Intent k = new Intent(YearPickerActivity.this, MatchSearchActivity.class);
			    		// The club flag is forwarded so the search screen can tell a club search
			    		// from a ground search.
			    		if(clubSearch) k.putExtra("clubsearch", 1);
					    startActivity(k);
			    	}
			    }
			}            
	    );
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	
    	if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
        	startActivity(k);
        	finish();
        	return;
        }
    	// Reset, then read again from the intent on every resume, so an intent without the extra
    	// means a ground search.
    	clubSearch = false;
    	Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// getInt returns 0 when the key is absent, which leaves clubSearch false.
        	int clsrch = extras.getInt("clubsearch");
        	Log.v("grnd","clubsearch = " + clsrch );
	        if(clsrch == 1){
	        	clubSearch = true;
	        }
        }else{
        	Log.v("grnd","NO EXTRAS!");
        }
    	
        overridePendingTransition(0, 0);
        // The list is rebuilt on each resume, so it picks up any change to the selected club or
        // ground.
        prepareData();
        mAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onDestroy() {
		
		if(adView != null){
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Replaces the contents of years from one space-separated string, then sorts it newest first.
	 */
	private void prepareData(){
		years.clear();
		String yearsTxt = "";		
		if(clubSearch){
			yearsTxt = delegate.selectedClub.matchYears;
		}else{
			yearsTxt = delegate.selectedGround.matchYears;
		}
		
		// Splits on single spaces; for example, "1998 2004" gives "1998" and "2004".
		String[] str = yearsTxt.split(" ");
		for(String year : str){
			years.add(year);
		}
		// The comparison is negated to sort in descending order; for four-digit years, text order
		// equals numeric order, so "2004" comes before "1998".
		Collections.sort(years, new Comparator<String>() {
		    @Override
		    public int compare(String s1, String s2) {
		    	//descending ordering
		        return s1.compareToIgnoreCase(s2) * -1;				
		    }
		});
	}
		
	private class MyAdapter extends BaseAdapter { 
		   
	   private LayoutInflater mInflater;
	 
	   public MyAdapter() { mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);} 
	    
	   /**
	    * The count follows the list rebuilt by prepareData.
	    */
	   public int getCount() { return years.size(); }
	   public String getItem(int position) { return ""; } 
	   public long getItemId(int position) { return position; }
	   public View getView(int position, View convertView, ViewGroup parent) { //creates each cell View
		       
	       View mView = mInflater.inflate(R.layout.pickercell, parent, false);
		       
	       TextView lab = (TextView)mView.findViewById(R.id.textlabel);
	       lab.setText(years.get(position));
	       lab.setTextColor(Color.DKGRAY);
	       // The float overload of setTextSize uses scaled pixels, so this is 18sp.
	       lab.setTextSize(18);
	       lab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	       // The rows alternate light grey for odd positions and white for even ones, as on the
	       // tournaments screen.
	       if(position%2 != 0){
		    	mView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			}else {
		    	mView.setBackgroundColor(Color.WHITE);
		    }
		       
			return mView;
	    }
	}

}
