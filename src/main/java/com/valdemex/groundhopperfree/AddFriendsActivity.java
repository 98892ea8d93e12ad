/*
 * Lets the user search for other users by a text string and open a profile screen for a tapped
 * result. The search button's listener shows a progress dialog and starts SearchFriendTask, which
 * posts the user's id, session id and search string as a form and returns the response body, or
 * "error" on failure. onPostExecute passes that text to processSearchResponse, which parses the
 * JSON into Friend objects, sorts them by name and refreshes MyAdapter. The adapter and the item
 * click handler both read the shared searchResults list by position. The application object
 * supplies the credentials and receives the chosen user before OtherUserActivity starts.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.GroundhopperApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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

public class AddFriendsActivity extends Activity{
	private EditText etSearch;
	private Button searchButton;
	/**
	 * Filled only by processSearchResponse; after sorting, list index equals list row, which the
	 * click handler relies on.
	 */
	private ArrayList<Friend>searchResults;
	private TextView title;
	private ListView userList;
	/**
	 * True from onCreate, onStart and onResume; false after onPause and onStop.
	 */
	public Boolean isRunning;
	private MyAdapter mAdapter;
	/**
	 * Created anew for each search in searchFriends and dismissed in processSearchResponse, so a
	 * response must only arrive after a search has shown it.
	 */
	private ProgressDialog pd;
	private GroundhopperApplication delegate;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature are set before setContentView, because Android
		// requires window features to be requested before content is added.
		getApplication().setTheme(R.style.Theme_Grey);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfriends);
		
		delegate = (GroundhopperApplication) this.getApplicationContext();
		// When the application state is not initiated, the app's own launch intent is restarted
		// with CLEAR_TOP and this screen finishes.
		if (delegate==null || delegate.initiated==false){
			PackageManager pm = getBaseContext().getPackageManager();
            Intent i = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
             finish();
		}
		
		searchResults = new ArrayList<Friend>();
		etSearch = (EditText) findViewById(R.id.etsearch);
		searchButton = (Button) findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(searchFriends);
		title = (TextView) findViewById(R.id.titleText);
		title.setText(getResources().getText(R.string.addfriends));
		etSearch.setOnFocusChangeListener(new HideKeyboard());
		mAdapter = new MyAdapter();
		userList = (ListView)findViewById(R.id.usersearchlist);
	    userList.setAdapter(mAdapter);
	    
	    isRunning = true;
	    
	    userList.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            	Friend f = searchResults.get(position);
            	// Tapping your own entry does nothing; for anyone else the selected id is stored,
            	// and selectedFriend stays null unless userIsFriend finds a match.
            	if (!f.DBID.equalsIgnoreCase(delegate.gUserDBID)){
            		delegate.selectedFriend = null;
            		delegate.selectedUserID = f.DBID;
            		f= delegate.userIsFriend(delegate.selectedUserID);
            		if (f!=null)
            			delegate.selectedFriend = f;
            		Intent intent = new Intent(AddFriendsActivity.this, OtherUserActivity.class);
        	    	startActivity(intent);
            	}
            }
        });
	}
    
	@Override
	 public void onResume(){
	   super.onResume();
	   // On resume with an uninitiated application, the user is sent to UserActivity instead of
	   // the launcher.
	   if (delegate==null || delegate.initiated==false){
		   Intent intent = new Intent(this,UserActivity.class);
		   startActivity(intent);
		   finish();
	   }
	   isRunning = true;
	}
	
	@Override
	 public void onPause(){
		super.onPause();
		isRunning = false;
	}
	
	@Override
	 public void onStop(){
		super.onStop();
		isRunning = false;
	}
	
	@Override
	 public void onStart(){
		super.onStart();
		isRunning = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Any configuration change forces portrait orientation again.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void processSearchResponse(String response){
        pd.dismiss();
        // Matches both the task's own "error" marker and the server's authentication message; the
        // button is re-enabled so the user can retry.
        if (response.equals("error") || response.equalsIgnoreCase("Server authentication error!")){
 		   showMsg((String) getResources().getText(R.string.servererror));
 		   searchButton.setEnabled(true);
 	   } else{
 		   // Cleared before parsing so earlier results never mix with the new ones.
 		   searchResults.clear();
 		   try{
 			   JSONObject jso = new JSONObject(response);
 			   Iterator<?> fs = jso.keys();
 		       while( fs.hasNext() ){
 		           String fid = (String)fs.next();
 		           String js = jso.getString(fid);
 		           // Each value is a bracketed list: id, first name, last name, uid, e-mail
 		           js = js.substring(1, js.length()-1).replace(", ",",").replace("\"", "");
 		           String[] jsa = js.split(",");
 		           Friend f = new Friend(jsa[0]);
 		           f.firstName = jsa[1];
 		           f.lastName = jsa[2];
 		           f.uid = jsa[3];
 		           f.emailAddress = jsa[4];
 		           searchResults.add(f);
 		       }
 		   } catch(Exception E){}
 		   if (searchResults.size()==0){
 			   // Notifying even when empty removes stale rows from a previous search.
 			   mAdapter.notifyDataSetChanged();
 			   showMsg((String) getResources().getText(R.string.nomatchingusers));
 		   } else{
 			   // Sorting happens before the notify, so rows appear in name order.
 			   Collections.sort(searchResults, new compareFriendNames());
 			   mAdapter.notifyDataSetChanged();
 		   }
 		   searchButton.setEnabled(true);
 	   }
	}
	
	private void showMsg(String s){
    	// The dialog is built from the msgdialog layout and closes itself two seconds later
    	// through delayRemoveDialog.
    	Dialog mDialog = new Dialog(AddFriendsActivity.this);
        mDialog.setContentView(R.layout.msgdialog);
        mDialog.setTitle("");
        TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
        text.setText(s);
        mDialog.show();
        delayRemoveDialog(mDialog);
    }
	
	 private void delayRemoveDialog(final Dialog d){
    	 // The Handler binds to the calling thread's looper, the UI thread here, so the dismiss
    	 // runs there after 2000 ms.
    	 Handler handler = new Handler();
         handler.postDelayed(new Runnable()
         {
             public void run()
             {
            	 d.dismiss();
             }
         }, 2000);
     }
	 
	 protected class HideKeyboard implements OnFocusChangeListener {
	 	public void onFocusChange(View v, boolean hasFocus) {
	 		// Hides the soft keyboard only when the search field loses focus.
	 		if( !hasFocus ) {
	 			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	 			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	 		} 
	 	}
	 }
	 
	 OnClickListener searchFriends = new OnClickListener() {
		 public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			String thisSearchString = etSearch.getText().toString();
			// An empty search string does nothing; otherwise the button stays disabled until the
			// response is processed, so searches never overlap.
			if (thisSearchString.length()!=0){
				searchButton.setEnabled(false);
				pd = new ProgressDialog(AddFriendsActivity.this);
		    	pd.setMessage(getResources().getText(R.string.searchingpd));
		 		pd.setIndeterminate(true);
		 		pd.setCancelable(false);
		 		pd.show();
		 		// The argument order matters: doInBackground reads the user id at index 0, the
		 		// session id at 1 and the search text at 2.
		 		new SearchFriendTask().execute(delegate.gUserDBID,delegate.gUserSID,thisSearchString);
			}	 
		 }
	};
	
	private class SearchFriendTask extends AsyncTask<String, Void, String>{
	   	 @Override
	   	    protected String doInBackground(String... reqParams) {
	   		    String responseString = "";
	   		    try{
	   		    	HttpParams httpParameters = new BasicHttpParams();
	   		    	// Connection and read both time out after 30 seconds; the resulting exception
	   		    	// becomes "error".
	   		    	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	   		    	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	   		    	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		            String postURL = "https://search-service.example/searchusers"; 
		            HttpPost httpPost = new HttpPost(postURL);
		            List <NameValuePair> reqs = new ArrayList <NameValuePair>();
		            reqs.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
		            reqs.add(new BasicNameValuePair("gSID", reqParams[1]));
		            reqs.add(new BasicNameValuePair("searchString", reqParams[2]));
		            reqs.add(new BasicNameValuePair("gf", "json"));
		            // Form fields are URL-encoded as UTF-8, so non-ASCII search text is sent
		            // intact.
		            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(reqs, HTTP.UTF_8);
		            httpPost.setEntity(ent);
		            HttpResponse responsePOST = httpclient.execute(httpPost);
		            HttpEntity resEntity = responsePOST.getEntity();
		            // With no entity the empty string is returned, which processSearchResponse
		            // treats as no results.
		            if (resEntity != null) {   
		            	responseString = EntityUtils.toString(resEntity);
		            }
	   		    } catch(Exception E){
	   		    	responseString = "error";
	   		    }
	   		    return responseString;
	   	    }
	   	    
	   	    @Override
	   	    protected void onPostExecute(String result) {
	   	    	// onPostExecute runs on the UI thread, so processSearchResponse may touch views
	   	    	// and dialogs.
	   	    	processSearchResponse(result);
	   	    }
	    }
	 
	 private class MyAdapter extends BaseAdapter{
	        private LayoutInflater mInflater;

	        public MyAdapter() {
	            mInflater = (LayoutInflater) AddFriendsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }

	        public int getCount() {
	        	return searchResults.size();
	        }

	        /**
	         * Rows take their data from searchResults directly, so this placeholder value is never
	         * used for display.
	         */
	        public String getItem(int position) {
	            return "";
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {

	            View row = mInflater.inflate(R.layout.addfriendresultscell, parent, false);
	            TextView friendName = (TextView) row.findViewById(R.id.friendresultname);
	            Friend f = searchResults.get(position);
	            // The row shows the first and last names, each trimmed by the application's
	            // trimws, joined by one space.
	            String nameString =  delegate.trimws(f.firstName)+" "+ delegate.trimws(f.lastName);
	            friendName.setText(nameString);
	            row.setBackgroundColor(Color.TRANSPARENT);
	            friendName.setTextColor(Color.BLACK);
	            
	            return row;
	        }
	    }
	 
	 protected class compareFriendNames implements Comparator<Friend>{
	    	public int compare(Friend f1, Friend f2){
	    		// Compares "first last" strings with String.compareTo, which is case-sensitive and
	    		// character by character. For example, "Ann Bo" sorts before "Ann Lee" because 'B'
	    		// precedes 'L', and "Zoe" sorts before "adam".
	    		String n1 = f1.firstName+" "+f1.lastName;
	    		String n2 = f2.firstName+" "+f2.lastName;
	    		return n1.compareTo(n2);
	    	}
	    }
}
