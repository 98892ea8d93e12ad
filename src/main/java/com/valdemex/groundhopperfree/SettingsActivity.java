/*
 * Shows the settings screen: a four-row list for editing the profile, linking or unlinking a
 * Facebook account, opening the website and sending feedback mail, shown above a fixed
 * photo-credits text. Row taps go to the click listener set in onCreate. The Facebook row starts a
 * login through the shared LoginManager, and the result comes back through onActivityResult into
 * the callback registered in onCreate. That callback reads the user's id and name from the current
 * Profile or from a Graph "me" request and stores them on the application object. processID then
 * saves them to shared preferences and uploadFacebookID posts them to the server on a background
 * task, while the adapter redraws its rows from the same fields and the current Profile.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.WebsiteActivity;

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
import org.json.JSONObject;

public class SettingsActivity extends Activity {
	private MyAdapter mAdapter;
	private GroundhopperApplication delegate;
	private TextView photoTV;
	private ListView settingsList;
	/**
	 * Progress dialog shown while the upload runs; it is created in uploadFacebookID and dismissed
	 * in processUploadResponse, so the response handler relies on uploadFacebookID having run
	 * first.
	 */
	private ProgressDialog pd;
	
	CallbackManager callbackManager;
	LoginManager loginManager;
	/**
	 * Name parts filled by the login callback; firstName ends up holding the first and middle
	 * names joined by a space when a middle name is present.
	 */
	String name;
	String firstName;
	String middleName;
	String lastName;
	String id;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Comes before super.onCreate and setContentView because a window feature can only be
		// requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		// Without an initialised application object the rows cannot be drawn, so the user is sent
		// to UserActivity and this activity is finished.
		if ((delegate == null) || (!delegate.initiated)){
			Intent intent = new Intent(this, UserActivity.class);
        	startActivity(intent);
        	finish();
		}
		
		//FACEBOOK
		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();

	    // Clears any current Facebook session each time the screen is created, before the callback
	    // is registered.
	    LoginManager.getInstance().logOut();
	    // The callback fires only for results that onActivityResult forwards to callbackManager.
	    loginManager.registerCallback(callbackManager,
	        new FacebookCallback<LoginResult>() {
	            @Override
	            public void onSuccess(LoginResult loginResult) {
	            	Log.v("grnd", "Successful login!");
	            			
	               AccessToken accessToken = loginResult.getAccessToken();
					Log.v("grnd", "userID = " + accessToken.getUserId());
	               
	               // Profile can still be null right after login, so the else branch asks the
	               // Graph API for the same fields.
	               Profile profile = Profile.getCurrentProfile();
	               if(profile != null){
	            	   id = profile.getId();
	            	   firstName = profile.getFirstName();
	            	   middleName = profile.getMiddleName();
	            	   lastName = profile.getLastName();
	            	   name = profile.getName();
	            	   // Example: first name "Anna" and middle name "Maria" give firstName "Anna
	            	   // Maria"; a null or empty middle name leaves it unchanged.
	            	   if ((middleName != null) && (middleName.length() > 0)){
	            		   firstName = firstName + " " + middleName; 
	            	   }
	            	   delegate.gUserFacebookID = id;
	            	   delegate.facebookUserName = name;
	            	   Log.v("grnd", "PROFILE:");
	            	   Log.v("grnd", "id = " + profile.getId());
	            	   Log.v("grnd", "First name = " + profile.getFirstName());
	            	   Log.v("grnd", "Middle name = " + profile.getMiddleName());
	            	   Log.v("grnd", "Last name = " + profile.getLastName());
	            	   Log.v("grnd", "Name = " + profile.getName());
	            	   
	            	   processID();
	               } else{
	            	   //No current profile: use Graph API for getting user data
	            	   GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
	            			    new GraphRequest.GraphJSONObjectCallback() {
	            			        @Override
	            			        public void onCompleted(
	            			                JSONObject object,
	            			                GraphResponse response) {
	            			        	
	            			        	// On a Graph error the error is only logged; nothing is
	            			        	// stored and processID is not called.
	            			        	if(response.getError() != null){
	            			        		Log.v("grnd", "ME REQUEST:");
	            			        		Log.v("grnd", response.getError().toString());
	            			        		
	            			        	}
	            			        	else{
	            			        	Log.v("grnd", "ME REQUEST:");
	            			        		try{
	            			        			id = object.getString("id");
	            			            	    firstName = object.getString("first_name");
	            			            	    // middle_name is read with optString, so a missing
	            			            	    // field gives an empty string; the other fields use
	            			            	    // getString, and a missing one jumps to the catch
	            			            	    // block before the application object is updated.
	            			            	    middleName = object.optString("middle_name");
	            			            	    lastName = object.getString("last_name");
	            			            	    name = object.getString("name");
	            			            	    if ((middleName != null) && (middleName.length() > 0)){
	            			            		   firstName = firstName + " " + middleName; 
	            			            	    }
	            			            	   
	            			            	    delegate.gUserFacebookID = id;
	            	            	   			delegate.facebookUserName = name;
	            			            	   
	            			            	    Log.v("grnd", "id = " + object.getString("id"));
	            			            	    Log.v("grnd", "First name = " + object.getString("first_name"));
	            			            	    Log.v("grnd", "Middle name = " + object.optString("middle_name"));
	            			            	    Log.v("grnd", "Last name = " + object.getString("last_name"));
	            			            	    Log.v("grnd", "Name = " + object.getString("name"));
	            	            	   
	            	            	   			processID();
	            			            	}catch (Exception e){
	            				        		Log.v("grnd", "ME REQUEST:");
	            				        		Log.v("grnd", "EXCEPTION!");
	            				        		Log.v("grnd", e.toString());
	            				        	}
	            			        	}
	        			        }
	            			});
	            			// executeAsync returns at once; the fields are filled only when
	            			// onCompleted runs.
	            			request.executeAsync();
						}

	            	}

	            @Override
	            public void onCancel() {
	            	Log.v("grnd", "User cancelled!");
	        	}

	            @Override
	            public void onError(FacebookException exception) {
	            	Log.v("grnd", exception.toString());
	        	}
	    });
		
		
		settingsList = (ListView) findViewById(R.id.settingslist);
		photoTV = (TextView) findViewById(R.id.phototext);
		CharSequence text = "Stadium photos displayed in Groundhopper are either used with explicit permission, ";
		text = text + "or used and credited based on a permissive license: Creative Commons Attribution (CC-BY) or ";
		text = text + "Creative Commons Attribution-Share Alike (CC-BY-SA).\n If you own the copyright of a photo used in ";
		text = text + "this app and would like us to remove it, please contact us.\n If you would like to submit a photo to be ";
		text = text + "included in the app, please send it to feedback@mailbox.example.";
		photoTV.setText(text);
		
		mAdapter = new MyAdapter();
		settingsList.setAdapter(mAdapter);
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// Positions match MyAdapter.getView: 0 is edit profile, 1 is Facebook, 2 is the
	        	// website, and any other position sends feedback mail.
	        	if (position == 0){
					// Clears the pending nationality and country on the application object before
					// EditProfileActivity opens.
					delegate.newUserNat = "";
					delegate.newUserCountry = null;

					Intent intent = new Intent(SettingsActivity.this, EditProfileActivity.class);
					startActivity(intent);
	        	}else if (position == 1){
					// The current Profile decides the action, which is the same test getView uses
					// to draw the row as linked or not linked.
					if (Profile.getCurrentProfile() != null){
						disconnectFB();
					}else{
	        			connectFB();
	        		}
	        	}else if (position == 2){
	        		Intent intent = new Intent(SettingsActivity.this, WebsiteActivity.class);
	 	        	startActivity(intent);
	        	}else{
	        		 // Builds a send intent with the recipient array and subject as extras,
	        		 // leaving the body for the user to write.
	        		 Intent intent = new Intent(Intent.ACTION_SEND);
	                 String[] recipients = new String[]{"feedback@mailbox.example",};
	                 String subject = "Groundhopper feedback (Android)";
	                 intent.setType("plain/text"); 
	                 intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
	                 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				
	                 SettingsActivity.this.startActivity(intent); 
	        	}
	        }
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// notifyDataSetChanged redraws the rows, so changes made in EditProfileActivity or to the
		// Facebook link show on return.
		if ((delegate != null) && (delegate.initiated)){
			//Disable animation:
			overridePendingTransition(0, 0);
			mAdapter.notifyDataSetChanged();
		}else{
			Intent intent = new Intent(this, UserActivity.class);
        	startActivity(intent);
        	finish();
		}

	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Override screen rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the login screen's result to the Facebook SDK, which then calls the callback
	    // registered in onCreate; without this the login result never reaches it.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	private void disconnectFB(){
		// Asks for confirmation first; only the positive button logs out, and the negative button
		// just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage((String) getResources().getText(R.string.disconnectfb))
		       .setTitle((String) getResources().getText(R.string.fblogout))
		       .setIcon(R.drawable.stadion_dag_trans_212x160)
		       .setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               
		        	   FBLogout();
		           }
		       })
		       .setNegativeButton((String)getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void FBLogout(){
		loginManager.logOut();
		// After logout there is no current Profile, so the redrawn Facebook row shows the grey
		// icon and the connect prompt.
		mAdapter.notifyDataSetChanged();
	}
	
	private void connectFB(){
		// The login result arrives later through onActivityResult and the registered callback.
		loginManager.logInWithReadPermissions(this, null);
	}
	
	//When Facebook ID is received:
	public void processID(){

		// These key names are what other code reads the values back by.
		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("gUserFacebookID", delegate.gUserFacebookID);
		ed.putString("fbUserName", delegate.facebookUserName);
		
		// commit writes synchronously, before the adapter refresh and before the upload starts.
		ed.commit();
		mAdapter.notifyDataSetChanged();
		
		//Upload Facebook ID to server:
		uploadFacebookID();
	}

	public void uploadFacebookID(){
		pd = new ProgressDialog(SettingsActivity.this);
		pd.setIndeterminate(true);
		// Not cancelable, so the user cannot leave the dialog until processUploadResponse
		// dismisses it.
		pd.setCancelable(false);
		pd.show();
		// Arguments are positional: database id, session id and Facebook id, read back as
		// reqParams[0], [1] and [2].
		new UploadFacebookIDTask().execute(delegate.gUserDBID, delegate.gUserSID, delegate.gUserFacebookID);
		
	}
	private class UploadFacebookIDTask extends AsyncTask<String, Void, String> {
	    protected String doInBackground(String... reqParams) {
	    	//Upload Facebook ID
	    	String responseString = "";
	    	try {	    		
		    	HttpParams httpParameters = new BasicHttpParams();
		    	// Set the timeout in milliseconds until a connection is established.
		    	int timeoutConnection = 30000;
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    	// Set the default socket timeout (SO_TIMEOUT) 
		    	// in milliseconds which is the timeout for waiting for data.
		    	int timeoutSocket = 30000;
		    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		    	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		    	String postURL = "https://api.server.example/storefacebookid";
		    	HttpPost httppost = new HttpPost(postURL);

		    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		    	params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
		    	params.add(new BasicNameValuePair("gSID", reqParams[1]));
		    	params.add(new BasicNameValuePair("fbid", reqParams[2]));

		    	// Encodes the three pairs as a UTF-8 form body.
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		    	
		    	httppost.setEntity(ent);
		    	
		    	HttpResponse responsePOST = httpclient.execute(httppost);

		    	HttpEntity resEntity = responsePOST.getEntity();
		    	if (resEntity != null) {  
		    		responseString = EntityUtils.toString(resEntity);
		    	}
	    	}catch (Exception e){
	    		// Any failure yields "error", and a response with no entity yields "".
	    		responseString = "error";
	    	}	    	
	        return responseString;
	    }
	    /**
	     * Runs on the UI thread with whatever doInBackground returned.
	     */
	    protected void onPostExecute(String result) {
	    	processUploadResponse(result);
	    }
	    
	}
	
	private void processUploadResponse(String responseString){
		// Runs on the UI thread for every outcome, including "error", so the dialog is always
		// dismissed. A failed request shows the server error.
		pd.dismiss();
		if (responseString.equals("error")) new AlertDialog.Builder(this).setMessage(getResources().getText(R.string.servererror)).show();
	}

	private class MyAdapter extends BaseAdapter{

	    private LayoutInflater mInflater;

	    public MyAdapter() {
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() {
	        // Fixed at four rows, matching the four branches of getView and of the click listener.
	        return 4;
	    }

	    /**
	     * Rows take their text from resources and the application object, so no item data is
	     * returned.
	     */
	    public String getItem(int position) {
	        return "";
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	   
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v;
	        // Each call inflates a new row instead of reusing convertView, so every row reflects
	        // the current data.
	        if (position == 0){
	        	v = mInflater.inflate(R.layout.pickercell, parent, false);
	    		TextView tv = (TextView) v.findViewById(R.id.textlabel);
	    		CharSequence text = (String)getResources().getText(R.string.editprofile);
				// Example: a user id of 42 gives the edit-profile label followed by " ( 42 )".
				text = text  + " ( " + delegate.gUserUID + " )";
	    		tv.setText(text);
	    		tv.setTextSize(18);
	    		tv.setTextColor(Color.BLACK);
	    		tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    		
	    		v.setBackgroundColor(Color.WHITE);
	    	}else if (position == 1){
	    		v = mInflater.inflate(R.layout.imgpickercell, parent, false);
	    		TextView tv = (TextView) v.findViewById(R.id.textlabel);
	    		ImageView fbicon = (ImageView) v.findViewById(R.id.arrow);
	    		ImageView imgIcon = (ImageView) v.findViewById(R.id.imglabel);
	    		// When linked, the row shows the blue icon and the stored Facebook name in bold;
	    		// otherwise it shows the grey icon and the connect prompt.
	    		if (Profile.getCurrentProfile() != null){
	    			Drawable icon = getResources().getDrawable(R.drawable.fbblue);
	    			imgIcon.setImageDrawable(icon);
	    			String linkedto = (String)getResources().getText(R.string.linkedto);
	    			tv.setText(linkedto + " " + delegate.facebookUserName);
	    			tv.setTextSize(18);
	    			tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    			tv.setTextColor(Color.BLACK);
	    		}else{
	    			Drawable icon = getResources().getDrawable(R.drawable.fbgrey);
	    			imgIcon.setImageDrawable(icon);
	    			tv.setText(getResources().getText(R.string.pressconnect));
	    			tv.setTextSize(18);
	    			tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    			tv.setTextColor(Color.DKGRAY);
	    		}
	    		v.setBackgroundColor(Color.WHITE);
	    	}else if (position == 2){
	    		v = mInflater.inflate(R.layout.pickercell, parent, false);
	    		TextView tv = (TextView) v.findViewById(R.id.textlabel);
	    		tv.setText(getResources().getText(R.string.ghwebsite));
	    		tv.setTextColor(Color.BLACK);
	    		tv.setTextSize(18);
	    		tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    		v.setBackgroundColor(Color.WHITE);
	    	}else{
	    		v = mInflater.inflate(R.layout.pickercell, parent, false);
	    		TextView tv = (TextView) v.findViewById(R.id.textlabel);
	    		tv.setText(getResources().getText(R.string.reporterrors));
	    		tv.setTextColor(Color.BLACK);
	    		tv.setTextSize(18);
	    		tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    		v.setBackgroundColor(Color.WHITE);
	    	}
	        return v;
	    }
	}

}
