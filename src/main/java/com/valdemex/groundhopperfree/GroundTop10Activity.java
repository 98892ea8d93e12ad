package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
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
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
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

/**
 * The top groundhoppers of delegate.selectedGround: the users with the most visits there, most
 * first. The list is fetched once per ground and kept in Ground.top10. Tapping another user opens
 * that user's profile.
 */
public class GroundTop10Activity extends Activity {

	private GroundhopperApplication delegate;
	private ListView rankList;
	private TextView headerText;
	private TextView infoLabel;
	private MyAdapter mAdapter;
	private ArrayList<User> users;
	private ProgressDialog pd;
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
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("179C4372325E543AFFB8D41FC427A589").build();
		adView.loadAd(adRequest);

		headerText = (TextView)findViewById(R.id.headerText);
		infoLabel = (TextView)findViewById(R.id.infolabel);
		rankList = (ListView)findViewById(R.id.ranklist);
		users = new ArrayList<User>();
		mAdapter = new MyAdapter();
		rankList.setAdapter(mAdapter);
		rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User u = users.get(position);
				// The own row opens nothing.
				if (!u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
					delegate.selectedUserID = u.DBID;
					Friend f = delegate.userIsFriend(u.DBID);
					if (f != null) delegate.selectedFriend = f;
					Intent intent = new Intent(GroundTop10Activity.this, OtherUserActivity.class);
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
			Ground g = delegate.selectedGround;
			headerText.setText(getResources().getText(R.string.topgroundhoppers) + ": " + g.name);
			if (g.top10Loaded) {
				showList();
			} else {
				infoLabel.setText("");
				pd = new ProgressDialog(this);
				pd.setMessage((String)getResources().getText(R.string.loading));
				pd.setIndeterminate(true);
				pd.setCancelable(true);
				pd.show();
				new LoadTop10Task().execute(delegate.gUserDBID, delegate.gUserSID, g.dbID);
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
		Ground g = delegate.selectedGround;
		users.clear();
		if (g.top10 != null) users.addAll(g.top10);
		if (users.size() == 0) infoLabel.setText(getResources().getText(R.string.nogroundhoppers));
		else infoLabel.setText("");
		mAdapter.notifyDataSetChanged();
	}

	private class LoadTop10Task extends AsyncTask<String, Void, String> {
		private Ground ground = delegate.selectedGround;

		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				String postURL = "http://groundapp.example/groundtop10";
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("groundID", reqParams[2]));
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
			processTop10(ground, result);
		}
	}

	/**
	 * The reply is a JSON array, most visits first, of
	 * {"dbid","fn","ln","uid","fbid","nat","c" (visits),"inv","pp"}. Anything else (an
	 * authentication error, no connection) shows the server error and leaves the ground unloaded,
	 * so the next visit asks again.
	 */
	private void processTop10(Ground g, String result) {
		if (pd != null) pd.dismiss();
		try {
			JSONArray jsa = new JSONArray(result);
			ArrayList<User> list = new ArrayList<User>();
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject item = jsa.getJSONObject(i);
				User u = new User(item.getString("dbid"));
				u.firstName = item.getString("fn");
				u.lastName = item.getString("ln");
				u.uid = item.getString("uid");
				u.facebookID = item.getString("fbid");
				u.nat = item.getString("nat");
				u.country = delegate.getNatCountry(u.nat);
				u.matches = Integer.parseInt(item.getString("c"));
				u.invisible = item.getString("inv").equals("1");
				u.hasProfilePicture = item.getString("pp").equals("1");
				list.add(u);
			}
			g.top10 = new ArrayList<User>();
			for (User u : list) g.addTop10(u);
			// An empty list is loaded too: nobody has been there.
			g.top10Loaded = true;
		} catch (Exception e) {
			infoLabel.setText(getResources().getText(R.string.servererror));
			return;
		}
		if (g == delegate.selectedGround) showList();
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return users.size();
		}

		public String getItem(int position) {
			return users.get(position).firstName;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = mInflater.inflate(R.layout.rankcell1, parent, false);
			User u = users.get(position);
			TextView rankLabel = (TextView)row.findViewById(R.id.ranklabel);
			ImageView flagIcon = (ImageView)row.findViewById(R.id.flagicon);
			TextView nameLabel = (TextView)row.findViewById(R.id.namelabel);
			TextView numberLabel = (TextView)row.findViewById(R.id.numberlabel);
			// Equal counts share a rank: 5, 5, 3 are ranked 1, 1, 3.
			int rank = position + 1;
			while (rank > 1 && users.get(rank - 2).matches == u.matches) rank--;
			rankLabel.setText(rank + ".");
			nameLabel.setText(delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName));
			numberLabel.setText("" + u.matches);
			Country ct = u.country;
			if (ct != null) {
				String imgName = "c" + ct.dbID;
				int resID = -1;
				try {
					Class<R.drawable> res = R.drawable.class;
					Field field = res.getField(imgName);
					resID = field.getInt(null);
				} catch (Exception e) {
				}
				if (resID > -1) {
					flagIcon.setImageResource(resID);
				}
			}
			rankLabel.setTextColor(Color.DKGRAY);
			nameLabel.setTextColor(Color.parseColor("#000000"));
			numberLabel.setTextColor(Color.DKGRAY);
			if (position % 2 != 0) {
				row.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
			if (u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
				row.setBackgroundColor(Color.parseColor("#afffff"));
			}
			return row;
		}
	}
}
