/*
 * Lists the top supporters of delegate.statSelectedClub, using GroundTop10Activity's adapter and
 * parser. On each resume it reads the friends flag and either shows a cached list or posts the
 * user id, session id, club id and flag on a background task. The full list is cached on the Club
 * object, so it outlives this screen; the friends list lives only in this activity. A full-list
 * reply is filed under the club it was requested for and is drawn only if that club is still
 * selected.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;

import java.util.ArrayList;

/**
 * The top supporters of delegate.statSelectedClub: the users who have seen the club most often,
 * most first. Extra "FRIENDS" 1 limits the list to the user and the user's friends; the full list
 * (0) is fetched once per club and kept in Club.top10. Tapping another user opens that user's
 * profile.
 */
public class ClubTop10Activity extends Activity {

	private GroundhopperApplication delegate;
	private ListView rankList;
	private TextView headerText;
	private TextView infoLabel;
	/**
	 * Holds users by reference; showList refills that list and notifies the adapter, which also
	 * handles row taps.
	 */
	private GroundTop10Activity.Top10Adapter mAdapter;
	private ArrayList<User> users;
	private ProgressDialog pd;
	/**
	 * Read from the intent on every resume; true selects the friends list and its cache.
	 */
	private Boolean friendsOnly = false;
	/**
	 * Null until a friends reply has been parsed; it belongs to this activity instance, not to the
	 * club.
	 */
	private ArrayList<User> friendsTop10;
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.top10);
		delegate = (GroundhopperApplication)getApplicationContext();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}

		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
		adView.loadAd(adRequest);

		headerText = (TextView)findViewById(R.id.headerText);
		infoLabel = (TextView)findViewById(R.id.infolabel);
		rankList = (ListView)findViewById(R.id.ranklist);
		users = new ArrayList<User>();
		mAdapter = new GroundTop10Activity.Top10Adapter(this, delegate, users);
		rankList.setAdapter(mAdapter);
		rankList.setOnItemClickListener(mAdapter);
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
			// Without extras the previous value stays, which starts out false.
			if (extras != null) friendsOnly = (extras.getInt("FRIENDS") == 1);
			Club c = delegate.statSelectedClub;
			headerText.setText(getResources().getText(R.string.topsupporters) + ": " + c.name);
			// Example: if the full list was already loaded for this club, it shows at once; the
			// friends view with no cached list starts a request.
			if ((!friendsOnly && c.top10Loaded) || (friendsOnly && friendsTop10 != null)) {
				showList();
			} else {
				infoLabel.setText("");
				pd = new ProgressDialog(this);
				pd.setMessage((String)getResources().getText(R.string.loading));
				pd.setIndeterminate(true);
				// The dialog can be cancelled, but the task keeps running and its reply is still
				// stored.
				pd.setCancelable(true);
				pd.show();
				new LoadTop10Task().execute(delegate.gUserDBID, delegate.gUserSID, c.dbID, friendsOnly ? "1" : "0");
			}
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

	private void showList() {
		Club c = delegate.statSelectedClub;
		// Clearing first keeps repeated resumes from appending the same users again.
		users.clear();
		if (friendsOnly) users.addAll(friendsTop10);
		else if (c.top10 != null) users.addAll(c.top10);
		if (users.size() == 0) infoLabel.setText(getResources().getText(R.string.nosupporters));
		else infoLabel.setText("");
		mAdapter.notifyDataSetChanged();
	}

	private class LoadTop10Task extends AsyncTask<String, Void, String> {
		/**
		 * Captured when the task is created, so the reply goes to the club it asked for even if
		 * another club is selected meanwhile.
		 */
		private Club club = delegate.statSelectedClub;

		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://api.example/clubtop10", "gUserDBID", reqParams[0], "gSID", reqParams[1],
					"clubID", reqParams[2], "friends", reqParams[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			processTop10(club, result);
		}
	}

	/**
	 * The reply is the list of GroundTop10Activity.parseTop10. Anything else (an authentication
	 * error, no connection) shows the server error and leaves the club unloaded, so the next visit
	 * asks again.
	 */
	private void processTop10(Club c, String result) {
		// pd is set only when a load has started; null means there is no dialog to close.
		if (pd != null) pd.dismiss();
		try {
			ArrayList<User> list = GroundTop10Activity.parseTop10(delegate, result);
			// friendsOnly is read when the reply arrives, and that decides which cache receives
			// the list.
			if (friendsOnly) {
				friendsTop10 = list;
			} else {
				c.top10 = new ArrayList<User>();
				for (User u : list) c.addTop10(u);
				// An empty list is loaded too: nobody has seen the club.
				c.top10Loaded = true;
			}
		} catch (Exception e) {
			// The caches stay as they were, so the next resume requests the list again.
			infoLabel.setText(getResources().getText(R.string.servererror));
			return;
		}
		// Only the club that is still selected updates the screen; a reply for an earlier club is
		// cached without being drawn.
		if (c == delegate.statSelectedClub) showList();
	}
}
