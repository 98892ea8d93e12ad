/*
 * Shows the user's saved clubs as a list sorted by name, and lets them add more by searching all
 * clubs and national teams held by the shared application object. One adapter and one click
 * handler serve both the saved list and the sorted search results. The showSearchResults flag
 * decides which one is in use: touching the search field turns it on, and picking a result or
 * pressing cancel turns it off. Saved clubs live in the application's myClubs list, which addClub
 * appends to and also writes to shared preferences. If the application object is not initiated,
 * the screen opens UserActivity and closes.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MyClubsActivity extends Activity {

	private GroundhopperApplication delegate;
	/**
	 * Name-sorted copy of delegate.myClubs that backs the list when not searching; rebuilt in
	 * onResume and after each add.
	 */
	private ArrayList<Club> sortedClubs;
	private TextView headerText;
	private ListView teamList;
	private EditText etClubSearch;
	/**
	 * Unsorted matches for the current query; sortedSearchResults holds the same clubs in name
	 * order and is what rows and clicks read.
	 */
	private ArrayList<Club> searchResults;
	private ArrayList<Club> sortedSearchResults;
	/**
	 * Switches the adapter and the click handler between search results and saved clubs; must be
	 * followed by notifyDataSetChanged so the list redraws.
	 */
	private Boolean showSearchResults = false;
	private MyAdapter mAdapter;
	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.teampicker);
		delegate = (GroundhopperApplication)getApplicationContext();

		// Without an initiated application object there is no club data, so the user is sent to
		// UserActivity and the rest of setup is skipped.
		if (delegate == null || !delegate.initiated) {

			Intent intent = new Intent(MyClubsActivity.this, UserActivity.class);
			startActivity(intent);

			MyClubsActivity.this.finish();
			return;
		}

		sortedClubs = new ArrayList<Club>();
		sortedSearchResults = new ArrayList<Club>();

		headerText = (TextView)findViewById(R.id.headerText);
		headerText.setText(getResources().getText(R.string.myclubs));

		searchResults = new ArrayList<Club>();

		teamList = (ListView)findViewById(R.id.teamlist);
		mAdapter = new MyAdapter();
		teamList.setAdapter(mAdapter);
		teamList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position indexes sortedSearchResults in search mode and sortedClubs
						// otherwise, matching what the adapter drew.
						if(showSearchResults){
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


							Club c = sortedSearchResults.get(position);
							addClub(c);

							showSearchResults = false;

							etClubSearch.setText("");
							cancelButton.setVisibility(View.INVISIBLE);

							// Restores the search field to full width at 45dp tall, undoing the
							// narrowing done by CheckInput when search began.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, diptopix(45));
							etClubSearch.setLayoutParams(lp);

							mAdapter.notifyDataSetChanged();



						}else{

							Club c = sortedClubs.get(position);
							Intent intent = new Intent(MyClubsActivity.this, ClubActivity.class);
							// ClubActivity reads the chosen club from the shared application
							// object rather than from the intent.
							delegate.selectedClub = c;
							startActivity(intent);
						}
					}
		});

		etClubSearch = (EditText)findViewById(R.id.etclubsearch);
		etClubSearch.setOnTouchListener(new CheckInput());
		etClubSearch.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void afterTextChanged(Editable s) {
		        String q = s.toString();

		        // An empty query leaves the previous results as they were; matching is a
		        // case-insensitive substring test, so "ars" matches "Arsenal".
		        if(q != null && q.length() != 0){

		        	q = q.toLowerCase();

		        	searchResults.clear();
		        	sortedSearchResults.clear();

		        	Iterator<String> it = delegate.clubs.keySet().iterator();

		        	while(it.hasNext()){
        				String id = it.next();
        				Club c = delegate.clubs.get(id);

        				Boolean found = false;

        				found = (c.name.toLowerCase().indexOf(q) > -1);

        				if(found){
        					searchResults.add(c);
        				}

        			}

        			// National teams are searched after clubs, and one already in searchResults is
        			// not added a second time.
        			it = delegate.nationalTeams.keySet().iterator();

		        	while(it.hasNext()){
        				String id = it.next();
        				Club nt = delegate.nationalTeams.get(id);

        				if(nt.name.toLowerCase().indexOf(q) > -1 && !searchResults.contains(nt)){
        					searchResults.add(nt);
        				}

        			}

        			for(Club c : searchResults){

        				sortedSearchResults.add(c);

        			}

        			// Sorted in place by CompareClubNames; the adapter reads the result at once
        			// through notifyDataSetChanged.
        			Collections.sort(sortedSearchResults, new CompareClubNames());

        			mAdapter.notifyDataSetChanged();

		        }

		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		cancelButton = (Button)findViewById(R.id.cancelsearchbutton);
		cancelButton.setOnClickListener(cancelSearch);
	}

	@Override
	public void onResume(){
		super.onResume();

		// The saved list is re-read on every resume so clubs added elsewhere appear; without
		// initiated data the screen hands off to UserActivity.
		if(delegate != null && delegate.initiated){

			sortedClubs.clear();

			for(Club c : delegate.myClubs){
				sortedClubs.add(c);
			}

			Collections.sort(sortedClubs, new CompareClubNames());

			mAdapter.notifyDataSetChanged();



		}else{

			Intent intent = new Intent(MyClubsActivity.this, UserActivity.class);
			startActivity(intent);

			MyClubsActivity.this.finish();

		}

	}

	/**
	 * Leaves search mode the same way as picking a result, but adds no club.
	 */
	View.OnClickListener cancelSearch = new View.OnClickListener() {
	     public void onClick(View v) {

	    showSearchResults = false;

	    etClubSearch.setText("");
		cancelButton.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, diptopix(45));
		etClubSearch.setLayoutParams(lp);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		mAdapter.notifyDataSetChanged();

	     }
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Any configuration change puts the screen back into portrait.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Converts dp to whole pixels for this display; at a density of 2, 45dp gives 90, and any
	 * fraction is dropped by the int cast.
	 */
	private int diptopix(float value) {
		Resources r = getResources();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
	}

	/**
	 * On touch, narrows the search field to make room for the cancel button and switches the list
	 * into search mode. With a screenWidth of 1080 and 3 pixels per dp, the field becomes 1080 -
	 * 270 = 810 pixels wide.
	 */
	protected class CheckInput implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {


			int w = delegate.screenWidth - diptopix(90);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, diptopix(45));
			etClubSearch.setLayoutParams(lp);

			cancelButton.setVisibility(View.VISIBLE);

			showSearchResults = true;

			mAdapter.notifyDataSetChanged();

			// Returning false lets the EditText still handle the touch itself, so it takes focus
			// and shows the keyboard.
			return false;
		}
	}

	/**
	 * Does nothing if the club is already saved. Otherwise it appends the club, then writes every
	 * saved club's dbID to the "myclubs" preference as one comma-joined string; IDs 12 then 7 are
	 * stored as "12,7". commit() writes synchronously, and sortedClubs is then rebuilt and
	 * re-sorted.
	 */
	private void addClub(Club c){

		if(!delegate.myClubs.contains(c)){

			delegate.myClubs.add(c);

			String mc = "";

			for(Club clb : delegate.myClubs){

				String s = clb.dbID;

				if(mc.length() == 0){
					mc = s;
				}else{
					mc = mc + "," + s;
				}

			}

			SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("myclubs", mc);
			editor.commit();

			sortedClubs.clear();

			for(Club klubb : delegate.myClubs){
				sortedClubs.add(klubb);
			}

			Collections.sort(sortedClubs, new CompareClubNames());

			mAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Orders clubs by name, ignoring case.
	 */
	protected class CompareClubNames implements Comparator<Club> {

		@Override
		public int compare(Club c1, Club c2) {

			return c1.name.compareToIgnoreCase(c2.name);

		}
    }

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// The count follows the same flag as getItem and getView, so rows and data come from
			// the same list.
			return showSearchResults ? searchResults.size() : delegate.myClubs.size();
		}

		public String getItem(int position) {
			return showSearchResults ? sortedSearchResults.get(position).name : sortedClubs.get(position).name;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call, without reusing convertView. Search rows show a
		 * country flag, national teams in the saved list show their flag, and other saved clubs
		 * show a logo loaded by URL.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row = null;

			if(showSearchResults){

				row = mInflater.inflate(R.layout.usertableiconcell, parent, false);
		        ImageView icon = (ImageView)row.findViewById(R.id.cellicon);
		        TextView label=(TextView)row.findViewById(R.id.tctext);

		        Club cl = sortedSearchResults.get(pos);

		        Country c;

		        if(cl.nationalTeam){
		        	// A national team's country comes from getNKCountry; other clubs carry their
		        	// country directly.
		        	c = delegate.getNKCountry(cl.nk);
		        }else{
		        	c = cl.pCountry;
		        }

		        // The flag drawable name is "c" followed by the country's dbID, so a dbID of 5
		        // looks up R.drawable.c5.
		        String imgName = "c" + c.dbID;

		        int id = -1;

		        // Flag drawables are looked up by name via reflection; a missing one leaves the icon unset
		        try {
		        	Class<R.drawable> res = R.drawable.class;
		        	Field field = res.getField(imgName);
		        	id = field.getInt(null);
		        }
		        catch (Exception e) {
		        }

		        if (id > -1) {
		        	icon.setImageResource(id);
		        }

		        label.setText(cl.name);
		        label.setTextColor(Color.BLACK);

		        row.setBackgroundColor(Color.TRANSPARENT);

			}else{

				row = mInflater.inflate(R.layout.logocell1, parent, false);
		        FetchableImageView clubLogo = (FetchableImageView)row.findViewById(R.id.cellicon);
		        TextView label=(TextView)row.findViewById(R.id.tctext);

		        Club cl = sortedClubs.get(pos);

		    	label.setText(cl.name);
		        label.setTextColor(Color.parseColor("#000000"));

		        if(cl.nationalTeam){

		        	Country c = delegate.getNKCountry(cl.nk);
			        String imgName = "c" + c.dbID;

			        int id = -1;

			        try {
			        	Class<R.drawable> res = R.drawable.class;
			        	Field field = res.getField(imgName);
			        	id = field.getInt(null);
			        }
			        catch (Exception e) {
			        }

			        if (id > -1) {
			        	clubLogo.setImageResource(id);
			        }

		        }else{

					// The logo URL is built from the club's dbID, and FetchableImageView loads it.
					String logoURL = "https://storage.googleapis.com/ghlogos/" + cl.dbID + ".png";
					clubLogo.setImage(logoURL);

		        }

	        	row.setBackgroundColor(Color.TRANSPARENT);

			}


	        return row;
		}

	}

}
