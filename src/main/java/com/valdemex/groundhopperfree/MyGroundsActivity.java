/*
 * Lists the grounds the user has visited, grouped under country header rows, and offers a map of
 * them and a banner ad. prepareData flattens delegate.myGrounds into cells: each country header is
 * followed by that country's grounds. Countries are ordered by groundsVisited and grounds by
 * visits, both highest first. The adapter and the click handler both index cells, and tapping a
 * ground row stores the ground in the shared application object before opening GroundLogoActivity.
 * The header text and the cells are rebuilt on every resume.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyGroundsActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView groundList;
	/**
	 * Flat row model with headers (special true, pCountry set) mixed in with ground rows (special
	 * false, ground set); list positions index it directly.
	 */
	private ArrayList<ListCell> cells;
	private MyAdapter mAdapter;
	private TextView headerText;
	private Button mapButton;
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		delegate = (GroundhopperApplication)getApplicationContext();

		if (delegate == null || !delegate.initiated) {

			Intent intent = new Intent(MyGroundsActivity.this, UserActivity.class);
			startActivity(intent);

			MyGroundsActivity.this.finish();

		}

		delegate.blackGradient = getResources().getDrawable(R.drawable.blackgradient);
		delegate.greyGradient = getResources().getDrawable(R.drawable.greygradient);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mygrounds);

		groundList = (ListView)findViewById(R.id.groundlist);
		headerText = (TextView)findViewById(R.id.headerText);

		mapButton = (Button)findViewById(R.id.barbutton);
		mapButton.setTextColor(Color.WHITE);
		mapButton.setTextSize(12);
		mapButton.setOnClickListener(showMap);

		adView = (AdView)findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
        	.build();

		adView.loadAd(adRequest);

		cells = new ArrayList<ListCell>();

		mAdapter = new MyAdapter();
		groundList.setAdapter(mAdapter);
		groundList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListCell cell = cells.get(position);

				// Header rows ignore taps; for a ground, the target screen reads selectedGround
				// and selectedCountry from the application object.
				if(!cell.special){
					Ground g = cells.get(position).ground;

					if(g != null){
						delegate.selectedGround = g;
						delegate.selectedCountry = g.pCountry;

						Intent intent = new Intent(MyGroundsActivity.this, GroundLogoActivity.class);
						intent.putExtra("OG", 1);
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();

		if(delegate != null && delegate.initiated){

			int gs = delegate.myGrounds.size();

			// The title depends on the count: 0 uses the plain "my grounds" string, 1 uses the
			// singular string, and 3 becomes "my" + " 3 " + "grounds" from resources.
			String title = (String)getResources().getText(R.string.mygrounds);

			if(gs == 1){

				title = (String)getResources().getText(R.string.myoneground);

			}else if(gs > 1){

				String my = (String)getResources().getText(R.string.my);
				String gr = (String)getResources().getText(R.string.grounds);

				title = my + " " + gs + " " + gr;

			}

			headerText.setText(title);

			prepareData();

			mAdapter.notifyDataSetChanged();
		}else{

			Intent intent = new Intent(MyGroundsActivity.this, UserActivity.class);
			startActivity(intent);

			MyGroundsActivity.this.finish();

		}

	}

	@Override
	public void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Rebuilds cells from scratch. It collects each distinct country of the saved grounds, sorts
	 * them, then adds one header followed by that country's grounds in sorted order.
	 */
	private void prepareData(){

		ArrayList<Country> sortedCountries = new ArrayList<Country>();

		for(Ground g : delegate.myGrounds){
			Country c = g.pCountry;
			if(!sortedCountries.contains(c)){
				sortedCountries.add(c);
			}
		}

		// Collections.sort is stable, so countries with equal groundsVisited keep the order in
		// which they first appear in myGrounds.
		Collections.sort(sortedCountries, new CompareCountryVisits());

		cells.clear();

		for(Country c : sortedCountries){

			ListCell cell = new ListCell();
			cell.special = true;
			cell.mainText = c.name;
			cell.secondaryText = "";
			cell.numValue = "" + c.groundsVisited;
			cell.pCountry = c;
			cells.add(cell);

			// Sort grounds based on visits
			ArrayList<Ground> sortedGrounds = new ArrayList<Ground>();

			for(Ground g : delegate.myGrounds){
				// Grounds are matched to their country by reference, not by equals.
				if(c == g.pCountry){
					sortedGrounds.add(g);
				}
			}

			Collections.sort(sortedGrounds, new CompareGroundVisits());

			for(Ground g : sortedGrounds){
				ListCell gcell = new ListCell();
				gcell.special = false;
				gcell.mainText = g.name;
				gcell.secondaryText = "";
				gcell.numValue = "" + g.visited;
				gcell.ground = g;
				cells.add(gcell);
			}

		}

	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// While the welcome flag is set the list shows no rows, even if cells are filled.
			return delegate.showWelcome ? 0 : cells.size();
		}

		public String getItem(int position) {
			return cells.get(position).mainText;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ListCell cell = cells.get(pos);
			View row;
			// Header rows show the flag, the upper-cased country name and the visit count on a
			// dark background; ground rows show name and visits.
			if(cell.special){
				row = mInflater.inflate(R.layout.mygroundsheader, parent, false);

				ImageView iv = (ImageView)row.findViewById(R.id.flag);

				String imgName = "c" + cell.pCountry.dbID;

				int id = -1;

				// Flag drawables are looked up by name via reflection; a missing one leaves the flag unset
				try {
					Class<R.drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					id = field.getInt(null);
				}
				catch (Exception e) {
				}

				if (id > -1) {
					iv.setImageResource(id);
				}

		        TextView label = (TextView)row.findViewById(R.id.countryname);
				label.setText(cell.mainText.toUpperCase());

		        TextView label2 = (TextView)row.findViewById(R.id.visitlabel);
				label2.setText(cell.numValue);

				row.setBackgroundColor(Color.parseColor("#262525"));

			}else{

				row = mInflater.inflate(R.layout.mygroundscell, parent, false);

		        TextView label = (TextView)row.findViewById(R.id.groundname);

		        String s = cell.mainText;

		        // Long names get smaller text: over 30 characters gives 12, 26 to 30 gives 14, and
		        // 21 to 25 gives 16; shorter names keep the layout's size.
		        if(s.length() > 30){
		        	label.setTextSize(12);
		        }else if(s.length() > 25){
		        	label.setTextSize(14);
		        }else if(s.length() > 20){
		        	label.setTextSize(16);
		        }

		    	label.setText(cell.mainText);

		        TextView label2 = (TextView)row.findViewById(R.id.groundvisits);
				label2.setText(cell.numValue);

				// Stripes alternate by position in the whole list, headers included, so the
				// shading can change after each header.
				if(pos % 2 != 0){
					row.setBackgroundColor(Color.parseColor("#525e65"));
				}else{
					row.setBackgroundColor(Color.parseColor("#45525a"));
				}

			}


	        return row;
		}

	}

	/**
	 * Sorts countries by groundsVisited, highest first; equal counts compare as 0.
	 */
	protected class CompareCountryVisits implements Comparator<Country> {

		@Override
		public int compare(Country c1, Country c2) {

			int visits1 = c1.groundsVisited;
			int visits2 = c2.groundsVisited;

			return visits1 > visits2 ? -1 : (visits1 < visits2) ? 1 : 0;

		}
    }

	protected class CompareGroundVisits implements Comparator<Ground> {

		@Override
		public int compare(Ground g1, Ground g2) {

			int visits1 = g1.visited;
			int visits2 = g2.visited;

			// Highest visit count first, with ties broken by name in case-sensitive order; 3
			// visits sorts before 1, and two grounds with 2 visits each go in name order.
			return visits1 > visits2 ? -1 : (visits1 < visits2) ? 1 : g1.name.compareTo(g2.name);

		}
    }

	/**
	 * Sets the shared map flags so MapViewActivity shows this user's own map and refreshes it,
	 * then passes the user's ID.
	 */
	View.OnClickListener showMap = new View.OnClickListener() {
	     public void onClick(View v) {

	    	delegate.countryMap = false;
	    	delegate.friendMap = false;

	    	delegate.updatemap = true;
	    	delegate.userMap = true;

	    	Intent intent = new Intent(MyGroundsActivity.this, MapViewActivity.class);
	    	intent.putExtra("userID", delegate.gUserDBID);
	    	intent.putExtra("isSelf", 1); // True
	    	startActivity(intent);

	     }
	};

}
