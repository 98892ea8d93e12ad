/*
 * Searches the server for the matches at a ground or of a club in the chosen year and lists them.
 * onResume decides between a ground search and a club search, and starts a new search only when
 * the ground or club and year have changed. The reply is parsed by
 * TournamentMatchActivity.parseMatches in processSearch, and rows are built by
 * TournamentMatchActivity.matchRow. Matches without a known ground are dropped. A tap hands the
 * match to TournamentMatchActivity.openMatch.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.valdemex.ghlib.Match;

import java.util.ArrayList;

/**
 * The matches the server knows at delegate.selectedGround, or of delegate.selectedClub with extra
 * "clubsearch" 1, in the year delegate.searchYear, oldest first. A tap opens the match view, where
 * the match can be added as a visit.
 */
public class MatchSearchActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView statList;
	private TextView headerText;
	private ArrayList<Match> matches;
	private MyAdapter mAdapter;
	private ProgressDialog pd;
	/**
	 * Set from the intent on every onResume; the adapter reads it to choose each row's second
	 * line.
	 */
	private Boolean clubSearch = false;
	/**
	 * The key of the last search started; an empty string means none yet, so the first onResume
	 * always searches.
	 */
	private String searchedFor = "";
	AdView adView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendstats);
		delegate = (GroundhopperApplication) getApplicationContext();
		// Without an initiated application state the user goes to UserActivity, and the return
		// skips the view set-up.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		statList = (ListView) findViewById(R.id.statlist);
		headerText = (TextView) findViewById(R.id.headerText);
		matches = new ArrayList<Match>();

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
			.build();
		adView.loadAd(adRequest);

		mAdapter = new MyAdapter();
		statList.setAdapter(mAdapter);
		statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Match m = matches.get(position);
				// Rows without a ground are not opened.
				if (m.ground == null) return;
				TournamentMatchActivity.openMatch(MatchSearchActivity.this, delegate, m);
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
		overridePendingTransition(0, 0);
		clubSearch = false;
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle, or a missing "clubsearch" value (getInt gives 0), means a
		// ground search.
		if (extras != null && extras.getInt("clubsearch") == 1) clubSearch = true;

		String id;
		String name;
		if (clubSearch) {
			id = delegate.selectedClub.dbID;
			name = delegate.selectedClub.name;
		} else {
			id = delegate.selectedGround.dbID;
			name = delegate.selectedGround.name;
		}
		headerText.setText(name + " " + delegate.searchYear);
		// The search runs again only when the ground, club or year has changed.
		String key = (clubSearch ? "c" : "g") + id + "/" + delegate.searchYear;
		if (!key.equals(searchedFor)) {
			searchedFor = key;
			search(id);
		} else {
			// Same key: the old results stay and are only redrawn.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void search(String id) {
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.dbsearchpd));
		pd.setIndeterminate(true);
		// The dialog cannot be cancelled, so the user waits for the reply.
		pd.setCancelable(false);
		pd.show();
		// A ground's matches are asked for by groundID, a club's by clubID.
		new SearchTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.searchYear,
				clubSearch ? "clubID" : "groundID", id);
	}

	/**
	 * The records are read by TournamentMatchActivity.parseMatches; matches whose teams or ground
	 * the app does not know are left out.
	 */
	private void processSearch(String responseString) {
		// The list is cleared before the error check, so a failed search leaves an empty list
		// rather than stale results.
		pd.dismiss();
		matches.clear();
		// Any reply that contains "error" anywhere counts as a server error.
		if (responseString.indexOf("error") != -1) {
			showMsg((String) getResources().getText(R.string.servererror));
			mAdapter.notifyDataSetChanged();
			return;
		}
		for (Match m : TournamentMatchActivity.parseMatches(delegate, responseString)) {
			if (m.ground != null) matches.add(m);
		}
		// Only a club search reports "no matches"; a ground search with no results just shows an
		// empty list.
		if (matches.size() == 0 && clubSearch) {
			showMsg((String) getResources().getText(R.string.nomatches));
		}
		mAdapter.notifyDataSetChanged();
	}

	private class SearchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			// reqParams[3] is the parameter name ("clubID" or "groundID") and reqParams[4] is its
			// value.
			return delegate.post("https://matchserver.example/matchsearch", "gUserDBID", reqParams[0], "gSID", reqParams[1],
					"year", reqParams[2], reqParams[3], reqParams[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			processSearch(result);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return matches.size();
		}

		public String getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is built for each position by the shared matchRow helper.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Match m = matches.get(position);
			// A club's matches are at different grounds, so the ground is named; at one ground the
			// competition is.
			String compText;
			if (clubSearch) {
				compText = m.ground.name;
			} else {
				compText = delegate.localizeComp(m.competition);
			}
			return TournamentMatchActivity.matchRow(delegate, mInflater, parent, position, m, compText);
		}
	}

	/**
	 * Shows a message that closes itself after two seconds.
	 */
	private void showMsg(String s) {
		final Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}

	private void delayRemoveDialog(final Dialog d) {
		// The Handler is created on the UI thread that calls showMsg, so the dismissal runs there
		// after 2000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
}
