/*
 * Shows the grounds visited by either the selected friend or the selected user, grouped under
 * country header rows, and can open the map for the same person. On each resume the intent extra
 * "FRIEND" picks the mode. prepareData or prepareDataU then rebuilds the shared flat list cells,
 * which MyAdapter renders as a header or ground row depending on each cell's special flag. Both
 * builders order countries by descending ground count, and grounds by descending visit count and
 * then by name, using the two comparators. The GroundhopperApplication holds the selected friend
 * or user, and it receives the chosen ground or the map flags before another activity starts.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class FriendGroundsActivity extends Activity {
private GroundhopperApplication delegate;
private TextView headerText;
private ListView groundList;
private Button mapButton;
/**
 * Flat list holding, for each country, a header cell with special set to true followed by that
 * country's ground cells; the adapter and the click handler both index into it by list position.
 */
private ArrayList<ListCell> cells;
/**
 * True shows delegate.selectedFriend and false shows delegate.selectedUser; onResume sets it
 * before either list is built.
 */
private Boolean isFriend = false;
private MyAdapter mAdapter;
private ProgressDialog pd;
AdView adView;

@Override
public void onCreate(Bundle savedInstanceState) {
	
	delegate = (GroundhopperApplication)getApplicationContext();
	
	// Without an initiated application the user is sent to UserActivity and this activity is
	// finished.
	if (delegate == null || delegate.initiated == false) {
		Intent userIntent = new Intent(this, UserActivity.class);
		startActivity(userIntent);				
		finish();
	}
	
	super.onCreate(savedInstanceState);
	// Window features have to be requested before setContentView is called.
	this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	this.setContentView(R.layout.friendgrounds);
	
	adView = (AdView)findViewById(R.id.adView);		
	AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
	adView.loadAd(adRequest);
	
	
	groundList = (ListView)findViewById(R.id.groundlist);
	headerText = (TextView)findViewById(R.id.headerText);
	
	mapButton = (Button)findViewById(R.id.barbutton);
	mapButton.setTextColor(Color.WHITE);
	mapButton.setTextSize(12.0f);
	mapButton.setOnClickListener(showMap);	

	cells = new ArrayList<ListCell>();
	
	mAdapter = new MyAdapter();
	groundList.setAdapter(mAdapter);
	
	this.groundList.setOnItemClickListener(new OnItemClickListener() {
	    
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selection,
				long id) {
			
			// Only friend mode opens a ground; header rows, and every row in user mode, ignore
			// taps.
			if (isFriend) {
				ListCell cell = cells.get(selection);
				if (cell.special == false) {
					Ground g = cells.get(selection).ground;
					if (g != null) {
						// Both selection fields are set so that GroundLogoActivity reads the
						// ground from shared state rather than from the intent.
						delegate.friendSelectedGround = cell.ground;
						delegate.selectedGround = cell.ground;
						Intent groundIntent = new Intent(FriendGroundsActivity.this, GroundLogoActivity.class);
						groundIntent.putExtra("OG", 0);
						startActivity(groundIntent);
					}
				}
			}
			
		}});
	
}

