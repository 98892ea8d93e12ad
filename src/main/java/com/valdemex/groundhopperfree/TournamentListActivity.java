/*
 * Shows the editions of the tournament picked by the int extra "WC", using one of the
 * application's lists so that fetched editions outlive this screen. onCreate binds the adapter to
 * that list, and onResume sets the header and either starts LoadEditionsTask or just refreshes the
 * rows. The task posts the session ids and the index to the server off the main thread, and
 * processEditions parses the reply into the same list before notifying the adapter. Both lifecycle
 * methods send the user to UserActivity when the application is not initiated.
 */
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Tournament;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The editions of one national team tournament (extra "WC" 0-6, the row order of
 * TournamentsActivity), newest first, with year and host. The editions come from the server once
 * and are kept in the application's list for that tournament. A tap opens the edition's matches,
 * or the pro message for an edition before the year limit.
 */
public class TournamentListActivity extends Activity {

	/**
	 * The application object, which holds the tournament lists, the session ids, yearLimit and
	 * selectedTournament shared with the other screens.
	 */
	private GroundhopperApplication delegate;
	private ListView yearList;
	private MyAdapter mAdapter;
	private TextView headerText;
	private ProgressDialog pd;
	/**
	 * Stays 0 without extras, which selects the FIFA list and name through the default branches.
	 */
	private int wc = 0;
	/**
	 * The same list object the application holds, so clearing or adding to it here changes the
	 * application's list.
	 */
	private ArrayList<Tournament> editions;
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yearpicker);
		delegate = (GroundhopperApplication)getApplicationContext();
		// The return keeps onCreate from reaching the adapter and lists when the application has
		// not been initiated.
		if (delegate == null || !delegate.initiated) {
			Intent k = new Intent(this, UserActivity.class);
			startActivity(k);
			finish();
			return;
		}

		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
		adView.loadAd(adRequest);

		Bundle extras = getIntent().getExtras();
		// Bundle.getInt gives 0 for a missing key, and any value outside 1 to 6 falls to the
		// default case.
		if (extras != null) wc = extras.getInt("WC");
		// Must be set before the adapter exists, because getCount reads editions.
		editions = tournamentList(wc);

		headerText = (TextView)findViewById(R.id.headerText);
		yearList = (ListView)findViewById(R.id.yearlist);
		mAdapter = new MyAdapter();
		yearList.setAdapter(mAdapter);
		yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Editions before the limit are only available in the pro version, as in
				// YearPickerActivity.
				if (editions.get(position).year < delegate.yearLimit) {
					Intent k = new Intent(TournamentListActivity.this, ProMessageActivity.class);
					k.putExtra("YEAR", 1);
					k.putExtra("LIMIT", delegate.yearLimit);
					startActivity(k);
					return;
				}
				delegate.selectedTournament = editions.get(position);
				Intent k = new Intent(TournamentListActivity.this, TournamentMatchActivity.class);
				startActivity(k);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// This check is repeated because headerText and mAdapter are only set when onCreate got
		// past its own check.
		if (delegate == null || !delegate.initiated) {
			Intent k = new Intent(this, UserActivity.class);
			startActivity(k);
			finish();
			return;
		}
		overridePendingTransition(0, 0);
		headerText.setText(tournamentName(wc));
		// The editions are fetched only while the application's list is still empty.
		if (editions.size() == 0) {
			// A reply with no usable records leaves the list empty, so every later resume requests
			// the editions again.
			loadEditions();
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * The application's list for the row index of TournamentsActivity.
	 */
	private ArrayList<Tournament> tournamentList(int i) {
		// For example, 3 gives afcAsianCup, while 0 or 9 gives fifaVM.
		switch (i) {
			case 1: return delegate.uefaEM;
			case 2: return delegate.copaAmerica;
			case 3: return delegate.afcAsianCup;
			case 4: return delegate.africaCup;
			case 5: return delegate.concacafGold;
			case 6: return delegate.fifaCWC;
			default: return delegate.fifaVM;
		}
	}

	private String tournamentName(int i) {
		switch (i) {
			case 1: return (String)getResources().getText(R.string.uefaem);
			case 2: return "Copa Am\u00e9rica";
			case 3: return "AFC Asian Cup";
			case 4: return "Africa Cup of Nations";
			case 5: return "CONCACAF Gold Cup";
			case 6: return (String)getResources().getText(R.string.fifacwc);
			default: return (String)getResources().getText(R.string.fifawc);
		}
	}

	private void loadEditions() {
		pd = new ProgressDialog(this);
		pd.setMessage((String)getResources().getText(R.string.loading));
		pd.setIndeterminate(true);
		// The dialog cannot be cancelled, so it stays until processEditions dismisses it.
		pd.setCancelable(false);
		pd.show();
		// The order of these arguments must match reqParams[0] to [2] in doInBackground.
		new LoadEditionsTask().execute(delegate.gUserDBID, delegate.gUserSID, Integer.toString(wc));
	}

	/**
	 * The reply holds one edition per record, records separated by "@@":
	 * name|year|hostCountryID|secondHostCountryID (the last may be empty).
	 */
	private void processEditions(String responseString) {
		pd.dismiss();
		// A reply containing "error" anywhere counts as a failure and leaves the current list
		// untouched.
		if (responseString.indexOf("error") != -1) {
			showMsg((String)getResources().getText(R.string.servererror));
			return;
		}
		// Clearing first makes a reload replace the editions instead of appending duplicates.
		editions.clear();
		String[] recs = responseString.split("@@");
		for (String rec : recs) {
			// The limit of -1 keeps trailing empty fields: "N|Y|H|" splits into four fields with
			// an empty second host, where a plain split would give three and the record would be
			// skipped.
			String[] f = rec.split("\\|", -1);
			if (f.length < 4) continue;
			try {
				Tournament t = new Tournament(f[0]);
				// A year that is not a number drops only that record. No sorting is done here, so
				// rows keep the reply's order.
				t.year = Integer.parseInt(f[1]);
				t.countryID = f[2];
				t.country2 = f[3];
				editions.add(t);
			} catch (NumberFormatException e) {
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private class LoadEditionsTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			// Runs on a worker thread, and the reply string is passed to onPostExecute.
			return delegate.post("https://api.example/tournaments", "gUserDBID", reqParams[0], "gSID", reqParams[1],
					"wc", reqParams[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, where the dialog and adapter may be touched.
			processEditions(result);
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter() { mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); }
		public int getCount() { return editions.size(); }
		public String getItem(int position) { return ""; }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = mInflater.inflate(R.layout.usertableiconcell, parent, false);
			Tournament t = editions.get(position);

			// "2002  South Korea / Japan": the year, then the host and any second host.
			String s = t.year + "  ";
			Country host = delegate.countries.get(t.countryID);
			if (host != null) s += host.name;
			Country host2 = delegate.countries.get(t.country2);
			if (host2 != null) s += " / " + host2.name;
			TextView lab = (TextView)mView.findViewById(R.id.tctext);
			lab.setText(s);
			lab.setTextColor(Color.DKGRAY);

			// The host's flag, the drawable named "c" + country id.
			if (host != null) {
				ImageView icon = (ImageView)mView.findViewById(R.id.cellicon);
				// The drawable field is looked up by name through reflection; a missing field
				// throws, is caught, and leaves drawableId at -1, so the icon keeps the layout's
				// image.
				String imgName = "c" + host.dbID;
				int drawableId = -1;
				try {
					Class<R.drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					drawableId = field.getInt(null);
				} catch (Exception e) {
				}
				if (drawableId > -1) icon.setImageResource(drawableId);
			}

			// Odd positions get a light grey background and even positions white, giving striped
			// rows.
			if (position%2 != 0) {
				mView.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				mView.setBackgroundColor(Color.WHITE);
			}
			return mView;
		}
	}

	private void showMsg(String s) {
		final Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		// The message dialog closes itself after two seconds.
		delayRemoveDialog(mDialog);
	}

	private void delayRemoveDialog(final Dialog d) {
		// A Handler created on the main thread posts the dismissal back to that thread after 2000
		// ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
}
