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
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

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
	private Boolean clubSearch = false;
	private String searchedFor = "";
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
		matches = new ArrayList<Match>();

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
				Match m = matches.get(position);
				if (m.ground == null) return;
				openMatch(m);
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
	private Match ownVisit(Match m) {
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

	private void openMatch(Match m) {
		Match own = ownVisit(m);
		delegate.newVisit = false;
		delegate.editPreviousVisit = false;
		Intent intent = new Intent(MatchSearchActivity.this, MatchViewActivity.class);
		intent.putExtra("PK", 0);
		if (own != null) {
			delegate.selectedMatch = own;
			intent.putExtra("EK", 1);
		} else {
			delegate.selectedMatch = m;
			intent.putExtra("EK", 0);
		}
		delegate.selectedGround = delegate.selectedMatch.ground;
		startActivity(intent);
	}

	private void search(String id) {
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.dbsearchpd));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		String groundID = clubSearch ? "" : id;
		String clubID = clubSearch ? id : "";
		new SearchTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.searchYear, groundID, clubID);
	}

	/**
	 * Records are separated by "@@"; each is
	 * matchID|yyyyMMdd|homeTeam|awayTeam|homeScore|awayScore|groundID|groundName|stage|competition|info,
	 * a team being a club id or "n" + national team key. Matches whose teams or ground the app
	 * does not know are left out.
	 */
	private void processSearch(String responseString) {
		pd.dismiss();
		matches.clear();
		if (responseString.indexOf("error") != -1) {
			showMsg((String) getResources().getText(R.string.servererror));
			mAdapter.notifyDataSetChanged();
			return;
		}
		String[] recs = responseString.split("@@");
		for (String rec : recs) {
			String[] f = rec.split("\\|", -1);
			if (f.length < 11) continue;
			try {
				Match m = new Match(new Date(delegate.dbStringAsMS(f[1])));
				m.matchDBID = f[0];
				m.homeTeam = team(f[2]);
				m.awayTeam = team(f[3]);
				m.ground = delegate.grounds.get(f[6]);
				if (m.homeTeam == null || m.awayTeam == null || m.ground == null) continue;
				m.homeScore = Integer.parseInt(f[4]);
				m.awayScore = Integer.parseInt(f[5]);
				m.groundID = f[6];
				m.tournamentStage = Integer.parseInt(f[8]);
				m.competition = f[9];
				m.info = f[10];
				matches.add(m);
			} catch (Exception e) {
			}
		}
		if (matches.size() == 0 && clubSearch) {
			showMsg((String) getResources().getText(R.string.nomatches));
		}
		mAdapter.notifyDataSetChanged();
	}

	private Club team(String key) {
		if (key.startsWith("n")) return delegate.nationalTeams.get(key);
		return delegate.clubs.get(key);
	}

	private class SearchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://matchserver.example/matchsearch";
				HttpPost post = new HttpPost(postURL);
				post.setHeader("User-Agent", delegate.UAString);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("year", reqParams[2]));
				if (reqParams[3].length() > 0) params.add(new BasicNameValuePair("groundID", reqParams[3]));
				if (reqParams[4].length() > 0) params.add(new BasicNameValuePair("clubID", reqParams[4]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				responseString = "error";
			}
			return responseString;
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

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.matchlogocell, parent, false);
			TextView compLabel = (TextView) view.findViewById(R.id.matchcomplabel);
			TextView dateLabel = (TextView) view.findViewById(R.id.matchdatelabel);
			TextView homeTeamLabel = (TextView) view.findViewById(R.id.hometeamlabel);
			TextView awayTeamLabel = (TextView) view.findViewById(R.id.awayteamlabel);
			TextView resultLabel = (TextView) view.findViewById(R.id.scorelabel);
			Match m = matches.get(position);
			// A club's matches are at different grounds, so the ground is named; at one ground the
			// competition is.
			if (clubSearch) {
				compLabel.setText(m.ground.name);
			} else {
				compLabel.setText(delegate.localizeComp(m.competition));
			}
			dateLabel.setText(delegate.dateAsString(m.date));
			homeTeamLabel.setText(m.homeTeam.name);
			awayTeamLabel.setText(m.awayTeam.name);
			resultLabel.setText(m.homeScore + " - " + m.awayScore);
			setLogo(view, R.id.hometeamlogo, m.homeTeam);
			setLogo(view, R.id.awayteamlogo, m.awayTeam);
			homeTeamLabel.setTextColor(Color.BLACK);
			awayTeamLabel.setTextColor(Color.BLACK);
			resultLabel.setTextColor(Color.DKGRAY);
			dateLabel.setTextColor(Color.parseColor("#800000"));
			if (m.ground.visited > 0) {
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
		private void setLogo(View view, int viewId, Club clb) {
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
