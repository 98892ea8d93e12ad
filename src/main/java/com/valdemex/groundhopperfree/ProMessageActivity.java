/*
 * Shows a message screen whose OK button opens a store listing through a market URI and whose
 * cancel button closes the screen. When the screen is started with a YEAR extra of 1, onResume
 * swaps in a year-limit message built from a string resource.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ProMessageActivity extends Activity {
	private Button cancelButton;
    private Button okButton;
    
	private boolean displayYearMessage = false;
	
    public void onCreate(Bundle savedInstanceState) {
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.promessage);
        
        cancelButton = (Button)findViewById(R.id.cancelbutton);
        okButton = (Button)findViewById(R.id.okbutton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish(); 
            }
        });
        
        
    	okButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
            	// An installed store app handles ACTION_VIEW with a market URI; this screen stays
            	// open behind it.
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse("market://details?id=com.valdemex.groundhopper"));
            	startActivity(i);
            }
        });	
	}
    public void onResume() {
    	super.onResume();
    	
    	// Default limit, used when no extras arrive. It is also the year text searched for in the
    	// message.
    	int yearLimit = 2013;
    	
    	Bundle extras = getIntent().getExtras();        
        if (extras != null) {  
        	int value = extras.getInt("YEAR");         
            // Only the value 1 turns on the year message; a missing key reads as 0.
            displayYearMessage = (value == 1);
            yearLimit = extras.getInt("LIMIT");
        }
        
        if (displayYearMessage) {
        	TextView tv = (TextView)findViewById(R.id.promessagetext);
        	String s = (String)getResources().getText(R.string.yearmsg);
        	// The resource text contains the default year. A different limit replaces every
        	// occurrence of that year with the new number.
        	if (yearLimit != 2013) {
        		String syl = ""+yearLimit;
        		s = s.replace("2013", syl);
        	}
            tv.setText(s); 
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
