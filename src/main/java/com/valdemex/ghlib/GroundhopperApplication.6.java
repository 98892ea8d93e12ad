package com.valdemex.ghlib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state shared by the screens, together with the parsing of sync and update replies
 * from the server. It lives as long as the app process does.
 */
public class GroundhopperApplication extends Application {

	public HashMap<String,Ground> grounds;
	public ArrayList<Ground> myGrounds;
	public ArrayList<Friend> myFriends;
	public ArrayList<Ground> visibleGrounds;
	public ArrayList<Friend> gUserFriendRequestsSent; 
	public ArrayList<Friend> gUserFriendRequestsReceived; 

	
	public HashMap<String,Club> clubs;
	public HashMap<String,Club> addedClubs;
	public ArrayList<Club> clubsRankedByTimesSeen;
	public HashMap<String,Club> nationalTeams;

	public ArrayList<League> comps;
	public ArrayList<Match> fixSearchResults;

	public ArrayList<Aktivitet> myActivities;
	
	public int addClubIndex;
	public int stadionIntervall = 5;
	
	public int yearLimit = 2012;
	
    public Boolean newSessionCreated = false;
    
    public Boolean allMatchesDownloaded = false;
	public Ground selectedGround;
	public Date fromFixDate;
	
	public String gUserDBID;
	public String gUserNat = "";
	public Country gUserCountry = null;
	public String gUserLatestTimestamp = "";
	public int newActivities = 0;
	public boolean unreadNews;
	
	public Club uc1Club = null;
	public int uc1Count = 0;

	/**
	 * Expects JSON such as {"interval":"5"}. On any parse failure the previous interval is kept.
	 */
	public void changeInterval(String intervalString) {
		try {		
			JSONObject jso = new JSONObject(intervalString);	
			String sInterval = jso.getString("interval");
			int iv = Integer.parseInt(sInterval);
			stadionIntervall = iv;
		}
		catch(Exception e2) {
			Log.v("grnd",e2.getMessage());
		}
		
	}
	
	/**
	 * Same shape as changeInterval but reads "yearlimit". A bad reply leaves yearLimit unchanged.
	 */
	public void changeYearLimit(String intervalString) {
		try {		
			JSONObject jso = new JSONObject(intervalString);	
			String sInterval = jso.getString("yearlimit");
			int iv = Integer.parseInt(sInterval);
			yearLimit = iv;
		}
		catch(Exception e2) {
			Log.v("grnd",e2.getMessage());
		}
	}

