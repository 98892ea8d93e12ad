/*
 * Lets the user edit the attendance text of the currently selected match. onResume fills the field
 * from delegate.selectedMatch.attendance, and the Done button writes the field back and closes the
 * screen.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AttendanceActivity extends Activity
{
	private GroundhopperApplication delegate;
	private Button doneButton;
	private EditText utfAtt;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme and the no-title feature come before super.onCreate and setContentView,
		// because Android needs window features requested before any content is added.
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.attendance);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		
		// If the application state was not set up, the launch activity is started with CLEAR_TOP
		// and this screen finishes; the rest of onCreate still runs.
		if (delegate == null || delegate.initiated == false) 
		{
		    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(i);
		    finish();
		}
		    
		doneButton = (Button)findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		doneButton.setText(getResources().getText(R.string.done));
		doneButton.setTextColor(Color.WHITE);
		
		TextView txt = (TextView)findViewById(R.id.titleText);
		txt.setText(getResources().getText(R.string.attendance));
	
		txt = (TextView)findViewById(R.id.cnheading);
		txt.setText(getResources().getText(R.string.enterattendance));
		
		utfAtt = (EditText)findViewById(R.id.utfattendance);
	}
	
	public void onResume()
	{
		super.onResume();
		
		if (delegate == null || delegate.initiated == false) 
		{
		    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(i);
		    finish();
		}
		
		// Refilled on every resume so the field shows the stored value.
		utfAtt.setText(delegate.selectedMatch.attendance);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
	    // Any configuration change locks the screen to portrait.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	View.OnClickListener done = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Stored exactly as typed, with no checks, even when empty.
			String att = utfAtt.getText().toString();
		
			delegate.selectedMatch.attendance = att;
					
			finish();
		}
	};
}
