/*
 * Signs a user in with Facebook and registers them with the app server. The login button's
 * callback gathers the user's id and names, either from the cached Profile or from a Graph "me"
 * request, stores them on the shared application object and calls checkfbid. CheckFBIDTask posts
 * the id to the server. A count above zero shows a message; otherwise processID fills the user
 * fields, saves the id and name to preferences and starts CheckProfileTask. processProfileCheck
 * then reads the database and session ids from the reply, marks the user logged in, saves
 * everything and finishes.
 */
package com.valdemex.ghlib;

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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.json.JSONObject;

public class FBLoginActivity extends Activity implements View.OnClickListener
{
	/**
	 * Application object shared with other activities; the user fields read and written here live
	 * on it.
	 */
	GroundhopperApplication delegate;	
	Button profileButton;
    Boolean calledFBAlready = false;
    Boolean finishWhenDone = false;
    Boolean nf = false;
    /**
     * Replaced by each checkfbid or createUserProfile call; the response handlers dismiss
     * whichever one is current.
     */
    private ProgressDialog pd;
    
    /**
     * Filled by the login callback; later copied into the delegate by processID.
     */
    String facebookId;
    /**
     * Holds the middle name too when one exists, e.g. "Ann" plus "Marie" becomes "Ann Marie".
     */
    String firstName;
    String lastName;
    String middleName;
    String name;
    