	/**
	 * Each section of the sync reply is parsed in its own try block, so a broken section does not
	 * stop the others. Returns true when friends were added without details and addFriendDetails
	 * must be fed.
	 */
	public Boolean updateFriends(String syncString) {
		String fs = "";
		String fnat = "";
		
		String suc1 = "";
	
		JSONArray jsa;
		
		try {
			JSONObject jso = new JSONObject(syncString);
			jsa = jso.getJSONArray("fReqReceived");
		
			for (int i = 0; i < jsa.length(); i++) {
				String so = jsa.getString(i);
				JSONObject rObj = new JSONObject(so);
				String stDBID = rObj.getString("dbid");
				
				Friend f = new Friend(stDBID);
				f.firstName = rObj.getString("fn");
				f.lastName = rObj.getString("ln");
				f.uid = rObj.getString("uid");
				f.emailAddress = rObj.getString("email");
				f.facebookID =  rObj.getString("fb");
				
				Boolean alreadyInList = false;
				for (int j = 0;j  < gUserFriendRequestsReceived.size(); j++)  {
					Friend of = gUserFriendRequestsReceived.get(j);
					if (of.DBID.compareTo(stDBID) == 0)  {
						alreadyInList = true;
					}
				}
				// A request already listed, matched by DBID, is neither added again nor counted as
				// news.
				if (!alreadyInList) {
					gUserFriendRequestsReceived.add(f);
					newActivities++;
				}
											
			}
		}
		catch(Exception e2) {
			
		}

		try {
			JSONObject jso = new JSONObject(syncString);
			jsa = jso.getJSONArray("fReqSent");
		
			for (int i = 0; i < jsa.length(); i++) {
				String so = jsa.getString(i);
				JSONObject rObj = new JSONObject(so);
				
				String stDBID = rObj.getString("dbid");
				
				Friend f = new Friend(stDBID);
				f.firstName = rObj.getString("fn");
				f.lastName = rObj.getString("ln");
				f.uid = rObj.getString("uid");
				f.emailAddress = rObj.getString("email");
				f.facebookID =  rObj.getString("fb");
														
				gUserFriendRequestsSent.add(f);
			}
		}
		catch(Exception e3) {

		}

		Boolean needToFetchFriendDetails = false;
		
		// Parse the friends string
		try {		
			JSONObject jso = new JSONObject(syncString);	
			fs = jso.getString("friends");
		}
		catch(Exception e) {
			fs = "";		
		}
		
		// "friends" is a comma list of "dbid|timestamp". An entry without a timestamp gets a 1900
		// placeholder, which never compares as newer.
		if (fs.length() > 0) {
		
			String[] a = fs.split(",");
							
			for (int i = 0; i < a.length; i++) {
				String os = a[i];
				String[] b = os.split("\\|");
				String dbid = b[0];
				String latestTimeStamp = "1900-01-01 01:01:00.990156";
				if (b.length == 2) {
					latestTimeStamp = b[1];
				}
				
				if (!dbid.equalsIgnoreCase(gUserDBID)) {
					
					// Check that this dbid belongs to one of my friends. 
					// If not, add him.
					Boolean friendExists = false;
					Friend oldFriend = null;
				
					Friend newFriend = null;

					for (Friend f: myFriends) {
						if (dbid.equals(f.DBID)) {
							friendExists = true;
							oldFriend = f;
							break;
						}
					}
											
					if (!friendExists) {
												
						Boolean foundFriendRequest = false;
						
						for (Friend reqSent: gUserFriendRequestsSent) {
							if (dbid.equals(reqSent.DBID)) {
								foundFriendRequest = true;
								newFriend = reqSent;
								break;
							}
						}
												
						// A request we sent has been accepted. The request moves into myFriends,
						// is logged as activity type 3, and the list is saved at once.
						if (foundFriendRequest) {
							// Was a friend request sent by us. 
							myFriends.add(newFriend);
							gUserFriendRequestsSent.remove(newFriend);
							Aktivitet akt = new Aktivitet(3);
							akt.date = new Date();
							akt.actFriend = newFriend;
							myActivities.add(akt);
							saveMyFriends();
						}
						else {
							// Unknown friend: only the DBID is known. fetchDetails marks it for
							// addFriendDetails to fill in.
							Friend newFriend1 = new Friend(dbid);
							newFriend1.fetchDetails = true;
							myFriends.add(newFriend1);
							needToFetchFriendDetails = true;
						}
					}
					else {
						if (latestTimeStamp.length() > 0) {
							if (oldFriend.newestMatch != null) {
								String ts = oldFriend.newestMatch.dbTimeStamp;
								// Timestamps compare as strings. This works because the
								// fixed-width "yyyy-MM-dd HH:mm:ss" form sorts like time, e.g.
								// "2014-05-01 ..." > "2013-12-31 ...".
								if (latestTimeStamp.compareTo(ts) > 0){
									oldFriend.needsUpdate = true;
								}
								else {
									oldFriend.needsUpdate = false;
								}
							}
						}
					}
				}
				else {
					// Own entry: update the timestamp.
					gUserLatestTimestamp = latestTimeStamp;
				}
			}

		}
		
		// Parse friend nationality
		try {		
			JSONObject jso = new JSONObject(syncString);	
			fnat = jso.getString("fnat");
		}
		catch(Exception e) {
			fnat = "";		
		}
		
		if (fnat.length() > 0) {
		
			String[] a = fnat.split(",");
			
			for (int i = 0; i < a.length; i++) {
				String fn = a[i];
			
				String[] fnt = fn.split("\\|");
				if (fnt.length == 2) {
					String dbid = fnt[0];
					String nat = fnt[1];
					
					// Our own nationality is taken only while gUserNat is still empty. It is then
					// stored in the preferences so it survives restarts.
					if (!dbid.equalsIgnoreCase(gUserDBID) ||  gUserNat.length() != 0) {
						Friend ff = null;
						for (Friend f: myFriends) {
							if (dbid.equals(f.DBID)) {
								ff = f;
								break;
							}
						}
						if (ff != null) {
							ff.nat = nat;
							ff.country = getNatCountry(nat);
						}
					}
					else {
						gUserNat = nat;
						gUserCountry = getNatCountry(nat);						
						SharedPreferences preferences = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("gUserNat", nat);   
						editor.commit();
					}
				}
			}
		}
		
		// Parse uc1 (club id and count)
		try {		
			JSONObject jso = new JSONObject(syncString);	
			suc1 = jso.getString("uc1");
		}
		catch(Exception e) {
			suc1 = "";		
		}
		// "uc1" is "clubId,count". Without a comma it is ignored. A non-numeric count throws out
		// of this method, since it is not inside a try.
		if (suc1.length() > 0) {
			if (suc1.indexOf(",") > -1) {
				String[] u1 = suc1.split(",");
				uc1Club = clubs.get(u1[0]);
				uc1Count = Integer.parseInt(u1[1]);
			}
		}
		
		// newActivities only grows here, so unreadNews stays set until cleared elsewhere.
		if (newActivities > 0) {
			unreadNews = true;
		}
		
		return needToFetchFriendDetails;
	}

