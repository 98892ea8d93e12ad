/*
 * Edits the free-text notes of the match held in the shared application object. The text field is
 * filled from selectedMatch.info in onCreate, and the done button copies the field back and closes
 * the screen. Leaving any other way keeps the old notes.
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
import android.widget.EditText;
import android.widget.TextView;

import com.valdemex.ghlib.GroundhopperApplication;

public class NotesActivity extends Activity {
	private GroundhopperApplication delegate;
	
	private EditText utfInfo;
	private Button doneButton;
	
	View.OnClickListener done = new View.OnClickListener() {
        public void onClick(View v) {			
			// The text is stored even when it is empty, which clears earlier notes.
			String info = utfInfo.getText().toString();
			delegate.selectedMatch.info = info;			
			finish();
        }
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {       
    	// The theme and the window feature are set before super.onCreate and setContentView, so
    	// the layout is built with them.
    	getApplication().setTheme(R.style.Theme_Grey);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.notes);
        
        delegate = (GroundhopperApplication)getApplicationContext();       
		// Without an initialised application object there is no selected match. Control returns to
		// the login screen before any view reads it.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
        
		doneButton = (Button)findViewById(R.id.barbutton);
		doneButton.setOnClickListener(done);
		doneButton.setText(getResources().getText(R.string.done));
		doneButton.setTextColor(Color.WHITE);		
        
        TextView txt = (TextView) findViewById(R.id.titleText);
        txt.setText(getResources().getText(R.string.notes));
        
      
        utfInfo = (EditText)findViewById(R.id.utfinfo);
        // Filled once, so text typed before the screen was left stays when it comes back.
        utfInfo.setText(delegate.selectedMatch.info);
               
	}
	
	public void onResume() {
		
		super.onResume();
			
		// Repeats the login check every time the screen comes back, and sends the user to the
		// login screen if the application object is no longer initialised.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
