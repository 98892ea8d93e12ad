/*
 * Builds a flat list of Row objects for the current level and redraws the ListView from it. The
 * level, the chosen country and the search text live in this activity. The chosen confederation,
 * country, ground and top-list index are written to the application object for the screens opened
 * next. Every change of level, league expansion or search calls showLevel, which clears and
 * refills the rows and sets the header. A tapped row either changes the level here or sets
 * application fields and starts another activity.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The Leagues tab. It walks down three levels in one list: the confederations, then the countries
 * of delegate.selectedConfed, then one country's leagues, each with its grounds, and the country's
 * other grounds. Back goes up one level. Each level starts with a row for its largest grounds
 * (TopListActivity); a country's level ends with a row for its map (MapViewActivity). The search
 * field lists the grounds whose name or other names contain the text, over all countries.
 */
public class ConfedActivity extends Activity {

	/**
	 * Which rows showLevel builds; LEVEL_SEARCH stands in for the current level until back or
	 * cancel.
	 */
	private static final int LEVEL_CONFEDS = 0;
	private static final int LEVEL_COUNTRIES = 1;
	private static final int LEVEL_COUNTRY = 2;
	private static final int LEVEL_SEARCH = 3;

	/**
	 * Row kinds; rowTapped and the adapter's getView both switch on them to pick the action and
	 * the layout.
	 */
	private static final int ROW_LARGEST = 0;
	private static final int ROW_CONFED = 1;
	private static final int ROW_COUNTRY = 2;
	private static final int ROW_LEAGUE = 3;
	private static final int ROW_OTHER = 4;
	private static final int ROW_GROUND = 5;
	private static final int ROW_FOUND = 6;
	private static final int ROW_MAP = 7;

	private GroundhopperApplication delegate;
	private ListView confedList;
	private TextView headerText;
	private EditText searchField;
	private MyAdapter mAdapter;
	private TabBarHandler tbh;
	/**
	 * Rebuilt in full by showLevel; the adapter and the tap listener index it by list position, so
	 * it must match what the ListView shows.
	 */
	private ArrayList<Row> rows;
	private int level = LEVEL_CONFEDS;
	/**
	 * The level the first search started from; a search made while results are already shown keeps
	 * it.
	 */
	private int levelBeforeSearch = LEVEL_CONFEDS;
	/**
	 * The country shown at LEVEL_COUNTRY, set when a country row is tapped and reused by the map
	 * row and the other-grounds toggle.
	 */
	private Country country;
	private String searchText = "";

