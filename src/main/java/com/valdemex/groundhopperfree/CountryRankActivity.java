/*
 * Shows a list whose first row opens the "number one supporter" ranking and whose other rows are
 * countries. The country rows are built from the application object's sRankCountries string and
 * sorted by name. Tapping a row opens GlobalStatsActivity at once if that ranking is already
 * cached, either on the application object or on the Country. Otherwise a blocking progress dialog
 * appears and LoadStatsTask POSTs the request in the background, then hands the body to
 * processStats on the UI thread. processStats fills the matching list, marks it loaded and opens
 * GlobalStatsActivity. loadCountryRank and rankCountry carry the target of the pending request
 * from loadGlobalStats to processStats.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryRankActivity extends Activity {
	AdView adView;
	private GroundhopperApplication delegate;
	private ArrayList<Country> cList;
	private TextView headerText;
	private ListView rankList;
	private MyAdapter mAdapter;
	/**
	 * Set by loadGlobalStats before each request and read by processStats: false sends parsed
	 * users to delegate.top50No1Supporter, true sends them to rankCountry.sRankList.
	 */
	private Boolean loadCountryRank;
	private Country rankCountry;
	/**
	 * A new dialog is created for each load and dismissed first thing in processStats, whatever
	 * the result.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.globalstats);
		delegate = (GroundhopperApplication) getApplicationContext();

		// Without an initialised application state there are no countries or user ids to work
		// with, so control goes back to UserActivity.
		if (delegate == null || !delegate.initiated) {
			Intent si = new Intent(this, UserActivity.class);
			this.startActivity(si);
			finish();
		}

		adView = (AdView) findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
		adView.loadAd(adRequest);

		rankList = (ListView) findViewById(R.id.ranklist);
		headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(getResources().getText(R.string.no1supporter));

		cList = new ArrayList<Country>();
		mAdapter = new MyAdapter();
		rankList.setAdapter(mAdapter);

		rankList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {
				CountryRankActivity.this.showRanking(position);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (delegate != null && delegate.initiated) {
			overridePendingTransition(0, 0);
			// The list is filled only while empty, so returning to this screen does not append
			// duplicates. The Country objects are shared with delegate.countries, so limits,
			// counts and cached rankings outlive this activity. For example, the entry "12:50:200"
			// gives country key "12", sRankLimit 50 and sRankCount 200.
			if (cList.size() == 0) {
				// Entries are "countryId:limit:count", separated by commas
				String[] entries = delegate.sRankCountries.split(",");
				for (String entry : entries) {
					String[] vals = entry.split(":");
					Country country = delegate.countries.get(vals[0]);
					country.sRankLimit = Integer.parseInt(vals[1]);
					country.sRankCount = Integer.parseInt(vals[2]);
					cList.add(country);
				}
				// Row positions index into this sorted list minus one, so the sort must happen
				// before any click is handled.
				Collections.sort(cList, new compareCountries());
			}
			mAdapter.notifyDataSetChanged();
		} else {
			Intent si = new Intent(this, UserActivity.class);
			this.startActivity(si);
			finish();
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
	public void onConfigurationChanged(Configuration _newConfig) {
		super.onConfigurationChanged(_newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * One more than the country count, for the fixed header row at position 0.
		 */
		public int getCount() {
			return cList.size() + 1;
		}

		public long getItemId(int position) {
			return position;
		}

		public String getItem(int position) {
			return "";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = mInflater.inflate(R.layout.usertableiconcell, parent,
					false);
			ImageView icon = (ImageView) row.findViewById(R.id.cellicon);
			TextView tv = (TextView) row.findViewById(R.id.tctext);
			row.setBackgroundColor(Color.TRANSPARENT);
			if (position == 0) {
				tv.setText(getResources().getText(R.string.no1supporter));
				Typeface face = tv.getTypeface();
				tv.setTypeface(face, Typeface.BOLD);
				icon.setVisibility(View.INVISIBLE);
			} else {
				// Maps the list position to a cList index: position 1 is index 0, because row 0 is
				// the header.
				int p = position - 1;
				Country country = cList.get(p);
				if (country != null) {
					tv.setText(country.name);
					// The flag drawable is found by field name on R.drawable. For example, dbID 12
					// looks up field c12. If no such field exists, the exception is swallowed,
					// resID stays -1 and the icon keeps its inflated image.
					String imgName = "c" + country.dbID;
					int resID = -1;
					try {
						Class<R.drawable> res = R.drawable.class;
						Field field = res.getField(imgName);
						resID = field.getInt(null);
					} catch (Exception e) {
					}
					if (resID > -1) {
						icon.setImageResource(resID);
					}
				}
				// Shading alternates on the cList index: index 0 is white, index 1 is light grey,
				// and so on.
				if (p % 2 != 0) {
					row.setBackgroundColor(Color.parseColor("#f5f5f5"));
				} else {
					row.setBackgroundColor(Color.WHITE);
				}
			}
			return row;
		}
	}

	/**
	 * Chooses between opening cached results and fetching them. Row 0 checks the application-wide
	 * flag; any other row checks the loaded flag on its Country.
	 */
	private void showRanking(int position) {
		Boolean ranksLoaded = false;
		if (position == 0) {
			ranksLoaded = delegate.no1SupporterLoaded;
		} else {
			ranksLoaded = cList.get(position - 1).sRankLoaded;
		}
		if (ranksLoaded) {
			Intent intent = new Intent(this, GlobalStatsActivity.class);
			// RANK is always 0. CID is added only for country rows, so a missing CID selects the
			// number one supporter list.
			intent.putExtra("RANK", 0);
			if (position > 0) {
				intent.putExtra("CID", cList.get(position - 1).dbID);
			}
			startActivity(intent);
		} else {
			loadGlobalStats(position);
		}
	}

	/**
	 * The dialog is not cancelable, so the screen stays blocked until processStats dismisses it,
	 * and a second tap cannot start a parallel load.
	 */
	private void loadGlobalStats(int position) {
		pd = new ProgressDialog(CountryRankActivity.this);
		pd.setMessage((String) getResources().getText(R.string.loadingstats));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		if (position == 0) {
			loadCountryRank = false;
			// Two parameters select the overall endpoint. Five parameters select the country
			// endpoint, because doInBackground decides by argument count.
			new LoadStatsTask().execute(delegate.gUserDBID, delegate.gUserSID);
		} else {
			Country country = cList.get(position - 1);
			// The limit and count are converted to strings because the task takes String varargs.
			String strLimit = "" + country.sRankLimit;
			String strMax = "" + country.sRankCount;
			loadCountryRank = true;
			rankCountry = country;
			new LoadStatsTask().execute(delegate.gUserDBID, delegate.gUserSID,
					country.dbID, strLimit, strMax);
		}
	}

	/**
	 * Called from onPostExecute, so it runs on the UI thread and may touch views and dialogs.
	 */
	private void processStats(String result) {
		pd.dismiss();
		if (result.equalsIgnoreCase("Server authentication error!")) {
			this.showMsg((String) getResources().getText(R.string.servererror));
		} else if (result.length() == 0) {
			this.showMsg((String) getResources().getText(R.string.servererror));
		} else {
			try {
				// A body of "error" from the task fails parsing here and shows the server error.
				JSONArray jsa = new JSONArray(result);
				// An empty array counts as failure. Nothing is marked loaded, so the next tap
				// retries the request.
				if (jsa.length() == 0) {
					this.showMsg((String) getResources().getText(
							R.string.servererror));
					return;
				}
				JSONObject item;
				for (int i = 0; i < jsa.length(); ++i) {
					item = jsa.getJSONObject(i);
					User user = new User(item.getString("dbid"));
					user.firstName = item.getString("fn");
					user.lastName = item.getString("ln");
					user.uid = item.getString("uid");
					user.nat = item.getString("nat");
					// The nationality code is resolved to a Country through the application
					// object.
					user.country = delegate.getNatCountry(user.nat);
					user.clubID = item.getString("clubdbid");
					// The count arrives as a string. A non-numeric value throws and falls into the
					// catch below.
					user.clubCount = Integer.parseInt(item.getString("count"));
					if (!loadCountryRank) {
						delegate.top50No1Supporter.add(user);
					} else {
						rankCountry.sRankList.add(user);
					}
				}
			} catch (Exception e) {
				this.showMsg((String) getResources().getText(R.string.servererror));
				// The list may be partly filled when parsing fails, so it is cleared. Its loaded
				// flag was never set, which means a retry starts from empty instead of appending
				// to stale entries.
				if (!loadCountryRank) delegate.top50No1Supporter.clear();
				else rankCountry.sRankList.clear();
				return;
			}
			// Marking the ranking loaded only after the whole array parses lets showRanking skip
			// the network on later taps.
			if (!loadCountryRank) {
				delegate.no1SupporterLoaded = true;
			} else {
				rankCountry.sRankLoaded = true;
				Log.v("grnd", rankCountry.name + ": "
						+ rankCountry.sRankList.size());
			}
			Intent intent = new Intent(this, GlobalStatsActivity.class);
			intent.putExtra("RANK", 0);
			if (loadCountryRank) {
				intent.putExtra("CID", rankCountry.dbID);
			}
			startActivity(intent);
		}
	}

	private class LoadStatsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... reqParams) {
			String response = "";
			Boolean countryRank = false;
			String postUrl = "https://rankserver.example/top100clbs";
			// Only the country request passes more than two parameters, so this length check picks
			// the endpoint and decides whether the country fields are sent.
			if (reqParams.length > 2) {
				countryRank = true;
				postUrl = "https://rankserver.example/topcountryclbs";
			}
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(postUrl);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				nvps.add(new BasicNameValuePair("gSID", reqParams[1]));
				nvps.add(new BasicNameValuePair("gf", "json"));
				if (countryRank) {
					nvps.add(new BasicNameValuePair("countryID", reqParams[2]));
					nvps.add(new BasicNameValuePair("limit", reqParams[3]));
					nvps.add(new BasicNameValuePair("max", reqParams[4]));
				}
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps,
						HTTP.UTF_8);
				post.setEntity(formEntity);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				// With no entity the response stays empty, which processStats reports as a server
				// error.
				if (resEntity != null) {
					response = EntityUtils.toString(resEntity);
				}
				return response;
			} catch (Exception e) {
				// Connection, timeout and read failures all collapse into this single string.
				response = "error";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			processStats(result);
		}

	}

	/**
	 * Shows msg in a small dialog that closes itself after two seconds.
	 */
	private void showMsg(String msg) {
		final Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(msg);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}

	private void delayRemoveDialog(final Dialog dialog) {
		// The Handler binds to the calling thread's looper, here the UI thread, so the dismiss
		// runs there 2000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, 2000);

	}

	/**
	 * Compares names with String.compareTo, which is case-sensitive, so "Zambia" sorts before
	 * "algeria".
	 */
	protected class compareCountries implements Comparator<Country> {
		public int compare(Country c1, Country c2) {
			return c1.name.compareTo(c2.name);
		}
	}

}
