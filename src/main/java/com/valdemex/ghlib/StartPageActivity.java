/*
 * Start screen with a login button that opens LoginActivity and a signup button that opens
 * FBLoginActivity. Once the application reports a logged-in user, the screen closes itself the
 * next time it resumes.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class StartPageActivity extends Activity implements View.OnClickListener {
	
	GroundhopperApplication delegate;
	
	private Button loginButton;
	private Button signupButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window features are requested before setContentView, as Android requires.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startpage);
		
		this.delegate = (GroundhopperApplication) this.getApplicationContext();
		
		this.loginButton = (Button) this.findViewById(R.id.loginbutton);
		this.loginButton.setOnClickListener(this);
		
		
		this.signupButton = (Button) this.findViewById(R.id.signupbutton);
		this.signupButton.setOnClickListener(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Checked on every resume, so coming back from a login screen that set userLoggedIn closes
		// this page.
		if (this.delegate.userLoggedIn) {
			this.finish();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// One listener serves both buttons and dispatches on the view id; clicks from any other
		// view are ignored.
		if (v.getId() == R.id.loginbutton) {
			Intent intent = new Intent(this, LoginActivity.class);
			this.startActivity(intent);
		} else if (v.getId() == R.id.signupbutton) {
			Intent intent = new Intent(this, FBLoginActivity.class);
			this.startActivity(intent);
		}
	}
}
