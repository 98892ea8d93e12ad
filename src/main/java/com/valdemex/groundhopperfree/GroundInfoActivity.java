/*
 * Shows details of the ground held in delegate.selectedGround: a header with its name and visit
 * count, its address and capacity, the clubs playing there, and a three-row menu for map,
 * Wikipedia and driving directions. onResume fills the header from the ground and the OG extra. It
 * then calls getExtraInfo, which either uses already loaded data or posts a request through
 * GetExtraInfoTask under a progress dialog. processInfo parses the reply into the ground's address
 * and Wikipedia URL and refreshes the menu. Both adapters read selectedGround directly, and taps
 * write selectedClub or map flags into the application object before starting other activities.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.WikipediaActivity;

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

public class GroundInfoActivity extends Activity {


    AdView adView;
    private ListView mTable;
    private ListView clbTable;
    private GroundhopperApplication delegate;
    /**
     * Progress dialog shown while extra info loads. getExtraInfo also checks it to avoid starting
     * a second request.
     */
    private ProgressDialog pd;
    /**
     * True when the ground is the current user's. False takes the visit count from selectedFriend
     * and opens the map in friend mode.
     */
    private Boolean ownGround;
    private MyAdapter mAdapter;
    private ClubInfoAdapter ciAdapter;
    private TextView addressLabel;
    private TextView capacityLabel;
    private LinearLayout groundHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.groundinfo);

        delegate = (GroundhopperApplication)getApplicationContext();
        if (delegate == null || !delegate.initiated) {
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
            // Returning here skips view setup, since the activity is already finishing.
            return;
        }

        groundHeader = (LinearLayout)findViewById(R.id.toppstripe);
        addressLabel = (TextView)findViewById(R.id.addresslabel);
        capacityLabel = (TextView)findViewById(R.id.capacitylabel);

        // Main table
        mTable = (ListView)findViewById(R.id.mTable);
        clbTable = (ListView)findViewById(R.id.clbTable);
        ciAdapter = new ClubInfoAdapter();
        clbTable.setAdapter(ciAdapter);

        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
        adView.loadAd(adRequest);

        mAdapter = new MyAdapter();
        mTable.setAdapter(mAdapter);

        // List selection
        mTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the three rows drawn by MyAdapter.
                switch (position) {
                    case 0:    // Open in map
                        showMap();
                        break;
                    case 1:    // Wikipedia
                        // The Wikipedia row does nothing while the URL is empty; MyAdapter shows
                        // it greyed out.
                        if (delegate.selectedGround.wikipediaURL.length() != 0) {
                            showWikipedia();
                        }
                        break;
                    case 2:    // Driving directions
                        drivingDirections();
                        break;
                }
            }
        });

        // List selection
        clbTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Ground g = delegate.selectedGround;
                // The position indexes g.clubs, the same list ClubInfoAdapter draws from.
                Club c = g.clubs.get(position);
                delegate.selectedClub = c;
                Intent intent = new Intent(GroundInfoActivity.this, ClubActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        if ((delegate != null) && delegate.initiated) {
            Ground g = delegate.selectedGround;

            // Without extras the ground counts as the user's own. With extras, Bundle.getInt
            // returns 0 for a missing OG key, so only OG equal to 1 keeps it true.
            ownGround = true;     // own users ground

            // Check extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int value = extras.getInt("OG");
                ownGround = (value == 1);
            }

            // Toppen
            TextView tvName = (TextView)findViewById(R.id.groundheadername);
            // The font shrinks for long names: more than 30 characters gives 14, more than 25
            // gives 16, more than 20 gives 18, and shorter names keep the layout size. A 27
            // character name gets 16.
            if (g.name.length() > 30) {
                tvName.setTextSize(14);
            } else if (g.name.length() > 25) {
                tvName.setTextSize(16);
            } else if (g.name.length() > 20) {
                tvName.setTextSize(18);
            }
            tvName.setText(g.name);

            TextView tvVisit = (TextView)findViewById(R.id.groundheadervisits);
            tvVisit.setText("" + g.visited);

            int numberOfVisits;
            if (ownGround) {
                numberOfVisits = g.visited;
            } else {
                // A friend's ground shows how often that friend visited it, which needs
                // delegate.selectedFriend to be set.
                numberOfVisits = delegate.selectedFriend.timesVisited(delegate.selectedGround);
            }
            tvVisit.setText("" + numberOfVisits);



            // A visited ground gets the night stripe with light text; an unvisited one gets the
            // day stripe with dark text.
            if (numberOfVisits > 0) {
                Drawable bg = getResources().getDrawable(R.drawable.toppstripe_natt_640x80);
                groundHeader.setBackgroundDrawable(bg);
                tvName.setTextColor(Color.parseColor("#afffff"));
                tvVisit.setTextColor(Color.parseColor("#afffff"));
            } else {
                Drawable bg = getResources().getDrawable(R.drawable.toppstripe_dag_640x80);
                groundHeader.setBackgroundDrawable(bg);
                tvName.setTextColor(Color.parseColor("#262525"));
                tvVisit.setTextColor(Color.parseColor("#262525"));
            }


            // Address
            addressLabel.setText(g.address);
            String cap = (String)getResources().getText(R.string.capacity);
            // The capacity is shown after the localised capacity label and a space.
            capacityLabel.setText(cap + " " + g.capacity);

            // Redraws the club list, since selectedGround may have changed since the last resume.
            ciAdapter.notifyDataSetChanged();

            // Runs after the address label is filled, so a fetched address replaces the stored
            // one.
            getExtraInfo();

        } else {
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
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


    private void drivingDirections()
    {
        String uri;
        Ground g = delegate.selectedGround;
        // The destination is written as latitude,longitude. Without a location fix, start stays
        // empty and the map service is given no start point.
        String dest = g.latitude +"," +g.longitude;
        String start = "";
        if (delegate.gotLocation) {
            start = delegate.myLocation.getLatitude() +"," +delegate.myLocation.getLongitude();
        }
        uri = "http://maps.google.com/maps?saddr=" +start +"&daddr=" +dest;
        // ACTION_VIEW hands the URI to whichever installed app can show it.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    private void showMap()
    {
        // Map mode flags read by MapViewActivity: not a country map, friend mode when the ground
        // is not the user's own, centred on the ground's country, with the map marked for update.
        delegate.countryMap = false;
        if (ownGround) {
            delegate.friendMap = false;
        } else {
            delegate.friendMap = true;
        }
        delegate.selectedCountry = delegate.selectedGround.pCountry;
        delegate.updatemap = true;
        delegate.userMap = false;

        Intent intent = new Intent(this, MapViewActivity.class);
        intent.putExtra("groundinfo", 1);
        intent.putExtra("isSelf", 1);
        startActivity(intent);
    }

    private void showWikipedia()
    {
        Intent intent = new Intent(this, WikipediaActivity.class);
        startActivity(intent);
    }


    private void getExtraInfo()
    {

        // Extra info is fetched once per Ground object; processInfo sets the flag on success.
        if (delegate.selectedGround.gotExtraInfo)
        {
            ciAdapter.notifyDataSetChanged();
        } else if (pd == null || !pd.isShowing()) {
            // The dialog cannot be cancelled. It is dismissed only in processInfo, and the task
            // always returns a string, so onPostExecute always reaches it. While it shows, a resume
            // starts no second request.
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            // The argument order (user DBID, session ID, ground dbID) must match reqParams[0] to
            // [2] in doInBackground.
            new GetExtraInfoTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.selectedGround.dbID);
        }
    }

    private void processInfo(String result)
    {
        // pd is always set here, because the only caller is the task started right after the
        // dialog is created.
        pd.dismiss();

        // On an authentication error or a failed request ("error"), gotExtraInfo stays false, so
        // the next resume requests the info again. Every other response is parsed as ground data.
        if (result.equalsIgnoreCase("Server authentication error!") || result.equals("error")) {
            delegate.selectedGround.gotExtraInfo = false;
        } else {

            if (delegate.selectedGround != null) {
                // The reply is split on a literal pipe. "A|B" sets address A and URL B. "A" alone
                // sets only the address and keeps the previous wikipediaURL, and so does a reply
                // with more than one pipe. An empty reply sets an empty address.
                String[] spl = result.split("\\|");
                delegate.selectedGround.address = spl[0];
                if (spl.length == 2) {
                    delegate.selectedGround.wikipediaURL = spl[1];
                }
                delegate.selectedGround.gotExtraInfo = true;
                addressLabel.setText(delegate.selectedGround.address);
                // Redraws the menu so the Wikipedia row reflects the new URL.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /*****************************************************************************
     * ClubInfoAdapter
     *****************************************************************************
     */
    private class ClubInfoAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ClubInfoAdapter() {
            mInflater = (LayoutInflater)GroundInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            Ground g = delegate.selectedGround;
            // Grounds flagged other list no clubs.
            return g.other ? 0 : g.clubs.size();
        }
        public String getItem(int position) {
            return "";
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Ground g = delegate.selectedGround;
            Club c = g.clubs.get(position);

            // No cache
            View row = mInflater.inflate(R.layout.clubinfocell, parent, false);
            row.setBackgroundColor(Color.TRANSPARENT);
            FetchableImageView clubLogo = (FetchableImageView)row.findViewById(R.id.clblogo);
            String logoURL = "https://logos.example/" +c.dbID +".png";
            // The default logo stays in place when the remote logo cannot be loaded.
            Drawable def = getResources().getDrawable(R.drawable.defaultclublogo);
            clubLogo.setImage(logoURL, def);
            TextView clbName = (TextView)row.findViewById(R.id.clbname);
            TextView lgName = (TextView)row.findViewById(R.id.clbleague);
            clbName.setText(c.name);

            if (c.pLeague != null) {
                // Only leagues below level 40 show their name; otherwise the league label keeps
                // its layout text.
                if (c.pLeague.level < 40) {
                    lgName.setText(c.pLeague.name);
                }
            }

            return row;
        }
    }

    /*****************************************************************************
     * GetExtraInfoTask
     *****************************************************************************
     */
    private class GetExtraInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... reqParams) {
            // Stays empty when the response has no entity, and processInfo then parses it as an
            // empty address.
            String responseString = "";
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connection and socket read timeouts are both 30 seconds.
                int timeOut = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                String postURL = "https://stats-server.example/extrainfo";
                HttpPost post = new HttpPost(postURL);

                // Request parameters and other properties.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
                params.add(new BasicNameValuePair("gSID", reqParams[1]));
                params.add(new BasicNameValuePair("groundID", reqParams[2]));

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                post.setEntity(ent);

                // Execute the POST request
                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();

                // Read the server response and return it
                if (resEntity != null) {
                    responseString = EntityUtils.toString(resEntity);
                }
            } catch (Exception e) {
                // Any exception, including a timeout, becomes "error", which processInfo treats as
                // a failed request.
                responseString = "error";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so processInfo may update views and dismiss the
            // dialog.
            processInfo(result);
        }
    }


    /*****************************************************************************
     * mAdapter
     *****************************************************************************
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)GroundInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            // Fixed menu of map, Wikipedia and directions.
            return 3;
        }
        public String getItem(int position) {
            return "";
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = mInflater.inflate(R.layout.pickercell, parent, false);
            row.setBackgroundColor(Color.TRANSPARENT);
            TextView label = (TextView)row.findViewById(R.id.textlabel);
            ImageView arrow = (ImageView)row.findViewById(R.id.arrow);

            switch (position) {
                case 0:
                    label.setText(getResources().getText(R.string.map));
                    break;
                case 1:
                    label.setText("Wikipedia");
                    break;
                case 2:
                    label.setText(getResources().getText(R.string.directions));
                    break;
            }
            // The Wikipedia row is greyed and its arrow hidden while the ground has no URL.
            if ((position == 1) && (delegate.selectedGround.wikipediaURL.length() == 0)) {
                label.setTextColor(Color.GRAY);
                arrow.setVisibility(View.INVISIBLE);
            } else {
                label.setTextColor(Color.parseColor("#000000"));
                arrow.setVisibility(View.VISIBLE);
            }

            return row;
        }


    }


}