@Override
public void onResume() {
	super.onResume();	
	
	if ((delegate == null || delegate.initiated == false)) {
		Intent userIntent = new Intent(this, UserActivity.class);
		startActivity(userIntent);				
		finish();		
	} else {	
		// With no extras the mode stays friend. With extras, only a "FRIEND" value of 1 selects
		// friend mode, and any other value, including a missing key read as 0, selects user mode.
		isFriend = true;
		String name;
		String num;
		Bundle extras = this.getIntent().getExtras();
        if (extras != null) 
        {
     		int friendID =  extras.getInt("FRIEND"); 
     		if (friendID == 1) {
     			isFriend = true;
     		} else {
     			isFriend = false;
     		}
        } 			
			
		if (isFriend) 
		{		
			Friend f = delegate.selectedFriend;			
			name = delegate.trimws(f.firstName);
			int n = f.grounds.size();
			num = Integer.toString(n);
			// The list is rebuilt from scratch on every resume, so changes made elsewhere to the
			// selected person appear on return.
			prepareData();
			mAdapter.notifyDataSetChanged();
		} else 
		{
			User u = delegate.selectedUser;
			name = delegate.trimws(u.firstName);
			int n = u.groundVisits.size();
			num = Integer.toString(n);
			prepareDataU();
			mAdapter.notifyDataSetChanged();
		}
		
		String s1 = (String)this.getResources().getText(R.string.friendgrounds1);
		String s2 = (String)this.getResources().getText(R.string.friendgrounds2);
		
		String string = s1 + " " + name + " " + s2;
		
		// An empty first string means the header is built as a possessive: "James" gives "James' "
		// + s2, while "Anna" gives "Anna's " + s2.
		if (s1.length() == 0) {
			int lastIndex = name.length();
			if (name.charAt(lastIndex-1) == 's') {
				string = name + "' " + s2;
			} else {
				string = name + "'s " + s2;
			}
		}
		
		// For the "nb" language the "sine" phrase replaces whatever the branches above built.
		if (delegate.language.equalsIgnoreCase("nb")) {
			string = name + " sine " + s2;
		}
		
		headerText.setText(string);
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
	
	// Every configuration change pins the screen back to portrait.
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
}

OnClickListener showMap = new OnClickListener() {
    @Override
    public void onClick(View v) {		
    	
		// These flags tell MapViewActivity to draw one person's grounds rather than a country or
		// friends map, and to refresh.
		delegate.countryMap = false;
		delegate.friendMap = false;
		delegate.updatemap = true;
		delegate.userMap = true;
		
		Intent myIntent = new Intent (FriendGroundsActivity.this, MapViewActivity.class);
		if (isFriend) {
			// The map receives the person's database id, plus 1 for a friend or 0 for the user,
			// matching the current mode.
			myIntent.putExtra("userID", delegate.selectedFriend.DBID);
			myIntent.putExtra("isFriend", 1);
		} else {
			myIntent.putExtra("userID", delegate.selectedUser.DBID);
			myIntent.putExtra("isFriend", 0);
		}
		
		
		startActivity(myIntent);			  	
    }		
};

private void prepareData() {
	
	// Countries are collected in first-seen order without repeats; contains compares them with
	// equals.
	ArrayList<Country> countries = new ArrayList<Country>();
	Friend f = delegate.selectedFriend;
	for (Ground g : f.grounds) {
		Country c = g.pCountry;
		if (!countries.contains(c)) {
			countries.add(c);
		}
	}
	
	for (Country c : countries) {
		int v = f.visitedGroundsInCountry(c);
		// The count is stored on the Country so the comparator can sort by it, and it stays on the
		// shared Country object afterwards.
		c.userGroundsVisited = v;
	}
	
	Collections.sort(countries, new CompareFCountryVisits());	
	
	cells.clear();
	for (Country c : countries) {
		ListCell cell = new ListCell();
		cell.special = true;
		cell.mainText = c.name.toUpperCase(Locale.getDefault());
		cell.secondaryText = c.dbID;
		cell.numValue = "" + f.visitedGroundsInCountry(c);
		cell.pCountry = c;
		cells.add(cell);
		ArrayList<Ground> grounds = new ArrayList<Ground>();
		for (Ground g : f.grounds) {
			// Grounds are matched to their header by object identity, so each ground is listed
			// only under its own country instance.
			if (c == g.pCountry) {
				grounds.add(g);
			}
		}
				
		for (Ground g : grounds) {
			int v = f.timesVisited(g);
			// Set before sorting so that CompareFGroundVisits orders the grounds by this friend's
			// visit count.
			g.userVisits = v;
		}
		
		Collections.sort(grounds, new CompareFGroundVisits());
		
		for (Ground g : grounds) {
			ListCell gcell = new ListCell();
			gcell.special = false;
			gcell.mainText = g.name;
			gcell.secondaryText = "";
			gcell.numValue = "" + f.timesVisited(g);
			gcell.ground = g;
			cells.add(gcell);
		}
	}
}

/**
 * Sorts in descending order of userGroundsVisited. For example, counts 2, 5, 3 sort as 5, 3, 2, and equal counts
 * keep their relative order.
 */
protected class CompareFCountryVisits implements Comparator<Country>
{
    public int compare(Country c1, Country c2) 
    {
        int x = c1.userGroundsVisited;
        int y = c2.userGroundsVisited;
        return (x < y) ? 1 : ((x == y) ? 0 : -1);
    }

}

/**
 * Sorts by userVisits in descending order, then by name in ascending order. Two grounds with 4 visits
 * each sort as "Alpha" before "Beta".
 */
protected class CompareFGroundVisits implements Comparator<Ground> 
{
    public int compare(Ground g1, Ground g2) 
    {
        int x = g1.userVisits;
        int y = g2.userVisits;
        
        if (x > y) {
        	
        	return -1;
        } else if (x < y) {
        	
        	return 1;
        } else {
        	return g1.name.compareTo(g2.name);
        }
        
        
    }
}

private class MyAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	public MyAdapter() {
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {		
		return cells.size();
	}

	@Override
	public String getItem(int position) {
		
		return cells.get(position).mainText;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call, without reusing convertView, because header rows
		// and ground rows use different layouts.
		ListCell cell = cells.get(position);
		View row;
		
		if (cell.special == true) {	
			final int resID = R.layout.mygroundsheader;
			row = mInflater.inflate(resID, parent, false);
			ImageView iv = (ImageView)row.findViewById(R.id.flag);
			String imgName = "c" + cell.secondaryText;
			int imgID = -1;
			
			// flag drawables are named "c" + country id
			try
			{			
				// Reflection looks up the drawable id. If no such field exists, the exception is
				// swallowed, imgID stays -1, and the flag view keeps its layout default.
				Field field = R.drawable.class.getField(imgName);
				imgID = field.getInt(null);
			}
			catch (Exception e)
			{

			}
			
			if (imgID > -1) {
				iv.setImageResource(imgID);
			}
			
			TextView label1 = (TextView)row.findViewById(R.id.countryname);
			label1.setText(cell.mainText.toUpperCase(Locale.getDefault()));
			TextView label2 = (TextView)row.findViewById(R.id.visitlabel);
			label2.setText(cell.numValue);
			row.setBackgroundColor(Color.parseColor("#262525"));
			
		} else {
			final int resID = R.layout.mygroundscell;		
			row = mInflater.inflate(resID, parent, false);
			TextView label1 = (TextView)row.findViewById(R.id.groundname);
			String name = cell.mainText;
			// Longer names get smaller text: 31 or more characters use size 12, 26 to 30 use 14,
			// 21 to 25 use 16, and shorter names keep the layout size.
			if (name.length() > 30) {
				label1.setTextSize(12);
			} else if (name.length() > 25) {
				label1.setTextSize(14);
			} else if (name.length() > 20) {
				label1.setTextSize(16);
			}
			label1.setText(cell.mainText);
			TextView label2 = (TextView)row.findViewById(R.id.groundvisits);
			label2.setText(cell.numValue);
			// Parity counts header rows too, so the stripes follow the overall list position. For
			// example, a header at 0 followed by grounds at 1 and 2 gives position 1 the #525e65
			// colour and position 2 the #45525a one.
			if ((position%2) != 0) {
				row.setBackgroundColor(Color.parseColor("#525e65"));
			} else {
				row.setBackgroundColor(Color.parseColor("#45525a"));
			}
		}
		return row;
	}
}

private void prepareDataU() {
	
	User u = delegate.selectedUser;
	
	cells.clear();
	
	ArrayList<Country> countries = new ArrayList<Country>();
	
	Set<String> countrySet = delegate.countries.keySet();
	// Every country's userGroundsVisited is zeroed first, so counts from an earlier run don't carry over.
	for (String countryID : countrySet) {
		Country c = delegate.countries.get(countryID);
		c.userGroundsVisited = 0;
	}
	
	// Keys of groundVisits are ground ids, mapped to visit counts stored as strings; ids missing
	// from delegate.grounds are skipped.
	Set<String> groundSet = u.groundVisits.keySet();
	for (String groundID : groundSet) {
		Ground g = delegate.grounds.get(groundID);
		if (g != null) {
			g.userVisits = 0;
			Country c = g.pCountry;	
			// Counts the distinct visited grounds per country, not the total number of visits.
			c.userGroundsVisited++;
			if (!countries.contains(c)) {
				countries.add(c);
			}
		}
	}

	
	Collections.sort(countries, new CompareFCountryVisits());		

	for (Country c : countries) {
		ListCell cell = new ListCell();
		cell.special = true;
		cell.mainText = c.name.toUpperCase(Locale.getDefault());
		cell.secondaryText = c.dbID;	
		ArrayList<Ground> grounds = new ArrayList<Ground>();
		for (String groundID : groundSet) {
			Ground g = delegate.grounds.get(groundID);
			if (g != null) {
				// userVisits is taken from the stored visit string before sorting; parseInt throws
				// NumberFormatException for a value that is not a decimal integer.
				g.userVisits = Integer.parseInt(u.groundVisits.get(groundID));
				Country c2 = g.pCountry;
				if (c == c2) {
					grounds.add(g);
				}
			}
		}
		
		Collections.sort(grounds, new CompareFGroundVisits());
		
		// The header shows how many distinct grounds this user visited in the country, which
		// equals the userGroundsVisited count used for sorting.
		cell.numValue = "" + grounds.size();
		
		cells.add(cell);
				
		for (Ground g : grounds) {
			ListCell gcell = new ListCell();
			gcell.special = false;
			gcell.mainText = g.name;
			gcell.secondaryText = "";
			gcell.numValue = "" + g.userVisits;
			gcell.ground = g;
			cells.add(gcell);
		}
	}
}
}