	/**
	 * Only friends still flagged fetchDetails are filled in. Entries for other or unknown DBIDs
	 * are skipped. A parse error stops at that entry, and the save is then skipped.
	 */
	public void addFriendDetails(String details) {
		
		Log.v("grnd","addFriendDetails: " + details);
		
		Log.v("grnd","Venner fra f\u00f8r: " + myFriends.size());
		try {
			JSONObject fdo = new JSONObject(details);	
			Iterator<?> ids = fdo.keys();
			
			while ( ids.hasNext() ) {
			    String id = (String) ids.next();
			    
			    JSONObject vo = new JSONObject(fdo.getString(id));
			    
			    String dbid = vo.getString("DBID");
			    Friend localFriend = getFriendByDBID(dbid);
			    
			    if (localFriend != null) {
			    	if (localFriend.fetchDetails) {
					    localFriend.firstName = vo.getString("fn");
					    localFriend.lastName = vo.getString("ln");
					    localFriend.uid = vo.getString("uid");
					    localFriend.emailAddress = vo.getString("email");
					    localFriend.facebookID = vo.getString("fb");
					    localFriend.fetchDetails = false;
					    
					    String spp = vo.getString("pp");
					    int ipp = Integer.parseInt(spp);
					    localFriend.hasProfilePicture = (ipp == 1);			    					    
			    	}
			    }

			}

			Log.v("grnd","Venner n\u00e5: " + myFriends.size());
			saveMyFriends();
		}
		catch (Exception e) {}
	}

	public Friend getFriendByDBID(String dbid) {
		for (int i = 0; i < myFriends.size(); i++) {
			if (myFriends.get(i).DBID.equals(dbid)) {
				return myFriends.get(i);
			}
		}
		return null;

	}

