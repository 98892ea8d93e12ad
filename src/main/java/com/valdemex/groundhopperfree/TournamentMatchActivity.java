package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.Tournament;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The matches of delegate.selectedTournament. An edition (year > 0) lists its matches by date
 * under stage headers, the final last; a competition without a year (the club cups of
 * TournamentsActivity) lists its finals, newest first, under year headers. The matches come from
 * the server once and stay on the tournament. A tap opens the match view, where the match can be
 * added as a visit.
 */
public class TournamentMatchActivity extends Activity {

	private GroundhopperApplication delegate;
	private ListView statList;
	private TextView headerText;
	private ArrayList<ListCell> cells;
	private MyAdapter mAdapter;
	private ProgressDialog pd;
	private Tournament tournament;
	AdView adView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendstats);
		delegate = (GroundhopperApplication) getApplicationContext();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		statList = (ListView) findViewById(R.id.statlist);
		headerText = (TextView) findViewById(R.id.headerText);
		cells = new ArrayList<ListCell>();

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("179C4372325E543AFFB8D41FC427A589")
			.build();
		adView.loadAd(adRequest);

		mAdapter = new MyAdapter();
		statList.setAdapter(mAdapter);
		statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListCell c = cells.get(position);
				if (c.special) return;
				// A match whose ground is not among the app's grounds cannot be shown or added.
				if (c.match.ground == null) return;
				openMatch(TournamentMatchActivity.this, delegate, c.match);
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
		tournament = delegate.selectedTournament;
		String title = delegate.localizeComp(tournament.name);
		if (tournament.year > 0) title += " " + tournament.year;
		headerText.setText(title);
		if (tournament.matches.size() == 0) {
			loadMatches();
		} else {
			prepareData();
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

	/**
	 * The user's own visit to this match (same ground, day and teams), if the ground's visits hold
	 * one; it is then opened as the user's own match.
	 */
	private static Match ownVisit(GroundhopperApplication delegate, Match m) {
		String d = delegate.dateAsDBString(m.date);
		for (Match v : m.ground.visits) {
			if (v.homeTeam == null || v.awayTeam == null) continue;
			if (d.equals(delegate.dateAsDBString(v.date))
					&& m.homeTeam.dbID.equals(v.homeTeam.dbID)
					&& m.awayTeam.dbID.equals(v.awayTeam.dbID)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Opens the match view from activity (also from MatchSearchActivity).
	 */
	static void openMatch(Activity activity, GroundhopperApplication delegate, Match m) {
		Match own = ownVisit(delegate, m);
		delegate.newVisit = false;
		delegate.editPreviousVisit = false;
		Intent intent = new Intent(activity, MatchViewActivity.class);
		intent.putExtra("PK", 0);
		if (own != null) {
			delegate.selectedMatch = own;
			intent.putExtra("EK", 1);
		} else {
			delegate.selectedMatch = m;
			intent.putExtra("EK", 0);
		}
		delegate.selectedGround = delegate.selectedMatch.ground;
		activity.startActivity(intent);
	}

	/**
	 * Header rows: the stage for an edition, the year for a list of finals.
	 */
	private void prepareData() {
		cells.clear();
		String header = "";
		for (Match m : tournament.matches) {
			String h;
			if (tournament.year > 0) {
				h = delegate.localizeStage(m.tournamentStage);
			} else {
				h = delegate.dateAsDBString(m.date).substring(0, 4);
			}
			if (!h.equals(header)) {
				ListCell c = new ListCell();
				c.special = true;
				c.mainText = h;
				cells.add(c);
				header = h;
			}
			ListCell c = new ListCell();
			c.special = false;
			c.match = m;
			c.secondaryText = m.ground != null ? m.ground.name : m.info;
			cells.add(c);
		}
	}

	private void loadMatches() {
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new LoadMatchesTask().execute(delegate.gUserDBID, delegate.gUserSID, tournament.name, Integer.toString(tournament.year));
	}

	private void processMatches(String responseString) {
		pd.dismiss();
		if (responseString.indexOf("error") != -1) {
			showMsg((String) getResources().getText(R.string.servererror));
			return;
		}
		ArrayList<Match> matches = parseMatches(delegate, responseString);
		for (Match m : matches) {
			m.goesLast = (tournament.year > 0 && m.tournamentStage > 4);
		}
		// For an edition the grounds go in first, so Tournament sorts the matches by date with
		// the final last; without grounds it sorts them newest first.
		if (tournament.year > 0) {
			for (Match m : matches) {
				if (m.ground != null && !tournament.grounds.contains(m.ground)) tournament.addGround(m.ground);
			}
		}
		for (Match m : matches) {
			tournament.addMatch(m);
		}
		prepareData();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Records are separated by "@@"; each is
	 * matchID|yyyyMMdd|homeTeam|awayTeam|homeScore|awayScore|groundID|groundName|stage|competition|info,
	 * a team being a club id or "n" + national team key. A match whose teams the app does not
	 * know is left out; one whose ground it does not know keeps only the ground's name. Also read
	 * by MatchSearchActivity.
	 */
	static ArrayList<Match> parseMatches(GroundhopperApplication delegate, String responseString) {
		ArrayList<Match> matches = new ArrayList<Match>();
		String[] recs = responseString.split("@@");
		for (String rec : recs) {
			String[] f = rec.split("\\|", -1);
			if (f.length < 11) continue;
			try {
				Match m = new Match(new java.util.Date(delegate.dbStringAsMS(f[1])));
				m.matchDBID = f[0];
				m.homeTeam = team(delegate, f[2]);
				m.awayTeam = team(delegate, f[3]);
				if (m.homeTeam == null || m.awayTeam == null) continue;
				m.homeScore = Integer.parseInt(f[4]);
				m.awayScore = Integer.parseInt(f[5]);
				m.groundID = f[6];
				m.ground = delegate.grounds.get(f[6]);
				m.tournamentStage = Integer.parseInt(f[8]);
				m.competition = f[9];
				m.info = f[10];
				// Without a ground the ground's name is shown in its place.
				if (m.ground == null) m.info = f[7];
				matches.add(m);
			} catch (Exception e) {
			}
		}
		return matches;
	}

	private static Club team(GroundhopperApplication delegate, String key) {
		if (key.startsWith("n")) return delegate.nationalTeams.get(key);
		return delegate.clubs.get(key);
	}

	private class LoadMatchesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://api.example/tournamentmatches", "gUserDBID", reqParams[0], "gSID", reqParams[1],
					"name", reqParams[2], "year", reqParams[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			processMatches(result);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return cells.size();
		}

		public String getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListCell c = cells.get(position);
			View view;
			if (c.special) {
				view = mInflater.inflate(R.layout.countryheader, parent, false);
				TextView label1 = (TextView) view.findViewById(R.id.countryheadername);
				label1.setText(c.mainText);
				TextView label2 = (TextView) view.findViewById(R.id.countryvisits);
				label2.setVisibility(View.INVISIBLE);
				view.setBackgroundColor(Color.parseColor("#262525"));
			} else {
				view = matchRow(delegate, mInflater, parent, position, c.match, c.secondaryText);
			}
			return view;
		}
	}

	/**
	 * A match row (layout matchlogocell): compText over the date, the teams with their logos and
	 * the score. Also used by MatchSearchActivity.
	 */
	static View matchRow(GroundhopperApplication delegate, LayoutInflater inflater, ViewGroup parent, int position,
			Match m, String compText) {
		View view = inflater.inflate(R.layout.matchlogocell, parent, false);
		TextView compLabel = (TextView) view.findViewById(R.id.matchcomplabel);
		TextView dateLabel = (TextView) view.findViewById(R.id.matchdatelabel);
		TextView homeTeamLabel = (TextView) view.findViewById(R.id.hometeamlabel);
		TextView awayTeamLabel = (TextView) view.findViewById(R.id.awayteamlabel);
		TextView resultLabel = (TextView) view.findViewById(R.id.scorelabel);
		compLabel.setText(compText);
		dateLabel.setText(delegate.dateAsString(m.date));
		homeTeamLabel.setText(m.homeTeam.name);
		awayTeamLabel.setText(m.awayTeam.name);
		resultLabel.setText(m.homeScore + " - " + m.awayScore);
		setLogo(delegate, view, R.id.hometeamlogo, m.homeTeam);
		setLogo(delegate, view, R.id.awayteamlogo, m.awayTeam);
		homeTeamLabel.setTextColor(Color.BLACK);
		awayTeamLabel.setTextColor(Color.BLACK);
		resultLabel.setTextColor(Color.DKGRAY);
		dateLabel.setTextColor(Color.parseColor("#800000"));
		// A visited ground is marked as the other match lists do.
		if (m.ground != null && m.ground.visited > 0) {
			compLabel.setTextColor(Color.parseColor("#afffff"));
			compLabel.setBackgroundColor(Color.parseColor("#525e65"));
		} else {
			compLabel.setTextColor(Color.BLACK);
			compLabel.setBackgroundColor(Color.parseColor("#ececec"));
		}
		if (position%2 != 0)
			view.setBackgroundColor(Color.parseColor("#f5f5f5"));
		else
			view.setBackgroundColor(Color.WHITE);
		return view;
	}

	/**
	 * A national team shows its country's flag ("c" + country id), a club its logo.
	 */
	private static void setLogo(GroundhopperApplication delegate, View view, int viewId, Club clb) {
		if (clb.addedByUser) return;
		if (clb.nationalTeam) {
			Country ct = delegate.getNKCountry(clb.nk);
			if (ct == null) return;
			String imgName = "c" + ct.dbID;
			ImageView ivFlag = (ImageView) view.findViewById(viewId);
			int drawableId = -1;
			try {
				Class<R.drawable> res = R.drawable.class;
				Field field = res.getField(imgName);
				drawableId = field.getInt(null);
			} catch (Exception e) {
			}
			if (drawableId > -1) ivFlag.setImageResource(drawableId);
		} else {
			FetchableImageView clubLogo = (FetchableImageView) view.findViewById(viewId);
			String logoURL = "https://storage.googleapis.com/ghlogos/" + clb.dbID + ".png";
			clubLogo.setImage(logoURL);
		}
	}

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
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
}
