/*
 * Lets a logged-in user switch whether others can see them. The toggle's checked state means
 * visible, so gUserInvisible is always its negation. A click updates the delegate flag, shows a
 * blocking progress dialog and posts the database id, session id and "1" or "0" through
 * SetInvTask. processInv then dismisses the dialog, saves the flag to preferences and shows a
 * two-second message. onResume syncs the toggle from the delegate.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FBVisActivity extends Activity {
	public GroundhopperApplication delegate;
	private ProgressDialog pd;
	private TextView invText;
	private ToggleButton visToggle;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, since window features must be requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbvisibility);
        delegate = (GroundhopperApplication) getApplicationContext();
        invText = (TextView) findViewById(R.id.invtxt);
        visToggle = (ToggleButton) findViewById(R.id.vistoggle);
        invText.setText((String)getResources().getText(R.string.fbvistxt));
        visToggle.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		//update local variable
        		 delegate.gUserInvisible = !visToggle.isChecked();
        		//send to server
        		 pd = new ProgressDialog(FBVisActivity.this);
        		 pd.setIndeterminate(true);
        		 // Not cancelable, so the screen is blocked until SetInvTask finishes and
        		 // processInv dismisses the dialog.
        		 pd.setCancelable(false);
        		 pd.show();
        		 String sinv;
        		 // "1" means invisible; the same encoding is saved to preferences in processInv.
        		 if(delegate.gUserInvisible) sinv = "1";
        		 else sinv = "0";
        		 new SetInvTask().execute(delegate.gUserDBID,delegate.gUserSID,sinv);        		 
        	}
        });        
    }
    
    @Override
    public void onResume(){
    	  super.onResume();
    	  // Zero for both resources turns off the enter and exit animations.
    	  overridePendingTransition(0, 0);
    	  // Checked means visible, matching the negation used in the click handler.
    	  visToggle.setChecked(!delegate.gUserInvisible);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    private void processInv(String responseString){
    	pd.dismiss();
    	// Starts with the "off" text and switches to "on" when the user is visible.
    	String s = (String)getResources().getText(R.string.fbvisoff);
    	if(!delegate.gUserInvisible) s = (String)getResources().getText(R.string.fbvison); 
    	//modify settings
    	SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	// Saved as the string "1" or "0", the same value that was sent to the server.
    	if(delegate.gUserInvisible) editor.putString("gUserInvisible", "1");
        else editor.putString("gUserInvisible", "0");
    	editor.commit();
    	showMsg(s);
    	
    }
    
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
		Handler handler = new Handler();
		// The dialog is dismissed 2000 ms, i.e. two seconds, after being shown, on the main
		// thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				d.dismiss();
			}
		}, 2000);
	}
    
    //AsyncTask to send the visibility setting to the server
    private class SetInvTask extends AsyncTask<String,Void,String>{
   	 @Override
   	 protected String doInBackground(String... reqParams) {
   		 String responseString = "";
   		 try{
   			DefaultHttpClient client = new DefaultHttpClient();
   			String postURL = "https://appserver.example/setinv";
   			HttpPost post = new HttpPost(postURL);
   			
   			List<NameValuePair> params = new ArrayList<NameValuePair>();
   			// The parameter order matches the execute call: database id, session id, then the
   			// invisibility flag.
   			params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
   			params.add(new BasicNameValuePair("gSID", reqParams[1]));
   			params.add(new BasicNameValuePair("inv",reqParams[2]));
   			
   			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
   			post.setEntity(ent);
   			HttpResponse responsePOST = client.execute(post);
   			HttpEntity resEntity = responsePOST.getEntity();
   			if(resEntity != null){
   				responseString = EntityUtils.toString(resEntity);
   			}
   		 }
   		 catch(Exception e){
   			 // Any failure returns "error", which processInv still handles like a success.
   			 responseString = "error";
   		 }
   		 return responseString;
   	 }
   	 @Override
   	 protected void onPostExecute(String result) {
   		 // Runs on the main thread, so processInv can dismiss dialogs and show the message.
   		 processInv(result);
   	 }
    }
}
