/*
 * Lets the user type the name of a club to add. When Done is tapped, a non-empty name becomes a
 * new Club with a generated id beginning with "a". The club is stored and saved in the
 * application's added clubs and set as the home or away team of the selected match, depending on
 * teamBeingSelected. Then teamSelected is raised and the screen closes. An empty name leaves the
 * screen open with nothing changed.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ClubNameActivity extends Activity {

	private Button doneButton;
	private GroundhopperApplication delegate;
	private EditText utfName;
	
	public void onCreate(Bundle savedInstanceState) {
    	this.getApplication().setTheme(R.style.Theme_Grey);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.clubname);
	    
	    delegate = (GroundhopperApplication)getApplicationContext();
	    
	    doneButton = (Button) findViewById(R.id.barbutton);
	    doneButton.setOnClickListener(done);
	    
	    doneButton.setText(getResources().getText(R.string.done));
	    doneButton.setTextColor(Color.WHITE);
	    
	    TextView txt = (TextView) findViewById(R.id.titleText);
	    txt.setText(getResources().getText(R.string.addnewclub));
	    
	    TextView txt1 = (TextView) findViewById(R.id.cnheading);
	    txt1.setText(getResources().getText(R.string.clubname));
	    
	    utfName =  (EditText) findViewById(R.id.utfclubname);
	    
	}

	
	/**
	 * Requests portrait orientation whenever the configuration changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
    View.OnClickListener done = new View.OnClickListener() {
    	public void onClick(View v) {
    		String clubName = utfName.getText().toString();
    		
    		if (clubName.length() != 0) {
    		
    			// The counter is advanced and written back before use, so successive additions get
    			// new ids; with addClubIndex at 4, the club gets id "a5" and the index becomes 5.
    			int addID = delegate.addClubIndex + 1;
    			delegate.addClubIndex = addID;
    			
      			//A user-added club gets the next index as its id, prefixed with "a"
        		Club c = new Club(clubName);
        		c.dbID = Integer.toString(addID);
        		c.dbID = "a"+c.dbID;
        		c.addedByUser = true;
         		delegate.addedClubs.put(c.dbID, c);
        		delegate.saveAddedClubs();
        		
        		// A value of 0 makes the new club the home team, and any other value makes it the
        		// away team.
        		if (delegate.teamBeingSelected == 0) {
        			delegate.selectedMatch.homeTeam = c;
        		}
        		
        		else {
        			delegate.selectedMatch.awayTeam = c;
        		}
        		
        		delegate.teamSelected = true;
        		finish();
    		}
    	}
    };
    
    
   
}