	/**
	 * Builds "dbid|ts,dbid|ts" for friends whose grounds are loaded and that need matches. A
	 * friend with no newest match sends a far-future placeholder timestamp.
	 */
	public String getUpdateString() {
		String qs = "";
		for (Friend f: myFriends) {
			
			if (f.loadedGrounds && (f.needsUpdate || f.totalMatchVisits() == 0)) {
			
				String ts = "2100-01-01 01:01:00.990156";
				if (f.newestMatch != null) {
					ts = f.newestMatch.dbTimeStamp;
				}
				if (qs.length() > 0) {
					qs = qs + "," + f.DBID + "|" + ts;
				}
				else {
					qs = f.DBID + "|" + ts;
				}
			}
		}
		
		// Our own entry is sent only in a new session, using the timestamp from the last sync.
		if (newSessionCreated) {
			// The dbid for the user of this session must be included.
			if (qs.length() > 0) {
				qs = qs + "," + gUserDBID + "|" + gUserLatestTimestamp;
			}
			else {
				qs = gUserDBID + "|" + gUserLatestTimestamp;
			}

		}
		
		return qs;
	}
	
	
	/**
	 * Each key holds one record. Records without "fid" are messages (activity type 2), and the
	 * rest are match visits of friends. Records skipped by continue do not count toward
	 * newActivities.
	 */
	public void processUpdates(String response) {	
		ArrayList<Friend> fa = new ArrayList<Friend>();		
		try {
			JSONObject jso = new JSONObject(response);	
			
			Iterator<?> mv = jso.keys();
			
			while ( mv.hasNext() ) {
			    
			    String mvs = (String) mv.next();
			    JSONObject mvo = jso.getJSONObject(mvs);
			   
			    String fid = null;
			    
			    
			    if (mvo.has("fid")) {
			    	fid = mvo.getString("fid");
			    }
			    
			    if (fid == null) {
			    	// No fid!
			    	// This must be an activity
			    				    	
				    if (mvo.has("msg")) {
				    	String msg = mvo.getString("msg");
				
						Aktivitet a = new Aktivitet(2);
						
						// The record's date must be present, or an exception ends the loop, but
						// the activity is dated now.
						mvo.getString("date");
						a.date = new Date();
						
						a.actText = msg;
						
						String sCode = mvo.getString("code");
						int ivCode = Integer.parseInt(sCode);
						a.code = ivCode;
						
						String sCID = mvo.getString("cid");
						a.countryID = sCID;
						myActivities.add(a);
				    }
				    else {
				    	continue;
				    }
			    }
			    else {
			    	// It's a new match for a friend

				    if (fid.equalsIgnoreCase(gUserDBID)) continue;
				    
				    Friend f = getFriendByDBID(fid);
				    
				    // The friend is collected before the deleted and parse checks, so a friend
				    // whose records were all deletions is still marked loaded and up to date.
				    if (!fa.contains(f)) {
				    	fa.add(f);
				    }
				    
				    mvo.getString("mvDBID");			   
				    String sdel = mvo.getString("del");
				    int deleted = Integer.parseInt(sdel);
				    if (deleted > 0) continue;
				    
				    Match dbMatch = parseMatchDBRecord(mvo.toString(),false);
				    if (dbMatch == null) continue;
				    
				    String sugc = mvo.getString("ugc");
				    int ugc = Integer.parseInt(sugc);
				
				    Aktivitet akt = new Aktivitet(0);
				    akt.date = new Date();
				    akt.actFriend = f;
				    akt.actMatch = dbMatch;
				    akt.actGround = dbMatch.ground;
				    akt.actText = dbMatch.getActText(dateAsString(dbMatch.date));
				    // getActText leaves an "*at*" marker that is replaced with the localized word
				    // here.
				    String s = akt.actText.replace("*at*", (String) getResources().getText(R.string.at));
				    akt.actText = s;
				    
				    if (ugc == 1) {
				    	akt.newGround = true;
				    }
				    
				    myActivities.add(akt);
			    }
			                       
			    newActivities++;
			   
			}
		}
		catch (Exception e){
			Log.v("grnd",e.toString());
		}
		
		for (Friend f: fa) {
			f.loadedGrounds = true;
			f.needsUpdate = false;
		}
		
		saveMyActivities();
		
		if (newActivities > 0) {
			unreadNews = true;
		}
		
	}

