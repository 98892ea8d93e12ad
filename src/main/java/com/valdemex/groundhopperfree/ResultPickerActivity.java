/*
 * Lets the user set the home and away score of the selected match with two spinners offering 0 to
 * 100. onResume loads the match's scores into the homeScore and awayScore fields and into the
 * spinners, and the item listeners update the fields on every pick. The done button writes both
 * fields back to the match before closing. Leaving without pressing done leaves the match
 * unchanged.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdemex.ghlib.GroundhopperApplication;

public class ResultPickerActivity extends Activity {
	private GroundhopperApplication delegate;
	
	private Spinner homeSpinner;
	private Spinner awaySpinner;
	
	private Button doneButton;
	
	/**
	 * Working copy of the scores, held between spinner picks and the done button.
	 */
	private int homeScore;
	private int awayScore;
	
	View.OnClickListener done = new View.OnClickListener() {
        public void onClick(View v) {			
			delegate.selectedMatch.homeScore = homeScore;
			delegate.selectedMatch.awayScore = awayScore;			
			finish();
        }
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {       
    	getApplication().setTheme(R.style.Theme_Grey);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.resultpicker);
        
        delegate = (GroundhopperApplication)getApplicationContext();       
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
        
		doneButton = (Button)findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		doneButton.setText(getResources().getText(R.string.done));
		doneButton.setTextColor(Color.WHITE);		
		
		// Both scores start at zero until onResume loads the match's stored result.
		homeScore=0;
		awayScore=0;
        
        TextView txt = (TextView) findViewById(R.id.titleText);
        txt.setText(getResources().getText(R.string.result));
        TextView txt1 = (TextView) findViewById(R.id.homeText);
        txt1.setText(getResources().getText(R.string.home));
        TextView txt2 = (TextView) findViewById(R.id.awayText);
        txt2.setText(getResources().getText(R.string.away));
        
        homeSpinner = (Spinner)findViewById(R.id.homeSpinner);
        awaySpinner = (Spinner)findViewById(R.id.awaySpinner);
        
        // Each index equals its value, so position i shows the number i and a score can be used
        // directly as a spinner position.
        String[] numbers = new String[101];
        for(int i=0;i<101;i++) {
        	numbers[i] = Integer.toString(i);
        }
                
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,numbers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        homeSpinner.setAdapter(adapter);
        // Both spinners share one adapter, which holds only the fixed number strings.
        awaySpinner.setAdapter(adapter);
        
        homeSpinner.setOnItemSelectedListener(new homeScoreListener());
        awaySpinner.setOnItemSelectedListener(new awayScoreListener());       
	}
	
	public void onResume() {
		
		super.onResume();
			
		if (delegate != null && delegate.initiated) {
		
			homeScore = delegate.selectedMatch.homeScore;
			awayScore = delegate.selectedMatch.awayScore;	
			// Selecting by score works because positions equal values; for example, a stored 3
			// selects the item showing 3.
			homeSpinner.setSelection(homeScore,true);
			awaySpinner.setSelection(awayScore,true);
		    
		} else {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public class homeScoreListener implements OnItemSelectedListener {		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {         
			String s = parent.getItemAtPosition(pos).toString();         
			// Parsing the item text gives the same number as pos, because item i shows i.
			homeScore = Integer.parseInt(s);
		}
		
		public void onNothingSelected(AdapterView parent) {
		}
	}

	public class awayScoreListener implements OnItemSelectedListener {		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {         
			String s = parent.getItemAtPosition(pos).toString();        
			// Same mapping as the home spinner: the picked text is the away score itself.
			awayScore = Integer.parseInt(s);
		}
		
		public void onNothingSelected(AdapterView parent) {
		}
	}	
}
