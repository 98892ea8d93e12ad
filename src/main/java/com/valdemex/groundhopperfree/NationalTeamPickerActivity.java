/*
 * Shows the application's national teams as a case-insensitively sorted list under a title row,
 * and turns a tap into either a match team or a profile nationality. On each resume the "PS"
 * intent extra picks the mode, createCells rebuilds the shared cells list from
 * delegate.nationalTeams, and a new MyAdapter is built over that list. Row 0 is always the title,
 * so every list position is one more than its index in cells. A tap on a team writes the result
 * into fields of the shared GroundhopperApplication and then finishes.
 */
package com.valdemex.groundhopperfree;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NationalTeamPickerActivity extends ListActivity {

    /**
     * Holds one cell per team in display order; cell i is shown at list position i + 1 because row
     * 0 is the title. The activity and the adapter both read it.
     */
    private ArrayList<ListCell> cells;
    private MyAdapter mAdapter;
    private GroundhopperApplication delegate;
    /**
     * True only when the "PS" extra equals 1. It chooses between match-team mode and
     * profile-nationality mode, and it is set again on every resume.
     */
    private Boolean profileSelection = false;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nationalteampicker);

        // The cast needs the manifest's application class to be GroundhopperApplication; otherwise
        // it throws ClassCastException.
        delegate = ((GroundhopperApplication) getApplicationContext());

        if (delegate == null || !delegate.initiated) {
            //if for whatever reason this got there without an initted app, go to USerAcitivity
            //which will check back and figure the state out for sure.
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
        }

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);

        // Created empty here and filled in onResume, before the adapter that reads it is built.
        cells = new ArrayList<ListCell>();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

    }

    @Override
    public void onResume() {

        super.onResume();

        if (delegate != null && delegate.initiated) {

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int value = extras.getInt("PS");
                // Bundle.getInt returns 0 for a missing key, so an intent without "PS" leads to
                // match-team mode.
                profileSelection = value == 1 ? true : false;
            } else
                profileSelection = false;

            // This must run before the adapter is created, because the MyAdapter constructor
            // builds its letter index from cells at that moment.
            createCells();

            mAdapter = new MyAdapter();
            setListAdapter(mAdapter);

        } else {
            //if for whatever reason this got there without an initted app, go to USerAcitivity
            //which will check back and figure the state out for sure.
            Intent intent = new Intent(this, UserActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        if (position == 0)
            return; //this is the title bar..

        //our position here include a 0 index header!!  However, the hashmap
        //of national teams doesn't have an indexed header.  so subtract 1 from the position.
        //to make it match up to the Hashmap..

        String selectedName = cells.get(position - 1).mainText;

        // Searches the map's values linearly for a club with the tapped name and keeps the first
        // match; selectedNT stays null if none matches.
        Iterator it = delegate.nationalTeams.keySet().iterator();
        String dbid = "";
        Club c, selectedNT = null;
        while (it.hasNext()) {
            dbid = (String) it.next();
            c = delegate.nationalTeams.get(dbid);
            if (c.name == selectedName) {
                selectedNT = c;
                break;
            }
        }

        if (profileSelection == false) {
            // kHomeTeam sets the home side, and any other value sets the away side.
            if (delegate.teamBeingSelected == GroundhopperApplication.kHomeTeam)
                delegate.selectedMatch.homeTeam = selectedNT;
            else
                delegate.selectedMatch.awayTeam = selectedNT;

            // Raises the shared teamSelected flag before finishing, so the result lives only on
            // the application object.
            delegate.teamSelected = true;
            finish();
            return;
        }

        // Drops the first character of the id and parses the rest as a number, so an id such as
        // "x45" gives 45. A remainder that is not numeric throws NumberFormatException.
        String nks = selectedNT.dbID.substring(1);
        int nk = Integer.parseInt(nks);

        Country c2 = delegate.getNKCountry(nk);

        delegate.newUserNat = c2.shortName;
        delegate.newUserCountry = c2;

        finish();

    }


    private void createCells() {

        cells.clear();

        ArrayList<String> sortedNames = new ArrayList<String>();

        Iterator it = delegate.nationalTeams.keySet().iterator();
        String id;
        Club c;
        while (it.hasNext()) {
            id = (String) it.next();
            c = delegate.nationalTeams.get(id);

            // In profile mode, ids whose number lies between 208 and 213 inclusive are left out,
            // so 210 is skipped while 207 and 214 are kept.
            String nks = id.substring(1);
            int nk = Integer.parseInt(nks);
            if (profileSelection) { //skip teams 208 to 213 when picking a profile nationality


                if (nk < 208 || nk > 213)
                    sortedNames.add(c.name);


            } else
                sortedNames.add(c.name);
        }


        //sort this..
        Collections.sort(sortedNames, new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {

                // The compare ignores case, so "italy" and "Italy" sort side by side.
                return s1.compareToIgnoreCase(s2);
            }
        });

        //create a listcell for each team
        ListCell c1;
        // Each name gets its own cell with only mainText set, and list order follows the sorted
        // names.
        for (String s : sortedNames) {
            c1 = new ListCell();
            c1.mainText = s;
            cells.add(c1);
        }


    }


    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Holds the unique uppercase first letters of the team names, sorted.
         */
        private String sections[];
        private HashMap<String, Integer> alphaIndexer;

        public MyAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            alphaIndexer = new HashMap<String, Integer>();

            String ch;

            // put overwrites earlier entries, so each letter maps to its last cell index. For
            // cells "Albania", "Andorra", "Belgium", A maps to 1 and B maps to 2; these are cell
            // indices, without the header offset. An empty mainText would throw
            // StringIndexOutOfBoundsException.
            for (int i = 0; i < cells.size(); i++) {
                ListCell c = cells.get(i);
                ch = c.mainText.substring(0, 1);
                ch = ch.toUpperCase();
                alphaIndexer.put(ch, i);
            }

            Set<String> sectionLetters = alphaIndexer.keySet();

            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);
        }

        public int getPositionForSection(int section) {

            // Throws if section is outside the sections array.
            return alphaIndexer.get(sections[section]);
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getCount() {
            // For example, 50 teams give 51 rows.
            return cells.size() + 1; //add 1 for our header goob
        }

        @Override
        public String getItem(int position) {
            // The title row has no team, so it yields an empty string.
            return position == 0 ? "" : cells.get(position - 1).mainText;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Position 0 always gets the title layout and never a team cell.
            if (position == 0) {
                final View vi;
                vi = mInflater.inflate(R.layout.texttitlebar, parent, false);

                TextView tvName = (TextView) vi.findViewById(R.id.titleText);

                tvName.setText(getResources().getText(R.string.nationalteams));

                return vi;
            }

            // From here on, position is the index into cells.
            position = position - 1;

            //get the cell from our list of cells
            ListCell cell = cells.get(position);

            //get new instance of the layout view and fill it with our data

            final View vi;
            // A new view is inflated on every call, and convertView is not used.
            vi = mInflater.inflate(R.layout.pickercell, parent, false);


            TextView label = (TextView) vi.findViewById(R.id.textlabel);
            label.setText(cell.mainText);
            label.setTextColor(Color.BLACK);
            label.setTextSize(18f);
            // Further down, parity is taken on the shifted cell index, so the first team row (cell
            // 0) is white, the second is light grey, and so on.
            label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            //alternate row background colors
            if (position % 2 != 0)
                vi.setBackgroundColor(Color.parseColor("#f5f5f5"));
            else
                vi.setBackgroundColor(Color.WHITE);

            return vi;
        }

    }

}