	/**
	 * Returns null when the ground is not in grounds. With ownGrounds set, newly seen user clubs
	 * are registered, missing teams fall back to club "0", attendance and notes are read, and the
	 * visit is added to the ground.
	 */
	public Match parseMatchDBRecord(String mvstr, Boolean ownGrounds) {
		Match m = null;
		try {
			JSONObject mvo = new JSONObject(mvstr);	
			String sDate = mvo.getString("date");
			
			Date d = new Date(dbStringAsMS(sDate));
			m =  new Match(d);
		
			m.matchVisitDBID = mvo.getString("mvDBID");

			
			String sGround = mvo.getString("ground");
			
			Ground g = grounds.get(sGround);
			if (g == null) {
				m = null;
			}
			else {
			
			m.ground = g;
			
			String sClub = mvo.getString("homeTeamName");
			
			// isNull is checked as well because getString does not report a JSON null as an empty
			// string.
			boolean z =mvo.isNull("homeTeamName");
			if (z || sClub.length() == 0) {
				sClub = mvo.getString("homeTeam");
				m.homeTeam = clubs.get(sClub);
			}
			else {
				
				// Det har komet et lag lagt till af brugeren, og som af denne grund
				// ikke ligger i klub HashMappen 
				// (pt. holder vi de "egne" klubber i en separat liste (klubber
				// der ikke findes i klubber-filen)
				
				String[] spl = sClub.split("\\|");
				// The name field is "id|name". Ids containing "a" are clubs added by users. Any
				// other id is looked up among the national teams.
				String aID = spl[0];
				String aName = spl[1];
				if (aID.contains("a")) {
					if (ownGrounds) {
						Club c;
						if (!addedClubs.keySet().contains(aID)) {
							c = new Club(aName);
							c.dbID = aID;
							c.addedByUser = true;
							addedClubs.put(aID, c);
							// addClubIndex tracks the highest user-club number seen, e.g. "a17"
							// raises it to at least 17.
							int ai = Integer.parseInt(aID.substring(1));
							if (ai > addClubIndex) {
								addClubIndex = ai;
							}
						}
						else {
							c = addedClubs.get(aID);
						}
						m.homeTeam = c;
					}
					else {
						// For a friend's visit the club is not registered locally. Only its name
						// and id are kept on the match.
						m.homeTeamName = aName;
						m.homeTeamDBID = aID;
					}
				}
				else {
					m.homeTeam = nationalTeams.get(aID);
				}

			}
			
			if (ownGrounds && m.homeTeam == null) {
 
				Log.v("grnd", "Home team is NULL!");
				Log.v("grnd", "mvdbid = " + m.matchVisitDBID);

				m.homeTeam = clubs.get("0");
			}

			
			sClub = mvo.getString("awayTeamName");
			z =mvo.isNull("awayTeamName");
			if (z || sClub.length() == 0) {

			
				sClub = mvo.getString("awayTeam");			
				m.awayTeam = clubs.get(sClub);
			}
			else {
				// Det har komet et lag lagt till af brugeren, og som af denne grund
				// ikke ligger i klub HashMappen 
				// (pt. holder vi de "egne" klubber i en separat liste (klubber
				// der ikke findes i klubber-filen)
				
				String[] spl = sClub.split("\\|");
				String aID = spl[0];
				String aName = spl[1];
				if (aID.contains("a")) {
					if (ownGrounds) {
						Club c;
						if (!addedClubs.keySet().contains(aID)) {
							c = new Club(aName);
							c.dbID = aID;
							c.addedByUser = true;
							addedClubs.put(aID, c);
							int ai = Integer.parseInt(aID.substring(1));
							if (ai > addClubIndex) {
								addClubIndex = ai;
							}
						}
						else {
							c = addedClubs.get(aID);
						}
						m.awayTeam = c;
					}
					else {
						m.awayTeamName = aName;
						m.awayTeamDBID = aID;
					}
				}
				else {
					m.awayTeam = nationalTeams.get(aID);
				}

			}
			
			if (ownGrounds && m.awayTeam == null) {
				Log.v("grnd", "Away team is NULL!");
				Log.v("grnd", "mvdbid = " + m.matchVisitDBID);

				m.awayTeam = clubs.get("0");
			}

			
			String sHomeScore = mvo.getString("homeScore");
			int ihomeScore = Integer.parseInt(sHomeScore);
			m.homeScore = ihomeScore;
			
			String sAwayScore = mvo.getString("awayScore");
			int iawayScore = Integer.parseInt(sAwayScore);
			m.awayScore = iawayScore;

			m.dbTimeStamp = mvo.getString("ts");
			
			if (ownGrounds) {
			
				m.attendance = mvo.getString("att");
				m.info = mvo.getString("notes");
				
				g.addDownloadedVisit(m);
			}

			}

		}
		catch (Exception e) {			
			Log.v("grnd",e.getMessage());
		}
		
		return m;
	}
	
