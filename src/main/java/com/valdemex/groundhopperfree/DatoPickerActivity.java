/*
 * Lets the user pick a date and writes it back to one of two places on the application object. If
 * the launching intent carries FIXTURE_DATE equal to 1, it updates the fixture "from" date;
 * otherwise it updates the selected match's date. onResume loads the current value into the
 * DatePicker, and the done button reads the picker, stores the result and finishes.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valdemex.ghlib.GroundhopperApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatoPickerActivity extends Activity {

	private GroundhopperApplication delegate;
	private DatePicker dp;
	private Button doneButton;
	/**
	 * Decided in onResume from the intent extras and left false when there are no extras. The done
	 * listener reads it to choose the write target.
	 */
	public Boolean fixtureDate = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datepicker);
		delegate = (GroundhopperApplication) getApplicationContext();

		if (delegate == null || !delegate.initiated) {
			Intent si = new Intent(this, UserActivity.class);
			this.startActivity(si);
			finish();
		}

		dp = (DatePicker) findViewById(R.id.theDatePicker);
		doneButton = (Button) findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		doneButton.setText(getResources().getText(R.string.done));
		doneButton.setTextColor(Color.WHITE);
		TextView txt = (TextView) findViewById(R.id.titleText);
		txt.setText(getResources().getText(R.string.date));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (delegate != null && delegate.initiated) {
			Date mDate;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getInt returns 0 for a missing key, so only an explicit 1 selects the fixture
				// date.
				int useFix = extras.getInt("FIXTURE_DATE");
				fixtureDate = (useFix == 1);
			}
			if (fixtureDate) {
				mDate = delegate.fromFixDate;
			} else {
				mDate = delegate.selectedMatch.date;
			}
			// Calendar.MONTH is zero-based, like the DatePicker month, so the fields go to
			// updateDate unchanged. For example, 5 March gives month 2.
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(mDate);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			dp.updateDate(year, month, day);
		} else {
			Intent si = new Intent(this, UserActivity.class);
			this.startActivity(si);
			finish();
		}
	}

	View.OnClickListener done = new View.OnClickListener() {
		public void onClick(View v) {
			@SuppressWarnings("deprecation")
			int year = dp.getYear();
			// The zero-based month is passed as-is, so setFixDate and setDate receive the same
			// convention that onResume read.
			int month = dp.getMonth();
			int day = dp.getDayOfMonth();
			if (fixtureDate) {
				delegate.setFixDate(year, month, day);
			} else {
				delegate.selectedMatch.setDate(year, month, day);
			}
			// The caller sees the new date through the shared application object, not through a
			// result intent.
			finish();
		}
	};
}
