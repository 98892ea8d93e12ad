/*
 * Runs the sign-up screen: it collects username, e-mail (twice), names, password (twice) and the
 * answer to a secret question, then registers the user with the backend. Leaving the username or
 * first e-mail field starts a local format check and then a background POST asking the server
 * whether the value is in use. The results are kept in flags that createProfile reads before it
 * submits. A successful submission returns "dbid|sid"; the profile is then copied into the shared
 * application object and SharedPreferences and the activity closes. Every network call runs in an
 * AsyncTask behind a non-cancelable progress dialog held in pd and dismissed by the matching
 * process method.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CreateProfileActivity extends Activity implements View.OnClickListener {
	/**
	 * Index into delegate.secretQuestions, cycled through 0..4 by changeQuestion and sent to the
	 * server as a decimal string.
	 */
	int currentQuestion;
	Button okButton, cancelButton, qButton;
	EditText tfuid, tfemail1, tfemail2, tffirstname, tflastname, tfpw1, tfpw2, tfanswer;
	GroundhopperApplication delegate;
	/**
	 * Holds the most recently shown progress dialog; each process method dismisses whatever pd
	 * refers to when it runs.
	 */
	private ProgressDialog pd;
	/**
	 * formOK is reset to true at the start of final validation and cleared by any failing check;
	 * uidCheckFailed and emailCheckFailed come from server answers and block OK until a later
	 * check returns 0.
	 */
	Boolean formOK, uidCheckFailed, emailCheckFailed;
	boolean uidFormatFailed, emailFormatFailed;		// the last format check of the username or e-mail failed; OK runs it again
	String pwHash;
	private Dialog mDialog;
	private final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Allowed username characters: ASCII letters and digits only.
	 */
	private final String CHARACTERS_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
	/**
	 * Allowed e-mail characters: ASCII letters, digits and @ + - _ .
	 */
	private final String EMAIL_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890@+-_.";
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.createprofile);
		// The application object supplies question texts, the sha1 helper and the user fields
		// filled on success.
		delegate = (GroundhopperApplication)getApplicationContext();
		
		getApplication().setTheme(R.style.Theme_Notheme);
		
		okButton = (Button)findViewById(R.id.okbutton);
		okButton.setOnClickListener(this);
		
		cancelButton = (Button)findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(this);
		
		qButton = (Button)findViewById(R.id.qbutton);
		qButton.setOnClickListener(this);
		
		tfuid = (EditText)findViewById(R.id.etuid);
		tfemail1 = (EditText)findViewById(R.id.etemail1);
		tfemail2 = (EditText)findViewById(R.id.etemail2);		
		tffirstname = (EditText)findViewById(R.id.etfirstname);
		tflastname = (EditText)findViewById(R.id.etlastname);
		tfpw1 = (EditText)findViewById(R.id.etpw1);
		tfpw2 = (EditText)findViewById(R.id.etpw2);
		tfanswer = (EditText)findViewById(R.id.etanswer);
		
		formOK = false;
		uidCheckFailed = false;
		emailCheckFailed = false;		// Wird true,sobald die Überprüfung ergab dass die eingegebene E-Mail bereits in Verwendung ist. Kurzfristig darf
                                        // dann kein Profil angelegt werden...
		currentQuestion = 0;
		
		okButton.setEnabled(true);
		String s = delegate.secretQuestions.get(currentQuestion);
		qButton.setText(s);
		
		// Each listener validates its field when focus leaves it, so problems surface before OK is
		// pressed.
		tfemail1.setOnFocusChangeListener(new CheckInput());
		tfemail2.setOnFocusChangeListener(new CheckInput());
		tfuid.setOnFocusChangeListener(new CheckInput());
		tfpw2.setOnFocusChangeListener(new CheckInput());
	}

	public void onClick(View v) {
		int id = v.getId();
		
	    if (id == R.id.okbutton) { 
	    	createProfile();
	    }
	    else if (id == R.id.cancelbutton) {
			finish();
	    }
	    else if (id == R.id.qbutton) {
	    	changeQuestion();
	    }
	}
	
	/**
	 * Android calls this only for configuration changes the activity declares it handles itself;
	 * it then locks the screen to portrait.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Checks run in a fixed order: server-reported conflicts first, then any failed format check
	 * is repeated, then matching fields and empty fields, and only then the hash and submission. A
	 * repeated format check that passes starts a server check but does not submit; the user must
	 * press OK again.
	 */
	private void createProfile() {
		if (uidCheckFailed) {
			showMsg((String)getResources().getText(R.string.usernameinuse));		// Msg: Username exists
		}
		else if (emailCheckFailed) {
			showMsg((String)getResources().getText(R.string.emailinuse));			// Msg: Email exists
		}
		else if (uidFormatFailed) {
			checkUID();
		}
		else if (emailFormatFailed) {
			checkEmailAddress();
		}
		else {
			// Reset so that compareEmailAddresses and comparePasswords can veto by clearing it.
			formOK = true;
			compareEmailAddresses();
			if (formOK)
				comparePasswords();
			if (formOK) {
				if (tfuid.getText().toString().length() == 0)
					showMsg((String)getResources().getText(R.string.enterusername));
				else if (tffirstname.getText().toString().length() == 0)
					showMsg((String)getResources().getText(R.string.enterfirstname));
				else if (tflastname.getText().toString().length() == 0)
					showMsg((String)getResources().getText(R.string.enterlastname));
				else if (tfanswer.getText().toString().length() == 0)
					showMsg((String)getResources().getText(R.string.mustanswer));
				else {
					// An empty hash is taken to mean SHA-1 is unavailable on the device.
					pwHash = delegate.sha1(tfpw1.getText().toString());
					if (pwHash.length()==0) {
						showMsg("SHA1 not supported on this device. Groundhopper won't work!");
					}
					else {				
						// Disabled so that a second press cannot start another submission;
						// processProfileResponse enables it again.
						okButton.setEnabled(false);
						pd = new ProgressDialog(CreateProfileActivity.this);
						pd.setMessage((String)getResources().getText(R.string.createprofilepd));
			            pd.setIndeterminate(true);
			            pd.setCancelable(false);
			            pd.show();
						// The array order must match the indices read in doInBackground: 0 uid, 1
						// e-mail, 2 first name, 3 last name, 4 hash, 5 answer, 6 question index.
						new CreateProfileTask().execute(new String[] {tfuid.getText().toString(), tfemail1.getText().toString(), tffirstname.getText().toString(), tflastname.getText().toString(), pwHash, tfanswer.getText().toString(), Integer.toString(currentQuestion)});
					}
				}
			}
		}		
	}
	
	/**
	 * doInBackground runs off the UI thread; onPostExecute hands the raw response back on the UI
	 * thread.
	 */
	private class CreateProfileTask extends AsyncTask<String, Void, String> {
		  @Override
		  protected String doInBackground(String... reqParams) {
			  String responseString = "";

			  try {
				  HttpParams httpParameters = new BasicHttpParams();
				  // Both the connect timeout and the socket read timeout are 30000 ms.
				  int timeOut = 30000;
				  HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				  int timeoutSocket = 30000;
				  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				  DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				  
				  String postURL = "https://hopper-backend.example/adduser";
				  // The free build posts to a different endpoint with the same fields.
				  if (delegate.freeVersion)
					postURL = "https://hopper-backend.example/adduserfree";
				  
				  HttpPost post = new HttpPost(postURL);
			      post.setHeader("User-Agent", delegate.UAString);
			      
				  List<NameValuePair> params = new ArrayList<NameValuePair>();
				  params.add(new BasicNameValuePair("gUserUid", reqParams[0]));
				  params.add(new BasicNameValuePair("gUserEmailAddress", reqParams[1]));
				  params.add(new BasicNameValuePair("gUserFirstName", reqParams[2]));
				  params.add(new BasicNameValuePair("gUserLastName", reqParams[3]));
				  params.add(new BasicNameValuePair("gUserPasswordHash", reqParams[4]));
				  params.add(new BasicNameValuePair("gUserAnswer", reqParams[5]));
				  params.add(new BasicNameValuePair("gUserSecretQuestion", reqParams[6]));

				  // Fields are sent form-encoded in UTF-8.
				  UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				  post.setEntity(ent);

				  //  Send POST request
				  HttpResponse responsePOST = client.execute(post);
				  
				  // lese Serverantwort
				  HttpEntity resEntity = responsePOST.getEntity();
				  if (resEntity != null) {
					  responseString = EntityUtils.toString(resEntity);
				  }
			  }
			  catch (Exception e) {
				  // Any failure becomes "error", which has no "|" and so is rejected as a bad
				  // profile response.
				  responseString = "error";
			  }

			  return responseString;
		  }
		  
    	protected void onPostExecute(String result) {
    		processProfileResponse(result);
    	}
	}
	
	private void processProfileResponse(String responseString) {
		pd.dismiss();
		okButton.setEnabled(true);
		// A response over 70 characters is treated as failure; a valid reply looks like "123|abc",
		// the database id and the session id.
		if (responseString.length() > 70) {
			showMsg((String)getResources().getText(R.string.errornoprofile));
		}
		else {
			// The pipe is escaped because split takes a regex, and a bare "|" would split between
			// every character. "error" gives one part and so shows errornoprofile.
			String[] rs = responseString.split("\\|");
			if (rs.length != 2) 
				showMsg((String)getResources().getText(R.string.errornoprofile));
			else {
				
				// Separate Server response.
				String dbid = rs[0];
				String sid = rs[1];
									
				// Store Profile Data in Memory.
				delegate.gUserUID = tfuid.getText().toString();
				delegate.gUserEmailAddress = tfemail1.getText().toString();
				delegate.gUserFirstName = tffirstname.getText().toString();
				delegate.gUserLastName = tflastname.getText().toString();
				delegate.gUserPasswordHash = pwHash;
				delegate.gUserAnswer = tfanswer.getText().toString();
				
				delegate.gUserDBID = dbid;
				delegate.gUserSID = sid;
				delegate.gUserSecretQuestion = currentQuestion;
				
				// Store Profile Data in Preferences.
				SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("gUserUID", delegate.gUserUID);
		        editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
		        editor.putString("gUserFirstName",	delegate.gUserFirstName);
		        editor.putString("gUserLastName", delegate.gUserLastName); 
		        editor.putString("gUserPasswordHash", delegate.gUserPasswordHash); 
		        editor.putString("gUserDBID", delegate.gUserDBID);
		        editor.putString("gUserSID", delegate.gUserSID);
		        // The question index is stored as a string, so readers must parse it back.
		        editor.putString("gUserSecretQuestion", Integer.toString(currentQuestion));
		        editor.putString("gUserAnswer", delegate.gUserAnswer);
		        editor.commit();

		        // Set login Status.
		        delegate.userLoggedIn = true;
		        delegate.brandNewUser = true;
		        delegate.setReturnedFromLogin(true);
		        finish();
			}
		}
		
		
	}
	
	/**
	 * Steps through five questions and wraps: 4 becomes 5, then 5 % 5 = 0. The answer is cleared
	 * because it belonged to the previous question.
	 */
	private void changeQuestion() {
		currentQuestion++;
		if (currentQuestion > 4) {
			currentQuestion = currentQuestion % 5;
		}
		
		String s = delegate.secretQuestions.get(currentQuestion);
		qButton.setText(s);
		tfanswer.setText("");
	}
	
	/**
	 * Every character must be in EMAIL_CHARACTERS and an '@' must appear somewhere; either failure
	 * sets emailFormatFailed so that OK reruns this check. On success the server check starts.
	 */
	private void checkEmailAddress() {
		String email = tfemail1.getText().toString();
		int pos = 0;
		char c;
		while (pos < email.length()) {
			c = email.charAt(pos);
			if (EMAIL_CHARACTERS.indexOf(c) == -1) {
				formOK = false;
				emailFormatFailed = true;
				showMsg((String)getResources().getText(R.string.invalidemail));
				return;				
			}
			pos++;
		}
		
		if (email.indexOf('@') == -1) {
			formOK = false;
			emailFormatFailed = true;
			showMsg((String)getResources().getText(R.string.emailnoat));
		}
		else {
			emailFormatFailed = false;
			pd = new ProgressDialog(CreateProfileActivity.this);
			pd.setMessage((String)getResources().getText(R.string.checkemailpd));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
			new CheckEmailTask().execute(new String[] {email});
		}
		
	}
	

	/**
	 * Posts the address as gEmail and returns the raw body, or "error" on any exception.
	 */
	private class CheckEmailTask extends AsyncTask<String, Void, String> {
		  @Override
		  protected String doInBackground(String... reqParams) {
			  String responseString = "";

			  try {
				  HttpParams httpParameters = new BasicHttpParams();
				  int timeOut = 30000;
				  HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				  int timeoutSocket = 30000;
				  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				  DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				  
				  String postURL = "https://hopper-backend.example/emailexists";
				  
				  HttpPost post = new HttpPost(postURL);
			      
				  List<NameValuePair> params = new ArrayList<NameValuePair>();
				  params.add(new BasicNameValuePair("gEmail", reqParams[0]));

				  UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				  post.setEntity(ent);

				  //  Send POST request
				  HttpResponse responsePOST = client.execute(post);
				  
				  // lese Serverantwort
				  HttpEntity resEntity = responsePOST.getEntity();
				  if (resEntity != null) {
					  responseString = EntityUtils.toString(resEntity);
				  }
			  }
			  catch (Exception e) {
				  responseString = "error";
			  }

			  return responseString;
		  }
		  
		  protected void onPostExecute(String result) {
			  processEmailCheck(result);
		  }
		}
	
	/**
	 * matches needs the whole string to be one digit: "0" clears the conflict, "1" to "9" marks
	 * the e-mail as in use, and "error", an empty body or "10" show a server error and leave
	 * emailCheckFailed unchanged.
	 */
	private void processEmailCheck(String responseString) {
		pd.dismiss();
		if (!responseString.matches("[0-9]")) {		// Antwort sollte entweder 0 oder 1 sein...
			showMsg((String)getResources().getText(R.string.servererror));
		}
		else {
			int response = Integer.parseInt(responseString);
			if (response > 0) {
				showMsg((String)getResources().getText(R.string.emailinuse));
				formOK = false;
				emailCheckFailed = true;
			}
			else
				emailCheckFailed = false;
		}
	}	
	
	/**
	 * A username must contain only letters and digits and be at least 3 long: "ab_c" gives
	 * usernamecontain and "ab" gives username3chars. On success the server check starts.
	 */
	private void checkUID() {
		String uid = tfuid.getText().toString();
		int pos = 0;
		char c;
		while (pos < uid.length()) {
			c = uid.charAt(pos);
			if (CHARACTERS_NUMBERS.indexOf(c) == -1) {
				formOK = false;
				uidFormatFailed = true;
				showMsg((String)getResources().getText(R.string.usernamecontain));
				return;				
			}
			pos++;
		}
		
		// Runs after the character loop, so an invalid character is reported before the length.
		if (uid.length() < 3) {
			formOK = false;
			uidFormatFailed = true;
			showMsg((String)getResources().getText(R.string.username3chars));
		}
		else {
			uidFormatFailed = false;
			pd = new ProgressDialog(CreateProfileActivity.this);
			pd.setMessage((String)getResources().getText(R.string.checkuidpd));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
			new CheckUIDTask().execute(new String[] {uid});
		}
		
	}
	
	/**
	 * Same request pattern as CheckEmailTask, posting the username as gUid.
	 */
	private class CheckUIDTask extends AsyncTask<String, Void, String> {
		  @Override
		  protected String doInBackground(String... reqParams) {
			  String responseString = "";

			  try {
				  HttpParams httpParameters = new BasicHttpParams();
				  int timeOut = 30000;
				  HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				  int timeoutSocket = 30000;
				  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				  DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				  
				  String postURL = "https://hopper-backend.example/profileexists";
				  
				  HttpPost post = new HttpPost(postURL);
			      
				  List<NameValuePair> params = new ArrayList<NameValuePair>();
				  params.add(new BasicNameValuePair("gUid", reqParams[0]));

				  UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				  post.setEntity(ent);

				  //  Send POST request
				  HttpResponse responsePOST = client.execute(post);
				  
				  // lese Serverantwort
				  HttpEntity resEntity = responsePOST.getEntity();
				  if (resEntity != null) {
					  responseString = EntityUtils.toString(resEntity);
				  }
			  }
			  catch (Exception e) {
				  responseString = "error";
				  // TODO: was machen, wenn Checkverbindung nicht geklappt hat?
			  }

			  return responseString;
		  }
		  
		  protected void onPostExecute(String result) {
			  processUIDCheck(result);
		  }
		}
	
	/**
	 * Same one-digit rule as processEmailCheck, applied to uidCheckFailed.
	 */
	private void processUIDCheck(String responseString) {
		pd.dismiss();
		if (!responseString.matches("[0-9]")) {		// Antwort sollte entweder 0 oder 1 sein...
			showMsg((String)getResources().getText(R.string.servererror));
		}
		else {
			int response = Integer.parseInt(responseString);
			if (response > 0) {
				showMsg((String)getResources().getText(R.string.usernameinuse));
				formOK = false;
				uidCheckFailed = true;
			}
			else
				uidCheckFailed = false;
		}
	}	
	
	/**
	 * Exact, case-sensitive match; failure only clears formOK and sets no flag, so it blocks only
	 * the current OK press.
	 */
	private void compareEmailAddresses() {
		String s1 = tfemail1.getText().toString();
		String s2 = tfemail2.getText().toString();
		if (!s1.equals(s2)) {
			showMsg((String)getResources().getText(R.string.emailnotidentical));
			formOK = false;
		}
	}

	/**
	 * Same exact comparison for the two password fields.
	 */
	private void comparePasswords() {
		String p1 = tfpw1.getText().toString();
		String p2 = tfpw2.getText().toString();
		if (!p1.equals(p2)) {
			showMsg((String)getResources().getText(R.string.pwnotidentical));
			formOK = false;
		}
	}

	
	/**
	 * Reacts only when a field loses focus while non-empty, so tabbing past a blank field shows no
	 * message; blank fields are caught when OK is pressed.
	 */
	protected class CheckInput implements View.OnFocusChangeListener {

        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                String txt = ((EditText)v).getText().toString();
                if (txt.length() != 0) {
                	if (v==tfemail1) {
                		checkEmailAddress();
                	}
                	if (v==tfemail2) {
                		compareEmailAddresses();
                	}                	
                	if (v==tfuid) {
                		checkUID();
                	}                	
                	if (v==tfpw2) {
                		comparePasswords();
                	}                	
                    
                }
            }
        }

    }
	
	/**
	 * Each call builds a new message dialog, which closes itself after two seconds through
	 * delayRemoveDialog.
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

	
	private void delayRemoveDialog(Dialog d) {
		// Nachrichtendialog nach 2 Sekunden wieder entfernen
		final Dialog d1 = d;
		// new Handler() binds to the calling thread's looper, here the UI thread, so dismiss runs
		// there 2000 ms later.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			d1.dismiss();
			}
		}, 2000);			
	}
}
