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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.StartPageActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;


/**
 * The home screen and launcher. It sets up the app-wide state once (language, screen size,
 * User-Agent, version, free edition, doInit) and shows the user with the counts of grounds,
 * countries and complete leagues. With no stored login it opens the start page; with one, it
 * renews the session. After a renewal or a login it fetches the ground and league updates.
 */
public class UserActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView userTable;
	private MyAdapter mAdapter;
	private ProgressDialog pd;
	private boolean startPageOpened = false;
	private boolean paused = false;
	private TabBarHandler tbh;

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
		userTable.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 1)
					startActivity(new Intent(UserActivity.this, NewsActivity.class));
			}
		});
		tbh = new TabBarHandler(this, (LinearLayout) findViewById(R.id.footer));
		tbh.setActiveTab(0);
	}

	/**
	 * The menu icons of row 0 and the screens they open.
	 */
	View.OnClickListener menuClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = null;
			if (id == R.id.groundIcon) {
				intent = new Intent(UserActivity.this, MyGroundsActivity.class);
			} else if (id == R.id.clubsIcon) {
				intent = new Intent(UserActivity.this, MyClubsActivity.class);
			} else if (id == R.id.statsIcon) {
				loadRankCountries();
			} else if (id == R.id.badgesIcon) {
				intent = new Intent(UserActivity.this, BadgeCollectionActivity.class);
				intent.putExtra("uid", delegate.gUserDBID);
			} else if (id == R.id.tournamentsIcon) {
				intent = new Intent(UserActivity.this, TournamentsActivity.class);
			} else if (id == R.id.friendsIcon) {
				intent = new Intent(UserActivity.this, FriendsActivity.class);
			} else if (id == R.id.settingsIcon) {
				intent = new Intent(UserActivity.this, SettingsActivity.class);
			} else if (id == R.id.nearbyIcon) {
				intent = new Intent(UserActivity.this, NearbyFixturesActivity.class);
			}
			if (intent != null)
				startActivity(intent);
		}
	};

	public void onResume() {
		super.onResume();
		if (paused && startPageOpened && !delegate.userLoggedIn) {
			// Back from the start page without logging in.
			finish();
			return;
		}
		if (delegate.getReturnedFromLogin()) {
			delegate.setReturnedFromLogin(false);
			// A login or a sign-up made a new session.
			delegate.newSessionCreated = true;
			startSession();
		}
		if (delegate.userLoggedIn)
			registerPushToken();
		if (delegate.unreadNews)
			tbh.showNewsBadge(delegate.newActivities);
		else
			tbh.hideNewsBadge();
		displayUser();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * What a new session (a login, a sign-up or a renewed stored login) brings from the server:
	 * ground and league updates, the user's own visits, the friends, today's fixtures nearby.
	 */
	private void startSession() {
		getUpdates();
		loadOwnVisits();
		syncFriends();
		loadNearbyFixtures();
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
			SharedPreferences settings = getSharedPreferences(GroundhopperApplication.PREFS, MODE_PRIVATE);
			settings.edit().putString("gUserSID", delegate.gUserSID).commit();
			delegate.userLoggedIn = true;
			delegate.newSessionCreated = true;
			displayUser();
			registerPushToken();
			startSession();
		} else if (responseString.equals("0")) {
			// The stored login is no longer valid.
			startPageOpened = true;
			startActivity(new Intent(this, StartPageActivity.class));
		}
	}

	/**
	 * Once the app runs with a logged-in user (after a login, a sign-up or the renewal of the
	 * stored login): RegistrationIntentService gets the push token and uploads it with the
	 * user's ids when it differs from the stored one.
	 */
	private void registerPushToken() {
		if (delegate.requestedPushToken)
			return;
		delegate.requestedPushToken = true;
		Intent intent = new Intent(this, RegistrationIntentService.class);
		intent.putExtra("uid", delegate.gUserDBID);
		intent.putExtra("sid", delegate.gUserSID);
		intent.putExtra("oldtoken", delegate.oldPushToken);
		intent.putExtra("from", "UserActivity");
		startService(intent);
	}

	/**
	 * In a new session the update string holds the user's own entry, and the reply brings back the
	 * user's own visits (records whose "fid" is the user) with the friends' updates, so my grounds
	 * and their visit counts are there on a new install too.
	 */
	private void loadOwnVisits() {
		new UpdatesTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.getUpdateString());
	}

	private class UpdatesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://matchlog.example/getuserupdates3", "gUserDBID", reqParams[0], "gSID",
					reqParams[1], "friends", reqParams[2], "gf", "json");
		}

		protected void onPostExecute(String result) {
			processOwnVisits(result);
		}
	}

	/**
	 * processUpdates takes the friends' records and leaves the user's own to this: each is added to
	 * its ground, and a ground new to my grounds is registered with its number of visits.
	 */
	private void processOwnVisits(String responseString) {
		if (responseString.equals("error"))
			return;
		ArrayList<Ground> seen = new ArrayList<Ground>();
		try {
			JSONObject jso = new JSONObject(responseString);
			Iterator<?> mv = jso.keys();
			while (mv.hasNext()) {
				JSONObject mvo = jso.getJSONObject((String) mv.next());
				if (mvo.has("fid") && mvo.getString("fid").equals(delegate.gUserDBID)) {
					Match m = delegate.parseMatchDBRecord(mvo.toString(), true);
					if (m != null && !seen.contains(m.ground))
						seen.add(m.ground);
				}
			}
		} catch (Exception e) {
			return;
		}
		delegate.processUpdates(responseString);
		for (Ground g : seen) {
			if (!delegate.myGrounds.contains(g)) {
				g.registerVisits(g.visits.size());
				delegate.addToMyGrounds(g);
			}
		}
		delegate.allMatchesDownloaded = true;
		displayUser();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * At the session start: the league updates past the stored index, then the ground updates past
	 * theirs (leagues first, as doInit loads them).
	 */
	private void getUpdates() {
		new DatabaseUpdatesTask().execute("getleagueupdates", "" + delegate.currentLeagueUpdateIndex);
	}

	private class DatabaseUpdatesTask extends AsyncTask<String, Void, String> {
		private String endpoint;

		@Override
		protected String doInBackground(String... reqParams) {
			endpoint = reqParams[0];
			return delegate.post("https://groundapp.example/" + endpoint, "gUserDBID", delegate.gUserDBID, "gSID",
					delegate.gUserSID, "index", reqParams[1]);
		}

		protected void onPostExecute(String result) {
			if (endpoint.equals("getleagueupdates")) {
				// "index,leagueID,clubs" entries joined by "@@"; "" when there are none.
				if (result.indexOf(',') > 0)
					delegate.processLeagueUpdates(result, true);
				new DatabaseUpdatesTask().execute("getgroundupdates", "" + delegate.currentUpdateIndex);
			} else if (result.startsWith("{")) {
				// A JSON object of ground id to that ground's JSON; "" when there are none.
				delegate.processGroundUpdates(result, true);
				mAdapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * The session start: the friends and the friend requests the server holds go into the app's
	 * lists (syncfriends, GroundhopperApplication.updateFriends); friends new to the app get their details
	 * (frienddetails, GroundhopperApplication.addFriendDetails). A received request is news: the badge shows.
	 */
	private void syncFriends() {
		new SyncFriendsTask("syncfriends").execute(delegate.gUserDBID, delegate.gUserSID);
	}

	private class SyncFriendsTask extends AsyncTask<String, Void, String> {
		private String endpoint;

		SyncFriendsTask(String endpoint) {
			this.endpoint = endpoint;
		}

		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://api.example/" + endpoint, "gUserDBID", reqParams[0], "gSID", reqParams[1],
					"gf", "json");
		}

		protected void onPostExecute(String result) {
			if (endpoint.equals("frienddetails"))
				delegate.addFriendDetails(result);
			else if (delegate.updateFriends(result))
				new SyncFriendsTask("frienddetails").execute(delegate.gUserDBID, delegate.gUserSID);
			if (delegate.unreadNews)
				tbh.showNewsBadge(delegate.newActivities);
		}
	}

	/**
	 * The No.1 supporter rankings list the countries the server has rankings for, as
	 * "countryId:limit:count" entries separated by commas.
	 */
	private void loadRankCountries() {
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.loadingstats));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new RankCountriesTask().execute(delegate.gUserDBID, delegate.gUserSID);
	}

	private class RankCountriesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://rankserver.example/rankcountries", "gUserDBID", reqParams[0], "gSID",
					reqParams[1]);
		}

		protected void onPostExecute(String result) {
			if (!isFinishing())
				pd.dismiss();
			if (result.indexOf(':') > 0) {
				delegate.sRankCountries = result;
				startActivity(new Intent(UserActivity.this, CountryRankActivity.class));
			}
		}
	}

	/**
	 * Today's fixtures within 50 km (the free edition's radius) of the user's location fill
	 * nearMatches; without a location there are none.
	 */
	private void loadNearbyFixtures() {
		delegate.nearMatches.clear();
		if (delegate.myLocation == null)
			return;
		new NearbyFixturesTask().execute(delegate.gUserDBID, delegate.gUserSID,
				Double.toString(delegate.myLocation.getLatitude()), Double.toString(delegate.myLocation.getLongitude()),
				delegate.dateAsDBString(new Date()));
	}

	private class NearbyFixturesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://matchserver.example/nearbyfixtures", "gUserDBID", reqParams[0], "gSID",
					reqParams[1], "lat", reqParams[2], "long", reqParams[3], "date", reqParams[4],
					"radius", "50000");
		}

		protected void onPostExecute(String result) {
			processNearbyFixtures(result);
		}
	}

	/**
	 * Records are separated by "@@"; each is
	 * fixtureID|yyyyMMdd|kickoff|homeTeam|awayTeam|groundID|competition, a team being a club id or
	 * "n" + national team key. Fixtures whose teams or ground the app does not know are left out.
	 */
	private void processNearbyFixtures(String responseString) {
		if (responseString.indexOf("error") != -1)
			return;
		for (String rec : responseString.split("@@")) {
			String[] f = rec.split("\\|", -1);
			if (f.length < 7)
				continue;
			Match m = new Match(new Date(delegate.dbStringAsMS(f[1])));
			m.fixtureID = f[0];
			m.kickoff = f[2];
			m.homeTeam = f[3].startsWith("n") ? delegate.nationalTeams.get(f[3]) : delegate.clubs.get(f[3]);
			m.awayTeam = f[4].startsWith("n") ? delegate.nationalTeams.get(f[4]) : delegate.clubs.get(f[4]);
			m.ground = delegate.grounds.get(f[5]);
			if (m.homeTeam == null || m.awayTeam == null || m.ground == null)
				continue;
			m.groundID = f[5];
			m.competition = f[6];
			m.isFixture = true;
			delegate.nearMatches.add(m);
		}
		mAdapter.notifyDataSetChanged();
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
	 * Row 0 holds the menu icons, row 1 the news line, row 2 whether there are fixtures nearby
	 * today.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return 3;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				View row = mInflater.inflate(R.layout.iconscell, parent, false);
				int[] icons = { R.id.groundIcon, R.id.clubsIcon, R.id.statsIcon, R.id.badgesIcon,
						R.id.tournamentsIcon, R.id.friendsIcon, R.id.settingsIcon, R.id.nearbyIcon };
				for (int icon : icons)
					row.findViewById(icon).setOnClickListener(menuClicked);
				return row;
			}
			TextView tv = new TextView(UserActivity.this);
			tv.setPadding(20, 20, 20, 20);
			if (position == 2) {
				if (delegate.nearMatches.size() > 0)
					tv.setText(getResources().getText(R.string.nearbyfixtures) + " (" + delegate.nearMatches.size() + ")");
				else
					tv.setText(getResources().getText(R.string.nofixtures));
			} else if (delegate.myActivities.size() > 0)
				tv.setText(getResources().getText(R.string.recentactivity) + " (" + delegate.myActivities.size() + ")");
			else
				tv.setText(getResources().getText(R.string.nonews));
			return tv;
		}
	}
}
