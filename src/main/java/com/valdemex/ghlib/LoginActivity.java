/*
 * Takes a user id and password, hashes the password through the application object, and posts both
 * on a background task while a progress dialog that cannot be cancelled covers the screen. A
 * seven-field reply fills the session fields of GroundhopperApplication. The same values are also
 * written to the private preferences file, so they outlive the process. The activity then sets the
 * returned-from-login flag and finishes. Failures appear as a short message in a dialog that
 * closes itself.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Logs in with username (or e-mail address) and password. The server answers
 * dbid|sid|email|first name|last name|secret question|answer, or 0 for a wrong name or password.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared application state; a successful reply is written into its fields.
	 */
	GroundhopperApplication delegate;
	private EditText tfuid, tfpassword;
	private Button loginButton, resetButton;
	private ProgressDialog pd;
	/**
	 * Hash of the password as it was sent, kept so processLoginResponse stores the same value the
	 * server accepted.
	 */
	private String pwHash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		delegate = (GroundhopperApplication) getApplicationContext();

		tfuid = (EditText) findViewById(R.id.logintfuid);
		tfpassword = (EditText) findViewById(R.id.logintfpassword);
		loginButton = (Button) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(this);
		resetButton = (Button) findViewById(R.id.resetbutton);
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.loginbutton) {
			login();
		} else if (v.getId() == R.id.resetbutton) {
			Intent intent = new Intent(this, ResetPasswordActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Only the user id is trimmed; the password is hashed exactly as typed, so leading or trailing
	 * spaces are part of the hash.
	 */
	private void login() {
		String uid = tfuid.getText().toString().trim();
		if (uid.length() == 0) {
			showMsg((String) getResources().getText(R.string.enterusername));
			return;
		}
		if (tfpassword.getText().length() == 0) {
			showMsg((String) getResources().getText(R.string.enterpw));
			return;
		}
		pwHash = delegate.sha1(tfpassword.getText().toString());
		pd = new ProgressDialog(this);
		pd.setMessage((String) getResources().getText(R.string.loginpd));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		new LoginTask().execute(uid, pwHash);
	}

	/**
	 * Takes the user id, then the password hash. The request runs off the UI thread, and
	 * onPostExecute handles the reply back on it, where the dialog can be dismissed.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			// An ordinary login sends an empty third id alongside the password hash.
			return postLogin(delegate, reqParams[0], reqParams[1], "");
		}

		protected void onPostExecute(String result) {
			processLoginResponse(result);
		}
	}

	/**
	 * Posts a login; UserActivity renews the stored session through it too, where an account
	 * made through Facebook sends its Facebook id instead of a password. Gives the server's
	 * reply, or "error" when it cannot be reached.
	 */
	public static String postLogin(GroundhopperApplication delegate, String uid, String pwHash, String fbid) {
		return delegate.post("https://hopper-backend.example/login", "gUserUid", uid, "gUserPasswordHash", pwHash,
				"gUserFBID", fbid);
	}

	private void processLoginResponse(String responseString) {
		pd.dismiss();
		String[] rs = responseString.split("\\|", -1);
		if (rs.length != 7) {
			if (responseString.equals("0"))
				showMsg((String) getResources().getText(R.string.invaliduidpw));
			else
				showMsg((String) getResources().getText(R.string.servererror));
			return;
		}
		// The stored user id is read from the field again and trimmed as it was before sending.
		delegate.gUserUID = tfuid.getText().toString().trim();
		delegate.gUserDBID = rs[0];
		delegate.gUserSID = rs[1];
		delegate.gUserEmailAddress = rs[2];
		delegate.gUserFirstName = rs[3];
		delegate.gUserLastName = rs[4];
		delegate.gUserSecretQuestion = Integer.parseInt(rs[5]);
		delegate.gUserAnswer = rs[6];
		delegate.gUserPasswordHash = pwHash;

		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gUserUID", delegate.gUserUID);
		editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
		editor.putString("gUserFirstName", delegate.gUserFirstName);
		editor.putString("gUserLastName", delegate.gUserLastName);
		editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
		editor.putString("gUserDBID", delegate.gUserDBID);
		editor.putString("gUserSID", delegate.gUserSID);
		// The secret question is held as an int in memory but saved as the text the server sent.
		editor.putString("gUserSecretQuestion", rs[5]);
		editor.putString("gUserAnswer", delegate.gUserAnswer);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();

		delegate.userLoggedIn = true;
		delegate.setReturnedFromLogin(true);
		finish();
	}

	private void showMsg(String s) {
		final Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		// The dialog closes itself after 2000 ms; the Handler is created on the UI thread, so the
		// dismissal runs there.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mDialog.dismiss();
			}
		}, 2000);
	}
}
