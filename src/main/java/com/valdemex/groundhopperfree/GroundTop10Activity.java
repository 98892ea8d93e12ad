/*
 * Shows a ranked list of the users with the most visits to the selected ground. onResume uses the
 * list already cached on the Ground, or starts LoadTop10Task; its reply goes through processTop10
 * and parseTop10 into Ground.top10, and showList copies that into the users list the adapter
 * reads. parseTop10 and Top10Adapter are static and package-visible, so another top-10 screen can
 * use the same parsing and rows. Tapping a row goes through the application object:
 * selectedUserID, and selectedFriend if the user is a friend, are set before OtherUserActivity
 * opens.
 */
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
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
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
	private Top10Adapter mAdapter;
	/**
	 * The same list instance that Top10Adapter holds. showList clears and refills it in place, so
	 * the adapter never needs a new list.
	 */
	private ArrayList<User> users;
	private ProgressDialog pd;
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.top10);
		delegate = (GroundhopperApplication)getApplicationContext();
		// Sends the user to UserActivity when the application state is not ready.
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
		mAdapter = new Top10Adapter(this, delegate, users);
		rankList.setAdapter(mAdapter);
		// The adapter also handles row taps, so it needs the context and delegate it was given.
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
			// Turns off the transition animation when this screen comes to the front.
			overridePendingTransition(0, 0);
			Ground g = delegate.selectedGround;
			headerText.setText(getResources().getText(R.string.topgroundhoppers) + ": " + g.name);
			// The ground's top10Loaded flag works as a cache: a ground that has already loaded
			// shows at once, without a request.
			if (g.top10Loaded) {
				showList();
			} else {
				infoLabel.setText("");
				pd = new ProgressDialog(this);
				pd.setMessage((String)getResources().getText(R.string.loading));
				pd.setIndeterminate(true);
				// Cancelling only hides the dialog; the task still runs, and processTop10 still
				// handles its reply.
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
		// A null top10 counts as empty, which shows the "no groundhoppers" message.
		if (g.top10 != null) users.addAll(g.top10);
		if (users.size() == 0) infoLabel.setText(getResources().getText(R.string.nogroundhoppers));
		else infoLabel.setText("");
		mAdapter.notifyDataSetChanged();
	}

	private class LoadTop10Task extends AsyncTask<String, Void, String> {
		/**
		 * The ground is captured when the task is built in onResume, so the reply is stored on the
		 * ground it was asked for, even if selectedGround changes in the meantime.
		 */
		private Ground ground = delegate.selectedGround;

		@Override
		protected String doInBackground(String... reqParams) {
			return delegate.post("https://groundapp.example/groundtop10", "gUserDBID", reqParams[0], "gSID",
					reqParams[1], "groundID", reqParams[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			processTop10(ground, result);
		}
	}

	/**
	 * The reply is the list of parseTop10. Anything else (an authentication error, no connection)
	 * shows the server error and leaves the ground unloaded, so the next visit asks again.
	 */
	private void processTop10(Ground g, String result) {
		// pd may be null if no dialog was ever shown.
		if (pd != null) pd.dismiss();
		try {
			// The reply is parsed fully before g.top10 is replaced, so a reply that fails to parse
			// leaves the old list and the unloaded flag as they were.
			ArrayList<User> list = parseTop10(delegate, result);
			g.top10 = new ArrayList<User>();
			for (User u : list) g.addTop10(u);
			// An empty list is loaded too: nobody has been there.
			g.top10Loaded = true;
		} catch (Exception e) {
			infoLabel.setText(getResources().getText(R.string.servererror));
			return;
		}
		// The list is drawn only if the user is still looking at the same ground; otherwise the
		// data is just kept on its Ground.
		if (g == delegate.selectedGround) showList();
	}

	/**
	 * A top-10 reply (this screen's and ClubTop10Activity's): a JSON array, most first, of
	 * {"dbid","fn","ln","uid","fbid","nat","c" (the count: visits, or times the club was seen),
	 * "inv","pp"}.
	 */
	static ArrayList<User> parseTop10(GroundhopperApplication delegate, String result) throws JSONException {
		// Anything that is not a JSON array throws JSONException. A missing key in any record also
		// throws, so the whole reply is rejected.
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
			// A count that is not a number throws NumberFormatException, not JSONException;
			// processTop10 catches every Exception, so it is handled the same way.
			u.matches = Integer.parseInt(item.getString("c"));
			// Only the string "1" counts as true; any other value means false.
			u.invisible = item.getString("inv").equals("1");
			u.hasProfilePicture = item.getString("pp").equals("1");
			list.add(u);
		}
		return list;
	}

	/**
	 * The rows of a top-10 list (this screen's and ClubTop10Activity's): rank, flag, name and
	 * count; the user's own row is highlighted.
	 */
	static class Top10Adapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context context;
		private GroundhopperApplication delegate;
		private ArrayList<User> users;
		private LayoutInflater mInflater;

		Top10Adapter(Context context, GroundhopperApplication delegate, ArrayList<User> users) {
			this.context = context;
			this.delegate = delegate;
			this.users = users;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/** A tap on another user's row opens that user; the own row opens nothing. */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			User u = users.get(position);
			// The user ids are compared ignoring case.
			if (!u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
				delegate.selectedUserID = u.DBID;
				Friend f = delegate.userIsFriend(u.DBID);
				// selectedFriend is set only for friends; for anyone else it keeps its previous
				// value.
				if (f != null) delegate.selectedFriend = f;
				context.startActivity(new Intent(context, OtherUserActivity.class));
			}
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
			// The rank walks back while the row before has the same count; this relies on the list
			// being sorted by count, most first. Example with counts 7, 5, 5, 5: the fourth row
			// starts at 4, then steps back through 3 to 2 and stops at the 7, so it is shown as 2.
			rankLabel.setText(rank + ".");
			nameLabel.setText(delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName));
			numberLabel.setText("" + u.matches);
			// Users with no known country get no flag.
			if (u.country != null) ConfedActivity.setFlag(flagIcon, u.country);
			rankLabel.setTextColor(Color.DKGRAY);
			nameLabel.setTextColor(Color.parseColor("#000000"));
			numberLabel.setTextColor(Color.DKGRAY);
			if (position % 2 != 0) {
				row.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
			// The user's own row is tinted last, so this colour replaces the stripe colour.
			if (u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
				row.setBackgroundColor(Color.parseColor("#afffff"));
			}
			return row;
		}
	}
}
