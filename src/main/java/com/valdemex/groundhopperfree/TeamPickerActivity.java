/*
 * Lets the user choose the home or away club for delegate.selectedMatch, either by browsing one
 * country's leagues or by a text search over all clubs in delegate.clubs. createCells flattens the
 * country into the cells list. That list holds three shortcut rows in domestic mode, then for each
 * league a header cell followed by its clubs. A single adapter draws either cells or
 * searchResults, depending on showSearchResults, and the click handler reads the same list.
 * Picking a club stores it, sets delegate.teamSelected and finishes. Shortcut rows open other
 * pickers, and onResume closes this screen if delegate.teamSelected is set when it returns.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.AddedClubActivity;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.ClubNameActivity;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.ListCell;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class TeamPickerActivity extends Activity {
	private GroundhopperApplication delegate;
	private Country thisCountry;
	private ListView teamList;
	private TextView headerText;
	/**
	 * Flat list backing browse mode; an index into it is the same as a ListView position.
	 */
	private ArrayList<ListCell> cells;
	private MyAdapter mAdapter;
	/**
	 * Decides whether the adapter and the click handler index searchResults or cells; every flip
	 * is followed by notifyDataSetChanged so both stay in step.
	 */
	private Boolean showSearchResults=false;
	private EditText etClubSearch;
	private ArrayList<Club> searchResults;
	private Button cancelButton;
	AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.teampicker);
	    delegate = (GroundhopperApplication)getApplicationContext();
	    // Without initialized shared data there is nothing to list, so the user goes to
	    // UserActivity. The return skips the setup below, which reads delegate fields.
	    if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	    cells = new ArrayList<ListCell>();
	    this.adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice("YOUR_TEST_DEVICE_ID")
	    .build();
	    this.adView.loadAd(adRequest);
	    headerText = (TextView) findViewById(R.id.headerText);
	    thisCountry=delegate.selectedCountry;
	    
	    searchResults = new ArrayList<Club>();
	    // In foreign mode, the leagues listed come from selectedForeignClubCountry instead of
	    // selectedCountry.
	    if (delegate.teamNationalityBeingSelected==GroundhopperApplication.kForeignTeam) {
	    	thisCountry = delegate.selectedForeignClubCountry;
	    }
	    
	    // Needs thisCountry set above, and fills cells before the adapter is attached.
	    createCells();
	    
	    teamList = (ListView) findViewById(R.id.teamlist);
	    mAdapter = new MyAdapter();
		teamList.setAdapter(mAdapter);
	    teamList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In search mode the position indexes searchResults, and the keyboard is hidden
				// before the screen closes.
				if (showSearchResults) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					Club c = searchResults.get(position);
					if (delegate.teamBeingSelected==GroundhopperApplication.kHomeTeam) {
						delegate.selectedMatch.homeTeam=c;
					} else {
						delegate.selectedMatch.awayTeam=c;
					}
					delegate.teamSelected=true;
					finish();
				} else {
					// Domestic mode puts three shortcut rows at positions 0 to 2 (see
					// createCells), so clubs start at position 3.
					if (delegate.teamNationalityBeingSelected==GroundhopperApplication.kDomesticTeam) {
						//Country
						if (position==0) {
							// Cleared so that onResume closes this screen only if the opened
							// picker sets teamSelected again.
							delegate.teamSelected=false;
							Intent intent = new Intent(TeamPickerActivity.this, ForeignClubPickerActivity.class);
					        startActivity(intent);
						} else if (position==1) {
							delegate.teamSelected=false;
							Intent intent = new Intent(TeamPickerActivity.this, NationalTeamPickerActivity.class);
					        startActivity(intent);
						} else if (position==2) {
							delegate.teamSelected=false;
							// With no added clubs yet, the user goes straight to naming a new
							// club; otherwise the added clubs are listed.
							if (delegate.addedClubs.size()==0) {
								Intent intent = new Intent(TeamPickerActivity.this, ClubNameActivity.class);
						        startActivity(intent);
							} else {
								Intent intent = new Intent(TeamPickerActivity.this, AddedClubActivity.class);
						        startActivity(intent);
							}
							
						} else {
							ListCell c = cells.get(position);
							// Header cells are marked special, carry no club and ignore taps.
							if (!c.special) {
								//The clubs
								if (delegate.teamBeingSelected==GroundhopperApplication.kHomeTeam) {
									delegate.selectedMatch.homeTeam=c.club;
								} else {
									delegate.selectedMatch.awayTeam=c.club;
								}
								delegate.teamSelected=true;
								finish();
							}
						}
					} else {
						// Foreign mode has no shortcut rows, so each position maps straight to a
						// cell.
						ListCell c = cells.get(position);
						if (!c.special) {
							//The clubs
							if (delegate.teamBeingSelected==GroundhopperApplication.kHomeTeam) {
								delegate.selectedMatch.homeTeam=c.club;
							} else {
								delegate.selectedMatch.awayTeam=c.club;
							}
							delegate.teamSelected=true;
							finish();
						}
					}
				}
			}});
	    
	    etClubSearch = (EditText) findViewById(R.id.etclubsearch);
	    etClubSearch.setOnTouchListener(new CheckInput());
	    etClubSearch.addTextChangedListener(new TextWatcher(){

		       @Override
		       public void afterTextChanged(Editable s) {
		    	   String q = s.toString();
		    	   // An empty query leaves the previous results as they are.
		    	   if (q==null || q.length()==0) {
		    		   
		    	   } else {
		    		   // Case-insensitive substring match over every club, rebuilt from scratch on
		    		   // each change; typing "ton" keeps every club whose name contains "ton" in
		    		   // any case. Result order follows the key order of delegate.clubs.
		    		   q=q.toLowerCase();
		    		   searchResults.clear();
		    		   Iterator<String> it = delegate.clubs.keySet().iterator();
		    		   while (it.hasNext()) {
		    			   String id = it.next();
		    			   Club c = delegate.clubs.get(id);
		    			   Boolean b = false;
		    			   if (c.name.toLowerCase().indexOf(q)>-1) {
		    				   searchResults.add(c);
		    			   }
		    		   }
		    		   mAdapter.notifyDataSetChanged(); 
		    	   }
		       }

		       @Override
		       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		       @Override
		       public void onTextChanged(CharSequence s, int start, int before, int count) {}
	  	});
	    cancelButton = (Button) findViewById(R.id.cancelsearchbutton);
	    cancelButton.setOnClickListener(cancelSearch);
	}
	/**
	 * Leaves search mode. Clearing the text triggers afterTextChanged with an empty query, which
	 * changes nothing, so the old results stay stored but are not shown.
	 */
	View.OnClickListener cancelSearch = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showSearchResults=false;
			etClubSearch.setText("");
			cancelButton.setVisibility(View.INVISIBLE);
			// Gives the field back its full width at a 45 dp height, undoing the narrowing applied
			// in CheckInput.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, diptopix(45));
			etClubSearch.setLayoutParams(lp);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// A sub-picker that set teamSelected has finished the selection, so this screen closes
		// too; the lines below still run.
		if (delegate.teamSelected) {
			finish();
		}
		// The country, header and cells are rebuilt from shared state on every resume, so the list
		// follows whatever the delegate holds now.
		thisCountry=delegate.selectedCountry;
		if (delegate.teamNationalityBeingSelected==GroundhopperApplication.kForeignTeam) {
	    	thisCountry = delegate.selectedForeignClubCountry;
	    }
		headerText.setText(thisCountry.name);
		createCells();
		mAdapter.notifyDataSetChanged();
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
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Converts dp to pixels with the display density, truncating: at density 2.0, 45 dp gives 90
	 * px.
	 */
	private int diptopix(float f) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, metrics);
	}
	
	/**
	 * Cell order is what the click handler and getView rely on. In domestic mode it is three
	 * shortcut rows first, then for each league one special header cell followed by its clubs.
	 */
	private void createCells() {
		cells.clear();
		if (delegate.teamNationalityBeingSelected==GroundhopperApplication.kDomesticTeam) {
			ListCell c = new ListCell();
			c.mainText = (String) getResources().getText(R.string.foreignclubs);
			cells.add(c);
			
			c = new ListCell();
			c.mainText = (String) getResources().getText(R.string.nationalteams);
			cells.add(c);
			
			c = new ListCell();
			String cc = (String) getResources().getText(R.string.addclub);
			// The third shortcut row joins two string resources with "/" because it leads to
			// either adding a club or the added-club list.
			cc+="/";
			cc+=(String) getResources().getText(R.string.clubsihaveadded);
			c.mainText = cc;
			cells.add(c);
		}
			
		//For leagues
		for (League l:thisCountry.leagues) {
			ListCell c = new ListCell();
			c.special=true;
			c.mainText = l.name;
			c.secondaryText = "";
			// Leagues with a level above 90 get the generic "other clubs" header instead of their
			// own name.
			if (l.level>90) {
				c.mainText = (String) getResources().getText(R.string.otherclubs);
			}
			cells.add(c);
			//Clubs
			for (Club cl:l.clubs) {
				ListCell cc = new ListCell();
				cc.mainText = cl.name;
				cc.club = cl;
				cells.add(cc);
			}
		}
	}
	
	/**
	 * Reads showSearchResults on every call, so count and rows switch together after
	 * notifyDataSetChanged. A fresh row is inflated each time and convertView is never reused.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return showSearchResults ? searchResults.size() : cells.size();
		}

		@Override
		public String getItem(int position) {
			return showSearchResults ? searchResults.get(position).name : cells.get(position).mainText;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (showSearchResults) {
				row = mInflater.inflate(R.layout.usertableiconcell, parent, false);
				Club cl = searchResults.get(position);
				Country c = cl.pCountry;
				Log.v("grnd","Display club: "+cl.name);
				Log.v("grnd","Country: "+c.name);
				Log.v("grnd","Country dbid: "+c.dbID);
				ImageView icon = (ImageView) row.findViewById(R.id.cellicon);
				// Flag drawables are named "c" followed by the country id
				String imgName = "c"+c.dbID;
				// -1 means "not found": a missing field throws, the catch swallows it and the icon
				// keeps the layout's image. A dbID of 7 looks up R.drawable.c7.
				int drawableId=-1;
				try {
			      Class<R.drawable> res = R.drawable.class;
			      Field field = res.getField(imgName);
			      drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId>-1) {
					icon.setImageResource(drawableId);
				}
				TextView label = (TextView) row.findViewById(R.id.tctext);
				label.setText(cl.name);
				label.setTextColor(Color.BLACK);
				row.setBackgroundColor(Color.TRANSPARENT);
			} else {
				ListCell cell = cells.get(position);
				if (cell.special) {
					row = mInflater.inflate(R.layout.countryheader, parent, false);
					TextView label = (TextView) row.findViewById(R.id.countryheadername);
					label.setText(cell.mainText);
					TextView label2 = (TextView) row.findViewById(R.id.countryvisits);
					label2.setVisibility(View.INVISIBLE);
					row.setBackgroundColor(Color.parseColor("#262525"));
				} else {
					row = mInflater.inflate(R.layout.pickercell, parent, false);
					TextView label = (TextView) row.findViewById(R.id.textlabel);
					label.setText(cell.mainText);
					// Positions 0 to 2 in domestic mode are the shortcut rows, drawn bold white on
					// slate. Header cells never reach this branch.
					if (delegate.teamNationalityBeingSelected==GroundhopperApplication.kDomesticTeam && position < 3) {
						row.setBackgroundColor(Color.parseColor("#45525a"));
						label.setTextColor(Color.WHITE);
						label.setTextSize(18);
						label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					} else {
						label.setTextColor(Color.BLACK);
						label.setTextSize(18);
						label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						// Striping counts every list position, header rows included, so the
						// stripes restart unevenly after each header.
						if (position%2!=0) {
							row.setBackgroundColor(Color.parseColor("#f5f5f5"));
						} else {
							row.setBackgroundColor(Color.WHITE);
						}
					}
				}
			}
			return row;
		}
	}
	
	/**
	 * Touching the search field enters search mode: it narrows the field by 90 dp to make room for
	 * the cancel button and switches the adapter to the results list.
	 */
	protected class CheckInput implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int w = delegate.screenWidth - diptopix(90);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					w, diptopix(45));
			etClubSearch.setLayoutParams(lp);
			cancelButton.setVisibility(View.VISIBLE);
			showSearchResults=true;
			mAdapter.notifyDataSetChanged();
			// Returning false lets the EditText still handle the touch itself, so it gains focus
			// and raises the keyboard.
			return false;
		}
	}
}
