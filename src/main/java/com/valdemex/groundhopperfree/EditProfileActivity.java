/*
 * Lets the signed-in user change their stored profile and send it to the server. onCreate fills
 * the form from the application object, and onResume works out the nationality to show and send.
 * The OK button runs updateProfile, which checks the form and starts UpdateProfileTask; the
 * server's reply comes back on the UI thread to processUpdateResponse. Only a reply of "0" copies
 * the form into the application object and the preferences file. The fields pwHash and nat carry
 * the values sent in the request over to that reply handler.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.FBVisActivity;
import com.valdemex.ghlib.GroundhopperApplication;

/**
 * Edits the signed-in user's profile: names, e-mail address, a new password (left empty to keep
 * the old one), secret question and answer, and nationality (picked in
 * NationalTeamPickerActivity, which leaves it in newUserNat and newUserCountry). Saving posts the
 * profile to the server and, on success, keeps it in the application and the preferences.
 */
public class EditProfileActivity extends Activity implements View.OnClickListener {
	/**
	 * The application object holds the user's profile, the list of secret questions and the HTTP
	 * post helper; it is shared with every other screen.
	 */
	private GroundhopperApplication delegate;
	private Button okButton, cancelButton, qButton, natButton, fbVisButton;
	private EditText tffirstname, tflastname, tfemail, tfpw1, tfpw2, tfanswer;
	private ProgressDialog pd;
	/**
	 * Index into delegate.secretQuestions; the code keeps it in 0..4, one index for each of five
	 * questions.
	 */
	private int currentQuestion;
	/**
	 * Set by updateProfile and read again by processUpdateResponse, so that a new hash is stored
	 * only when one was sent.
	 */
	private String pwHash = "";
	/**
	 * Refreshed on every onResume, so it always holds the nationality shown on natButton when OK
	 * is pressed.
	 */
	private String nat = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editprofile);
		delegate = (GroundhopperApplication) getApplicationContext();
		// Without an initiated application object there is no profile to edit, so the user goes
		// back to UserActivity. The return stops the view set-up, which reads delegate.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		okButton = (Button) findViewById(R.id.okbutton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(this);
		qButton = (Button) findViewById(R.id.qbutton);
		qButton.setOnClickListener(this);
		natButton = (Button) findViewById(R.id.natbutton);
		natButton.setOnClickListener(this);
		fbVisButton = (Button) findViewById(R.id.fbvisbutton);
		fbVisButton.setOnClickListener(this);

		tffirstname = (EditText) findViewById(R.id.etfirstname);
		tflastname = (EditText) findViewById(R.id.etlastname);
		tfemail = (EditText) findViewById(R.id.etemail1);
		tfpw1 = (EditText) findViewById(R.id.etpw1);
		tfpw2 = (EditText) findViewById(R.id.etpw2);
		tfanswer = (EditText) findViewById(R.id.etanswer);

		tffirstname.setText(delegate.gUserFirstName);
		tflastname.setText(delegate.gUserLastName);
		tfemail.setText(delegate.gUserEmailAddress);
		tfanswer.setText(delegate.gUserAnswer);
		// A stored index outside 0..4 would overrun the question list, so it falls back to the
		// first question.
		currentQuestion = delegate.gUserSecretQuestion;
		if (currentQuestion < 0 || currentQuestion > 4) currentQuestion = 0;
		qButton.setText(delegate.secretQuestions.get(currentQuestion));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same guard as in onCreate, because the screen can be resumed after the application
		// state is gone.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// A nationality picked in NationalTeamPickerActivity replaces the stored one.
		Country c = delegate.gUserCountry;
		// The stored nationality is used unless a pick made in NationalTeamPickerActivity is
		// waiting in newUserNat. This runs on every return from the picker, so the button and nat
		// follow the latest pick.
		nat = delegate.gUserNat;
		if (delegate.newUserNat.length() > 0) {
			nat = delegate.newUserNat;
			c = delegate.newUserCountry;
		}
		if (c != null) {
			natButton.setText(c.name);
		} else {
			// Without a country, the button shows the generic "nationality" label.
			natButton.setText(getResources().getText(R.string.nationality));
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change pins the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.okbutton) {
			updateProfile();
		} else if (id == R.id.cancelbutton) {
			finish();
		} else if (id == R.id.qbutton) {
			changeQuestion();
		} else if (id == R.id.natbutton) {
			Intent intent = new Intent(this, NationalTeamPickerActivity.class);
			intent.putExtra("PS", 1);
			startActivity(intent);
		} else if (id == R.id.fbvisbutton) {
			Intent intent = new Intent(this, FBVisActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Steps to the next question and wraps around after the fifth: 3 becomes 4, and 4 becomes 5 %
	 * 5 = 0.
	 */
	private void changeQuestion() {
		currentQuestion++;
		if (currentQuestion > 4) {
			currentQuestion = currentQuestion % 5;
		}
		qButton.setText(delegate.secretQuestions.get(currentQuestion));
		// The old answer belonged to the previous question. Clearing it makes updateProfile refuse
		// to save until a new answer is typed.
		tfanswer.setText("");
	}

	private void updateProfile() {
		// Only the e-mail address is trimmed; names, answer and passwords are sent exactly as
		// typed.
		String email = tfemail.getText().toString().trim();
		String p1 = tfpw1.getText().toString();
		String p2 = tfpw2.getText().toString();
		// The checks run in order, and only the first one that fails shows its message. The e-mail
		// check only looks for an '@'. Two empty password fields count as equal, so they pass and
		// the old password is kept.
		if (tffirstname.getText().toString().length() == 0) {
			showMsg((String) getResources().getText(R.string.enterfirstname));
		} else if (tflastname.getText().toString().length() == 0) {
			showMsg((String) getResources().getText(R.string.enterlastname));
		} else if (email.indexOf('@') == -1) {
			showMsg((String) getResources().getText(R.string.emailnoat));
		} else if (!p1.equals(p2)) {
			showMsg((String) getResources().getText(R.string.pwnotidentical));
		} else if (tfanswer.getText().toString().length() == 0) {
			showMsg((String) getResources().getText(R.string.mustanswer));
		} else {
			// An empty password field keeps the old password.
			pwHash = "";
			// Only the SHA-1 hash of the new password leaves the device; delegate.sha1 computes
			// it.
			if (p1.length() > 0) pwHash = delegate.sha1(p1);
			// The OK button is disabled and the dialog cannot be cancelled, so no second request
			// starts while one is running.
			okButton.setEnabled(false);
			pd = new ProgressDialog(this);
			pd.setMessage((String) getResources().getText(R.string.updateprofilepd));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
			// The order of these nine strings is the index order that doInBackground reads: 0 user
			// id, 1 session id, 2 and 3 names, 4 e-mail, 5 question, 6 answer, 7 hash, 8
			// nationality.
			new UpdateProfileTask().execute(delegate.gUserDBID, delegate.gUserSID, tffirstname.getText().toString(),
					tflastname.getText().toString(), email, Integer.toString(currentQuestion),
					tfanswer.getText().toString(), pwHash, nat);
		}
	}

	private class UpdateProfileTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			// Runs off the UI thread. The arguments after the URL are alternating parameter names
			// and values for delegate.post.
			String url = "https://hopper-backend.example/updateprofile";
			// The password hash is sent only when a new password was entered.
			if (reqParams[7].length() > 0)
				return delegate.post(url, "gUserDBID", reqParams[0], "gSID", reqParams[1], "gUserFirstName", reqParams[2],
						"gUserLastName", reqParams[3], "gUserEmailAddress", reqParams[4], "gUserSecretQuestion", reqParams[5],
						"gUserAnswer", reqParams[6], "gUserPasswordHash", reqParams[7], "gUserNat", reqParams[8]);
			// Without a new password the request has no password-hash parameter at all.
			return delegate.post(url, "gUserDBID", reqParams[0], "gSID", reqParams[1], "gUserFirstName", reqParams[2],
					"gUserLastName", reqParams[3], "gUserEmailAddress", reqParams[4], "gUserSecretQuestion", reqParams[5],
					"gUserAnswer", reqParams[6], "gUserNat", reqParams[8]);
		}

		/**
		 * Runs on the UI thread, so processUpdateResponse can touch the views.
		 */
		protected void onPostExecute(String result) {
			processUpdateResponse(result);
		}
	}

	/**
	 * "0": the profile was updated; "1": the e-mail address belongs to another profile; anything
	 * else is a server error.
	 */
	private void processUpdateResponse(String responseString) {
		// The progress dialog is dismissed and OK re-enabled first, so every reply, good or bad,
		// unlocks the form.
		pd.dismiss();
		okButton.setEnabled(true);
		if (responseString.equals("1")) {
			showMsg((String) getResources().getText(R.string.emailinuse));
			return;
		}
		if (!responseString.equals("0")) {
			showMsg((String) getResources().getText(R.string.servererror));
			return;
		}
		// Values are read again from the form and trimmed the same way as in updateProfile, so the
		// saved e-mail matches the one sent.
		delegate.gUserFirstName = tffirstname.getText().toString();
		delegate.gUserLastName = tflastname.getText().toString();
		delegate.gUserEmailAddress = tfemail.getText().toString().trim();
		delegate.gUserSecretQuestion = currentQuestion;
		delegate.gUserAnswer = tfanswer.getText().toString();
		// An empty pwHash means the password did not change, so the stored hash is kept.
		if (pwHash.length() > 0) delegate.gUserPasswordHash = pwHash;
		delegate.gUserNat = nat;
		// The Country object is looked up from the code so that other screens show the right flag
		// and name.
		delegate.gUserCountry = delegate.getNatCountry(nat);

		// The preferences hold the profile as strings; the question index is written as text. The
		// stored hash is always written, whether it changed or not.
		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
		editor.putString("gUserFirstName", delegate.gUserFirstName);
		editor.putString("gUserLastName", delegate.gUserLastName);
		editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
		editor.putString("gUserSecretQuestion", Integer.toString(currentQuestion));
		editor.putString("gUserAnswer", delegate.gUserAnswer);
		editor.putString("gUserNat", delegate.gUserNat);
		editor.commit();

		// Empty password fields make a later save keep the password unless it is typed again.
		tfpw1.setText("");
		tfpw2.setText("");
		showMsg((String) getResources().getText(R.string.profileupdated));
	}

	/**
	 * Shows a message that closes by itself after two seconds.
	 */
	private void showMsg(String s) {
		Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}

	private void delayRemoveDialog(final Dialog d) {
		// The Handler is created on the calling thread, which is the UI thread here, so the
		// dismissal runs on that thread after 2000 ms.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
}