	/**
	 * Only the selected ground is checked, and only when it is one of ours. Teams are compared by
	 * reference, so both must come from the same maps.
	 */
	public Boolean duplicateMatch(Match m) {
		
		if (myGrounds.contains(selectedGround)) {
			Ground g = selectedGround;
			for (Match exMatch: g.visits) {
				
				String newDate = dateAsDBString(m.date);
				String exDate = dateAsDBString(exMatch.date);
				if (newDate.equals(exDate)) {
					if (m.homeTeam == exMatch.homeTeam &&
						m.awayTeam == exMatch.awayTeam) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts are reset in a first pass so that repeated calls do not add up. Without all matches
	 * downloaded, only the existing list is re-sorted.
	 */
	public void findTimesSeen() {
		if (allMatchesDownloaded)   {
			for (Ground gs: myGrounds) {
				for (Match m: gs.visits) {
					if ( (m.homeTeam != null)  && (m.awayTeam != null) )
					{
						m.homeTeam.timesSeen = 0;
						m.awayTeam.timesSeen = 0;
					}
				}
			}
		
			clubsRankedByTimesSeen.clear();
		
			for (Ground gs: myGrounds) {
				for (Match m: gs.visits) {
					if ( (m.homeTeam != null)  && (m.awayTeam != null) )
					{
						m.homeTeam.timesSeen++;
						m.awayTeam.timesSeen++;				
						if (!clubsRankedByTimesSeen.contains(m.homeTeam)) {
							clubsRankedByTimesSeen.add(m.homeTeam);
						}
						if (!clubsRankedByTimesSeen.contains(m.awayTeam)) {
							clubsRankedByTimesSeen.add(m.awayTeam);
						}
					}
				}
			}
		}
		Collections.sort(clubsRankedByTimesSeen,new compareTimesSeen());
	}


	
	/**
	 * True for 10 and any multiple of 25, e.g. 25, 50, 75, but false for 0.
	 */
	public Boolean rundtTall(int n) {
		if (n == 0) return false;
		if (n == 10) return true;
		if (n % 25 == 0) return true;
		return false;
	}
	
	/**
	 * True for 50, 100, 150 and so on.
	 */
	public Boolean rundtKampTall(int n) {
		if (n < 50) return false;
		if (n % 50 == 0) return true;
		return false;
	}

	public void setFixDate(int year, int month, int day) {
		// GregorianCalendar months are zero-based, so 0 is January.
		Calendar calendar = new GregorianCalendar(year,month,day);
		fromFixDate = calendar.getTime();		
	}
	
    protected class compareCompLevels implements Comparator<League> {
       
        public int compare(League l1, League l2) {
        	int lo1 = l1.level;
        	int lo2 = l2.level; 
            return (lo1 > lo2 ? 1 : (lo1 < lo2 ? -1 : 0));
        }
    }
    
    /**
     * Order is date, then kickoff, then the home team's league level, lowest first. The league
     * level is used only when both home teams have a league.
     */
    protected class compareFixtures implements Comparator<Match> {
        
        public int compare(Match m1, Match m2) {
            int cd = m1.date.compareTo(m2.date);
            if (cd == 0) {
            	cd = m1.kickoff.compareTo(m2.kickoff);
            	if ((cd == 0) && (m1.homeTeam.pLeague != null) && (m2.homeTeam.pLeague != null))  {
            		int lo1 = m1.homeTeam.pLeague.level;
                	int lo2 = m2.homeTeam.pLeague.level; 
                    cd = (lo1 > lo2 ? 1 : (lo1 < lo2 ? -1 : 0));
            	}
            }
            return cd;
        }
    }
    
    protected class compareTimesSeen implements Comparator<Club> {
        public int compare(Club c1, Club c2) {
            int cd;
        	int lo1 = c1.timesSeen;
        	int lo2 = c2.timesSeen; 
            // Most seen first. Ties are ordered by club name, ignoring case.
            cd = (lo1 < lo2 ? 1 : (lo1 > lo2 ? -1 : c1.name.compareToIgnoreCase(c2.name) ));
            return cd;
        }
    }

    protected class compareNearbyFixtures implements Comparator<Match> {
         
        public int compare(Match m1, Match m2) {
            int cd = m1.date.compareTo(m2.date);
            if (cd == 0) {
            	double d1 = m1.ground.distance;
            	double d2 = m2.ground.distance; 
                cd = (d1 > d2 ? 1 : -1 );
            }
            return cd;
        }
     }
    
    public void deleteComps() {
		comps.clear();
	}
    
	/**
	 * Levels above 89 are rejected, and duplicates are ignored. The list is re-sorted on every add
	 * so it stays ordered by level.
	 */
	public void addComp(League l) {

		if (l.level > 89) return;
		if (comps.contains(l)) return;
		
		comps.add(l);
		Collections.sort(comps,new compareCompLevels());
	}
	
	public void deleteFixtures() {
		fixSearchResults.clear();
	}
	
	public void addFixture(Match m) {
		fixSearchResults.add(m);
		Collections.sort(fixSearchResults,new compareFixtures());
	}
	
	public void addNearbyFixture(Match m) {
		fixSearchResults.add(m);
		Collections.sort(fixSearchResults,new compareNearbyFixtures());
	}
	
	public void clearVisibleGrounds() {
		visibleGrounds.clear();
	}
	
	public void addVisibleGround(Ground g)  {
		if (g == null) return;
		// Grounds marked "dup" in altName1 are never shown.
		if (g.altName1.equalsIgnoreCase("dup")) {
			return;
		}
		visibleGrounds.add(g);
	}
	
	public void addFriend(Friend f) {
		myFriends.add(f);
	}	
	
	public void removeFriendRequest(Friend f) {
		gUserFriendRequestsReceived.remove(f);
	}

}
