/*
 * Turns one country's leagues into a flat list of header and ground cells and shows a
 * visited/total summary or a completion message. The list is rebuilt on every resume so visit
 * counts stay current. The country is looked up in delegate.countries by the id from the intent,
 * and without a match the activity closes. For badge views the walk stops early, and the visited
 * figure comes from the application's badge check instead of the listed leagues. Tapping a ground
 * cell selects it and its country and opens GroundLogoActivity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.ListCell;

import java.util.ArrayList;

/**
 * A country's leagues, each under a header row, with their grounds; visited grounds are marked.
 * Extra "cid" is the country's id. With extra "badgeLeagues" 1 only the leagues that the The 92
 * (England, 2001) and The 42 (Scotland, 37008) badges count are listed: those above the first
 * level-5 league, as check92 and check42 walk them.
 */
public class CountryGroundsActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView groundList;
	private ArrayList<ListCell> cells;
	private MyAdapter mAdapter;
	private TextView headerText;
	private TextView infoLabel;
	private ImageView flag;
	/**
	 * Kept between resumes; it is looked up again only when the intent has extras.
	 */
	private Country country;
	/**
	 * True only when the intent's badgeLeagues is 1.
	 */
	private Boolean badgeLeagues = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.countrygrounds);
		delegate = (GroundhopperApplication)getApplicationContext();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}

		headerText = (TextView)findViewById(R.id.headerText);
		infoLabel = (TextView)findViewById(R.id.infolabel);
		flag = (ImageView)findViewById(R.id.flag);
		groundList = (ListView)findViewById(R.id.groundlist);
		cells = new ArrayList<ListCell>();
		mAdapter = new MyAdapter();
		groundList.setAdapter(mAdapter);
		groundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListCell cell = cells.get(position);
				// League header rows open nothing.
				if (!cell.special) {
					delegate.selectedGround = cell.ground;
					delegate.selectedCountry = cell.ground.pCountry;
					Intent intent = new Intent(CountryGroundsActivity.this, GroundLogoActivity.class);
					startActivity(intent);
				}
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
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				badgeLeagues = (extras.getInt("badgeLeagues") == 1);
				// getInt gives 0 for a missing cid, which becomes the key "0"; a key not in the
				// map leaves country null and closes the screen.
				country = delegate.countries.get("" + extras.getInt("cid"));
			}
			if (country == null) {
				finish();
				return;
			}
			ConfedActivity.setFlag(flag, country);
			// Visits may have changed since the last resume, so the rows and counts are rebuilt.
			prepareData();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void prepareData() {
		cells.clear();
		int visited = 0;
		int total = 0;
		for (League l : country.leagues) {
			// The walk stops at the first league whose level is 5, so every league after it is
			// left out as well, whatever its level.
			if (badgeLeagues && l.level == 5) break;
			ListCell header = new ListCell();
			header.special = true;
			header.league = l;
			header.mainText = l.name;
			// The header shows visited/total for its league, for example "5/12".
			header.numValue = l.getGroundsVisited() + "/" + l.grounds.size();
			cells.add(header);
			for (Ground g : l.grounds) {
				ListCell cell = new ListCell();
				cell.special = false;
				cell.ground = g;
				cell.mainText = g.name;
				// Unvisited grounds show no number rather than 0.
				cell.numValue = g.visited > 0 ? "" + g.visited : "";
				cells.add(cell);
			}
			// The totals add up only the leagues listed, so a badge view counts just the badge
			// leagues.
			visited += l.getGroundsVisited();
			total += l.grounds.size();
		}
		// The badge counts come from the same walk the badges are checked with.
		if (badgeLeagues && country.dbID.equals("2001")) {
			headerText.setText("The 92");
			// visited is replaced by the badge check's result, while total still comes from this
			// walk.
			visited = delegate.check92();
		} else if (badgeLeagues && country.dbID.equals("37008")) {
			headerText.setText("The 42");
			visited = delegate.check42();
		} else {
			headerText.setText(country.name);
		}
		// The check that total is above zero keeps an empty list from counting as complete, since
		// 0 >= 0. Example: 90 of 92 shows "90/92", while 92 of 92 shows the completion message.
		if (badgeLeagues && total > 0 && visited >= total && country.dbID.equals("2001")) {
			infoLabel.setText(getResources().getText(R.string.icomplete92));
		} else if (badgeLeagues && total > 0 && visited >= total && country.dbID.equals("37008")) {
			infoLabel.setText(getResources().getText(R.string.icomplete42));
		} else {
			// Every case except a completed badge shows the plain visited/total count.
			infoLabel.setText(visited + "/" + total);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return cells.size();
		}

		public String getItem(int position) {
			return cells.get(position).mainText;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh view is inflated on every call; the layout depends only on whether the cell is a
		 * header.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListCell cell = cells.get(position);
			View row;
			// Special cells are league headers with no ground, so only the other branch reads
			// cell.ground.
			if (cell.special) {
				row = mInflater.inflate(R.layout.countryheader, parent, false);
				TextView label = (TextView)row.findViewById(R.id.countryheadername);
				label.setText(cell.mainText.toUpperCase());
				TextView label2 = (TextView)row.findViewById(R.id.countryvisits);
				label2.setText(cell.numValue);
				row.setBackgroundColor(Color.parseColor("#262525"));
			} else {
				row = mInflater.inflate(R.layout.mygroundscell, parent, false);
				TextView label = (TextView)row.findViewById(R.id.groundname);
				label.setText(cell.mainText);
				TextView label2 = (TextView)row.findViewById(R.id.groundvisits);
				label2.setText(cell.numValue);
				// Visited grounds are green, the others striped.
				if (cell.ground.visited > 0) {
					row.setBackgroundColor(Color.parseColor("#2e7d32"));
				} else if (position % 2 != 0) {
					row.setBackgroundColor(Color.parseColor("#525e65"));
				} else {
					row.setBackgroundColor(Color.parseColor("#45525a"));
				}
			}
			return row;
		}
	}
}
