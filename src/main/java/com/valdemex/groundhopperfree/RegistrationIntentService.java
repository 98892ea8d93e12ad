/*
 * Obtains a push registration token on the service's worker thread, uploads it when it differs
 * from the token passed in, and subscribes it to the listed topics. onHandleIntent reads the user
 * ids and the old token from the intent, and UploadTokenTask posts them to the server.
 * processResponse saves the new token to the preferences file only when the reply is at most one
 * character long. The newToken field carries the token from onHandleIntent to processResponse.
 */
package com.valdemex.groundhopperfree;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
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

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "grnd";
    private String newToken;

    /**
     * Each name here becomes a /topics/ subscription in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The string passed to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String uid = intent.getStringExtra("uid");
    	String sid = intent.getStringExtra("sid");
    	String oldToken = intent.getStringExtra("oldtoken");
        String calledFrom = intent.getStringExtra("from");
    	
    	Log.v(TAG,"regintent: uid = "+uid);
    	Log.v(TAG,"regintent: sid present = "+(sid != null));
    	Log.v(TAG,"regintent: Old token present: "+(oldToken != null));
        Log.v(TAG,"regintent: called from = "+calledFrom);
    	
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            String senderID = "YOUR_SENDER_ID";
            
            String token = "";
            try{
                // If no token can be obtained, the call ends before any upload or topic
                // subscription.
                token = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Log.v(TAG, "GCM Registration Token received: " + !token.isEmpty());

            newToken = token;

            // equalsIgnoreCase returns false for a null old token, so a first registration always
            // uploads.
            if( !token.equalsIgnoreCase(oldToken) ){
                sendRegistrationToServer(token,uid,sid);
            } else{
                Log.v(TAG,"Same same!");
            }

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            // Errors from topic subscription end up here and are only logged; an upload that has
            // already started carries on.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * Sends the GCM registration token together with the user's ids to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token, String uid, String sid) {
    	// The argument order matches reqParams in doInBackground: user id, session id, token.
    	new UploadTokenTask().execute(uid,sid,token);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
    
    private void processResponse(String result){
    	// A short reply counts as success: an empty body or a one-character reply stores the
    	// token. The five-character error marker or any longer message is only logged.
    	if(result.length() > 1){ // Error
    		Log.v(TAG,result);
    	} else{
    		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile",MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		// commit writes the preference synchronously before returning.
    		editor.putString("pushtoken",newToken);
    		editor.commit();
    	}
    }
    
    private class UploadTokenTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... reqParams) {
						
			String responseString = "";

			try {

				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the read timeout are 30 seconds, given in
				// milliseconds.
				int timeOut = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,timeOut); // 30 seconds timeout
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); // 30 seconds timeout
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				
				String postURL = "https://matchlog.example/registertokenandroid";

				HttpPost post = new HttpPost(postURL);
				 
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("token", reqParams[2]));
				// Fixed version value sent with every upload.
				params.add(new BasicNameValuePair("version", "a0"));
				

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);

				post.setEntity(ent);

				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();

				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {				
				responseString = "error";
			}		
			return responseString;
		}
		
		protected void onPostExecute(final String result) {
			processResponse(result);
		}

	}
}
