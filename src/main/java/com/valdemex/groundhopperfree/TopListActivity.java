/*
 * Shows one ranked ground list from the shared application object, chosen by
 * delegate.selectedGroundList. 0 reads top100Grounds, 1 to 4 read top100EUGrounds,
 * top100SAGrounds, top100AFGrounds and top100ASGrounds, and any other value reads
 * top100CountryGrounds. getCount, getView and the click handler repeat the same switch, so
 * positions refer to the same list everywhere. Tapping a row stores its ground in
 * delegate.selectedGround and opens GroundLogoActivity. onResume may show an interstitial ad and
 * takes the header text from the launching intent.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.google.android.gms.ads.InterstitialAd;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundListEntry;
import com.valdemex.ghlib.GroundhopperApplication;

public class TopListActivity extends Activity {
	private GroundhopperApplication delegate;
	private ListView theList;
	private MyAdapter mAdapter;
	private InterstitialAd interstitial;
	AdView adView;
	private TextView headerText;
	private TabBarHandler tbh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.toplist);
	    delegate = (GroundhopperApplication)getApplicationContext();
	    // Without initialized shared data the user is sent to UserActivity and this screen is
	    // finished.
	    if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
	    
	    headerText = (TextView) findViewById(R.id.headerText);
	    this.adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice("YOUR_TEST_DEVICE_ID")
	    .build();
	    this.adView.loadAd(adRequest);
	    
	    // Loaded now so it may be ready by the time onResume checks isLoaded.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
	    AdRequest interAdRequest = new AdRequest.Builder()
	     	.addTestDevice("YOUR_TEST_DEVICE_ID")
	     	.build();
	    interstitial.loadAd(interAdRequest);
	    
	    theList = (ListView) findViewById(R.id.toplistlist);
	    mAdapter = new MyAdapter();
		theList.setAdapter(mAdapter);
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					GroundListEntry entry = delegate.top100Grounds.get(position);
					GroundListEntry gle;
					// Must pick the same list as getCount and getView, or the position could point
					// past the list that was drawn.
					switch (delegate.selectedGroundList) {
					case 1:
						gle = delegate.top100EUGrounds.get(position);
						break;
					case 2:
						gle = delegate.top100SAGrounds.get(position);
						break;
					case 3:
						gle = delegate.top100AFGrounds.get(position);
						break;
					case 4:
						gle = delegate.top100ASGrounds.get(position);
						break;
					case 0:
						gle = delegate.top100Grounds.get(position);
						break;
					default:
						gle = delegate.top100CountryGrounds.get(position);
						break;
					}
					delegate.selectedGround = gle.g;
					Intent intent = new Intent(TopListActivity.this, GroundLogoActivity.class);
					startActivity(intent);
				}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		} else {
			
			// Passing 0 for both animations removes the transition when this screen comes forward.
			overridePendingTransition(0, 0);
			
			// The counter is reset only when the ad actually shows. If it is not loaded yet, the
			// counter stays at or above the interval and the check repeats on the next resume;
			// with an interval of 5 and a count of 5, the ad shows and the count drops to 0.
			if (delegate.stadionVisninger >= delegate.stadionIntervall) {
				if (interstitial.isLoaded()) {
					interstitial.show();
					delegate.stadionVisninger=0;
				}
			}
			
			// Without extras, the header keeps the text from the layout.
			Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				String txt = extras.getString("title");
				Log.v("grnd", txt);
				headerText.setText(txt);
			}
			// Redraws so the rows match the current selectedGroundList and list contents.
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
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int size=0;
			// The list is chosen again on every call, so a change to selectedGroundList takes
			// effect at the next refresh.
			switch (delegate.selectedGroundList) {
			case 1:
				size=delegate.top100EUGrounds.size();
				break;
			case 2:
				size=delegate.top100SAGrounds.size();
				break;
			case 3:
				size=delegate.top100AFGrounds.size();
				break;
			case 4:
				size=delegate.top100ASGrounds.size();
				break;
			case 0:
				size=delegate.top100Grounds.size();
				break;
			default:
				size=delegate.top100CountryGrounds.size();
				break;
			}
			return size;
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View row = mInflater.inflate(R.layout.toplistcell, parent, false);
			TextView rankTV = (TextView) row.findViewById(R.id.ranklabel);
			TextView nameTV = (TextView) row.findViewById(R.id.namelabel);
			TextView infoTV = (TextView) row.findViewById(R.id.infolabel);
			ImageView icon = (ImageView) row.findViewById(R.id.flagicon);
			GroundListEntry entry = delegate.top100Grounds.get(0);
			GroundListEntry gle;
			switch (delegate.selectedGroundList) {
			case 1:
				gle = delegate.top100EUGrounds.get(position);
				break;
			case 2:
				gle = delegate.top100SAGrounds.get(position);
				break;
			case 3:
				gle = delegate.top100AFGrounds.get(position);
				break;
			case 4:
				gle = delegate.top100ASGrounds.get(position);
				break;
			case 0:
				gle = delegate.top100Grounds.get(position);
				break;
			default:
				gle = delegate.top100CountryGrounds.get(position);
				break;
			}
			rankTV.setText(gle.rankValue);
			nameTV.setText(gle.g.name);
			infoTV.setText(gle.infoValue);
			Country c = gle.g.pCountry;
			// Flag drawables are named "c" followed by the country id
			String imgName = "c"+c.dbID;
			// -1 means "no flag": a missing field throws, the catch swallows it and the icon stays
			// as laid out. A dbID of 12 looks up R.drawable.c12.
			int drawableId=-1;
			try {
		      Class<R.drawable> res = R.drawable.class;
		      java.lang.reflect.Field field = res.getField(imgName);
		      drawableId = field.getInt(null);
			} catch (Exception e) {
			}
			if (drawableId>-1) {
				icon.setImageResource(drawableId);
			}
			rankTV.setTextColor(Color.DKGRAY);
			nameTV.setTextColor((Color.parseColor("#000000")));
			infoTV.setTextColor(Color.DKGRAY);
			// Odd positions get light grey and even positions white, giving alternating stripes.
			if (position%2!=0) {
				row.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
			// Visited grounds are painted light green over the stripe colour, so visited rows lose
			// their striping.
			if (gle.g.visited>0) {
				row.setBackgroundColor(Color.parseColor("#90ee90"));
			}
			return row;
		}
	}
}
