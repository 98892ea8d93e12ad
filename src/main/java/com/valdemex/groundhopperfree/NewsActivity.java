/*
 * Shows a news feed that combines pending friend requests with friends' activities, both held by
 * the shared GroundhopperApplication object. On the first resume after login, getNews runs
 * RequestUpdatesTask off the main thread to post the user's id and session id. The reply goes to
 * processUpdateResponse, which hands it to the application object, marks updates as loaded and
 * rebuilds the list through prepareData and MyAdapter. Later resumes skip the request and rebuild
 * from cached data. The adapter puts every friend request first, then the activities, and tapping
 * a request row opens the confirmation screen.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Aktivitet;
import com.valdemex.ghlib.ConfirmFriendActivity;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.GroundhopperApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class NewsActivity extends Activity {
	/**
	 * Shared application state: it supplies the login status, the activities, the friend requests
	 * and the flags that decide whether to fetch.
	 */
	private GroundhopperApplication delegate;	

	private ProgressDialog pd;
	
	private ListView newsList;
	/**
	 * Filtered and sorted copy of the application's activities. prepareData refills this same list
	 * object, so the adapter keeps reading current data.
	 */
	private ArrayList<Aktivitet> activityStream;
	private MyAdapter mAdapter;
	
	AdView adView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news);
		
		delegate = (GroundhopperApplication)getApplicationContext();			
		// Without a logged-in, initialised application object there is no data to show, so the
		// user is sent to the login screen.
		if (delegate == null || !delegate.initiated) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
		
		newsList = (ListView)findViewById(R.id.newslist);
		activityStream = new ArrayList<Aktivitet>();
		
	
		adView=(AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();//remove add test device in published app!!!    
		adView.loadAd(adRequest);
		
		
		// The list is filled before the adapter is attached, so the first layout pass already sees
		// the cached activities.
		prepareData();
		mAdapter = new MyAdapter();
		newsList.setAdapter(mAdapter);
		
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				
				// Rows before the activity entries are friend requests, so the position is also
				// the request's index. It is stored on the application object for
				// ConfirmFriendActivity to read. Tapping an activity row does nothing.
				if (position < delegate.gUserFriendRequestsReceived.size() ) { // Friend request received selected
					delegate.friendRequestIndex = position;
					Intent intent = new Intent(NewsActivity.this, ConfirmFriendActivity.class);
					startActivity(intent);	
				}	
			}
		});
		
	}
	
	public void onResume() {
		
		super.onResume();
		     	
		// Zero resource ids turn off the enter and exit animations.
		overridePendingTransition(0,0);
		
		if (delegate != null && delegate.initiated) {			
			// loadedFmatches is set only after a successful server reply, so a failed fetch is
			// tried again on the next resume.
			if (!delegate.loadedFmatches) {
				getNews();
			} else {	
				// Showing the cached feed counts as reading it, so the unread flag is cleared.
				delegate.unreadNews = false;
				prepareData();
				mAdapter.notifyDataSetChanged();
			}
		} else {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void onDestroy() {
		if (adView != null) {
		      adView.destroy();
		    }
		 super.onDestroy();		 
	}
	 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait whenever a handled configuration change arrives.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Keeps only activities that carry a friend, because getView builds the heading from that
	 * friend's name. It then orders them newest first.
	 */
	private void prepareData() {
		activityStream.clear();
		for (Aktivitet a : delegate.myActivities) {
			if (a.actFriend != null) {
				activityStream.add(a);	
			}
		}
		Collections.sort(activityStream,new CompareActivityDates());
	}
	
	
	private void getNews() {
		// processUpdateResponse dismisses this dialog. Because it is cancelable, the user can hide
		// it while the request still finishes and updates the list.
		pd = new ProgressDialog(NewsActivity.this);
        pd.setMessage((String) getResources().getText(R.string.fetchingnews));     
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
		new RequestUpdatesTask().execute(delegate.gUserDBID, delegate.gUserSID);
	}
	
	/**
	 * Runs on the main thread from onPostExecute. A reply that contains NoneType, equals the error
	 * marker the task produces on any exception, or matches the server's authentication message
	 * counts as a failure. It only shows a toast and leaves the load flag unset.
	 */
	private void processUpdateResponse(String responseString) {
		pd.dismiss();
		if (responseString.contains("NoneType") || responseString.equals("error") || responseString.equalsIgnoreCase("Server authentication error!")) {			
			Toast toast = Toast.makeText(getBaseContext(),(String) getResources().getText(R.string.servererror), Toast.LENGTH_SHORT);
	     	toast.show();		
		} else {
			delegate.processUpdates(responseString);
			delegate.unreadNews = false;
			delegate.loadedFmatches = true;
			prepareData();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	private class RequestUpdatesTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... reqParams) {

	    	String responseString = "";
	    	
	    	try {
	    	 	    	          
	    		HttpParams httpParameters = new BasicHttpParams();
	    		// Only the connect timeout is set, in milliseconds; no limit is set here on
	    		// reading the reply.
	    		int timeOut = 60000;
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut); // 1 minuut timeout
	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	    		String postURL = "https://matchlog.example/getuserupdates3";
	    		HttpPost post = new HttpPost(postURL);
	    		
	    		List<NameValuePair> params = new ArrayList<NameValuePair>();	    		
	    		params.add(new BasicNameValuePair("gUserDBID",reqParams[0]));
	    		params.add(new BasicNameValuePair("gSID",reqParams[1]));
	    		params.add(new BasicNameValuePair("gf", "json"));
	    	
	    		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
	    		post.setEntity(ent);
	    		
	    		HttpResponse responsePOST = client.execute(post); 
	    		HttpEntity resEntity = responsePOST.getEntity();  

	    		// With no body, the empty string is returned. It passes the failure checks and
	    		// reaches processUpdates.
	    		if (resEntity != null) {    
	    			responseString = EntityUtils.toString(resEntity);
	    		}
	    	} catch (Exception e) { 
	    		responseString = "error";
	    	}

	        return responseString;
	    }

	    @Override
	    protected void onPostExecute(final String result) {   
	    	processUpdateResponse(result);
	    }    
	}
	
	protected class CompareActivityDates implements Comparator<Aktivitet> { // descending order (new to old)
        @Override
        public int compare(Aktivitet p1, Aktivitet p2) {
             // Negating the natural date order sorts newest first. For example, an earlier D1
             // against a later D2 compares negative, the negation makes it positive, and so D2
             // comes before D1.
             return p1.date.compareTo(p2.date) * -1;
        }
    } 
	
	private class MyAdapter extends BaseAdapter {
		
	    private LayoutInflater mInflater;
	  
	    public MyAdapter() 	{	    		    	
	    	mInflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	 
	    }

	    public int getCount() {
	    	// Friend requests and activities share one list. For example, 2 requests and 3
	    	// activities give 5 rows: positions 0 to 1 are requests and 2 to 4 are activities.
	    	return activityStream.size()+delegate.gUserFriendRequestsReceived.size();
	    }

	    /**
	     * Row data is read by position from the application object and activityStream, not through
	     * this method.
	     */
	    public String getItem(int position) {
	        return "";
	    }

	    public long getItemId(int position) {
	    	return position;  	
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View row;
	    	// A fresh row is inflated on every call, so each visibility and color is set
	    	// explicitly for the row type.
	    	row = mInflater.inflate(R.layout.activitycell, parent, false);
	    	TextView dateLabel = (TextView)row.findViewById(R.id.actdate);
	    	TextView headingLabel = (TextView)row.findViewById(R.id.actheading);
	    	TextView detailsLabel = (TextView)row.findViewById(R.id.actdetails);
	    	ImageView arrow = (ImageView)(row.findViewById(R.id.arrow));
	    	
	    	if (position < delegate.gUserFriendRequestsReceived.size() ) { // Friend request received
				Friend f = delegate.gUserFriendRequestsReceived.get(position);			
				dateLabel.setVisibility(View.INVISIBLE);
				dateLabel.setTextColor(Color.DKGRAY);
				headingLabel.setVisibility(View.VISIBLE);	
				headingLabel.setText(f.firstName + " "+ f.lastName);
		    	headingLabel.setTextSize(16);
		    	headingLabel.setTextColor(Color.BLACK);
		    	detailsLabel.setVisibility(View.VISIBLE);	    	
		    	detailsLabel.setText(getResources().getText(R.string.wantsfriend));
		    	detailsLabel.setTextSize(14);
				detailsLabel.setTextColor(Color.BLACK);
				arrow.setVisibility(View.VISIBLE);
				row.setBackgroundColor(Color.TRANSPARENT);
		    		
			} else { // Normal cell							
				// Shifts past the request rows; with 2 requests, position 3 maps to activityStream
				// index 1.
				int i = position - delegate.gUserFriendRequestsReceived.size();							
				Aktivitet a = activityStream.get(i);				
				String s = a.actFriend.firstName + " " + a.actFriend.lastName + " ";
				
				// Added grounds and added matches share this layout and differ only in the heading
				// text. The arrow is hidden because activity rows open nothing.
				if (a.type == Aktivitet.kActivityAdd) { // normal activity			
					dateLabel.setVisibility(View.VISIBLE);
					detailsLabel.setVisibility(View.VISIBLE);
					if (a.newGround) {
						headingLabel.setText(s + (String) getResources().getText(R.string.addedground));			
					} else {
						headingLabel.setText(s + (String) getResources().getText(R.string.addedmatch));			
					}
		    		dateLabel.setTextColor(Color.DKGRAY);	
					dateLabel.setText(delegate.dateAsString(a.date));
					detailsLabel.setText(a.actText);
					detailsLabel.setTextColor(Color.BLACK);
					arrow.setVisibility(View.INVISIBLE);
				} 
				
				// Accepted friend requests show only the name and the date, so the details line is
				// hidden.
				if (a.type == Aktivitet.kActivityFriendRequestAccepted) { // friend request confirmed					
					detailsLabel.setVisibility(View.INVISIBLE);
					dateLabel.setVisibility(View.VISIBLE);					
					dateLabel.setText(delegate.dateAsString(a.date));
					headingLabel.setText(s + " " + (String) getResources().getText(R.string.accepted));
					arrow.setVisibility(View.INVISIBLE);
				}

				// Colors are reapplied for every activity type, including types matched by neither
				// branch above.
				dateLabel.setTextColor(Color.DKGRAY);
				headingLabel.setTextColor(Color.BLACK);
				detailsLabel.setTextColor(Color.BLACK);
				row.setBackgroundColor(Color.TRANSPARENT);
			}
	    	
	    	return row;
	    }
 	}


}
