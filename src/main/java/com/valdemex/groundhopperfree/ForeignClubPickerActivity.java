/*
 * Lets the user choose a country, with its flag, when looking for a club abroad. It works with
 * TeamPickerActivity only through fields on the application object. A tap stores the chosen
 * country, switches the picker to foreign teams, clears teamSelected and starts the picker.
 * onResume then resets the mode to domestic and reads teamSelected to decide whether this screen
 * should close or stay for another choice.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;

import java.util.ArrayList;

/**
 * Picks the country of a foreign club for the team being selected in TeamPickerActivity. A tap
 * opens TeamPickerActivity again on that country's clubs (teamNationalityBeingSelected 1); when a
 * club is picked there, teamSelected is set and this screen closes too, back to the first team
 * picker, which closes in turn.
 */
public class ForeignClubPickerActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView countryList;
	private TextView headerText;
	/**
	 * Built once in onCreate from delegate.sortedCountries, so it keeps that order; the adapter
	 * and the click handler both index into it.
	 */
	private ArrayList<Country> countries;
	private MyAdapter mAdapter;
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yearpicker);
		delegate = (GroundhopperApplication)getApplicationContext();
		// With no initiated application state the user is sent to UserActivity; the return skips
		// the list set-up, which needs delegate.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("YOUR_TEST_DEVICE_ID")
			.build();
		adView.loadAd(adRequest);

		headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(getResources().getText(R.string.foreignclubs));

		// Only countries with leagues have clubs to pick from.
		countries = new ArrayList<Country>();
		for (Country c : delegate.sortedCountries) {
			if (c.leagues.size() > 0) countries.add(c);
		}

		countryList = (ListView) findViewById(R.id.yearlist);
		mAdapter = new MyAdapter();
		countryList.setAdapter(mAdapter);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position indexes countries directly, because the adapter is built on
				// that same list.
				delegate.selectedForeignClubCountry = countries.get(position);
				delegate.teamNationalityBeingSelected = GroundhopperApplication.kForeignTeam;
				// Cleared before the picker opens, so a true value seen later in onResume can only
				// come from a club picked during this trip.
				delegate.teamSelected = false;
				Intent intent = new Intent(ForeignClubPickerActivity.this, TeamPickerActivity.class);
				startActivity(intent);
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
			return;
		}
		// Back from the club list: the first team picker shows its own country again.
		delegate.teamNationalityBeingSelected = GroundhopperApplication.kDomesticTeam;
		// A club was picked in the team picker opened from here.
		if (delegate.teamSelected) {
			finish();
			return;
		}
		// Redraws the rows when the screen stays open after returning without a pick.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Frees the ad view when the activity goes away.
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

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return countries.size();
		}

		public String getItem(int position) {
			return countries.get(position).name;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position; convertView is not reused.
			View row = mInflater.inflate(R.layout.usertableiconcell, parent, false);
			Country c = countries.get(position);
			ImageView icon = (ImageView) row.findViewById(R.id.cellicon);
			ConfedActivity.setFlag(icon, c);
			TextView label = (TextView) row.findViewById(R.id.tctext);
			label.setText(c.name);
			label.setTextColor(Color.BLACK);
			// Odd rows get a light grey background and even rows white, which gives alternating
			// stripes.
			if (position%2 != 0) {
				row.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
			return row;
		}
	}
}
