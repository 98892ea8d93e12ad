/*
 * Shows a grid of badge categories, three per list row, and marks which ones the chosen user
 * holds. onResume reads the "uid" extra to decide whose badges are shown: the signed-in user, a
 * friend, or another cached user. It then runs a chain. Categories are fetched once per
 * application through LoadBadgeCategoriesTask and kept on the shared application object, then that
 * user's badges are fetched through LoadBadgesTask, and finally the adapter is refreshed. Each
 * task hands its reply to a process method on the main thread, which dismisses the spinner opened
 * by the matching load method.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applidium.shutterbug.FetchableImageView;
import com.valdemex.ghlib.Badge;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.UserBadgesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BadgeCollectionActivity extends Activity {
	private ListView badgeList;
	private TextView header;
	private GroundhopperApplication delegate;
	private ProgressDialog pd;
	/**
	 * True once the shown user's badges are in memory; the adapter reports zero rows until then.
	 */
	private Boolean loaded = false;
	/**
	 * Set when the uid extra matches the signed-in user's id; it makes every read and write use
	 * delegate.badges instead of a friend's or cached user's list.
	 */
	private Boolean ownBadges = false;
	private User user;
	private Friend friend;
	private String userID;
	private MyAdapter mAdapter;
	/**
	 * Type of the category cell most recently bound in getView; later cells overwrite it, so click
	 * handling reads the type from the view tag instead.
	 */
	private int currentType;
	private ImageView questionMark;
	
	/**
	 * The theme and the no-title feature are set before setContentView, because window features
	 * must be requested before content is added.
	 */
	public void onCreate(Bundle savedInstanceState) {
		getApplication().setTheme(R.style.Theme_Grey);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badgecollection);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		
		header = (TextView) findViewById(R.id.headerText);
		header.setText(getResources().getText(R.string.badges));
		
		badgeList = (ListView)findViewById(R.id.badgelist);
		questionMark = (ImageView)findViewById(R.id.questionmark);

		mAdapter = new MyAdapter();
		badgeList.setAdapter(mAdapter);
		
		questionMark.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Toast toast = Toast.makeText(getBaseContext(),(String)getResources().getText(R.string.nobadges),Toast.LENGTH_SHORT);
    			toast.show();
        	}
        });
	}
	
	/**
	 * Loading runs here rather than in onCreate, so the grid is rebuilt each time the screen comes
	 * back. If the application is not initiated, UserActivity is started and this screen closes.
	 */
	public void onResume() {
		super.onResume();
		if (delegate!=null && delegate.initiated) {
			Bundle extras = getIntent().getExtras();
			if(extras !=null) {
				userID = extras.getString("uid");
				// The comparison ignores case; a match reuses the application-wide flag for the
				// signed-in user's badges.
				if (userID.equalsIgnoreCase(delegate.gUserDBID)) {
					ownBadges = true;
					loaded = delegate.badgesLoaded;
				} else {
					ownBadges = false;
				}
			}
			user = delegate.cachedUser(userID);
			friend = delegate.userIsFriend(userID);
			
			// For other users the loaded flag lives on the Friend record when the id belongs to a
			// friend, otherwise on the cached User.
			if (!ownBadges) {  
				if (friend!=null) {
					loaded = friend.badgesLoaded;
				} else {
					loaded = user.badgesLoaded;
				}
			}
			
			// Categories come first because they give the grid's size and cell order;
			// processBadgeCategories calls loadBadges itself, so the badge request is not started
			// twice.
			if (!delegate.badgeCategoriesLoaded) {
				loadBadgeCategories();
			} else {
				if (!loaded) {
					loadBadges();
				} else {
					displayBadges();
				}
			}
			// Zero animation ids turn off the transition animation.
			overridePendingTransition(0, 0);
		} else {
			// Something is going wrong...
			Intent intent = new Intent(this,UserActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Opens a cancelable spinner that processBadgeCategories dismisses, and posts the signed-in
	 * user's id, session id and language.
	 */
	private void loadBadgeCategories(){
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
		new LoadBadgeCategoriesTask().execute(new String[]{delegate.gUserDBID,delegate.gUserSID,delegate.language});
	}
	
	/**
	 * The reply is colon-separated records of comma-separated fields: type, text, grid and
	 * optionally two rival names. For example "7,Label,2,A,B" gives type 7 in grid 2 with
	 * gridorder 7 + 200 = 207.
	 */
	private void processBadgeCategories(String responseString) {
		pd.dismiss();
	  	Log.v("grnd",responseString);
	  	// Any reply containing "error", including the one the task returns after an exception, is
	  	// shown as a server error and nothing is stored.
	  	if (!responseString.contains("error")) {
	  		String[] cats = responseString.split(":");
	  		for (String category : cats) {
	  			String[] bdata = category.split(",");
	  			String sType = bdata[0];
	  			int type = Integer.parseInt(sType);
	  			Badge badge = new Badge(type);
	  			badge.txt = bdata[1];
	  			badge.gridorder = type;
	  			String gType = bdata[2];
	  			badge.grid = Integer.parseInt(gType);
                // These three types share gridorder 5 in place of their own type number, so the
                // sort places them together at that position within their grid.
                if (type==GroundhopperApplication.kMatchBadge) badge.gridorder=5;
                if (type==GroundhopperApplication.kThe92Badge) badge.gridorder=5;
                if (type==GroundhopperApplication.kThe42Badge) badge.gridorder=5;
	  			// Records with more than three fields are read as having both rivals, and
	  			// gridorder is raised by 200 to push them later in the same grid.
	  			if (bdata.length>3) {
	  				badge.rival1 = bdata[3];
	  				badge.rival2 = bdata[4];
	  				badge.gridorder += 200;
	  			}
	  			delegate.badgeCategories.add(badge);
	  		}
	  		// The flag lives on the application object, so later visits to this screen skip this
	  		// request.
	  		delegate.badgeCategoriesLoaded=true;
	  		// Sorting by grid, then gridorder, then type fixes the cell order that getView walks
	  		// through.
	  		Collections.sort(delegate.badgeCategories, new CompareBadgeTypes());
	  		loadBadges();
	  	} else {
			showMsg((String)getResources().getText(R.string.servererror));
	  	}
	}
	
	/**
	 * Posts the viewer's id and session together with the id of the user whose badges are shown;
	 * processBadges dismisses the spinner.
	 */
	private void loadBadges(){
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
		new LoadBadgesTask().execute(new String[]{delegate.gUserDBID,delegate.gUserSID,userID});
	}
	
	/**
	 * The reply is a JSON object whose values are JSON strings, one per badge, with date, type,
	 * data and match fields and optional text and league fields. Badges are appended to the shown
	 * user's list, and that owner's loaded flag is set afterwards.
	 */
	private void processBadges(String responseString){
		League bLeague = null;
		pd.dismiss();
	  	Log.v("grnd",responseString);
	  	if (responseString.contains("error")) {
			showMsg((String)getResources().getText(R.string.servererror));
		} else {
			try {
				JSONObject mgo = new JSONObject(responseString);
				// The reply holds all the badges, so it replaces the list loaded before.
				if (ownBadges) delegate.badges.clear();
				else if (friend!=null) friend.badges.clear();
				else user.badges.clear();
				// An empty object means the user holds no badges; the cleared list is marked
				// loaded and shown at once.
				if (mgo.length()==0) {
					if (ownBadges) {
						delegate.badgesLoaded=true;
					} else {
						if (friend!=null) {
							friend.badgesLoaded=true;
						} else {
							user.badgesLoaded=true;
						}
					}
					loaded=true;
					displayBadges();
					return;
				} 
				Iterator<?> keys = mgo.keys();
				while( keys.hasNext() ){
				    String nc = (String)keys.next();
					// Each value is itself JSON text and is parsed a second time.
					JSONObject bdict = new JSONObject(mgo.getString(nc));
					String sDate = bdict.getString("date");
					Date date = new Date(delegate.dbStringAsMS(sDate));
					Badge badge = new Badge(date);
					String sType = bdict.getString("type");
					badge.type = Integer.parseInt(sType);
					String sData = bdict.getString("data");
					badge.data = Integer.parseInt(sData);
					// For complete-league badges the data string is also the key into
					// delegate.leagues. bLeague keeps the league found for the award setup below
					// and keeps its value for later badges.
					if (badge.type==GroundhopperApplication.kCompleteBadge) {
                        badge.leagueName = bdict.getString("league");
                        bLeague = delegate.leagues.get(sData);
                    }
					Boolean hasText = bdict.has("text");
					if (hasText.booleanValue()) {
						String sTxt = bdict.getString("text");
						badge.txt = delegate.localizeComp(sTxt);
					}
					
					// The match field splits on "%%" into date, ground id, home team and away
					// team. With fewer than four parts the badge is never added to any list.
					String matchData = bdict.getString("match");
					String[] spl = matchData.split("%%");
					if (spl.length>3) {
						sDate = spl[0];
						Date matchDate = new Date(delegate.dbStringAsMS(sDate));
						Match match = new Match(matchDate);
						String groundId = spl[1];
						Ground ground = delegate.grounds.get(groundId);
						match.ground = ground;
						String hts = spl[2];
						// A team written as key|name is looked up as a national team unless the
						// key contains "a"; then only the free-text name is kept, as "a1|Some
						// Name" gives a null homeTeam and homeTeamName "Some Name". A team without
						// "|" is looked up as a club id.
						if (hts.indexOf("|")>-1) {
							String[] htspl = hts.split("\\|");
								String key = htspl[0];
							if (key.indexOf("a")>-1) {
								match.homeTeam = null;
								match.homeTeamName = htspl[1];
							} else {	
								match.homeTeam  = delegate.nationalTeams.get(htspl[0]);
							}
						} else {
							match.homeTeam = delegate.clubs.get(hts);
						}
						// The away team follows the same rules as the home team.
						String ats = spl[3];
						if (ats.indexOf("|")>-1) {
							String[] atspl = ats.split("\\|");
								String key = atspl[0];
							if (key.indexOf("a")>-1) {
								match.awayTeam = null;
								match.awayTeamName = atspl[1];
							} else {	
								match.awayTeam  = delegate.nationalTeams.get(atspl[0]);
							}
						} else {
							match.awayTeam = delegate.clubs.get(ats);
						}
						badge.match = match;
						// Init right data for award
						if (ownBadges) {
							if (badge.type==GroundhopperApplication.kCompleteBadge) match.badgeCompleteLeague = bLeague;
							if (badge.type==GroundhopperApplication.kCountryBadge) match.badgeCountries = badge.data;
							if (badge.type==GroundhopperApplication.kGroundBadge) match.badgeGrounds = badge.data;
							if (badge.type==GroundhopperApplication.kGroundAnniversaryBadge) match.badgeGroundAnniversaryVisits = badge.data;
							if (badge.type==GroundhopperApplication.kClubBadgeHT) match.badgeHTMatches = badge.data;
							if (badge.type==GroundhopperApplication.kClubBadgeAT) match.badgeATMatches = badge.data;	
							if (badge.type==GroundhopperApplication.kMatchBadge) match.badgeMatchVisits = badge.data;	
						}
						
						if (ownBadges) {
							delegate.badges.add(badge);
						} else {
							if (friend!=null) {
								friend.badges.add(badge);
							} else {
								user.badges.add(badge);
							}
						}
					}
				}
			} catch(Exception e) {
				// A parse failure returns before any loaded flag is set, so the next onResume
				// requests the badges again.
				Log.v("grnd",e.toString());
				showMsg((String)getResources().getText(R.string.servererror));
				return;
			}
			if (ownBadges) {
				delegate.badgesLoaded=true;
			} else {
				if (friend!=null) {
					friend.badgesLoaded=true;
				} else {
					user.badgesLoaded=true;
				}
			}
			loaded=true;
			displayBadges();
		}
	}
	
	/**
	 * The adapter reads the owner's list and the loaded flag directly, so notifying it is enough
	 * to rebuild the grid.
	 */
	private void displayBadges() {
		ArrayList<Badge> badges;
		if (ownBadges) {
			badges = delegate.badges;
		} else {
			if (friend!=null) {
				badges = friend.badges;
			} else {
				badges = user.badges;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the message in a dialog that closes itself after two seconds through
	 * delayRemoveDialog.
	 */
	private void showMsg(String s) {
		Dialog mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.msgdialog);
		mDialog.setTitle("");
		TextView text = (TextView) mDialog.findViewById(R.id.TextView01);
        text.setText(s);
		mDialog.show();
		delayRemoveDialog(mDialog);
	}
	
	private void delayRemoveDialog(final Dialog d) {
		// The Handler binds to the calling thread's looper, so when called from the UI the
		// dismissal runs on the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {public void run() {d.dismiss();}}, 2000);
	}
	
	
	/**
	 * Returns true on an exact type match, and also when the home-team club type is asked for and
	 * the collection holds the away-team type. A held kClubBadgeAT therefore counts for
	 * kClubBadgeHT, but not the other way round. An empty collection gives false.
	 */
	protected Boolean hasBadgeOfType(int t, ArrayList<Badge> badgeCollection) {
		for (Badge existing: badgeCollection) {
			if (existing.type==t) {
				return true;
			} else if (existing.type==GroundhopperApplication.kClubBadgeAT && t==GroundhopperApplication.kClubBadgeHT) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rows are counted from delegate.badgeCategories rather than from the user's badges; each row
	 * shows three category cells.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Rounds the category count up to whole rows of three: 7 categories give 7/3 = 2 rows plus
		 * one for the remainder, 3 rows.
		 */
		public int getCount() {
			int c;
			if (!loaded) {
				return 0;
			} else {
				int count = delegate.badgeCategories.size();
				c = (int) Math.floor(count / 3);
				int rest = count % 3;
				if (rest>0) c++;
				return c;
			}
		}
		
		public String getItem(int position) {
			return "";
		}

		public long getItemId(int position) {
			return position;
		}
	 
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row, so no state carries over from a recycled view.
			final View row = mInflater.inflate(R.layout.badgecategorycell, parent, false);
			
			ArrayList<RelativeLayout> badgeRL = new ArrayList<RelativeLayout>();
			ArrayList<FetchableImageView> badgeImage = new ArrayList<FetchableImageView>();
			ArrayList<TextView> badgeTxt = new ArrayList<TextView>();
			badgeRL.add((RelativeLayout)row.findViewById(R.id.b1));
			badgeRL.add((RelativeLayout)row.findViewById(R.id.b2));
			badgeRL.add((RelativeLayout)row.findViewById(R.id.b3));
			badgeImage.add((FetchableImageView)row.findViewById(R.id.b1image));
			badgeImage.add((FetchableImageView)row.findViewById(R.id.b2image));
			badgeImage.add((FetchableImageView)row.findViewById(R.id.b3image));
			badgeTxt.add((TextView)row.findViewById(R.id.b1txt));
			badgeTxt.add((TextView)row.findViewById(R.id.b2txt));
			badgeTxt.add((TextView)row.findViewById(R.id.b3txt));
			
			// p is the index of this row's first category, 3 × position; row 2 starts at category
			// 6.
			int p = 0;
			if (position>0) {
				for (int r=0;r<position;r++) {
					p+=3;
				}
			}
			int pc = 0;
			int pix = 0;
			for (int ix=0;ix<3;ix++) {
				pix = ix + p;
				// Stops at the end of the category list. With 7 categories, row 2 binds index 6,
				// then reaches 7 and hides its last two cells.
				if (pix!=delegate.badgeCategories.size()) {
					Badge categoryBadge = delegate.badgeCategories.get(pix);
					currentType = categoryBadge.type;
					Boolean hasBadge = new Boolean(false);
					if (ownBadges) {
						hasBadge = hasBadgeOfType(currentType,delegate.badges);		
					} else {
						if (friend!=null) {
							hasBadge = hasBadgeOfType(currentType,friend.badges);
						} else {
							hasBadge = hasBadgeOfType(currentType,user.badges);
						}
					}
					// A held badge shows its type-numbered logo; any other shows one shared image.
					String url = "https://storage.example/badgelogos/b" + categoryBadge.type + ".png";
					if (!hasBadge) {
						url = "https://storage.example/badgelogos/Badge_tom.png";
					}
					
					badgeImage.get(ix).setImage(url);
					badgeTxt.get(ix).setText(categoryBadge.txt);
					
					// The 92 and 42 cells replace the category text with a count, so a count of 30
					// gives "The 92\n(30 / 92)". The signed-in user's count comes from check92 and
					// other users' from check92OtherUser.
					if (currentType==GroundhopperApplication.kThe92Badge) {
						int n = 0;
						if (ownBadges) {
							n = delegate.check92();
						} else {
							n = delegate.check92OtherUser();
						}
						String label = "The 92\n(" +  n + " / 92)"; 
						badgeTxt.get(ix).setText(label);
					}
					if (currentType==GroundhopperApplication.kThe42Badge) {
						int n = 0;
						if (ownBadges) {
							n = delegate.check42();
						} else {
							n = delegate.check42OtherUser();
						}
						String label = "The 42\n(" +  n + " / 42)"; 
						badgeTxt.get(ix).setText(label);
					}
					
					int grid = categoryBadge.grid;
					// Cells in grid 2 or higher whose first rival is empty get a light grey
					// background; all others are white.
					if (grid>=2 && categoryBadge.rival1.length()<=0) {
						badgeRL.get(ix).setBackgroundColor(Color.parseColor("#f1f1f1"));	
					} else {
						badgeRL.get(ix).setBackgroundColor(Color.parseColor("#ffffff"));	
					}
					
					// Type and grid are stored in the tag as "type:grid" so each cell's click uses
					// its own values rather than currentType.
					String tag = currentType + ":" + grid;
					
					badgeRL.get(ix).setTag(tag);
					badgeRL.get(ix).setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							// Ownership is checked again when the cell is clicked, so the result
							// reflects the list at that moment.
							String[] tg = ((String)v.getTag()).split(":");
							int t = Integer.parseInt(tg[0]);
							int g = Integer.parseInt(tg[1]);
							Boolean hasThisBadge = new Boolean(false);
							if (ownBadges) {
								hasThisBadge = hasBadgeOfType(t,delegate.badges);
							} else {
								if (friend!=null) {
									hasThisBadge = hasBadgeOfType(t,friend.badges);
								} else {
									hasThisBadge = hasBadgeOfType(t,user.badges);
								}
							}
							// If the signed-in user lacks the 92 or 42 badge, the grounds screen
							// opens with badgeLeagues set to 1 and a fixed cid for each badge.
							if (ownBadges && t==GroundhopperApplication.kThe92Badge && !hasThisBadge) {
								Intent intent = new Intent(BadgeCollectionActivity.this,CountryGroundsActivity.class);
                                intent.putExtra("badgeLeagues", 1);
                                intent.putExtra("cid", 2001);
								startActivity(intent);
							} else if (ownBadges && t==GroundhopperApplication.kThe42Badge && !hasThisBadge) {
								Intent intent = new Intent(BadgeCollectionActivity.this,CountryGroundsActivity.class);
                                intent.putExtra("badgeLeagues", 1);
                                intent.putExtra("cid", 37008);
								startActivity(intent);
							} else if (ownBadges || hasThisBadge) {
								if (hasThisBadge) {
									Intent intent = new Intent(BadgeCollectionActivity.this,UserBadgesActivity.class);
									intent.putExtra("uid", userID);
									intent.putExtra("badgeType", t);
									startActivity(intent);
								} else {  // handle Derby
									if (!(ownBadges && !hasThisBadge && g<3)) {
										Intent intent = new Intent(BadgeCollectionActivity.this,DerbyActivity.class);
										intent.putExtra("badgeType", t);
										intent.putExtra("hasBadge", hasThisBadge);
										intent.putExtra("userID", userID);
										startActivity(intent);
									}
								}
							}
						}
					});
					pc++;
				} else {
					for (int rx=ix;rx<3;rx++) {
						badgeRL.get(rx).setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			
			return row;
		}
	 
	}

	/**
	 * Orders ascending by grid, then gridorder, then type, each compared by subtraction.
	 */
	protected class CompareBadgeTypes implements Comparator<Badge> {

		@Override
		public int compare(Badge b1, Badge b2) {
			int diff = b1.grid - b2.grid;
			if (diff==0) {
				diff = b1.gridorder - b2.gridorder;
				if (diff==0) diff = b1.type - b2.type;
			}
			return diff;
		}
		
	}
	
	/**
	 * Runs the categories request off the main thread. Any exception becomes the reply "error",
	 * and a response without an entity leaves the reply empty.
	 */
	private class LoadBadgeCategoriesTask extends AsyncTask<String, Void, String> {
	  	protected String doInBackground(String... reqParams) {
	  		String responseString = "";
	  		try {
		  		DefaultHttpClient client = new DefaultHttpClient();
	            String postURL = "https://badgeserver.example/getbadgecategories2";
	            HttpPost post = new HttpPost(postURL);
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
	            params.add(new BasicNameValuePair("gSID", reqParams[1]));
	            params.add(new BasicNameValuePair("lang", reqParams[2]));
	            
	            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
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

	    protected void onPostExecute(String result) {
	    	processBadgeCategories(result);
	    }
	}
	
	/**
	 * Follows the same request pattern as the categories task, also sending high=1 and gf=json;
	 * the reply goes to processBadges on the main thread.
	 */
	private class LoadBadgesTask extends AsyncTask<String, Void, String> {
	  	protected String doInBackground(String... reqParams) {
	  		String responseString = "";
	  		try {
		  		DefaultHttpClient client = new DefaultHttpClient();
	            String postURL = "https://badgeserver.example/getuserbadges";
	            HttpPost post = new HttpPost(postURL);
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
	            params.add(new BasicNameValuePair("gSID", reqParams[1]));
	            params.add(new BasicNameValuePair("userid", reqParams[2]));
	            params.add(new BasicNameValuePair("high", "1"));
	            params.add(new BasicNameValuePair("gf", "json"));
	            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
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

	    protected void onPostExecute(String result) {
	    	processBadges(result);
	    }
	}
}
