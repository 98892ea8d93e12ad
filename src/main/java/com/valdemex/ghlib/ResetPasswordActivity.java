/*
 * Screen for resetting a forgotten password. The user enters a username, an email address, a new
 * password twice, and the answer to a secret question. The question is cycled with a button. On OK
 * the form is validated, the new password is hashed, and an AsyncTask posts the fields to the
 * server. The one-character reply then either shows an error or stores the new credentials and
 * closes the screen. Validation helpers report problems only by clearing formOK and showing a
 * dialog that closes itself after two seconds.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ResetPasswordActivity extends Activity implements OnClickListener {
	
	Button okButton;
	Button cancelButton;
	Button qButton;
	EditText tfuid;
	EditText tfemail1;
	EditText tfpw1;
	EditText tfpw2; 
	EditText tfanswer;
	
	/**
	 * Cleared by any failing check. resetPassword sets it to true before running the checks.
	 */
	Boolean formOK;
	
	GroundhopperApplication delegate;
	
	/**
	 * Index into delegate.secretQuestions, kept in the range 0 to 4 by changeQuestion.
	 */
	int currentQuestion;
	private ProgressDialog pd;
	
	String pwHash;
	
	Boolean uidCheckFailed;
	Boolean emailCheckFailed;
	
	private Dialog mDialog;
	
	private final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private final String CHARACTERS_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
	/**
	 * Whitelist used by checkEmailAddress; any other character makes the address invalid.
	 */
	private final String EMAIL_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890@+-_.";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.resetpassword);
		
		delegate = (GroundhopperApplication) getApplicationContext();
		
		okButton = (Button) findViewById(R.id.okbutton);
		okButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(this);
		
		qButton = (Button) findViewById(R.id.qbutton);
		qButton.setOnClickListener(this);
		
		tfuid     = (EditText) findViewById(R.id.etuid);
		tfemail1  = (EditText) findViewById(R.id.etemail1);
		tfpw1     = (EditText) findViewById(R.id.etpw1);
		tfpw2     = (EditText) findViewById(R.id.etpw2);
		tfanswer  =  (EditText) findViewById(R.id.etanswer);
		
		formOK = false;
		
		// Starts on the question the user already has on record.
		currentQuestion = delegate.gUserSecretQuestion;
		okButton.setEnabled(true);
		String s = delegate.secretQuestions.get(currentQuestion);
        qButton.setText(s);
        
        // The same listener is put on three fields, but it acts only for the email field and the
        // second password field.
        tfemail1.setOnFocusChangeListener(new CheckInput());
        tfuid.setOnFocusChangeListener(new CheckInput());
        tfpw2.setOnFocusChangeListener(new CheckInput());
	}
	
	protected class CheckInput implements OnFocusChangeListener {
		
		public void onFocusChange(View v, boolean hasFocus){
			
			// Checks run only when focus leaves a field that holds text, so an empty field gives
			// no message.
			if (hasFocus == false) {
				String txt = ((EditText)v).getText().toString();
				if (txt.length() != 0) {
					if (v == tfemail1) {
						checkEmailAddress();
					}
					if (v == tfpw2) {
						comparePasswords();
					}
				}
			}
			
		}
	}
	
	public void onResume() {
	
		super.onResume();
		// The OK button is enabled again on every resume.
		formOK = false;
		okButton.setEnabled(true);
			
	}
	
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id== R.id.okbutton) {
			resetPassword();
		} else if (id== R.id.cancelbutton) {
			this.finish();
		} else if (id==R.id.qbutton) {
			changeQuestion();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // always stay in portrait
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * The checks run in a fixed order: passwords match, username present, email valid, answer
	 * present, hash available. Each failure shows one message and stops further checks.
	 */
	private void resetPassword() {
		formOK = true;
		comparePasswords();
		if (formOK) {
			if (tfuid.getText().toString().length() == 0) {
				showMsg( (String) getResources().getText(R.string.enterusername) );
			} else {
				checkEmailAddress();
				if (formOK) {
					if (tfanswer.getText().toString().length() == 0) {
						showMsg((String) getResources().getText(R.string.mustanswer) );
					} else {
						pwHash = delegate.sha1(tfpw1.getText().toString());
						// delegate.sha1 returning no text is treated as the device lacking SHA-1,
						// and nothing is sent.
						if (pwHash.length() == 0) {
							showMsg("SHA1 not supported on this device. Groundhopper won't work!");
						} else {
							// do remote call
							okButton.setEnabled(false);
							pd = new ProgressDialog(this);
					        pd.setMessage((String) getResources().getText(R.string.resetpwpd));
					        pd.setIndeterminate(true);
					        pd.setCancelable(false);
					        pd.show();
							// The order here must match the reqParams indices read in
							// doInBackground: uid, email, hash, answer, question index.
							new ResetPasswordTask().execute( 
									new String[] { 
										tfuid.getText().toString(), 
										tfemail1.getText().toString(), 
										pwHash,
										tfanswer.getText().toString(),
										Integer.toString(currentQuestion) });
						}
						
					}
				}
			}
		}
	}
	
	private class ResetPasswordTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... reqParams) {
			
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the read timeout are 30 seconds.
				int timeOut = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	 
				String postURL = "https://sportsapp.example/resetpassword";
				
				HttpPost post = new HttpPost(postURL);
				
				// Establish POST 
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserUid", reqParams[0]));
				params.add(new BasicNameValuePair("gUserEmailAddress", reqParams[1]));
				params.add(new BasicNameValuePair("gUserPasswordHash", reqParams[2]));
				params.add(new BasicNameValuePair("gUserAnswer", reqParams[3]));
				params.add(new BasicNameValuePair("gUserSecretQuestion", reqParams[4]));
				
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
	
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {   
				    responseString = EntityUtils.toString(resEntity);
				}    
	
			} catch (Exception e) {
				// Any failure yields "error". Being longer than one character, it is then reported
				// as a server error.
				responseString = "error";
			} 
	 
			return responseString;
		}
	
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it may touch the dialog and the views.
			processResetResponse(result);
		}
	}
	
	private void processResetResponse(String responseString) {
		
		pd.dismiss();
		int response;
		
		// Valid replies are one character long. "error" (5 characters) or any longer text shows
		// the server error message.
		if (responseString.length() > 1) {
			showMsg((String) getResources().getText(R.string.servererror));
			return;
		}
		
		response = Integer.parseInt(responseString);
		
		// 1 means unknown user and 2 means wrong answer. Any other digit, e.g. "0", counts as
		// success.
		if(response == 1) {
			showMsg((String) getResources().getText(R.string.usernotfound));
		} else if(response == 2) {
			showMsg((String) getResources().getText(R.string.wronganswer));
		} else {
			// successfully done. 
			delegate.gUserUID = tfuid.getText().toString();
			delegate.gUserEmailAddress = tfemail1.getText().toString();
			delegate.gUserPasswordHash = pwHash;
			
			SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
		    editor.putString("gUserPasswordHash",  delegate.gUserPasswordHash);
		    editor.commit();
		    
			this.finish();
		} 
		
	}
	
	private void changeQuestion() {
		String s;
		
		// Cycles through five questions, e.g. 4 becomes 5 and wraps to 0. The answer is cleared
		// because it belonged to the previous question.
		currentQuestion++;
		if (currentQuestion > 4) {
			currentQuestion %= 5;	
		}
		s = delegate.secretQuestions.get(currentQuestion);
        qButton.setText(s);
        tfanswer.setText("");
	}
	
	private void checkEmailAddress() {
		char c;
		int i;
		
		String email = tfemail1.getText().toString();
		// The first character outside the whitelist ends the check with one message. The '@' test
		// below runs only when every character passed.
		for(i = 0; i < email.length(); i++) {
			c = email.charAt(i);
			if (EMAIL_CHARACTERS.indexOf(c) == -1) {
				formOK = false;
				showMsg((String)getResources().getText(R.string.invalidemail));
				return;
			}
		}
		
		// Only the presence of an '@' is checked, not its position or count.
		if (email.indexOf('@')== -1) {
		    formOK = false;
			showMsg((String)getResources().getText(R.string.emailnoat));
		} 
	}
	
	private void comparePasswords() {

		String p1 = tfpw1.getText().toString();
		String p2 = tfpw2.getText().toString();
		
		// An exact, case-sensitive comparison; two empty fields count as matching.
		if (p1.equals(p2) == false) {
			showMsg((String)getResources().getText(R.string.pwnotidentical));
			formOK = false;
		}
	}
	
	private void showMsg(String s) {
		
		// A new dialog is made per call, so several messages can be shown on top of each other.
		Dialog mDialog = new Dialog(this);
		
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");

		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
		text.setText(s);

		mDialog.show();
		delayRemoveDialog(mDialog);
	}
	
	private void delayRemoveDialog(final Dialog d) {
		Handler handler = new Handler();
		
		// Each dialog is dismissed 2000 ms after it is shown, on the handler of the thread that
		// called showMsg.
		handler.postDelayed(new Runnable() {
		     public void run() {
		     	d.dismiss();
		     }         
		}, 2000);   
	}
}