    /**
     * Created in onCreate; only receives login results because onActivityResult forwards them to
     * it.
     */
    CallbackManager callbackManager;
    LoginButton fbLoginButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fblogin);
        delegate = (GroundhopperApplication) getApplicationContext();
       
		callbackManager = CallbackManager.Factory.create();
       
		profileButton = (Button) findViewById(R.id.newprofilebutton);
		profileButton.setOnClickListener(this);

	    fbLoginButton = (LoginButton) findViewById(R.id.fbloginbutton);
		fbLoginButton.setOnClickListener(this);

        // Only the friends permission is requested; profile fields come from the Profile or the
        // "me" request below.
        fbLoginButton.setReadPermissions(Arrays.asList("user_friends"));
        
		fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
            {
				Log.v("grnd", "Successful login!");

				AccessToken accessToken = loginResult.getAccessToken();
				Log.v("grnd", "userID = " + accessToken.getUserId());
				// When no profile is cached yet, the else branch fetches the same fields through
				// the Graph API instead.
				Profile profile = Profile.getCurrentProfile();
				if(profile != null){
					facebookId = profile.getId();
					firstName = profile.getFirstName();
					middleName = profile.getMiddleName();
					lastName = profile.getLastName();
					name = profile.getName();
					if(middleName!=null && middleName.length()>0){
						firstName = firstName + " "+middleName;
					}
					delegate.gUserFacebookID = facebookId;
					delegate.facebookUserName = name;
					Log.v("grnd", "PROFILE:");
					Log.v("grnd", "id = " + profile.getId());
					Log.v("grnd", "First name = " + profile.getFirstName());
					Log.v("grnd", "Middle name = " + profile.getMiddleName());
					Log.v("grnd", "Last name = " + profile.getLastName());
					Log.v("grnd", "Name = " + profile.getName());
					// Starts the server-side duplicate check; all later steps flow from its
					// response.
					checkfbid(facebookId);
				}
				else{
					// no cached profile: ask the Graph API for the user's details
					GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback()
						{
							@Override
							public void onCompleted(JSONObject object,GraphResponse response)
							{
								// On a Graph error only a log entry is written; no check runs and
								// the user stays on this screen.
								if(response.getError() != null){
									Log.v("grnd", "ME REQUEST:");
									Log.v("grnd", response.getError().toString());
								}
								else{
									Log.v("grnd", "ME REQUEST:");
									try{
										// getString throws when a key is absent, so if any of the
										// five fields is missing, control goes to the catch, which
										// only logs, and checkfbid is not called.
										facebookId = object.getString("id");
										firstName = object.getString("first_name");
										middleName = object.getString("middle_name");
										lastName = object.getString("last_name");
										name = object.getString("name");
										if(middleName != null && middleName.length()>0) firstName = firstName + " " + middleName;
										delegate.gUserFacebookID = facebookId;
					        		    delegate.facebookUserName = name;
					        		    Log.v("grnd", "id = " + object.getString("id"));
					        		    Log.v("grnd", "First name = " + object.getString("first_name"));
					        		    Log.v("grnd", "Middle name = " + object.getString("middle_name"));
					        		    Log.v("grnd", "Last name = " + object.getString("last_name"));
					        		    Log.v("grnd", "Name = " + object.getString("name"));
					        		    checkfbid(facebookId);
									}
									catch(Exception e){
										Log.v("grnd", "ME REQUEST:");
										Log.v("grnd", "EXCEPTION!");
										Log.v("grnd", e.toString());
									}
								}
							}
						}
					);
					// Runs off the main thread; onCompleted is delivered later, after onSuccess
					// has returned.
					request.executeAsync();
				}
			}

			@Override
			public void onCancel()
			{
				Log.v("grnd", "User cancelled!");
			}
			
			@Override
			public void onError(FacebookException exception)
			{
				Log.v("grnd",exception.toString());

			}


		});
  	}
    
    @Override
    public void onResume(){
    	super.onResume();
    	// A user already logged in, for example after returning from profile creation, leaves this
    	// screen at once.
    	if(delegate.userLoggedIn){
    		finish(); 
    	}
    	finishWhenDone = false;
    	fbLoginButton.setEnabled(true);
    }


    public void onClick(View v)
    {
    	int viewId = v.getId();
    	// Only the new-profile button id is acted on; clicks from any other view do nothing here.
    	if (viewId == R.id.newprofilebutton)
    	{
    		Intent intent = new Intent(this,CreateProfileActivity.class);
    		startActivity(intent);	     
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       // Whatever the new configuration is, the screen is locked back to portrait.
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
	/**
	 * Shows a short message in a dialog that delayRemoveDialog closes after two seconds.
	 */
	private void showMsg(String s){
		//generate dialog window
		Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView)mDialog.findViewById(R.id.TextView01);
		text.setText(s);
		mDialog.show();
		delayRemoveDialog(mDialog);	
	}
	
    private void delayRemoveDialog(final Dialog d){
        // The Handler posts to the looper of the thread that creates it, the main thread here, so
        // the dismiss runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                d.dismiss();
            }
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Without this forwarding the registered FacebookCallback never receives the login result.
    	callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A Facebook user's uid is their display name, with a placeholder email of "@", an empty
     * answer and secret question 0.
     */
    public void processID(){
		delegate.gUserUID = delegate.facebookUserName;
	    delegate.gUserEmailAddress = "@";
	    delegate.gUserAnswer = "";
	    delegate.gUserSecretQuestion=0;
	    delegate.gUserFirstName = firstName;
	    delegate.gUserLastName = lastName;
	    
	    //dont forget to store it in settings
	    SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // The id and name are saved before the server request, so they are stored even if profile
	    // creation fails.
	    editor.putString("gUserFacebookID", delegate.gUserFacebookID);
	    editor.putString("fbUserName", delegate.facebookUserName);
	    editor.commit();		 	

        // A null id stops the flow here, with only a log entry.
        if(delegate.gUserFacebookID == null){
        	Log.v("grnd","Facebook ID is null! Returning...");
        }
        else createUserProfile();
    }
    
    private void createUserProfile(){
    	pd = new ProgressDialog(FBLoginActivity.this);
    	pd.setMessage((String) getResources().getText(R.string.loginpd));
    	pd.setIndeterminate(true);
    	pd.setCancelable(false);
    	// The six arguments go in order uid, email, first name, last name, location, Facebook id,
    	// matching reqParams[0] to reqParams[5] in CheckProfileTask.
    	new CheckProfileTask().execute(delegate.gUserUID,delegate.gUserEmailAddress,delegate.gUserFirstName,delegate.gUserLastName,delegate.gUserLocation,delegate.gUserFacebookID);
    }
    
    private void processProfileCheck(String responseString){
    	Log.v("grnd","processProfileCheck");
    	Log.v("grnd",responseString);
    	// Skips the dismiss while the activity is finishing.
    	if(!isFinishing())pd.dismiss();
		// split takes a regex, so the pipe is escaped. A reply such as "a|123|abc" gives DBID
		// "123" from index 1 and SID "abc" from index 2.
		String[] rsp = responseString.split("\\|");
		delegate.gUserDBID = rsp[1];
		delegate.gUserSID = rsp[2];
	    delegate.userLoggedIn = true;		 	
	    delegate.gUserSecretQuestion=0;
	    SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("gUserUID", delegate.gUserUID);
	    editor.putString("gUserEmailAddress", delegate.gUserEmailAddress);
	    editor.putString("gUserFirstName", delegate.gUserFirstName);
	    editor.putString("gUserLastName", delegate.gUserLastName);
	    // Stores whatever password hash the delegate currently holds; the server was sent the
	    // fixed value "FB User".
	    editor.putString("gUserPasswordHash", delegate.gUserPasswordHash);
	    editor.putString("gUserDBID", delegate.gUserDBID);
	    editor.putString("gUserSID", delegate.gUserSID);
	    editor.putString("gUserLocation",delegate.gUserLocation);
	    editor.putString("gUserSecretQuestion","0");
	    editor.putString("gUserAnswer", delegate.gUserAnswer);
	    editor.putString("fbUserName", delegate.facebookUserName);
	    editor.putString("gUserFacebookID", delegate.gUserFacebookID);
	    editor.commit();
	    // Tells the next screen that it was reached through a completed login.
	    delegate.setReturnedFromLogin(true);
        finish();
    }
    
    public void checkfbid (String fbid){
    	pd = new ProgressDialog(FBLoginActivity.this);
    	pd.setIndeterminate(true);
    	// Cancelable, so the user can close the dialog, but the task keeps running and still calls
    	// processFBCheckResponse.
    	pd.setCancelable(true);
    	pd.show();
    	new CheckFBIDTask().execute(fbid);
    }
        
    private void processFBCheckResponse(String responseString){
    	pd.dismiss();
    	// The reply is read as a count of accounts already using this id: "1" shows the
    	// already-registered message, and "0" continues to processID.
    	int c = Integer.parseInt(responseString);
    	if(c>0){
    		showMsg((String)getResources().getText(R.string.alreadyfb));	    	
    	}
    	else processID();	    	
    }
    
    //AsyncTask asking the server whether the Facebook ID is already in use
    private class CheckFBIDTask extends AsyncTask<String,Void,String>{
    	 @Override
    	 protected String doInBackground(String... reqParams) {
    		 String responseString = "";
    		 try{
    			HttpParams httpParameters = new BasicHttpParams();
    			// Both the connect and the read timeout are 60 000 ms, i.e. one minute each.
    			int timeOut = 60000;
    			HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
    			int timeoutSocket = 60000;
    			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
    			String postURL = "https://appserver.example/checkfbid";
    			HttpPost post = new HttpPost(postURL);
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			// The id travels as a URL-encoded form field, encoded as UTF-8.
    			params.add(new BasicNameValuePair("gUserFBID", reqParams[0]));
    			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
    			post.setEntity(ent);
    			HttpResponse responsePOST = client.execute(post);
    			HttpEntity resEntity = responsePOST.getEntity();
    			if(resEntity != null){
    				responseString = EntityUtils.toString(resEntity);
    			}
    		 }
    		 catch(Exception e){
    			 // Any network or parsing failure yields the string "error" instead of a server
    			 // reply.
    			 responseString = "error";
    		 }
    		 return responseString;
    	 }
    	 @Override
    	 protected void onPostExecute(String result) {
    		 // onPostExecute runs on the main thread, so the handler may touch dialogs and views.
    		 processFBCheckResponse(result);
    	 }
     }
     
   //send the Create Profile request for the Facebook user and hand the response to processProfileCheck
     private class CheckProfileTask extends AsyncTask<String,Void,String>{
    	 @Override
    	 protected String doInBackground(String... reqParams) {
    		 String responseString = "";
    		 try{
    			DefaultHttpClient client = new DefaultHttpClient();
    			String postURL = "https://appserver.example/createfbuser";
    			HttpPost post = new HttpPost(postURL);
    			// Sends the app's own User-Agent string taken from the delegate.
    			post.setHeader("User-Agent", delegate.UAString);
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("gUserUid", reqParams[0]));
    			params.add(new BasicNameValuePair("gUserEmailAddress", reqParams[1]));
    			params.add(new BasicNameValuePair("gUserFirstName", reqParams[2]));
    			params.add(new BasicNameValuePair("gUserLastName", reqParams[3]));
    			params.add(new BasicNameValuePair("gUserLocation", reqParams[4]));
    			params.add(new BasicNameValuePair("gUserFBID", reqParams[5]));
    			// Fixed values for a Facebook account: it has no password hash, answer or secret
    			// question of its own.
    			params.add(new BasicNameValuePair("gUserPasswordHash","FB User"));
    			params.add(new BasicNameValuePair("gUserAnswer","" ));
    			params.add(new BasicNameValuePair("gUserSecretQuestion","0"));
    			
    			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
    			post.setEntity(ent);
    			HttpResponse responsePOST = client.execute(post);
    			HttpEntity resEntity = responsePOST.getEntity();
    			if(resEntity != null){
    				responseString = EntityUtils.toString(resEntity);
    			}
    		 }
    		 catch(Exception e){
    			 responseString = "error";
    		 }
    		 return responseString;
    	 }
    	 @Override
    	 protected void onPostExecute(String result) {
    		 processProfileCheck(result);
    	 }
     }
}