	/**
	 * One list entry; only the fields its type needs are set. text is the label and value the
	 * right-hand count, which stays empty when there is nothing to show.
	 */
	private class Row {
		int type;
		String text;
		String value = "";
		int list;	// ROW_LARGEST: the selectedGroundList it opens
		int confed;
		Country country;
		League league;
		Ground ground;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confed2);
		delegate = (GroundhopperApplication)getApplicationContext();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}

		tbh = new TabBarHandler(this, (LinearLayout)findViewById(R.id.footer));
		tbh.setActiveTab(1);

		headerText = (TextView)findViewById(R.id.headerText);
		searchField = (EditText)findViewById(R.id.etgroundsearch);
		// The keyboard's search action and the search button run the same search.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		Button searchButton = (Button)findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		Button cancelButton = (Button)findViewById(R.id.cancelsearchbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchField.setText("");
				hideKeyboard();
				// Cancel always clears the field and hides the keyboard, but it leaves the result
				// list only if one is showing.
				if (level == LEVEL_SEARCH) {
					level = levelBeforeSearch;
					showLevel();
				}
			}
		});

		rows = new ArrayList<Row>();
		confedList = (ListView)findViewById(R.id.confedlist);
		mAdapter = new MyAdapter();
		confedList.setAdapter(mAdapter);
		confedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				rowTapped(rows.get(position));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		} else {
			overridePendingTransition(0, 0);
			// Visits may have changed on another screen, so the rows are rebuilt.
			showLevel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		// Back climbs one level at a time, and from search it returns to the level the search
		// began at. Only at the confederation level does the default run, which leaves the
		// activity.
		switch (level) {
		case LEVEL_SEARCH:
			level = levelBeforeSearch;
			showLevel();
			break;
		case LEVEL_COUNTRY:
			level = LEVEL_COUNTRIES;
			showLevel();
			break;
		case LEVEL_COUNTRIES:
			level = LEVEL_CONFEDS;
			showLevel();
			break;
		default:
			super.onBackPressed();
		}
	}

	private void rowTapped(Row r) {
		switch (r.type) {
		case ROW_LARGEST: {
			// Only the country's own largest-grounds row carries a country. That country is
			// selected and its grounds sorted again before the list opens, since TopListActivity
			// reads the application's selection.
			if (r.country != null) {
				delegate.selectedCountry = r.country;
				delegate.sortCountryGrounds();
			}
			delegate.selectedGroundList = r.list;
			Intent intent = new Intent(ConfedActivity.this, TopListActivity.class);
			intent.putExtra("title", r.text);
			startActivity(intent);
			break;
		}
		case ROW_MAP: {
			// The map opens for this level's country, with only the country-map flag set and a
			// redraw requested.
			delegate.selectedCountry = country;
			delegate.countryMap = true;
			delegate.friendMap = false;
			delegate.userMap = false;
			delegate.updatemap = true;
			Intent intent = new Intent(ConfedActivity.this, MapViewActivity.class);
			startActivity(intent);
			break;
		}
		case ROW_CONFED:
			delegate.selectedConfed = r.confed;
			level = LEVEL_COUNTRIES;
			showLevel();
			// Scrolls the new level to its top, since the previous level's scroll position would
			// not fit.
			confedList.setSelection(0);
			break;
		case ROW_COUNTRY:
			country = r.country;
			delegate.selectedCountry = country;
			level = LEVEL_COUNTRY;
			showLevel();
			confedList.setSelection(0);
			break;
		case ROW_LEAGUE:
			// A league header opens or closes its grounds.
			r.league.expanded = !r.league.expanded;
			// The expanded flag lives on the League object, so it survives rebuilds and later
			// visits to the country.
			showLevel();
			break;
		case ROW_OTHER:
			// The same toggle for the country's grounds outside any league, also kept on the
			// Country.
			country.expandOtherGrounds = !country.expandOtherGrounds;
			showLevel();
			break;
		default: {
			// ROW_GROUND and ROW_FOUND
			delegate.selectedGround = r.ground;
			// The ground's own country is selected, which for a search hit can differ from this
			// level's country.
			delegate.selectedCountry = r.ground.pCountry;
			Intent intent = new Intent(ConfedActivity.this, GroundLogoActivity.class);
			startActivity(intent);
		}
		}
	}

	private void search() {
		String s = searchField.getText().toString().trim();
		// An empty search leaves the list as it is.
		if (s.length() == 0) return;
		hideKeyboard();
		searchText = s;
		// Example: searching at LEVEL_COUNTRY stores LEVEL_COUNTRY; a second search from the
		// results keeps it, so back still returns to the country.
		if (level != LEVEL_SEARCH) levelBeforeSearch = level;
		level = LEVEL_SEARCH;
		showLevel();
		confedList.setSelection(0);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	/**
	 * Lower-cases the name with Locale.ROOT and expects s to be lower-case already; a null name
	 * matches nothing. Example: "Old Trafford" with s "traff" matches.
	 */
	private static boolean contains(String name, String s) {
		return name != null && name.toLowerCase(Locale.ROOT).contains(s);
	}

	/** Fills rows for the current level and sets the header. */
	private void showLevel() {
		// All rows are dropped and rebuilt; notifyDataSetChanged at the end then redraws the list.
		rows.clear();
		switch (level) {
		case LEVEL_CONFEDS: {
			headerText.setText(getResources().getText(R.string.leagues));
			// List 0 of TopListActivity covers the whole world, so no country is attached.
			addLargest(0, (String)getResources().getText(R.string.worldslargest), null);
			// The array index becomes the row's confed, and later delegate.selectedConfed.
			for (int i = 0; i < delegate.confederations.length; i++) {
				Row r = new Row();
				r.type = ROW_CONFED;
				r.confed = i;
				r.text = delegate.confederations[i];
				rows.add(r);
			}
			break;
		}
		case LEVEL_COUNTRIES: {
			int confed = delegate.selectedConfed;
			headerText.setText(delegate.confederations[confed]);
			// The regional lists of TopListActivity: 1 Europe, 2 the Americas, 3 Africa, 4 Asia.
			switch (confed) {
			case 4:
				addLargest(1, (String)getResources().getText(R.string.eulargest), null);
				break;
			case 2:
			case 3:
				addLargest(2, (String)getResources().getText(R.string.amlargest), null);
				break;
			case 1:
				addLargest(3, (String)getResources().getText(R.string.aflargest), null);
				break;
			case 0:
				addLargest(4, (String)getResources().getText(R.string.aslargest), null);
				break;
			}
			// Confederation indices outside 0 to 4 get no largest row above the countries. The
			// order of delegate.sortedCountries decides the order of the rows.
			for (Country c : delegate.sortedCountries) {
				// Countries without a league or a ground have nothing to show.
				if (c.confed == confed && (c.leagues.size() > 0 || c.otherGrounds.size() > 0)) {
					Row r = new Row();
					r.type = ROW_COUNTRY;
					r.country = c;
					r.text = c.name;
					// The count shows only when the country has visited grounds; otherwise the
					// value stays empty.
					if (c.groundsVisited > 0) r.value = "" + c.groundsVisited;
					rows.add(r);
				}
			}
			break;
		}
		case LEVEL_COUNTRY: {
			headerText.setText(country.name);
			// sortCountryGrounds works on the application's selected country, so that is set
			// first; the call also fills top100CountryGrounds.
			delegate.selectedCountry = country;
			delegate.sortCountryGrounds();
			// sortCountryGrounds leaves the list empty for a country with fewer than 10 large
			// grounds; then there is no such row.
			if (delegate.top100CountryGrounds.size() > 0) {
				// List 5 is the country list; passing the country makes a tap select and sort it
				// again.
				addLargest(5, country.name + ": " + getResources().getText(R.string.largestgrounds), country);
			}
			for (League l : country.leagues) {
				Row r = new Row();
				r.type = ROW_LEAGUE;
				r.league = l;
				r.text = l.name;
				// Example: 3 of a league's 20 grounds visited shows "3/20".
				r.value = l.getGroundsVisited() + "/" + l.grounds.size();
				rows.add(r);
				if (l.expanded) addGrounds(l.grounds, ROW_GROUND);
			}
			if (country.otherGrounds.size() > 0) {
				Row r = new Row();
				r.type = ROW_OTHER;
				r.text = (String)getResources().getText(R.string.othergrounds);
				// Counts grounds visited at least once, not visits: visits of 2, 0 and 1 give
				// "2/3".
				int v = 0;
				for (Ground g : country.otherGrounds) {
					if (g.visited > 0) v++;
				}
				r.value = v + "/" + country.otherGrounds.size();
				rows.add(r);
				if (country.expandOtherGrounds) addGrounds(country.otherGrounds, ROW_GROUND);
			}
			// The map row always ends a country's level, even when the country has no leagues.
			Row m = new Row();
			m.type = ROW_MAP;
			m.text = country.name + ": " + getResources().getText(R.string.map);
			rows.add(m);
			break;
		}
		case LEVEL_SEARCH: {
			headerText.setText("\"" + searchText + "\"");
			// Lower-cased once here, so contains only has to lower-case the ground names.
			String s = searchText.toLowerCase(Locale.ROOT);
			ArrayList<Ground> found = new ArrayList<Ground>();
			// The map's values come in no defined order, so the hits are sorted by name
			// afterwards.
			for (Ground g : delegate.grounds.values()) {
				// Grounds marked "dup" stand twice in the data; the other entry is found.
				if (g.altName1.equalsIgnoreCase("dup")) continue;
				if (contains(g.name, s) || contains(g.altName1, s) || contains(g.altName2, s)
						|| contains(g.altName3, s)) {
					found.add(g);
				}
			}
			// A ground is added once even if several of its names match, because the or stops at
			// the first hit.
			Collections.sort(found, new CompareGroundNames());
			addGrounds(found, ROW_FOUND);
			break;
		}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void addLargest(int list, String text, Country c) {
		Row r = new Row();
		r.type = ROW_LARGEST;
		r.list = list;
		r.text = text;
		r.country = c;
		rows.add(r);
	}

	/**
	 * Each ground becomes one row of the given type; its visits appear only when above zero.
	 */
	private void addGrounds(ArrayList<Ground> grounds, int type) {
		for (Ground g : grounds) {
			Row r = new Row();
			r.type = type;
			r.ground = g;
			r.text = g.name;
			if (g.visited > 0) r.value = "" + g.visited;
			rows.add(r);
		}
	}

	/**
	 * Orders by String.compareTo, which is case-sensitive: upper-case initials sort before
	 * lower-case ones, so "Zenit" comes before "arena".
	 */
	protected class CompareGroundNames implements Comparator<Ground> {
		public int compare(Ground g1, Ground g2) {
			return g1.name.compareTo(g2.name);
		}
	}

	/** Shows the flag of c in iv; flag drawables are named "c" followed by the country id. */
	static void setFlag(ImageView iv, Country c) {
		// Finds the drawable by name through reflection on the generated R.drawable class. If no
		// field has that name, the exception is swallowed, resID stays -1 and iv keeps its current
		// image.
		String imgName = "c" + c.dbID;
		int resID = -1;
		try {
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(imgName);
			resID = field.getInt(null);
		} catch (Exception e) {
		}
		if (resID > -1) {
			iv.setImageResource(resID);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return rows.size();
		}

		public String getItem(int position) {
			return rows.get(position).text;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row view is inflated on each call, with the layout picked by row type alone. Odd
		 * and even positions alternate between two grey tones.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Row r = rows.get(position);
			View row;
			switch (r.type) {
			case ROW_LARGEST:
			case ROW_MAP:
			case ROW_CONFED: {
				row = mInflater.inflate(R.layout.confedcell, parent, false);
				ImageView icon = (ImageView)row.findViewById(R.id.cellicon);
				TextView label = (TextView)row.findViewById(R.id.tctext);
				label.setText(r.text);
				// Largest and map rows get a stadium icon on a dark background; confederation rows
				// hide the icon but keep its space.
				if (r.type != ROW_CONFED) {
					icon.setImageResource(R.drawable.stadion_dag_trans_212x160);
					row.setBackgroundColor(Color.parseColor("#262525"));
				} else {
					icon.setVisibility(View.INVISIBLE);
					row.setBackgroundColor(position % 2 != 0 ? Color.parseColor("#525e65") : Color.parseColor("#45525a"));
				}
				break;
			}
			case ROW_COUNTRY:
			case ROW_FOUND: {
				row = mInflater.inflate(R.layout.countrycell, parent, false);
				ImageView flag = (ImageView)row.findViewById(R.id.flag);
				TextView label = (TextView)row.findViewById(R.id.countryname);
				TextView label2 = (TextView)row.findViewById(R.id.visitlabel);
				label.setText(r.text);
				label2.setText(r.value);
				label.setTextColor(Color.WHITE);
				label2.setTextColor(Color.parseColor("#AFFFFF"));
				// A search hit shows the flag of its ground's own country.
				setFlag(flag, r.type == ROW_COUNTRY ? r.country : r.ground.pCountry);
				row.setBackgroundColor(position % 2 != 0 ? Color.parseColor("#525e65") : Color.parseColor("#45525a"));
				break;
			}
			case ROW_LEAGUE:
			case ROW_OTHER: {
				row = mInflater.inflate(R.layout.countryheader, parent, false);
				TextView label = (TextView)row.findViewById(R.id.countryheadername);
				// Header text is shown in capitals, using the default locale.
				label.setText(r.text.toUpperCase());
				TextView label2 = (TextView)row.findViewById(R.id.countryvisits);
				label2.setText(r.value);
				row.setBackgroundColor(Color.parseColor("#262525"));
				break;
			}
			default: {
				row = mInflater.inflate(R.layout.mygroundscell, parent, false);
				TextView label = (TextView)row.findViewById(R.id.groundname);
				String s = r.text;
				// Long names get a smaller font: over 30 characters 12, 26 to 30 characters 14, 21
				// to 25 characters 16. A 27-character name gets 14; shorter names keep the
				// layout's size.
				if (s.length() > 30) {
					label.setTextSize(12);
				} else if (s.length() > 25) {
					label.setTextSize(14);
				} else if (s.length() > 20) {
					label.setTextSize(16);
				}
				label.setText(s);
				TextView label2 = (TextView)row.findViewById(R.id.groundvisits);
				label2.setText(r.value);
				row.setBackgroundColor(position % 2 != 0 ? Color.parseColor("#525e65") : Color.parseColor("#45525a"));
			}
			}
			return row;
		}
	}
}
