/*
 * Shows one derby badge category: its heading text, both rival clubs' names and logos, and a
 * country flag. onResume reads badgeType from the launching intent, resolves it to a Badge through
 * the application object, and looks up both rival ids in delegate.clubs. The logos are fetched
 * from remote storage by FetchableImageView. The flag is a local drawable found by reflection from
 * the second rival's country.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.GroundhopperApplication;

import java.lang.reflect.Field;

public class DerbyActivity extends Activity {
	AdView adView;
	private GroundhopperApplication delegate;
	private Badge category;
	private int requestBadgeType;
	private TextView header;
	private TextView fixHeading;
	private LinearLayout logoView;
	private FetchableImageView rival1Logo;
	private FetchableImageView rival2Logo;
	private TextView rival1Name;
	private TextView rival2Name;
	private ImageView flag;
	private ListView fixList;
	private ProgressBar wheel;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.derby);
		delegate = (GroundhopperApplication) getApplicationContext();

		header = (TextView) findViewById(R.id.headerText);
		fixHeading = (TextView) findViewById(R.id.fixheading);
		rival1Logo = (FetchableImageView) findViewById(R.id.rival1logo);
		rival2Logo = (FetchableImageView) findViewById(R.id.rival2logo);
		rival1Name = (TextView) findViewById(R.id.rival1name);
		rival2Name = (TextView) findViewById(R.id.rival2name);
		logoView = (LinearLayout) findViewById(R.id.logos);
		flag = (ImageView) findViewById(R.id.flag);
		wheel = (ProgressBar) findViewById(R.id.wheel);

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
		adView.loadAd(adRequest);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (delegate != null && delegate.initiated) {
			// The spinner is hidden on every resume, since the logo views handle their own
			// loading.
			wheel.setVisibility(View.GONE);
			Bundle extras = getIntent().getExtras();
			// category is assigned only when extras exist. Without them it keeps whatever an
			// earlier resume set.
			if (extras != null) {
				requestBadgeType = extras.getInt("badgeType");
				category = delegate.getBadgeCategoryForType(requestBadgeType);
			}
			fixHeading.setText(category.txt);
			// Each logo address is built from the rival id with a .png suffix and handed to
			// FetchableImageView.setImage.
			String imgUrl = "https://storage.googleapis.com/ghlogos/" + category.rival1 + ".png";
			rival1Logo.setImage(imgUrl);
			imgUrl = "https://storage.googleapis.com/ghlogos/" + category.rival2 + ".png";
			rival2Logo.setImage(imgUrl);
			// Both rival ids must be keys in delegate.clubs, because the names are read straight
			// from the looked-up Club objects.
			Club rival1Club = delegate.clubs.get(category.rival1);
			rival1Name.setText(rival1Club.name);
			Club rival2Club = delegate.clubs.get(category.rival2);
			rival2Name.setText(rival2Club.name);
			// Only the second rival's country decides the flag.
			Country country = rival2Club.pCountry;
			// The flag is found by field name on R.drawable. For example, country dbID 7 looks up
			// c7. A missing field is caught and leaves resID at -1, so the flag view is not
			// changed.
			String imgName = "c" + country.dbID;
			int resID = -1;
			try {
				Class<R.drawable> res = R.drawable.class;
				Field field = res.getField(imgName);
				resID = field.getInt(null);
			} catch (Exception e) {
			}
			if (resID > -1) {
				flag.setImageResource(resID);
			}

		} else {
			Intent si = new Intent(this, UserActivity.class);
			this.startActivity(si);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration _newConfig) {
		super.onConfigurationChanged(_newConfig);
		// Any configuration change forces the screen back to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onDestroy() {
		// Ad resources are released before the activity itself is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
