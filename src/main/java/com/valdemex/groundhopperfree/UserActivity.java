package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.StartPageActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;


/**
 * The home screen and launcher. It sets up the app-wide state once (language, screen size,
 * User-Agent, version, free edition, doInit) and shows the user with the counts of grounds,
 * countries and complete leagues. With no stored login it opens the start page; with one, it
 * renews the session.
 */
public class UserActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView userTable;
	private MyAdapter mAdapter;
	private ProgressDialog pd;
	private boolean startPageOpened = false;
	private boolean paused = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user);
		delegate = (GroundhopperApplication) getApplicationContext();
		if (!delegate.initiated) {
			initApp();
			if (delegate.gUserDBID.length() == 0) {
				startPageOpened = true;
				startActivity(new Intent(this, StartPageActivity.class));
			} else {
				renewSession();
			}
		}
		userTable = (ListView) findViewById(R.id.userTable);
		mAdapter = new MyAdapter();
		userTable.setAdapter(mAdapter);
	}

	public void onResume() {
		super.onResume();
		if (paused && startPageOpened && !delegate.userLoggedIn) {
			// Back from the start page without logging in.
			finish();
			return;
		}
		if (delegate.getReturnedFromLogin())
			delegate.setReturnedFromLogin(false);
		displayUser();
		mAdapter.notifyDataSetChanged();
	}

	public void onPause() {
		super.onPause();
		paused = true;
	}

	private void initApp() {
		// The loaders compare two-letter codes; Norwegian Bokmål is "nb" and Brazilian
		// Portuguese "br".
		Locale loc = Locale.getDefault();
		delegate.language = loc.getLanguage();
		if (delegate.language.equals("no"))
			delegate.language = "nb";
		if (delegate.language.equals("pt") && loc.getCountry().equals("BR"))
			delegate.language = "br";

		DisplayMetrics dm = getResources().getDisplayMetrics();
		delegate.screenWidth = dm.widthPixels;
		delegate.screenHeight = dm.heightPixels;

		delegate.GHVersion = "1.0";
		try {
			delegate.GHVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		delegate.UAString = "Android " + Build.VERSION.RELEASE + "; " + getPackageName() + "/" + delegate.GHVersion;
		delegate.freeVersion = true;

		delegate.doInit();
		delegate.initiated = true;
	}

	private void renewSession() {
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.renewingsessionpd));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new RenewSessionTask().execute(delegate.gUserUID, delegate.gUserPasswordHash, delegate.gUserFacebookID);
	}

	private class RenewSessionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			return LoginActivity.postLogin(delegate, reqParams[0], reqParams[1], reqParams[2]);
		}

		protected void onPostExecute(String result) {
			processSessionResponse(result);
		}
	}

	private void processSessionResponse(String responseString) {
		if (!isFinishing())
			pd.dismiss();
		String[] rs = responseString.split("\\|", -1);
		if (rs.length == 7) {
			delegate.gUserSID = rs[1];
			SharedPreferences settings = getSharedPreferences(GroundhopperApplication.PREFS, 0);
			settings.edit().putString("gUserSID", delegate.gUserSID).commit();
			delegate.userLoggedIn = true;
			delegate.newSessionCreated = true;
			displayUser();
		} else if (responseString.equals("0")) {
			// The stored login is no longer valid.
			startPageOpened = true;
			startActivity(new Intent(this, StartPageActivity.class));
		}
	}

	private void displayUser() {
		TextView tv = (TextView) findViewById(R.id.userDisplay);
		tv.setText(delegate.trimws(delegate.gUserFirstName) + " " + delegate.trimws(delegate.gUserLastName));
		tv = (TextView) findViewById(R.id.userLoc);
		tv.setText(delegate.gUserLocation);

		ArrayList<Country> visitedCountries = new ArrayList<Country>();
		for (Ground g : delegate.myGrounds) {
			if (g.pCountry != null && !visitedCountries.contains(g.pCountry))
				visitedCountries.add(g.pCountry);
		}
		int complete = 0;
		Iterator<League> it = delegate.leagues.values().iterator();
		while (it.hasNext()) {
			League l = it.next();
			if (l.grounds.size() > 0 && l.getGroundsVisited() >= l.grounds.size())
				complete++;
		}
		tv = (TextView) findViewById(R.id.uHeader);
		tv.setText(delegate.myGrounds.size() + " " + getResources().getText(R.string.grounds));
		tv = (TextView) findViewById(R.id.userCountries);
		tv.setText(visitedCountries.size() + " " + getResources().getText(R.string.countries));
		tv = (TextView) findViewById(R.id.userCompleteLeagues);
		tv.setText(complete + " " + getResources().getText(R.string.completeleagues));
	}

	/**
	 * Row 0 holds the menu icons, row 1 the news line.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return 2;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0)
				return mInflater.inflate(R.layout.iconscell, parent, false);
			TextView tv = new TextView(UserActivity.this);
			tv.setPadding(20, 20, 20, 20);
			if (delegate.myActivities.size() > 0)
				tv.setText(getResources().getText(R.string.recentactivity) + " (" + delegate.myActivities.size() + ")");
			else
				tv.setText(getResources().getText(R.string.nonews));
			return tv;
		}
	}
}
