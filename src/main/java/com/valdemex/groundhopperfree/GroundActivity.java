/*
 * Shows one ground taken from the application's shared state: a header photo with the ground's
 * name and visit count, a menu list, a photo-credit strip and a panel about the ground's GH1 user.
 * onResume reads whether the ground is the user's own or a friend's, rebuilds the menu rows,
 * starts the photo loading and either shows stored GH1 data or fetches it. A loaded photo then
 * leads to the credit lookup. Three AsyncTasks post form data to the server and pass the reply to
 * process methods on the UI thread. Those methods cache results on delegate.selectedGround
 * (loadedGH1, gotCredit, matchCheckDone), so later resumes of the same ground skip the request.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.ListCell;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.WikipediaActivity;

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

public class GroundActivity extends Activity {

	private ListView menuTable;
	AdView adView;
	private TextView creditLabel;
	private ImageView creditLink;
	private RelativeLayout creditView;
	/**
	 * True when the ground is the user's own; false when it is viewed through
	 * delegate.selectedFriend. It decides the menu rows, the visit count and what a tap on row 1
	 * does.
	 */
	private Boolean ownGround;
	/**
	 * Set only by writeCredit for credits marked with a leading "--". gotoCreditLink opens the
	 * credit page only while this is true.
	 */
	private Boolean linkToCredit;
	/**
	 * Menu rows after the fixed Info row; the adapter's position p maps to cells.get(p - 1).
	 */
	private ArrayList<ListCell> cells;
	/**
	 * Progress dialog shared by the GH1 check and the match check; each process method dismisses
	 * it when its reply arrives.
	 */
	private ProgressDialog pd;
	private LinearLayout groundHeader;
	private ImageView gPhotoView;
	private ImageLoader imgLoader;
	/**
	 * Visits shown in the header. It is the ground's own visited count, or the friend's count for
	 * a friend's ground. The click handler reads it to tell the "my visits" row from the fixtures
	 * row.
	 */
	private int numberOfVisits;
	private RelativeLayout gh1Container;
	private RelativeLayout gh1NoContainer;
	private MyAdapter mAdapter;
	private GroundhopperApplication delegate;
	/**
	 * True only while the photo holds a bitmap from the image loader, so onDestroy recycles that
	 * bitmap and never the resource placeholder.
	 */
	private Boolean gotImageFromServer=false;
    boolean hideAdBanner=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.groundimgnew);

        // Without initialised application state there is no selected ground to show, so control
        // goes to UserActivity and this activity finishes before any view is wired.
        delegate = ((GroundhopperApplication)getApplicationContext());
        if (delegate == null || delegate.initiated == false) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
			return;
        } 
        
        // onCreate always builds the first menu as if the ground were the user's own; onResume
        // reads the real "OG" extra and rebuilds the rows.
        ownGround = true;

        // Raises the application's stadionVisninger counter once for each time this activity is
        // created.
        delegate.stadionVisninger++;
        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        groundHeader = (LinearLayout)findViewById(R.id.groundheader);
        gPhotoView = (ImageView)findViewById(R.id.gphoto);
        gh1Container = (RelativeLayout)findViewById(R.id.gh1container);
        gh1NoContainer = (RelativeLayout)findViewById(R.id.gh1nocontainer);
        gh1Container.setBackgroundColor(Color.TRANSPARENT);
        gh1NoContainer.setBackgroundColor(Color.TRANSPARENT);

        gPhotoView.getLayoutParams().width = delegate.screenWidth;
        // The photo keeps a 16:10 box at full screen width; for example, a width of 1080 gives a
        // height of round(675.0) = 675.
        int photoHeight = (int)Math.round(delegate.screenWidth * 0.625);
        gPhotoView.getLayoutParams().height = photoHeight;
        gPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
        
        creditView = (RelativeLayout)findViewById(R.id.creditView);
        creditLabel = (TextView)findViewById(R.id.creditlabel);
        creditLink = (ImageView)findViewById(R.id.creditarrow);
        creditView.setOnClickListener( new View.OnClickListener() {
           public void onClick(View v) {
        	  	gotoCreditLink();
           }
        });
        
        
        cells = new ArrayList<ListCell>();
        createCells(); 
        menuTable = (ListView) findViewById(R.id.menuTable);        
        mAdapter = new MyAdapter();
        menuTable.setAdapter(mAdapter);        
   		Log.v("grnd", "Screen height = " + delegate.screenHeight);
        menuTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		   @Override
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	Intent intent;
		    	// Positions follow the adapter: 0 is Info, and 1 onward are the cells. An own
		    	// ground with visits shows Info, add match, my visits and fixtures. An own ground
		    	// with no visits shows Info, add match and fixtures. A friend's ground shows Info,
		    	// the friend's visits and fixtures.
		    	switch (position) {
		    	case 0:
		    		intent = new Intent(GroundActivity.this, GroundInfoActivity.class);
			   		intent.putExtra("OG", ownGround ? 1 : 0);
			   		startActivity(intent);
		    		break;
		    	case 1:
		    		// On an own ground, row 1 is "add match". On a friend's ground, row 1 lists
		    		// the friend's matches, marked by OM=0.
		    		if (ownGround) {
		    			searchOrManual();
		    		} else {
		    			intent = new Intent(GroundActivity.this, MatchListActivity.class);
				   		intent.putExtra("OM", 0); // other matches
				   		startActivity(intent);
		    		}
		    		break;
		    	default:
		    		// Position 2 means "my visits" only when that row exists. In every other case
		    		// the last row is fixtures and opens ProMessageActivity; for example, an own
		    		// ground with 0 visits has fixtures at position 2.
		    		if (ownGround && numberOfVisits>0 && position==2) {
				    	intent = new Intent(GroundActivity.this, MatchListActivity.class);
				   		intent.putExtra("OM", 1);
				   		startActivity(intent);
		    		} else {
		    			intent = new Intent(GroundActivity.this, ProMessageActivity.class);
		    			startActivity(intent);
		    		}
		    	}		    		 		
		   	} // onItemClick
        }); // setOnItemClickListener
        
    } // onCreate
    
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the screen to portrait whenever this activity receives a configuration change
        // itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }



	@Override
	public void onResume() {
		super.onResume();

		// The same guard as in onCreate, because the application state can be missing when the
		// activity is resumed.
		if (delegate==null || delegate.initiated==false) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
			finish();
		} else {
			ownGround = true;
			Bundle extras = getIntent().getExtras();
			// Bundle.getInt returns 0 for a missing key, so only an explicit OG=1 keeps the
			// own-ground view. Any other value, or a missing key, switches to the friend's view;
			// with no extras at all, the view stays on the own ground.
			if(extras != null) {
				int val = extras.getInt("OG");
				if (val==1) {
					ownGround=true;
				} else {
					ownGround=false;
				}
			}

			Ground g = delegate.selectedGround;
	       	// A new loader is made on each resume; it reports back through imageLoaded, which then
	       	// sets the photo and starts the credit lookup.
	       	imgLoader=new ImageLoader(delegate,delegate.screenWidth,this);
	       	imgLoader.DisplayImage(delegate.selectedGround.dbID);
	       	gPhotoView.bringToFront();
			groundHeader.bringToFront();

	        TextView tvName = (TextView)findViewById(R.id.groundheadername);
	        // Shrinks long names so they fit the header. For example, a 27-character name gets 16
	        // and a 31-character name gets 14; names of 20 characters or fewer keep the layout's
	        // size.
	        if (g.name.length()>30) 
	        	tvName.setTextSize(14);
	        else if (g.name.length()>25) 
	        	tvName.setTextSize(16);
	        else if (g.name.length()>20) 
		        tvName.setTextSize(18);
	        	
	        	
	        tvName.setText(g.name);
	        TextView tvVisit = (TextView)findViewById(R.id.groundheadervisits);
	        // The rows must be rebuilt here because ownGround may have changed above. The adapter
	        // is told of the change further down, after the header is updated.
	        createCells();
	        if (ownGround)
	        	numberOfVisits = g.visited;
	        else
	        	numberOfVisits = delegate.selectedFriend.timesVisited(delegate.selectedGround);
	        tvVisit.setText(""+numberOfVisits);
	        
	        // INVISIBLE hides the banner but keeps its space in the layout, so nothing shifts when
	        // it toggles between grounds.
	        if (ownGround && numberOfVisits>0) 
				adView.setVisibility(View.INVISIBLE);
	        else 
				adView.setVisibility(View.VISIBLE);
	        // A visited ground gets the night stripe with light text; an unvisited one gets the
	        // day stripe with dark text. Alpha 220 of 255 lets the photo show faintly through.
	        if (numberOfVisits>0) {
	        	Drawable bg=getResources().getDrawable(R.drawable.toppstripe_natt_640x80);
        	   bg.setAlpha(220);
	        	groundHeader.setBackgroundDrawable(bg);

	        	tvName.setTextColor(Color.parseColor("#afffff")); 
	        	tvVisit.setTextColor(Color.parseColor("#afffff")); 
	        } else {
	        	Drawable bg=getResources().getDrawable(R.drawable.toppstripe_dag_640x80);
        	   bg.setAlpha(220);
	        	groundHeader.setBackgroundDrawable(bg);

	        	tvName.setTextColor(Color.parseColor("#262525")); 
	        	tvVisit.setTextColor(Color.parseColor("#262525")); 
	        }

	    	mAdapter.notifyDataSetChanged();
	    	// Cleared on each resume until a fresh writeCredit marks the current credit as
	    	// linkable.
	    	linkToCredit=false;
	    	
	    	// Called last so the GH1 panel reflects the ground selected for this resume; it may
	    	// start a network request.
	    	displayGH1();
		}
	}


	
	
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() { 
        super.onDestroy();
        if (adView!=null)
        	adView.destroy();
    	if (gotImageFromServer) {
	    	Drawable d =gPhotoView.getDrawable();
	    	if (d instanceof BitmapDrawable) {
		    	BitmapDrawable bitmapDrawable = (BitmapDrawable) d;    	
		    	Bitmap bitmap = bitmapDrawable.getBitmap();
		    	bitmap.recycle();    	    	
	    	}
    	}
    	imgLoader=null;
    	
    }

	/**
	 * Builds one row for each menu entry: the Info row first, then one row for each cell.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater; 

	    public MyAdapter() {
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

		@Override
		public int getCount() {
			// The extra 1 is the fixed Info row, which has no ListCell.
			return cells.size()+1;
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row;
	    	
	    	
				      
	        // Screens taller than 1200 pixels get the medium cell layout; others get the small
	        // one.
	        if (delegate.screenHeight>1200) {
	        	row = mInflater.inflate(R.layout.mediumpickercell, parent, false);
	        } else {
	        	row = mInflater.inflate(R.layout.smallpickercell, parent, false);
	        }
	        row.setBackgroundColor(Color.TRANSPARENT);
	        TextView label1;     
	        label1=(TextView)row.findViewById(R.id.textlabel);
	        if (position==0) {
	        	CharSequence mText = getResources().getText(R.string.info);
	        	label1.setText(mText);
	        } else {
		        ListCell c = cells.get(position-1);
		        label1.setText( c.mainText);
	        }
	       	label1.setTextColor(Color.parseColor("#afffff")); 
	        // Alternates the row colours: odd positions get #525e65 and even positions, including
	        // Info at 0, get #45525a.
	        if (position%2!=0) {
	        	row.setBackgroundColor(Color.parseColor("#525e65"));
	        } else {
	        	row.setBackgroundColor(Color.parseColor("#45525a"));
	        }
	        return row;	
	        
	    }
	}  
    
    

    /**
     * Rebuilds the rows after Info from ownGround and the selected ground. As a side effect it
     * sets numberOfVisits, which onResume then sets again the same way. The fixtures row is always
     * last.
     */
    private void createCells() {
    	cells.clear();
    	ListCell c;
    	if (ownGround) {
	        c = new ListCell();       	  
	        c.mainText = (String)getResources().getText(R.string.addmatch);
	        cells.add(c);		 
	        numberOfVisits = delegate.selectedGround.visited;
	        // The "my visits" row appears only when there is at least one visit to list.
	        if (numberOfVisits>0) {
	            c = new ListCell();       	  
		        c.mainText = (String)getResources().getText(R.string.myvisits);
		        cells.add(c);		    
	        }		 
    	} else {
	        c = new ListCell();       	  
	        numberOfVisits = delegate.selectedFriend.timesVisited(delegate.selectedGround);

        	// The friend row's label joins s1, the first name and s2, with two adjustments for
        	// language below.
        	String fn = delegate.selectedFriend.firstName;
        	String s1 =  (String)getResources().getText(R.string.friendvisits1);
        	String s2 = (String)getResources().getText(R.string.friendvisits2);
        	String s = s1+" "+fn+" "+s2;
        	
        	if (s1.length()==0) { 	// s1 is empty in English
        		// With no prefix, an English possessive is formed from the last letter of the
        		// name. For example, "James" becomes "James' " + s2 and "Anna" becomes "Anna's " +
        		// s2.
        		int ix=fn.length();
        		char lastChar=fn.charAt(ix-1);
        		if (lastChar=='s')
        			s=fn+"' "+s2;
        		else
        			s=fn+"'s "+s2;
        		
        	}
        	// For the "nb" language setting this form replaces the label built above, whatever s1
        	// held.
        	if (delegate.language.equalsIgnoreCase("nb")) {
        		s=fn+" sine "+s2;
        		
        	}
	        c.mainText = s;
	        cells.add(c);		 
    		
    	}
        c = new ListCell();       	  
        c.mainText = (String)getResources().getText(R.string.fixtures);
        cells.add(c);		 
    }
    
 /*
	DISPLAYS INFO ABOUT GH1 (Groundhopper no 1):
	- name
	- number of visists
	- number of other groundhops
	
	CASE 1: GH1 has not been loaded yet: 
	1) display nothing (gh1NoContainer set to invisible)
	2) Start GH1Task
	
	CASE 2: GH1 has been loaded and Nil: 
	- diplay message there is no GH1 (gh1Container=invisible and gh1.noContainer=visible)
	
	CASE 3: GH1 has been loaded and has data
	
 */
    
    private void displayGH1() {
    	// loadedGH1 records that the server has answered. A null gh1 after that means there is no
    	// GH1 user, and that gets its own message.
    	if (delegate.selectedGround.loadedGH1 && delegate.selectedGround.gh1==null) {
        	gh1NoContainer.setVisibility(View.VISIBLE);
        	gh1Container.setVisibility(View.GONE);  
    	} else if (!delegate.selectedGround.loadedGH1) {
        	// Both panels stay hidden until the reply arrives; checkGH1 then calls back into this
        	// method through processGH1Check.
        	gh1NoContainer.setVisibility(View.INVISIBLE);
        	gh1Container.setVisibility(View.INVISIBLE);
        	checkGH1();
    	} else {
        	gh1Container.setVisibility(View.VISIBLE);
        	gh1NoContainer.setVisibility(View.GONE);
        	
        	
           	gh1Container.setOnClickListener( new View.OnClickListener() {
               public void onClick(View v) {
            	  	showUser();
               }
            });
        	
        	// Show GH1 attributes:
            User u = delegate.selectedGround.gh1;
            TextView tv = (TextView)findViewById(R.id.gh1username);
            // trimws is applied to each part of the name before joining, so the single space stays
            // the only separator.
            String s = delegate.trimws(u.firstName) + " " + delegate.trimws(u.lastName);
            tv.setText(s);
            
            tv = (TextView)findViewById(R.id.gh1uservisits);
            // Counts above 1 get the number and the plural text; 1 or less uses the fixed
            // one-visit text.
            if (u.matches>1)
            	s = u.matches + " " + 
            	(String)getResources().getText(R.string.gh1visits); 
            else 
            	s = (String)getResources().getText(R.string.gh1visit);  // 1 visit
            tv.setText(s);
            
            tv = (TextView)findViewById(R.id.gh1othervisits);
            // total includes this ground, so subtracting one gives the other grounds. For example,
            // total 4 gives "3 " plus the plural text, and total 1 gives the "no other" text.
            int t = u.total-1;
            if (t==0)
            	s = (String)getResources().getText(R.string.nootherghs); // no other
            else if (t==1)
            	s = (String)getResources().getText(R.string.oneothergh);  // 1 other
            else 
            	s = t + " " + (String)getResources().getText(R.string.otherghs);  // several others
            tv.setText(s);

            ImageView gh1IV = (ImageView)findViewById(R.id.gh1image);
            com.facebook.login.widget.ProfilePictureView gh1pp = (com.facebook.login.widget.ProfilePictureView)findViewById(R.id.gh1FBprofilePic);
            gh1pp.setPresetSize(ProfilePictureView.CUSTOM);
            // The Facebook picture is used only while a Facebook profile is signed in and the GH1
            // user has a Facebook id; otherwise the plain image view is shown.
            if (Profile.getCurrentProfile()!=null) {

		        if (u.facebookID.length()>0) {
	                // show facebook picture
	            	gh1IV.setVisibility(View.INVISIBLE);
		        	gh1pp.setVisibility(View.VISIBLE);
		        	gh1pp.setProfileId(u.facebookID);
		        } else {
		        	gh1pp.setVisibility(View.INVISIBLE);
		        	gh1IV.setVisibility(View.VISIBLE);
		        }		    	
            } else { // no facebook
	        	gh1pp.setVisibility(View.INVISIBLE);
            	gh1IV.setVisibility(View.VISIBLE);
            }
    	}
    	
    }

    
    private void gotoCreditLink() {
    	if (linkToCredit) {
    		Intent intent = new Intent(this, WikipediaActivity.class);
    		// The stored credit begins with the "--" link marker, so the first two characters are
    		// dropped before the name is passed on.
    		intent.putExtra("CR", delegate.selectedGround.credit.substring(2));
    		startActivity(intent);
    	}
    	
    }
    
    private void checkGH1() {
	   	  // A resume while the dialog shows starts no second request.
	   	  if (pd!=null && pd.isShowing()) return;
	   	  pd = new ProgressDialog(GroundActivity.this);
	   	  pd.setIndeterminate(true);
       	  pd.setCancelable(false);
	   	  pd.show();
	      // Parameters go in the order the task expects: user database id, session id, ground id.
	      new CheckGH1Task().execute(delegate.gUserDBID,delegate.gUserSID, delegate.selectedGround.dbID);	        		
    }
    
    private void processGH1Check(String result) {
    	
    	// The dialog is dismissed first, because every path below either returns or redraws the
    	// panel.
    	pd.dismiss();
       	// On an authentication error nothing is stored and loadedGH1 stays false, so the next
       	// resume requests GH1 again.
       	if (result.equalsIgnoreCase("Server authentication error!")) {
    	} else {
        	Ground g = delegate.selectedGround;

    		// An empty reply and an empty JSON object both mean the ground has no GH1 user.
    		if (result.length()==0) {
    	    	g.gh1=null;   
    	    	g.loadedGH1 = true;
    	    	displayGH1();
    		} else {
	    		try {
			    	JSONObject mgo = new JSONObject(result);
			    	if (mgo.length()==0) {
			    		g.gh1=null;   
			    		g.loadedGH1 = true;
	    	    	    	displayGH1();
			    		return;
			    	}
			    	String dbid = mgo.getString("dbid");
			    	g.gh1=new User(dbid);
			    	g.gh1.firstName = mgo.getString("fn");
					g.gh1.lastName = mgo.getString("ln");
					g.gh1.facebookID = mgo.getString("fbid");
					g.gh1.uid = mgo.getString("uid");
			    	// The server sends the counts as strings, so each one is parsed to an int
			    	// here.
			    	String s = mgo.getString("c");
		    	    g.gh1.matches = Integer.parseInt(s);
		    	    s = mgo.getString("ct");
		    	    g.gh1.total = Integer.parseInt(s);
		    	    int inv = Integer.parseInt( mgo.getString("inv"));
	    	    	// Only the string "1" marks the user as invisible; any other number clears the
	    	    	// flag.
	    	    	if (inv==1) {
	    	    		g.gh1.invisible = true;
	    	    	} else {
	    	    		g.gh1.invisible = false;
	    	    	}
			    	g.loadedGH1 = true;
	    		} catch(Exception e){
	    			return;
	    	   	}
	    	    displayGH1();
    		} // else
    	} // is OK    
    	
    }

    private void writeCredit() {
    	String c = delegate.selectedGround.credit;
        // An empty credit or one containing "error" hides the strip, and no link is offered.
        if (c.length()==0 || c.contains("error")) {
        	creditView.setVisibility(View.INVISIBLE);
        	linkToCredit=false;
        } else {
        	creditView.setVisibility(View.VISIBLE);
        	// A leading "--" marks a credit that links to a page: it gets a blue strip and a
        	// visible arrow. For example, "--Foo" is shown as "Photo credit: Foo".
        	if (c.substring(0,2).equalsIgnoreCase("--")) {
	    		c = c.substring(2);
	    		creditView.setBackgroundColor(Color.BLUE);
        		creditLink.setVisibility(View.VISIBLE);
	    		linkToCredit=true;
	    	} else {
        		creditView.setBackgroundColor(Color.BLACK);
        		creditLink.setVisibility(View.INVISIBLE);
	    		linkToCredit=false;
	    	}
	    	c = "Photo credit: " + c;
	    	creditLabel.setText(c);
	    	creditView.bringToFront();
	    	// The alpha is applied to the background drawable that one of the two
	    	// setBackgroundColor calls above has just set, so it runs after that choice.
	    	creditView.getBackground().setAlpha(150);
        }
    }
    
    private void getPhotoCredit() {
    	// gotCredit caches the credit on the ground, so each ground is looked up only once while
    	// the flag stays set.
    	if (delegate.selectedGround.gotCredit) {
            writeCredit();
    	} else {
            new GetCreditTask().execute(delegate.gUserDBID,delegate.gUserSID, delegate.selectedGround.dbID);        		
    	}
    }
    
    private void processCredit(String result) {
    	// On an authentication error the flag stays false, so the next successful photo load asks
    	// again.
    	if (result.equalsIgnoreCase("Server authentication error!")) {
    		delegate.selectedGround.gotCredit=false;
    	} else {
    		// Any other reply, including the task's "error", is stored as the credit with
    		// gotCredit set; writeCredit then hides an "error" credit.
    		if (delegate.selectedGround!=null) {
            	delegate.selectedGround.credit = result;
                delegate.selectedGround.gotCredit=true;
                writeCredit();
            }
        }
    }
    
    /**
     * Makes the GH1 user the selected user, and the selected friend when that user is in the
     * friend list, then opens the top-10 screen.
     */
    private void showUser() { // = showGH1
    	User gh1 = delegate.selectedGround.gh1;
    	if (gh1!=null) {
			delegate.selectedUserID = gh1.DBID;    		
			Friend f = delegate.userIsFriend(gh1.DBID);
			if (f!=null)
				delegate.selectedFriend = f;     		
			Intent intent = new Intent(this, GroundTop10Activity.class);
			startActivity(intent);
    	}
		
    }
    
    public void imageLoaded(Bitmap b) { // Callback from imageLoader
    	
       // A loaded bitmap replaces the photo, marks it for recycling in onDestroy and starts the
       // credit lookup. Without one, the resource placeholder is shown and no credit is requested.
       if (b!=null) {
       	Drawable d =gPhotoView.getDrawable();
       	if (d instanceof BitmapDrawable) {
       		BitmapDrawable bitmapDrawable = (BitmapDrawable) d;    	
       		bitmapDrawable.getBitmap();    	
       	}
    	gPhotoView.setImageBitmap(b);
    	gotImageFromServer=true;
    	getPhotoCredit();
       } else {
       	Drawable d =gPhotoView.getDrawable();
       	if (d instanceof BitmapDrawable) {
       		BitmapDrawable bitmapDrawable = (BitmapDrawable) d;    	
       		bitmapDrawable.getBitmap();    	
       	}
    	gotImageFromServer=false;
 	   	gPhotoView.setImageResource(R.drawable.stadion);    	
       }
    }    
    
    /**
     * Posts the user, session and ground ids to the GH1 endpoint. It returns the body text, ""
     * when the response has no entity, or "error" on any exception.
     */
    private class CheckGH1Task extends AsyncTask<String, Void, String> {

    	
    	@Override
    	protected String doInBackground(String... reqParams) {

    		String responseString = "";
   			try {
   	    		HttpParams httpParameters = new BasicHttpParams();
   	    		// Both the connection timeout and the read timeout are 30 seconds, so a stalled
   	    		// server ends the request with "error" rather than leaving the dialog up
   	    		// indefinitely.
   	    		int timeoutConnection = 30000;
   	    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
   	    		int timeoutSocket = 30000;
   	    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
   	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
   	    		String postURL = "https://api.example/gh1";
   	    		HttpPost post = new HttpPost(postURL);
   	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
   	    		params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
   	    		params.add(new BasicNameValuePair("gSID", reqParams[1]));
   	    		params.add(new BasicNameValuePair("groundID", reqParams[2]));
   	    		params.add(new BasicNameValuePair("gf", "json"));
   	    		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
   	    		post.setEntity(ent);

   	    		HttpResponse responsePOST = client.execute(post);  
   	    		HttpEntity resEntity = responsePOST.getEntity();

   	    		if (resEntity != null) {
   	    			responseString = EntityUtils.toString(resEntity);
   	    		}
   			} catch (Exception e) {    	    			
   				responseString="error";
   			}
   			return responseString;

    	}
    	 
    	@Override 
    	protected void onPostExecute(String result) {
    		processGH1Check(result); 	 
     
    	}
    }	    
    
    
    /**
     * Same request pattern as the GH1 task, but against the match-check endpoint and without the
     * gf field; the reply goes to processMatchCheck.
     */
    private class CheckMatchTask extends AsyncTask<String, Void, String> {

    	
    	@Override
    	protected String doInBackground(String... reqParams) {

    		String responseString = "";
   			try {
   	    		HttpParams httpParameters = new BasicHttpParams();
   	    		int timeoutConnection = 30000;
   	    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
   	    		int timeoutSocket = 30000;
   	    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
   	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
   	    		String postURL = "https://api.example/checkmatches";
   	    		HttpPost post = new HttpPost(postURL);
   	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
   	    		params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
   	    		params.add(new BasicNameValuePair("gSID", reqParams[1]));
   	    		params.add(new BasicNameValuePair("groundID", reqParams[2]));
   	    		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
   	    		post.setEntity(ent);

   	    		HttpResponse responsePOST = client.execute(post);  
   	    		HttpEntity resEntity = responsePOST.getEntity();

   	    		if (resEntity != null) {
   	    			responseString = EntityUtils.toString(resEntity);
   	    		}
   			} catch (Exception e) {    	    			
   				responseString="error";
   			}
   			return responseString;

    	}
    	 
    	@Override 
    	protected void onPostExecute(String result) {
    		processMatchCheck(result); 	 
     
    	}
    }	    
    
    /**
     * Same request pattern against the image-attribution endpoint; the reply goes to processCredit
     * as the credit text.
     */
    private class GetCreditTask extends AsyncTask<String, Void, String> {

    	
    	@Override
    	protected String doInBackground(String... reqParams) {

    		String responseString = "";
   			try {
   	    		HttpParams httpParameters = new BasicHttpParams();
   	    		int timeoutConnection = 30000;
   	    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
   	    		int timeoutSocket = 30000;
   	    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
   	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
   	    		String postURL = "https://api.example/imgattr";
   	    		HttpPost post = new HttpPost(postURL);
   	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
   	    		params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
   	    		params.add(new BasicNameValuePair("gSID", reqParams[1]));
   	    		params.add(new BasicNameValuePair("groundID", reqParams[2]));
   	    		params.add(new BasicNameValuePair("gf", "json"));
   	    		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
   	    		post.setEntity(ent);

   	    		HttpResponse responsePOST = client.execute(post);  
   	    		HttpEntity resEntity = responsePOST.getEntity();

   	    		if (resEntity != null) {
   	    			responseString = EntityUtils.toString(resEntity);
   	    		}
   			} catch (Exception e) {    	    			
   				responseString="error";
   			}
   			return responseString;

    	}
    	 
    	@Override 
    	protected void onPostExecute(String result) {
    		processCredit(result); 	 
     
    	}
    }	    

    /**
     * Chooses the add-match path from the ground's cached match-check state. With matches, the
     * user picks list or manual entry. After a check that found none, the visit form opens at
     * once. Otherwise the server is asked first.
     */
    private void searchOrManual() {
    	if (delegate.selectedGround.hasMatches)
    		showOptions();
    	else if (delegate.selectedGround.matchCheckDone && !delegate.selectedGround.hasMatches)
    		addVisit();
    	else if (!delegate.selectedGround.matchCheckDone || delegate.selectedGround.matchCheckFailed) 
    		checkForMatchData();
    }
    
    private void showOptions() {
    	
		   // "Yes" leads to choosing a match by year; the negative button closes the dialog and
		   // opens the empty visit form.
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setMessage((String)getResources().getText(R.string.selectfromlist))
		   .setTitle((String)getResources().getText(R.string.addmatch))
	    	.setIcon(R.drawable.stadion_dag_trans_212x160)
	    	.setPositiveButton((String)getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {			    
			public void onClick(DialogInterface dialog, int id) {
					searchMatches();
				} // onClick
		   }) // positive
		   .setNegativeButton((String)getResources().getText(R.string.nomanually), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.cancel();
				   addVisit();
			   }
		   });
		    
		   AlertDialog alert = builder.create();
		   alert.show();	    	
    }
    
    
    
    private void checkForMatchData() {
	   	  // This replaces the shared pd field, which processMatchCheck dismisses when the reply
	   	  // arrives.
	   	  pd = new ProgressDialog(GroundActivity.this);
	   	  String dbsearchmgs = (String)getResources().getText(R.string.dbsearchpd);
	   	  pd.setMessage(dbsearchmgs);
	   	  pd.setIndeterminate(true);
          pd.setCancelable(false);
	   	  pd.show();
	        
	      new CheckMatchTask().execute(delegate.gUserDBID,delegate.gUserSID, delegate.selectedGround.dbID);	        		
    }
    
    
    private void processMatchCheck(String result) {
        pd.dismiss();
    	
        // A reply of exactly one character, or the task's "error" when the request failed, counts
        // as a server failure; matchCheckFailed makes the next tap on the add-match row run the
        // check again. Any other reply marks the check as done, and its text is stored as
        // matchYears.
        if (result.length()==1 || result.equals("error")) {
        	// The message closes by itself after two seconds; the user stays on this screen and
        	// can tap the row again.
        	String mText = (String)getResources().getText(R.string.servererror);
        	showMsg(mText);
        	delegate.selectedGround.matchCheckFailed = true;
        	
    	} else {
    		delegate.selectedGround.matchCheckDone = true;
    		delegate.selectedGround.matchCheckFailed = false;
    		if (result.length()==0) {   // no matches found for this ground
    			delegate.selectedGround.hasMatches = false;
    			addVisit();
    		} else { // matches found for this ground
    			delegate.selectedGround.hasMatches = true;
    			delegate.selectedGround.matchYears = result;
    	
    			showOptions();
    		}
    	}	// else
    	
    }

    /**
     * Shows s in a small dialog that delayRemoveDialog closes after 2000 ms.
     */
    private void showMsg(String s) {
    	Dialog mDialog = new Dialog(this);
    	mDialog.setContentView(R.layout.msgdialog);
        mDialog.setTitle("");
        TextView text = (TextView)mDialog.findViewById(R.id.TextView01);
        text.setText(s);
        mDialog.show();
        delayRemoveDialog(mDialog);
    }
    private void delayRemoveDialog(Dialog d) {
    	final Dialog dialog = d;
        // The Handler is created on the UI thread, so the delayed dismiss runs there as well.
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable() { 
             public void run() { 
                  dialog.dismiss();
             } 
        }, 2000); // time delay
    }

    
    
    private void addVisit() {
		// Sets the shared flags for a brand-new visit with no preselected match before the visit
		// form opens; FIXTURE_DATE 0 is sent with it.
		delegate.selectedMatch = null;
		delegate.newVisit = true;
		delegate.editPreviousVisit = false;
		Intent intent = new Intent(this, MatchActivity.class);
   		intent.putExtra("FIXTURE_DATE", 0);
   		startActivity(intent);
    }
    
    private void searchMatches() {
		// Opens the year picker as the way to choose a match from the server's list.
		Intent intent = new Intent(this, YearPickerActivity.class);
		startActivity(intent);
    }
    

}
