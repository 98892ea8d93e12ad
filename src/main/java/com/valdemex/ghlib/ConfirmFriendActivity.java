/*
 * Asks the user whether to accept a pending friend request. onResume picks the request at the
 * application's friendRequestIndex and shows the requester's full name. Yes and No each show a
 * non-cancelable progress dialog and start a background POST with the user id, session id and
 * friend id. The result comes back on the UI thread, where the dialog is dismissed. Then either
 * the shared friend model is updated and the screen closes, or a server-error message appears for
 * two seconds. requestFriend and pd are shared between the click handler and those callbacks, so
 * each response handler relies on a click having set them.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ConfirmFriendActivity extends Activity implements View.OnClickListener {

	private ProgressDialog pd;
	private TextView textLabel;
	private TextView nameLabel;
	private Button yesButton;
	private Button noButton;
	private Button laterButton;
	private GroundhopperApplication delegate;
	private Friend requestFriend;
	private Dialog mDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		this.getApplication().setTheme(R.style.Theme_Grey);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmfriend);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		
		TextView txt = (TextView) findViewById(R.id.titleText);
	    txt.setText(getResources().getText(R.string.confirmfriend));
	    
	    textLabel = (TextView) findViewById(R.id.textlabel);
	    nameLabel = (TextView) findViewById(R.id.namelabel);
	    
	    yesButton = (Button) findViewById(R.id.yesbutton);
	    yesButton.setOnClickListener(this);
	    
	    noButton = (Button) findViewById(R.id.nobutton);
	    noButton.setOnClickListener(this);
	    
	    laterButton = (Button) findViewById(R.id.laterbutton);
	    laterButton.setOnClickListener(this);
	    
		}
	
	public void onResume()
    {
		super.onResume();
		
		// The request shown is the element at friendRequestIndex of gUserFriendRequestsReceived,
		// read again on every resume.
		requestFriend = delegate.gUserFriendRequestsReceived.get(delegate.friendRequestIndex);
		
		textLabel.setText(getResources().getText(R.string.acceptrequest));
		
		String s = requestFriend.firstName + " " + requestFriend.lastName + "?";
		nameLabel.setText(s);
		
    }
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * One listener serves all three buttons, so they are told apart by view id. Later closes the
	 * screen without touching the model.
	 */
	public void onClick(View v) {
		
		int id = v.getId();

		if (id == R.id.yesbutton) {
			// The dialog is non-cancelable so the user cannot leave before the response handler
			// dismisses it.
			pd = new ProgressDialog(this);
		    pd.setMessage(((String) getResources().getText(R.string.addingfriendpd)));
		    pd.setIndeterminate(true);
		    pd.setCancelable(false);
		    pd.show();

			// The arguments are read by position in doInBackground: user DB id as reqParams[0],
			// session id as [1], and the friend's DB id as [2].
			new ConfirmFriendTask().execute(delegate.gUserDBID,delegate.gUserSID, requestFriend.DBID);	
		}
		else if (id == R.id.nobutton) {
			pd = new ProgressDialog(this);
		    pd.setMessage(((String) getResources().getText(R.string.decliningfriendpd)));
		    pd.setIndeterminate(true);
		    pd.setCancelable(false);
		    pd.show();
			new DeclineFriendTask().execute(delegate.gUserDBID,delegate.gUserSID, requestFriend.DBID);
		}
		else if (id == R.id.laterbutton) {
			finish();
		}
		
	}
	

	
	/***************************************************************************************************************************************
     * Support for asynchronous work (HttpPost) - ConfirmFriendTask
     */

    private class ConfirmFriendTask extends AsyncTask<String, Void, String> {   
    	  /**
    	   * Runs off the UI thread and sends the three ids form-encoded in UTF-8. It returns the
    	   * response body, an empty string when the response has no entity, or the marker "error"
    	   * when any exception is thrown.
    	   */
    	  @Override
		  protected String doInBackground(String... reqParams) {
		  
    		  String responseString = "";
    		  
    		  try {
		    	
		        DefaultHttpClient client = new DefaultHttpClient();
		        String postURL = "https://groundapp.example/confirmfriend";
		        HttpPost post = new HttpPost(postURL);
		  
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
		        params.add(new BasicNameValuePair("gSID", reqParams[1]));
		        params.add(new BasicNameValuePair("gFriendDBID", reqParams[2]));
		        
		        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		        post.setEntity(ent);
		        HttpResponse responsePOST = client.execute(post);  
		        HttpEntity resEntity = responsePOST.getEntity();  
		        
		        if (resEntity != null) {   
		          responseString = EntityUtils.toString(resEntity);
		        }
		        client.getConnectionManager().shutdown();
    		  }
        	  catch (Exception e) {
    	        responseString = "error";  
    	    }
    		  
    		  return responseString;  
    	  }

		  /**
		   * onPostExecute runs on the UI thread, so the handler it calls may dismiss the dialog
		   * and finish the activity.
		   */
		  @Override
	  	  protected void onPostExecute(String result) {
			
			  processConfirmResponse(result);
		  }

    }
    
    /***************************************************************************************************************************************
     * Support for asynchronous work (HttpPost) - DeclineFriendTask
     */

    private class DeclineFriendTask extends AsyncTask<String, Void, String> {   
    	  /**
    	   * Sends the same form fields as ConfirmFriendTask to the decline address, with the same
    	   * rules for an empty reply and for exceptions.
    	   */
    	  @Override
		  protected String doInBackground(String... reqParams) {
		  
    		  String responseString = "";
    		  
    		  try {
		    	
		        DefaultHttpClient client = new DefaultHttpClient();
		        String postURL = "https://groundapp.example/declinefriend";
		        HttpPost post = new HttpPost(postURL);
		  
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
		        params.add(new BasicNameValuePair("gSID", reqParams[1]));
		        params.add(new BasicNameValuePair("gFriendDBID", reqParams[2]));
		        
		        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		        post.setEntity(ent);
		        HttpResponse responsePOST = client.execute(post);  
		        HttpEntity resEntity = responsePOST.getEntity();  
		        
		        if (resEntity != null) {   
		          responseString = EntityUtils.toString(resEntity);
		        }
		        client.getConnectionManager().shutdown();
    		  }
        	  catch (Exception e) {
    	        responseString = "error";  
    	    }
    		  
    		  return responseString;  
    	  }

		  @Override
	  	  protected void onPostExecute(String result) {
			
			  processDeclineResponse(result);
		  }

  }
    
    /**
     * Any reply containing "error" shows the server-error message and keeps the screen open. Any
     * other reply, an empty one included, counts as acceptance: the friend is added, the pending
     * request removed, the friend list saved and the screen closed.
     */
    private void processConfirmResponse(String responseString) {
    	
    	 // pd is the dialog created by the click that started this task.
    	 pd.dismiss();
		  
		  if (responseString.contains("error")) {
			  showMsg(((String) getResources().getText(R.string.servererror)));
		  }
		  else {

			  //Put into Model
			  delegate.addFriend(requestFriend);
			  
			  //Remove from Model
			  delegate.removeFriendRequest(requestFriend);
			  
			  delegate.saveMyFriends();
			  
			  finish();

		  }
    }
    
    /**
     * On success only the pending request is removed; unlike acceptance, no friend is added and
     * the friend list is not saved.
     */
    private void processDeclineResponse(String responseString) {
    	
    	 pd.dismiss();
		  
		  // A reply longer than 70 characters or containing "error", as the marker set on an
		  // exception, counts as failure.
		  if (responseString.length() > 70 || responseString.contains("error")) {
 
			  showMsg(((String) getResources().getText(R.string.servererror)));
		  }
		  else {

			  //Remove from Model
			  delegate.removeFriendRequest(requestFriend);
			  
			  finish();

		  }
    }
    
    /***************************************************************************************************************************************
  	 * Other
  	 */
  	
  	private void showMsg(String s) {
  	
  		// Builds a message dialog from the msgdialog layout, shows the text in its TextView01, and
  		// schedules its own dismissal.
  		Dialog mDialog = new Dialog(this);
  		mDialog.setContentView(R.layout.msgdialog);
  		mDialog.setTitle("");
  		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
  		text.setText(s);
  		mDialog.show();
  		delayRemoveDialog(mDialog);
  		
  	}
  	
  	private void delayRemoveDialog( final Dialog d ){
  		// A Handler made with no arguments binds to the calling thread's looper, here the UI
  		// thread, so the dismissal runs there 2000 ms later.
  		Handler handler =  new Handler();
  		handler.postDelayed(new Runnable() {
  			public void run() {
  				d.dismiss();
  			}
  		}, 2000);
  	}

}
