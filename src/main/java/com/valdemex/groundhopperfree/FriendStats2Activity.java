/*
 * Shows one of four statistics lists, chosen by delegate.stat2Type: friends ranked by grounds
 * visited in a selected league, with the user's own row placed among them; matches involving a
 * selected club; matches at a selected ground; or the grounds where a chosen user is number one.
 * onResume sets the header and fills the number-one ground list. For a club whose matches are not
 * yet loaded, it first fetches them with DownloadMatchesTask. Otherwise it calls prepareData,
 * which sorts the lists and computes selfRow. MyAdapter maps list positions onto those lists,
 * allowing for header rows. Tapping a row writes the selection into the shared
 * GroundhopperApplication object before the next activity starts.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;

import java.lang.reflect.Field;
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

public class FriendStats2Activity extends Activity {
	
	/**
	 * Shared application state: it holds the list mode, the selected club, ground, league or user,
	 * and the friend and ground data this screen reads.
	 */
	private GroundhopperApplication delegate;
	private ListView statList;
	private TextView headerText;
	private ArrayList<Friend> sortedFriends;
	private ArrayList<Match> sortedMatches;
	private ArrayList<Ground> sortedGrounds;
	private MyAdapter mAdapter;
	/**
	 * Index at which the user's own row sits among the friend rows in league mode; it is -1 in
	 * every other mode, so no row is taken as the user's.
	 */
	private int selfRow;
	/**
	 * Friend whose number-one grounds are listed; compareNo1Visits and the number-one rows read it
	 * when myNo1s is false.
	 */
	private Friend no1Friend;
	private Boolean myNo1s = false;
	private Boolean linkToClub;
	/**
	 * True when the club match list starts with an extra row that links to the club, so every
	 * match index is shifted by one.
	 */
	private Boolean addNo1Row = false;     // for top Club row
	private ProgressDialog pd;
	AdView adView ;
	
	   public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
		    delegate = (GroundhopperApplication) getApplicationContext(); 
		    // Without initialised application state, the user is sent to UserActivity and this
		    // activity finishes.
		    if (delegate == null || delegate.initiated == false) {
		    	Intent intent = new Intent(this, UserActivity.class);
				startActivity(intent);
				finish();
		    }
	        setContentView(R.layout.friendstats); 
	        statList = (ListView) findViewById(R.id.statlist);
	        headerText = (TextView) findViewById(R.id.headerText);
	        sortedFriends = new ArrayList<Friend>();
	        sortedMatches = new ArrayList<Match>();
	        sortedGrounds = new ArrayList<Ground>();
		    adView = (AdView) findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice("17D069A2B2BF77EE07359FBF47E5877D")
		        .build();
		    adView.loadAd(adRequest);
	        // This runs before onResume has filled sortedGrounds, so the number-one list is still
	        // empty here; onResume fills it and prepares the data again.
	        prepareData();
	    	mAdapter = new MyAdapter();
	    	statList.setAdapter(mAdapter);
		    statList.setOnItemClickListener(new OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> arg0, View arg1,
		                                    int position, long id) {
		        	// The club row exists only in club match mode, so position 0 with addNo1Row
		        	// set always means that row.
		        	if (position == 0 && addNo1Row == true) {
		        		Intent intent = new Intent(FriendStats2Activity.this, ClubActivity.class);
		            	delegate.selectedClub = delegate.statSelectedClub;
						startActivity(intent);
		        	} else if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches) { // match list, go to that match
		        		// Remove the club header row so the position indexes sortedMatches.
		        		if (addNo1Row == true) position--;
		        		Match m = sortedMatches.get(position);
		        		delegate.selectedGround = m.ground;
			            delegate.selectedMatch = m;   
			            delegate.newVisit = false;
			            delegate.editPreviousVisit = false;
						Intent intent = new Intent(FriendStats2Activity.this, MatchViewActivity.class);
						intent.putExtra("PK", 0);
		        		intent.putExtra("EK", 1);  // extra key
						startActivity(intent);		 	        	
		        	} else {
		        		// The number-one list has no header row, so the position indexes
		        		// sortedGrounds directly; an empty list ignores the tap.
		        		if (sortedGrounds.size() == 0) return;
		        		Ground g = sortedGrounds.get(position);
		        		delegate.selectedGround = g;
			        	Intent intent = new Intent(FriendStats2Activity.this, GroundLogoActivity.class);
						intent.putExtra("OG", 1);    // extra key
						startActivity(intent);
		        	}
		        }
		    });
	    }
	
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	if (delegate == null || delegate.initiated == false) {
	    		Intent intent = new Intent(this, UserActivity.class);
				startActivity(intent);
				finish();
				return;
	    	}
			// Club linking is on by default. When extras exist, a missing "LC" key reads as 0
			// through Bundle.getInt and turns it off, as an explicit 0 does.
			linkToClub = true;
			Bundle extras = getIntent().getExtras();
	    	if (extras != null) {
	    		int value = extras.getInt("LC");
	    		linkToClub = (value != 0);
	    	}
	    	String txt = "";
	    	if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues) {   // league stats
	    		txt = (String) getResources().getText(R.string.leaguevisits);
	    	} else if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches) {     // particular club
	    		txt = delegate.statSelectedClub.name;
	    	} else if (delegate.stat2Type == GroundhopperApplication.kShowGroundMatches) {     // particular ground
	    		txt = delegate.statSelectedGround.name;
	    	} else if (delegate.stat2Type == GroundhopperApplication.kShowNo1Grounds) {     // who is number one on grounds
				sortedGrounds.clear();
	    		// The selected user is either the signed-in user, whose grounds come from
	    		// delegate.no1Grounds, or a friend found by DBID. If no friend matches, the header
	    		// stays empty and the list stays empty.
	    		if (delegate.statSelectedNo1GroundUser == delegate.gUserDBID) {
	    			txt = delegate.trimws(delegate.gUserFirstName) + " #1";
			    	for (Ground g : delegate.no1Grounds) {
			    		sortedGrounds.add(g);
			    	}
			    	myNo1s = true;
	    		} else {		    		
		    		for (Friend f : delegate.myFriends) {
		    			if (f.DBID == delegate.statSelectedNo1GroundUser) {
		    				txt = delegate.trimws(f.firstName) + " #1";
		    		    	for (Ground g : f.no1Grounds) {
		    		    		sortedGrounds.add(g);
		    		    	}
		    		    	myNo1s = false;
		    		    	no1Friend = f;
		    				break;
		    			}
		    		}
		    	}
	    	} else {	    		
	    		txt = "?";
	    	}
	    	headerText.setText(txt);
	    	if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches) {
				Club c = delegate.statSelectedClub;
				// Example: a club not added by the user, opened with LC=1, gets the header row;
				// the same club opened with LC=0 does not.
				if (c.addedByUser == false) addNo1Row = true;
				if (linkToClub == false) addNo1Row = false;
	        }
	    	
	    	// The download runs only in club match mode, when neither all matches nor this club's
	    	// matches are loaded yet. processDownloadedMatches marks the club as loaded, so a
	    	// later resume goes straight to prepareData.
	    	if (delegate.allMatchesDownloaded == false && delegate.stat2Type == GroundhopperApplication.kShowAllMatches && (delegate.statSelectedClub.matchesLoaded == false)) {
	    		downloadMatches();
	    	} else {
	    		prepareData();
	        	mAdapter.notifyDataSetChanged();
	    	}
	    }
	    
	    @Override  
	    public void onDestroy() {  
			if (adView != null) {
				adView.destroy();
			}
	    	super.onDestroy();   
	    } 
	
		@Override
		public void onConfigurationChanged(Configuration newConfig){
		    // stay in portrait orientation
			super.onConfigurationChanged(newConfig);
			// Forces portrait again after every configuration change.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); 	
		}
	
	    /**
	     * Rebuilds the lists for the current mode. sortedFriends is copied again from
	     * delegate.myFriends on each call, while sortedGrounds must already be filled by onResume.
	     */
	    private void prepareData() {
	    	sortedFriends.clear();
	    	for (Friend f : delegate.myFriends) {
	    		sortedFriends.add(f);
	    	}
	    	if (delegate.stat2Type == GroundhopperApplication.kShowNo1Grounds) {
		    	// Sorts grounds by most visits first, counted for the user or for no1Friend
		    	// according to myNo1s.
		    	Collections.sort(sortedGrounds, new compareNo1Visits());		    	
		    	selfRow = -1;
	    	}		    	
	    	if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues) {
		    	Collections.sort(sortedFriends, new compareFriendLeagueVisits());
		    	// The user's row goes above the first friend whose league count is not higher than
		    	// the user's, so ties rank the user first. If every friend has more visits, the
		    	// index is the list size and the user comes last. Example: friends with 12, 9 and
		    	// 5 and the user with 9 give selfRow 1.
		    	selfRow = sortedFriends.size();
		    	for (Friend f : sortedFriends) {
		    		if (delegate.statSelectedLeague.getGroundsVisited() >= f.visitedGroundsInLeague(delegate.statSelectedLeague)) {
		    			selfRow = sortedFriends.indexOf(f);
		    			break;
		    		}
		    	}
	    	}
	    	
	    	if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches) {  // match list for particular club		    	
		    	sortedMatches.clear();
				for (Ground g : delegate.myGrounds) {
					for (Match m : g.visits) {
						// The club is matched by object reference against the home and away teams,
						// so only the same Club instance counts.
						if (delegate.statSelectedClub == m.homeTeam || delegate.statSelectedClub == m.awayTeam) {
							sortedMatches.add(m);
						}
					}
				}
				// Sorts matches by date, earliest first.
				Collections.sort(sortedMatches, new compareMatchDatoer());
				selfRow = -1;
	    	}
	    	
	    	if (delegate.stat2Type == GroundhopperApplication.kShowGroundMatches) {  // match list for particular ground
		    	sortedMatches.clear();
		    	Ground g = delegate.statSelectedGround;
				for (Match m : g.visits) {
					sortedMatches.add(m);
				}
				Collections.sort(sortedMatches, new compareMatchDatoer());
				selfRow = -1;
	    	}

	    }
	    
	    /**
	     * Orders friends by visits to the selected league, highest first; equal counts compare as
	     * 0.
	     */
	    protected class compareFriendLeagueVisits implements Comparator<Friend> {
	        public int compare(Friend f1, Friend f2) {
	        	int i1 = f1.visitedGroundsInLeague(delegate.statSelectedLeague);
	        	int i2 = f2.visitedGroundsInLeague(delegate.statSelectedLeague);
	            return ((i1 < i2) ? 1 : ((i1 > i2) ? -1 : 0));
	        }
	    }
	    
	    protected class compareMatchDatoer implements Comparator<Match> {
	        public int compare(Match m1, Match m2) {
	            return m1.date.compareTo(m2.date);
	        }
	    }
	    
	    /**
	     * Orders grounds by visit count, highest first. It relies on myNo1s and no1Friend having
	     * been set in onResume before the sort.
	     */
	    protected class compareNo1Visits implements Comparator<Ground> {
	        public int compare(Ground g1, Ground g2) {
	        	int i1, i2;
	        	if (myNo1s == true) {
	        		i1 = g1.visited;
	        		i2 = g2.visited;
	        	} else {
	            	i1 = no1Friend.timesVisited(g1);
	            	i2 = no1Friend.timesVisited(g2);
	        	}
	            return ((i1 < i2) ? 1 : ((i1 > i2) ? -1 : 0));
	        }
	    }
	    
		/**
		 * Builds row views for the current mode. Each call inflates a new row instead of reusing
		 * convertView.
		 */
		private class MyAdapter extends BaseAdapter {

		    private LayoutInflater mInflater;
		    
		    public MyAdapter() {
		    	super();
				mInflater = (LayoutInflater) FriendStats2Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }
		    @Override
		    public int getCount() {
		    	if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches) {
		    		int size = sortedMatches.size();
		    		if (addNo1Row == true) size++;
		    		return size;
		    	} else if (delegate.stat2Type == GroundhopperApplication.kShowGroundMatches) {
		    		return sortedMatches.size();
		    	} else if (delegate.stat2Type == GroundhopperApplication.kShowNo1Grounds) {
		    		return sortedGrounds.size();
		    	} else {
		    		// League mode adds two rows to the friends: a header at position 0 and the
		    		// user's own row. Example: 3 friends give 5 rows.
		    		return sortedFriends.size() + 2;
		    	}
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
		        if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues && position == 0) {
		    		row = mInflater.inflate(R.layout.mygroundsheader, parent, false);
					Country c = delegate.statSelectedLeague.pCountry;
					ImageView iv = (ImageView) row.findViewById(R.id.flag);				
					String imgName = "c" + c.dbID;
					// The flag is looked up by reflection as the R.drawable field named "c" plus
					// the country id. A missing field throws, the exception is swallowed,
					// drawableId stays -1, and the image is left unchanged.
					int drawableId = -1;
					try {
						Class res = R.drawable.class;
						Field field = res.getField(imgName);
						drawableId = field.getInt(null);
					} catch (Exception e) {
					}
					if (drawableId > -1) {
						iv.setImageResource(drawableId);
					}
					TextView label1 = (TextView) row.findViewById(R.id.countryname); 
					label1.setText(delegate.statSelectedLeague.name.toUpperCase());  
					TextView label2 = (TextView) row.findViewById(R.id.visitlabel); 
					label2.setVisibility(View.INVISIBLE);
					row.setBackgroundColor(Color.parseColor("#262525"));
		        } else if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches && position == 0 && addNo1Row == true) {
		        	row = mInflater.inflate(R.layout.logocell1, parent, false);
		        	TextView statNameLabel = (TextView) row.findViewById(R.id.tctext);
		        	String s = delegate.statSelectedClub.name;
		        	statNameLabel.setText(s);
					statNameLabel.setTextColor(Color.parseColor("#000000"));
					
					FetchableImageView clubLogo = (FetchableImageView) row.findViewById(R.id.cellicon);					
					// National teams show the flag of the country returned by getNKCountry. Other
					// clubs load a remote PNG named by the club's dbID.
					if (delegate.statSelectedClub.nationalTeam) {
						Country ct = delegate.getNKCountry(delegate.statSelectedClub.nk);
						String imgName = "c" + ct.dbID;
						int drawableId = -1;
						try {
							Class res = R.drawable.class;
							Field field = res.getField(imgName);
							drawableId = field.getInt(null);
						} catch (Exception e) {
						}
						if (drawableId > -1) {
							clubLogo.setImageResource(drawableId);
						}
					} else {
						String logoURL = "https://storage.googleapis.com/ghlogos/" + delegate.statSelectedClub.dbID + ".png";
						clubLogo.setImage(logoURL);
					}
					row.setBackgroundColor(Color.WHITE);
				} else {
		        	if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches && addNo1Row == true) {
		        		// Remove the club header row so the position matches sortedMatches and the
		        		// stripe parity starts from the first match.
		        		position--;
		        	}
		        	if (delegate.stat2Type == GroundhopperApplication.kShowAllMatches || delegate.stat2Type == GroundhopperApplication.kShowGroundMatches) {
			    		row = mInflater.inflate(R.layout.matchcell, parent, false);  
			    		Match m = sortedMatches.get(position);
				        TextView tvDate = (TextView) row.findViewById(R.id.matchdatelabel);
						tvDate.setText(delegate.dateAsString(m.date));
				        TextView tvTeams = (TextView) row.findViewById(R.id.matchteamslabel);
						tvTeams.setText(m.homeTeam.name + " - " + m.awayTeam.name);

				        TextView tvScore = (TextView) row.findViewById(R.id.matchscorelabel);
						tvScore.setText(m.homeScore + " - " + m.awayScore);
				        tvDate.setTextColor(Color.parseColor("#808080"));
						tvTeams.setTextColor(Color.DKGRAY);
						tvScore.setTextColor(Color.DKGRAY);
				        
				        // Odd positions get a light grey background, which stripes the rows.
				        if (position % 2 != 0) {
				        	row.setBackgroundColor(Color.parseColor("#f5f5f5"));
				     	} else {
				     		row.setBackgroundColor(Color.WHITE);
				     	}
		    		} else if (delegate.stat2Type == GroundhopperApplication.kShowNo1Grounds) {
		    			row = mInflater.inflate(R.layout.countrycell, parent, false); 
		    			Ground g = sortedGrounds.get(position);
		    			int visits;
		    			if (myNo1s == true) {
		    				visits = g.visited;
		    			} else {
		    				visits = no1Friend.timesVisited(g);
		    			}
		    			Country c = g.pCountry;
		                TextView label = (TextView) row.findViewById(R.id.countryname); 
		                label.setText(g.name);
		                label.setTextColor(Color.BLACK);
		                label.setTypeface(null, Typeface.NORMAL);
		                
		                ImageView icon = (ImageView) row.findViewById(R.id.flag);
						String imgName = "c" + c.dbID;
						int drawableId = -1;
						try {
							Class res = R.drawable.class;
							Field field = res.getField(imgName);
							drawableId = field.getInt(null);
						} catch (Exception e) {
						}
						if (drawableId > -1) {
							icon.setImageResource(drawableId);
						}

		                TextView vLabel = (TextView) row.findViewById(R.id.visitlabel); 
			            vLabel.setText(Integer.toString(visits));
			            vLabel.setTextColor(Color.parseColor("#808080"));
				        if (position % 2 != 0) {
				        	row.setBackgroundColor(Color.parseColor("#f5f5f5"));
				     	} else {
				     		row.setBackgroundColor(Color.WHITE);
				     	}
		    		} else {
		    			row = mInflater.inflate(R.layout.statscell1, parent, false);
		    			TextView statNameLabel = (TextView) row.findViewById(R.id.stat1name);
		    			TextView statValueLabel = (TextView) row.findViewById(R.id.statvalue);

		    			String lText;
		    			// Remove the league header row. After this, positions 0 to
		    			// sortedFriends.size() cover the friends plus the user's own row.
		    			if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues && position > 0) {
		    				position--;
		    			}
		    			Friend f;
		            	if (position == selfRow) {
		            		lText = delegate.trimws(delegate.gUserFirstName + " " + delegate.gUserLastName);
				            if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues) {
				            	int pvl = delegate.statSelectedLeague.getGroundsVisited();
					            statValueLabel.setText(Integer.toString(pvl));
				            }
			                row.setBackgroundColor(Color.parseColor("#afffff"));
		            	} else {
			            	// Friends after the user's row are shifted back by one. Example: with
			            	// selfRow 1, position 3 shows sortedFriends.get(2).
			            	if (position < selfRow) {
			            		f = sortedFriends.get(position);
			            	} else {
			            		f = sortedFriends.get(position - 1);
			            	}
			            	lText = delegate.trimws(f.firstName + " " + f.lastName);
			            	if (delegate.stat2Type == GroundhopperApplication.kShowFriendLeagues) {
				            	statValueLabel.setText(Integer.toString(f.visitedGroundsInLeague(delegate.statSelectedLeague)));
			            	} 

					        if (position % 2 != 0) {
					        	row.setBackgroundColor(Color.parseColor("#f5f5f5"));
					     	} else {
					     		row.setBackgroundColor(Color.WHITE);
					     	}
						}
		            	// smaller text for longer names
		                if (lText.length() > 30) {
			                // Names longer than 30 characters get size 14, 26–30 get 16 and 21–25
			                // get 18; shorter names keep the layout's size.
			                statNameLabel.setTextSize(14);
		                } else if (lText.length() > 25) {
			                statNameLabel.setTextSize(16);
		                } else if (lText.length() > 20) {
			                statNameLabel.setTextSize(18);
		                }		 
			            statNameLabel.setText(lText);
		    		}
	
		        }
		        
		        return row;
		    }

		}
		
		protected void downloadMatches() {
			// An indeterminate progress dialog that cannot be cancelled blocks the screen until
			// processDownloadedMatches dismisses it.
			pd = new ProgressDialog(this);
	        pd.setIndeterminate(true);
	        pd.setCancelable(false);
	        pd.show();
	        new DownloadMatchesTask().execute();
		}
		
		private class DownloadMatchesTask extends AsyncTask<String, Void, String> {
			 @Override
		     protected String doInBackground(String... reqParams) {		           
				 String responseString = "";
				 try {
			        HttpParams httpParameters = new BasicHttpParams();
			        // Only the connection timeout is set, to 30000 ms; reading the response has no
			        // timeout here.
			        int timeOut = 30000; // 30 secs
			        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut); 
			        DefaultHttpClient client = new DefaultHttpClient(httpParameters);	
				    	String postURL = "https://groundapp.example/getuservisitsclub";  // club
				    // National teams are fetched from a country endpoint and other clubs from a
				    // club endpoint, both keyed by clubID.
				    if (delegate.statSelectedClub.nationalTeam == true) {
				    	postURL = "https://groundapp.example/getuservisitscountry";
				    }
			        HttpPost post = new HttpPost(postURL);
					List <NameValuePair> params = new ArrayList<NameValuePair>();		
					// Sends the user id, session id, club id and a JSON format flag as a UTF-8
					// form body.
					params.add(new BasicNameValuePair("gUserDBID", delegate.gUserDBID));
					params.add(new BasicNameValuePair("gSID", delegate.gUserSID));
					params.add(new BasicNameValuePair("clubID", delegate.statSelectedClub.dbID));
					params.add(new BasicNameValuePair("gf", "json"));						
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(ent);		        
			        HttpResponse responsePOST = client.execute(post);
			        HttpEntity resEntity = responsePOST.getEntity();         
			        if (resEntity != null) {    
			            responseString = EntityUtils.toString(resEntity); 
			        }
				 } catch(Exception e) {
					 // Any failure, including a timeout or a parse error, becomes the string
					 // "error", which processDownloadedMatches treats as failure. A response
					 // without an entity stays an empty string.
					 responseString = "error";
				 }
			     return responseString;
		     }
			
		     @Override
		     protected void onPostExecute(String result) {
		    	 // Runs on the UI thread, so the adapter and dialog can be updated from here.
		    	 processDownloadedMatches(result);
		     }
		}
		
		private void processDownloadedMatches(String responseString) {
			pd.dismiss();
			Log.v("grnd",responseString);
	        // Any response containing "error" anywhere is skipped. The dialog is still dismissed
	        // and the list is left as it was.
	        if (!responseString.contains("error")) {
	        	try {
		        	int matchCount = 0;
		        	JSONObject jso = new JSONObject(responseString);
				    Iterator keys = jso.keys(); 
		        	while( keys.hasNext() ) {
		        		matchCount++;
		                String key = (String) keys.next(); 
		        		// Each top-level value is one match record, handed to the application as a
		        		// JSON string for parsing.
		        		JSONObject matchObject = jso.getJSONObject(key);
			        	delegate.parseMatchDBRecord(matchObject.toString(), true);			        	
		        	}
		        } catch(Exception je) {
	        		Log.v("grnd","downloadMatches(): " + je.getMessage());
	        		// After a parse failure the club is not marked as loaded, so the next resume
	        		// downloads again.
	        		return;
		        }
	        	// mark club as downloaded here
	        	delegate.statSelectedClub.matchesLoaded = true;
	        	// Rebuilds the match list from the ground visits the application now holds, then
	        	// redraws.
	        	prepareData();
		    	mAdapter.notifyDataSetChanged();	        	
	        }
		}
			
}
