/*
 * Lists the other users attached to the shared selectedMatch, sorted by full name, and opens a
 * user's profile on tap. Each resume sorts the shared otherUsers list in place; the adapter and
 * the click listener then both index that same sorted list, so a row position maps to the right
 * user. When fewer than 20 users are listed, rows use a layout with a Facebook profile picture;
 * otherwise they use a plain layout with a default image. Tapping a user who is not a friend
 * stores that user's DBID in selectedUserID and starts OtherUserActivity. Shared state that is not
 * initiated sends the user to UserActivity.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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

import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.User;

import java.util.Collections;
import java.util.Comparator;

public class UserListActivity extends Activity {
	
	private GroundhopperApplication delegate;
	private ListView userList;
	private MyAdapter mAdapter;
	/**
	 * Set to true in onResume when fewer than 20 users are listed; nothing shown here sets it back
	 * to false, so once true it stays true for this activity instance.
	 */
	private Boolean showFB = false;
	AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	setContentView(R.layout.userlist);
		delegate = (GroundhopperApplication)getApplicationContext();
	    if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
	    	startActivity(k);
	    	finish();
	    	// The return skips the ad and list setup once the screen is closing.
	    	return;
	    } 
	    
	    adView = (AdView)this.findViewById(R.id.adView);
 		AdRequest adRequest = new AdRequest.Builder().addTestDevice("17D069A2B2BF77EE07359FBF47E5877D").build();
 		adView.loadAd(adRequest);

	    userList = (ListView)findViewById(R.id.ulist);
	    mAdapter = new MyAdapter();
	    userList.setAdapter(mAdapter);
	    userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			      public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Position indexes the list sorted in onResume, the same order the adapter
					// draws.
					User u = delegate.selectedMatch.otherUsers.get(position);
					String dbid = u.DBID;
					// only open the profile of users who are not already friends
					if(delegate.userIsFriend(dbid) == null){
						// The profile screen receives the user only through this shared field.
						delegate.selectedUserID = u.DBID;
						Intent k = new Intent(UserListActivity.this, OtherUserActivity.class);
				     	startActivity(k);
					}
			    }
			}            
	    );
	}
	
	
	@Override
    public void onResume(){
    	super.onResume();
    	
    	if(delegate == null || delegate.initiated == false){
			Intent k = new Intent(this, UserActivity.class);
        	startActivity(k);
        	finish();
        }else{
        	overridePendingTransition(0, 0);
        	// The sort works in place on the shared list, so any other code reading otherUsers
        	// also sees the sorted order.
        	Collections.sort(delegate.selectedMatch.otherUsers, new CompareUserNames());
        	// The threshold is strict: 19 users choose the picture layout and 20 keep the plain
        	// one.
        	if(delegate.selectedMatch.otherUsers.size() < 20) showFB = true;
        	// The adapter reads the list live, so this redraws the rows in sorted order.
        	mAdapter.notifyDataSetChanged();
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected class CompareUserNames implements Comparator<User> {
		  
		  @Override
		  public int compare(User u1, User u2) {
		   String n0 = u1.firstName + " " + u1.lastName;
		   String n1 = u2.firstName + " " + u2.lastName;
		   return n0.compareTo(n1);
		  }
		 }
	   
	 private class MyAdapter extends BaseAdapter {   	  
		   
	   private LayoutInflater mInflater;
	 
	   public MyAdapter() { mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);} 
	    
	   /**
	    * The count is read live from the shared list, with no copy kept by the adapter.
	    */
	   public int getCount() { return delegate.selectedMatch.otherUsers.size(); }
	   public String getItem(int position) { return delegate.selectedMatch.otherUsers.get(position).firstName;} 
	   public long getItemId(int position) { return position; }
	   public View getView(int position, View convertView, ViewGroup parent) { //creates each cell View
		   
		   
		   View mView;
		     
		   // The layout is chosen per call from showFB, so every row drawn after the flag is set
		   // uses the picture layout.
		   if(showFB){
			mView = mInflater.inflate(R.layout.friendcell, parent, false);
			User u = delegate.selectedMatch.otherUsers.get(position);
		       
			TextView lab = (TextView)mView.findViewById(R.id.friendname);
			lab.setText(delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName));
			lab.setTextColor(Color.parseColor("#000000"));
		    // ProfilePicture !!!
	    	
	    	ImageView img = (ImageView) mView.findViewById(R.id.friendimg);
	    	ProfilePictureView profilePictureView = (ProfilePictureView) mView.findViewById(R.id.friendFBprofilePic);
	    	// CUSTOM size lets the layout's own dimensions set the picture size.
	    	profilePictureView.setPresetSize(ProfilePictureView.CUSTOM);
	    	profilePictureView.setVisibility(View.INVISIBLE); 
	    	
	    	// Only the presence of a logged-in Facebook profile is checked; the picture shown
	    	// belongs to the listed user's facebookID, and without a login the default image is
	    	// shown instead.
	    	Profile profile = Profile.getCurrentProfile();
	    	if (profile != null){
	    		// set profile picture
	    		profilePictureView.setProfileId(u.facebookID);
	    		profilePictureView.setVisibility(View.VISIBLE);
	    		img.setVisibility(View.INVISIBLE); 
	    		
	    	}else{
	    		img.setVisibility(View.VISIBLE);
	    		profilePictureView.setVisibility(View.INVISIBLE); 
	    		img.setImageResource(R.drawable.friend_default);
	    	}
	    	
		}else{
			// Plain layout: name and default image only, with no profile picture view.
			mView = mInflater.inflate(R.layout.friendcellnofb, parent, false);
			User u = delegate.selectedMatch.otherUsers.get(position);
		       
			TextView lab = (TextView)mView.findViewById(R.id.friendname);
			lab.setText(delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName));
			lab.setTextColor(Color.parseColor("#000000"));
	    	
	    	ImageView img = (ImageView) mView.findViewById(R.id.friendimg);
	    	img.setVisibility(View.VISIBLE);
	    	img.setImageResource(R.drawable.friend_default);
		   
		}
		       
		       
			return mView;
	    }
	  }
	
	

}
