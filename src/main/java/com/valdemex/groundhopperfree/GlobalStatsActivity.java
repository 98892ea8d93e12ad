/*
 * Shows a ranked list of users for one of four statistics held by the application object. Ranks
 * allow ties, and the current user's row is highlighted. onResume reads the RANK and optional CID
 * extras and sets the header. It then calls prepareData, which rebuilds the shared cells list from
 * the matching delegate list, and notifyDataSetChanged makes MyAdapter redraw it. MyAdapter picks
 * its row layout from selectedStat and rankCountry, so both must be set before prepareData and the
 * adapter run. Tapping another user's row stores that user in the application object and opens
 * OtherUserActivity.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GlobalStatsActivity extends Activity {



    private ListView rankList;
    private TextView headerText;
    private GroundhopperApplication delegate;
    /**
     * Index of the shown statistic: 0 is No 1 supporters by club count, 1 grounds, 2 matches and 3
     * countries. It picks the source list in prepareData, the header text in onResume and the row
     * layout in getView.
     */
    private int selectedStat;
    private MyAdapter mAdapter;
    /**
     * Rows built by prepareData and read by both the adapter and the click listener, so a list
     * position is also an index into this list.
     */
    private ArrayList<ListCell> cells;
    /**
     * Country whose No 1 supporter list is shown, with null meaning the global list. It is set
     * from the CID extra in onResume and only consulted while selectedStat is 0.
     */
    private Country rankCountry;
    AdView adView;
    /**
     * Ranking state carried from one loop pass to the next in prepareData, together with
     * currentRank below.
     */
    private int previousValue;
    private int currentRank;
    private int selfRow = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.globalstats);

        delegate = (GroundhopperApplication)getApplicationContext();
        // Without an initialised application object there is no data to rank, so the user is sent
        // to UserActivity and this activity finishes.
        if (delegate == null || !delegate.initiated) {
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
        }

        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
        adView.loadAd(adRequest);


        rankList = (ListView)findViewById(R.id.ranklist);
        headerText = (TextView)findViewById(R.id.headerText);

        // Starts at the No 1 supporter statistic until onResume reads the RANK extra.
        selectedStat = 0;
        cells = new ArrayList<ListCell>();
        mAdapter = new MyAdapter();
        rankList.setAdapter(mAdapter);

        // List selection
        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The position indexes cells directly because MyAdapter.getCount returns
                // cells.size().
                ListCell c = cells.get(position);
                if (!c.special) {
                    User u = c.user;
                    // Tapping the current user's own row opens nothing. DBIDs are compared
                    // ignoring case.
                    if (!u.DBID.equalsIgnoreCase(delegate.gUserDBID)) {
                        delegate.selectedUserID = u.DBID;
                        // selectedFriend is only replaced when the tapped user is a friend;
                        // otherwise it keeps whatever value it held before.
                        Friend f = delegate.userIsFriend(u.DBID);
                        if (f != null) {
                            delegate.selectedFriend = f;
                        }
                        Intent intent = new Intent(GlobalStatsActivity.this, OtherUserActivity.class);
                        startActivity(intent);
                    }
                }
            }});
    }

    private void prepareData()
    {
        // The row count must equal MyAdapter.getCount(), because getView reads cells.get(position)
        // for every position the list asks for. Stats 1 to 3 build 100 rows, the global No 1
        // supporter list at most 100. A country list builds one row per sRankList entry.
        cells.clear();
        int max = 100;
        if (selectedStat == 0) {
            max = Math.min(100, delegate.top50No1Supporter.size());
            // The country branch replaces the 100 cap entirely, so a country list is never cut
            // short.
            if (rankCountry != null) {
                max = rankCountry.sRankList.size();
            }
        }

        for (int j = 0; j < max; j++) {
            ListCell c;
            User u = null;
            int statValue = 0;
            switch (selectedStat) {
                case 0:
                    if (rankCountry != null) {
                        u = rankCountry.sRankList.get(j);
                    } else {
                        u = delegate.top50No1Supporter.get(j);
                    }
                    statValue = u.clubCount;
                    break;
                case 1:
                    u = delegate.top25Grounds.get(j);
                    statValue = u.grounds;
                    break;
                case 2:
                    u = delegate.top25Matches.get(j);
                    statValue = u.matches;
                    break;
                case 3:
                    u = delegate.top25Countries.get(j);
                    statValue = u.countries;
                    break;
            }
            c = new ListCell();
            c.special = false;
            c.user = u;

            // Highlight the current user's own row
            if (u.DBID.equalsIgnoreCase(delegate.gUserDBID)) c.isSelfRow = true; else c.isSelfRow = false;

            // Name
            String s = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
            c.mainText = s;
            // The first row always starts a new run at rank 1, whatever previousValue was left
            // over from an earlier build.
            if (j == 0) {
                previousValue = statValue;
                currentRank = 1;
            }
            // Competition ranking: a row equal to the row before shares its rank, and a different
            // value takes position j+1. Worked case: values 12, 12, 9 give ranks 1, 1, 3. Row 2
            // equals previousValue 12 and keeps currentRank 1, while row 3 differs and sets
            // currentRank to 3.
            int rank = j+1;
            if (statValue == previousValue) {
                rank = currentRank;
            } else {
                currentRank = j+1;
            }
            // getView reads rank from thirdText, the name from mainText and the value from
            // numValue.
            c.thirdText = "" + rank;

            // Stat value
            c.numValue = "" + statValue;

            if (selectedStat == 0) {
                // club stats
                Club clb = delegate.clubs.get(u.clubID);
                c.secondaryText = clb.name;
                c.club = clb;
            }

            // Country image
            c.pCountry = u.country;

            cells.add(c);
            // Saved so the next pass compares its value against this row's value.
            previousValue = statValue;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if ((delegate != null) && delegate.initiated) {
            // Passing 0, 0 turns off the transition animation into this screen.
            overridePendingTransition( 0, 0);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // RANK selects the statistic and CID the country. rankCountry is reassigned on
                // every resume whose intent carries extras.
                selectedStat = extras.getInt("RANK");
                String cid = extras.getString("CID");
                rankCountry = delegate.countries.get(cid);
            }

            // Set header text
            switch (selectedStat) {
                case 0:     // No 1 supporters
                    headerText.setText(getResources().getText(R.string.no1supporter));
                    if (rankCountry != null) {
                        // A country ranking appends the country name to the header text.
                        headerText.setText(getResources().getText(R.string.no1supporter) + " " +rankCountry.name);
                    }
                    break;
                case 1:     // Grounds
                    headerText.setText(getResources().getText(R.string.tabgrounds));
                    break;
                case 2:     // Matches
                    headerText.setText(getResources().getText(R.string.matches));
                    break;
                case 3:     // Countries
                    headerText.setText(getResources().getText(R.string.countries));
                    break;
            }


            // prepareData must fill cells before notifyDataSetChanged, so the list sees the new
            // count and rows.
            prepareData();
            mAdapter.notifyDataSetChanged();
        } else {

            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change requests portrait orientation again.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /*****************************************************************************
     * mAdapter
     *****************************************************************************
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)GlobalStatsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        /**
         * Inflates a fresh row on every call and ignores convertView. The layout depends on the
         * view: rankcell1 for statistics 1 to 3, rankcell2 with a flag for the global No 1
         * supporters, and rankcell3 with a club logo for a country's supporters.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            ListCell c = cells.get(position);
            if (selectedStat != 0) {         // non club stats
                row = mInflater.inflate(R.layout.rankcell1, parent, false);
                TextView rankLabel = (TextView)row.findViewById(R.id.ranklabel);
                ImageView flagIcon = (ImageView)row.findViewById(R.id.flagicon);
                TextView nameLabel = (TextView)row.findViewById(R.id.namelabel);
                TextView numberLabel = (TextView)row.findViewById(R.id.numberlabel);
                rankLabel.setText(c.thirdText);
                nameLabel.setText(c.mainText);
                numberLabel.setText(c.numValue);

                // Country image
                Country ct = c.pCountry;
                if (ct != null) {
                    // The flag drawable is found by reflection on the R.drawable field named "c"
                    // followed by the country dbID. If the field does not exist, the exception
                    // leaves resID at -1 and the flag is not set.
                    String imgName  = "c" + ct.dbID;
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

                if ((position % 2) != 0) {
                    row.setBackgroundColor(Color.parseColor("#f5f5f5"));
                } else {
                    row.setBackgroundColor(Color.WHITE);
                }

            } else if (rankCountry == null) {   // global stats (no 1 supp)
                // The global No 1 list shows the supporter's country flag and the club name in
                // infoLabel.
                row = mInflater.inflate(R.layout.rankcell2, parent, false);
                TextView rankLabel = (TextView)row.findViewById(R.id.ranklabel);
                ImageView flagIcon = (ImageView)row.findViewById(R.id.flagicon);
                TextView nameLabel = (TextView)row.findViewById(R.id.namelabel);
                TextView infoLabel = (TextView)row.findViewById(R.id.infolabel);
                TextView numberLabel = (TextView)row.findViewById(R.id.numberlabel);
                rankLabel.setText(c.thirdText);
                nameLabel.setText(c.mainText);
                infoLabel.setText(c.secondaryText);
                numberLabel.setText(c.numValue);

                Country ct;
                ct = c.pCountry;   // get country flag as well
                if (ct != null) {
                    String imgName  = "c" + ct.dbID;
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
                infoLabel.setTextColor(Color.parseColor("#800000"));

            } else {
                row = mInflater.inflate(R.layout.rankcell3, parent, false);
                TextView rankLabel = (TextView)row.findViewById(R.id.ranklabel);
                FetchableImageView clubLogo = (FetchableImageView)row.findViewById(R.id.cellicon);
                TextView nameLabel = (TextView)row.findViewById(R.id.namelabel);
                TextView infoLabel = (TextView)row.findViewById(R.id.infolabel);
                TextView numberLabel = (TextView)row.findViewById(R.id.numberlabel);
                rankLabel.setText(c.thirdText);
                nameLabel.setText(c.mainText);
                infoLabel.setText(c.secondaryText);
                numberLabel.setText(c.numValue);

                rankLabel.setTextColor(Color.DKGRAY);
                nameLabel.setTextColor(Color.parseColor("#000000"));
                numberLabel.setTextColor(Color.DKGRAY);
                infoLabel.setTextColor(Color.parseColor("#800000"));

                // The logo address is built from the club dbID, and FetchableImageView loads it.
                String logoURL = "https://logos.example/" + c.club.dbID + ".png";
                clubLogo.setImage(logoURL);
            }

            // Alternating stripes: odd positions are light grey and even positions white.
            if ((position % 2) != 0) {
                row.setBackgroundColor(Color.parseColor("#f5f5f5"));
            } else {
                row.setBackgroundColor(Color.WHITE);
            }

            // Applied last so the self highlight overrides the stripe colour.
            if (c.isSelfRow) {
                row.setBackgroundColor(Color.parseColor("#afffff"));
            }


            return row;
        }
    }



}
