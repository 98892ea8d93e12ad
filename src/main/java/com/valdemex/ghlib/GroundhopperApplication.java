/*
 * Holds the app-wide state as one Application subclass: reference data of national teams,
 * countries, leagues, clubs and grounds read from raw JSON resources, the user's profile from
 * shared preferences, and friends, activities and updates kept in private files. doInit must run
 * once, after language is set, and loads the data in dependency order: national teams, then
 * countries, leagues, clubs and grounds. It then replays saved league and ground updates, restores
 * the user, and starts location tracking that keeps nearbyGrounds filled. Server strings are
 * merged into this shared state by processLeagueUpdates, processGroundUpdates, updateFriends and
 * processUpdates, which write back to preferences and files. processSavedAtMatch awards badges
 * after a match is saved, records them and posts each one from a background task.
 */
package com.valdemex.ghlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import com.facebook.FacebookSdk;
import com.google.gson.stream.JsonReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activities read and write these public fields directly; most collections have no initializer
 * here and are created in doInit, so they stay null until it has run.
 */
public class GroundhopperApplication extends Application {

	/**
	 * Name of the shared preferences file; the methods below repeat the same literal rather than
	 * reading this constant, so both must stay equal.
	 */
	public static final String PREFS = "GroundhopperPrefsFile";

	public static final float kAtStadiumRadius = 400.0f;
		
	/**
	 * Badge type codes; they are written into match-badge strings and uploaded as badgeType.
	 * processSavedAtMatch awards all nine, while checkMatchBadges decodes only the first four (0
	 * to 3).
	 */
	public static final int kCompleteBadge = 0;
	public static final int kGroundAnniversaryBadge = 1;
	public static final int kCountryBadge = 2;
	public static final int kGroundBadge = 3;
	public static final int kClubBadgeHT = 4;  // HT = Home Team
	public static final int kClubBadgeAT = 5;	 // AT = Away Team
	public static final int kMatchBadge = 21;	
	public static final int kThe92Badge = 80;
	public static final int kThe42Badge = 81;

	public static final int kName = 0;
	public static final int kAwayTeam = 1;

	public static final int kClub = 2;
	public static final int kCountry = 1;
	public static final int kAddress = 5;	
	public static final int kLat = 3;
	public static final int kLong = 4;		
	public static final int kUrl = 7;
	public static final int kAlt1 = 8;
	public static final int kAlt2 = 9;
	public static final int kAlt3 = 10;

	public static final int kCapacity = 6;	
	
	public static final int kHomeTeam = 0;
	
	public static final int kForeignTeam = 1;
	public static final int kDomesticTeam = 0;
	
	/**
	 * Filled elsewhere; doInit only creates the two empty lists, and getBadgeCategoryForType
	 * searches badgeCategories by type.
	 */
	public ArrayList<Badge> badges;
	public ArrayList<Badge> badgeCategories;
	public ArrayList<League> comps;
	private int highestACIndex;
	/**
	 * Search radii in metres, chosen by selectedRadius as an index 0 to 2; both distance methods
	 * fall back to 150000 when selectedRadius is -1.
	 */
	private int[] gRadius = {50000,150000,300000};
	/**
	 * -1 means no radius picked; any other value must be a valid index into gRadius.
	 */
	public int selectedRadius = -1;
	public int selectedGroundList = 0;

	/**
	 * Comma-separated match visit ids, kept in memory and mirrored to the preferences key
	 * "provMatches" by storeProvMatch and removeProvMatch.
	 */
	public String provMatches = "";
	/**
	 * Comma-separated badge entries of the form date:matchVisitID:type:data, as built by
	 * storeMatchBadge and decoded by checkMatchBadges.
	 */
	public String matchBadges = "";
	public String UAString = "";
	public String GHVersion = "";

	public Boolean freeVersion = false;	
	
	public Boolean hasFacebookSession = false;
		
	/**
	 * stadionIntervall is replaced by changeInterval from the "interval" field of a server reply;
	 * it keeps 5 until then.
	 */
	public int stadionVisninger = 0;
	public int stadionIntervall = 5;
	
	public int minLeagueLevel;
	/**
	 * Replaced by changeYearLimit from the "yearlimit" field; a reply that cannot be parsed leaves
	 * 2012.
	 */
	public int yearLimit = 2012;
	
	public int flashCount = 0;
	/**
	 * Recomputed by processSavedAtMatch as the sum of visited over all of myGrounds before the
	 * match-count badge check.
	 */
	public int totalMatchBadgeVisits = 0;
		
	public Boolean newSessionCreated = false;
	public Boolean ownUpdatesReceived = false;
	
	public static final int kShowGrounds = 0;
	public static final int kShowMatches = 1;
	public static final int kShowCountries = 2;
	public static final int kShowLeagues = 3;
	public static final int kShowFriendLeagues = 4;
	public static final int kShowTeams = 5;
	public static final int kShowAllMatches = 7;
	public static final int kShowAllMyMatches = 8;
	public static final int kShowGroundMatches = 9;
	public static final int kShowMostGrounds = 6;
	public static final int kShowNo1Grounds = 10;
	public int teamBeingSelected;
	public int teamNationalityBeingSelected;		
	public int stat2Type;
	public static final int noGroundFiles = 13; 
		
	/**
	 * Distances compared against these values come from Location.distanceTo or distanceBetween, so
	 * they are in metres.
	 */
	public static final float kRadius = 150000.0f;
	/**
	 * A ground whose inflated distance is below this 2 km limit also goes into nearGrounds in
	 * calculateGroundDistances.
	 */
	public static final float kGroundRadius = 2000.0f;
	/**
	 * Caps how many new-ground activities one processGroundUpdates call may add, so a large update
	 * does not flood the activity list.
	 */
	public static final int kMaxNewGroundActivities = 10;
	
	public static final long kNewsInterval = 6 * 60 * 60 * 1000;  // = 6 hours in milliseconds
	/**
	 * 120,000 ms; isBetterLocation lets a fix that is this much newer win, and one this much older
	 * lose, before accuracy is compared.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/**
	 * Both indices are kept in preferences as strings; processGroundUpdates advances
	 * currentUpdateIndex by the number of grounds it applies from the server.
	 */
	public int currentUpdateIndex;
	public int currentLeagueUpdateIndex;

	public int addClubIndex;
	/**
	 * Normalized league updates ("@@"-separated single-club entries) that saveUpdatedLeagues
	 * writes to updateLeagues.txt and loadUpdatedLeagues replays at start.
	 */
	public String updateLeagues = "";
	public String clubName;
	public Club anniversaryClub = null;
	public Boolean completeBadgeShown = false;
	public Boolean didJustCompleteLeague = false;
	public Boolean didJustVisitNewCountry = false;
	public Boolean didJustEarnGroundAnniversaryBadge = false;
	public Boolean didJustEarnGroundBadge = false;
	public Boolean didJustEarnClubBadgeHT = false;
	public Boolean didJustEarnClubBadgeAT = false;
	public Boolean countryBadgeShown = false;
	public Boolean groundBadgeShown = false;
	public Boolean groundAnniversaryBadgeShown = false;
	public Boolean groundRoundNumberBadgeShown = false;
	public Boolean clubBadgeShownHT = false;
	public Boolean clubBadgeShownAT = false;

	public boolean friendStatsLoaded = false;
	public Boolean allMatchesDownloaded = false;
	public Boolean friendGroundsLoaded = false;
	public Boolean allClubsLoaded = false;
	public Boolean addedClubsLoaded = false;
	
	public Boolean initiated;
	public Boolean newVisit;
	public Boolean showUnvisitedGrounds;
	public boolean brandNewUser;
	public String gUserFacebookID;
	public String gUserFirstName;
	public String gUserLastName;
	public String gUserUID;
	public String gUserDBID;
	public String gUserPasswordHash;
	public String gUserSID;
	public String gUserLocation;
  
	/**
	 * Set from the user's own entry in the "friends" sync field and sent back by getUpdateString
	 * when newSessionCreated is true.
	 */
	public String gUserLatestTimestamp = "";
	/**
	 * Activities are saved to myActivitiesFileName by saveMyActivities; loadMyActivities drops
	 * entries older than seven days when reading them back.
	 */
	public ArrayList<Aktivitet> myActivities;
	protected String myActivitiesFileName;
	public ArrayList<Friend> gUserFriendRequestsReceived;
	public ArrayList<Friend> gUserFriendRequestsSent;
	public int friendRequestIndex;
	public Friend selectedFriend;
	public int gUserSecretQuestion;
	public String gUserAnswer;
	public String gUserEmailAddress;
	/**
	 * Five questions at indices 0 to 4, filled by initDataStructures in the current language.
	 */
	public ArrayList<String> secretQuestions;
	public Boolean userLoggedIn;
	public Boolean returnedFromLogin;
	public String facebookUserName;
	public Boolean gUserInvisible;

	public Ground selectedGround;
	public Club selectedClub;
	public Club sRankClub = null;
	public Match selectedMatch;
	public Country selectedCountry;
	public String statSelectedNo1GroundUser;
	public Ground friendSelectedGround;
	public int statType;
	public Club statSelectedClub;
	public Ground statSelectedGround;
	public Country selectedForeignClubCountry; 		
	public League statSelectedLeague;
	public User selectedUser;
	public String selectedUserID;
	public Boolean latestNewsDisplayed;
	public Boolean editPreviousVisit;
	public Boolean showWelcome;
	public Boolean showGH1;
	public boolean userMap;
	public boolean friendMap;
	public boolean countryMap;
	public Tournament selectedTournament;
	public League filteredLeague;
	public HashMap<String, League> leagues;

	public String sRankCountries = "";
	public String gRankCountries = "";
	public int sRank;
	public Date previousFromDate;
	public Date previousToDate;
	public String previousClubID;
	public String previousLeagueID;
	
	public double oldAccuracy;
	public ArrayList<Ground> updateGrounds; 
	/**
	 * Baseline indices that doInit compares with the stored ones; processLeagueUpdates skips
	 * league entries whose index is below originalLeagueUpdateIndex.
	 */
	public int originalUpdateIndex = 10123;
	public int originalLeagueUpdateIndex = 240;
	/**
	 * Grounds changed by updates are kept in updateGrounds and written to this file so they can be
	 * replayed through processGroundUpdates at the next start.
	 */
	protected String updateGroundsFileName;	
		
	public Boolean searchParamsChanged;
	public String previousLocString = "";
	public int dateOptionSelected;
	public String searchYear;
	public String searchList = "";
	public String previousSearchList = "";
	public Boolean searchLocationSet;
	public Date searchDate;
	public Boolean updatedLocation;
	public ArrayList<String> dateOptions;
	public int selectedConfed;
	/**
	 * The order appears to follow the confed codes that findTop100Grounds uses: 0 feeds the Asia
	 * list, 1 the Africa list and 4 the Europe list.
	 */
	public String[] confederations;
	public Location myLocation;
	public Location searchLocation;
	public ArrayList<Match> nearMatches; 
	public Boolean teamSelected;
	public ArrayList<Ground> nearGrounds;
	public ArrayList<Ground> nearbyGrounds;
	public int jumpLevel;
	public boolean hasCamera = true;
	public boolean updatemap;
	
	/**
	 * Keyed by club dbID; doInit adds a placeholder club under "0" that parseMatchDBRecord falls
	 * back to.
	 */
	public HashMap<String, Club> clubs;
	/**
	 * Keyed by "n" followed by the numeric id from the national team file, which is why myclubs
	 * entries containing "n" are looked up here.
	 */
	public HashMap<String, Club> nationalTeams;
	public ArrayList<Club> sortedNationalTeams;
	public HashMap<String, Country> countries;

	public ArrayList<Match> fixSearchResults;
	public League fixLeague;
	public Date fromFixDate;
	public Date toFixDate;
	
	public ArrayList<Friend> myFriends;
	protected String myFriendsFileName;

	public LocationManager locationManager;

	public ArrayList<Tournament> fifaVM;
	public ArrayList<Tournament> fifaCWC;
	public ArrayList<Tournament> copaSud;
	public ArrayList<Tournament> copaLib;
	public ArrayList<Tournament> concacafGold;
	public ArrayList<Tournament> africaCup;
	public ArrayList<Tournament> copaAmerica;
	public ArrayList<Tournament> afcAsianCup;
	public ArrayList<Tournament> uefaEM;
	public ArrayList<Tournament> uefaCL;
	public ArrayList<Tournament> uefaEL;
	public ArrayList<Tournament> uefaCWC;

	public ArrayList<User> top25Grounds;
	public ArrayList<User> top25Matches;
	public ArrayList<User> top25Countries;
	public ArrayList<User> ghUsers;
	public ArrayList<User> top50No1Supporter;
	public ArrayList<Club> clubsRankedByTimesSeen;
	public ArrayList<Ground> no1Grounds;
	public Boolean no1GroundsLoaded;
	public Boolean groundsAreDownloadedAlready;

	public ArrayList<Ground> visibleGrounds;

	public ArrayList<GroundListEntry> top100Grounds;
	public ArrayList<GroundListEntry> top100AFGrounds;
	public ArrayList<GroundListEntry> top100ASGrounds;
	public ArrayList<GroundListEntry> top100SAGrounds;
	public ArrayList<GroundListEntry> top100EUGrounds;
	public ArrayList<GroundListEntry> top100CountryGrounds;
    
	public Boolean groundStatsLoaded = false;
	public Boolean matchStatsLoaded = false;
	public Boolean countryStatsLoaded = false;
	public Boolean no1SupporterLoaded = false;
    
	public Boolean hasBadges = false;
	public Boolean badgesLoaded = false;
	public Boolean badgeCategoriesLoaded = false;
    
	public Drawable greyGradient;
	public Drawable blackGradient;
	public String language;

	public boolean unreadNews;
	public long lastNewsCheck;
    
	public int screenWidth;
	public int screenHeight;
	public int newActivities = 0;
	public String gUserNat = "";
	public Country gUserCountry = null;
	public String newUserNat = "";
	public Country newUserCountry = null;
	public int fmatches = 0;
	public Boolean loadedFmatches = false;
    
	public Club uc1Club = null;
	public int uc1Count = 0;
    
	public Ground ug1Ground = null;
	public int ug1Count = 0;

	public ArrayList<Ground> myGrounds;
	public ArrayList<Club> myClubs;
	public ArrayList<Country> sortedCountries;
	public Boolean haveNewGrounds = false;
	public Boolean gotLocation = false;
    
	public Boolean requestedPushToken = false;
	public Boolean tokenMustBeUploaded = false;
	public String oldPushToken = "";
	public String newPushToken = "";
    
	/**
	 * User-created clubs keyed by ids containing "a"; they are never put into clubs, so lookups
	 * must check this map separately.
	 */
	public HashMap<String, Club> addedClubs;
    
	/**
	 * Keyed by ground dbID; every distance, ranking and update method iterates this map.
	 */
	public HashMap<String, Ground> grounds;
    
	public int totalBadgeMatchVisits = 0;
    
	/**
	 * initiated stays false until doInit reaches its end, so callers can tell whether the loaded
	 * data is ready.
	 */
	@Override
	public void onCreate() {
		initiated = false;
		super.onCreate();
	}


    /**
     * Loads all data and state in an order the readers depend on; language must already be set,
     * because loadNationalTeamsGson and several later blocks call equalsIgnoreCase on it. Returns
     * true whenever it reaches the end, since load errors are only logged.
     */
    public boolean doInit (){

        clubName = "Manchester United";
        nationalTeams = new HashMap<String,Club>();
        // National teams come first because readCountry takes each country's display name from the
        // national team under "n" plus its natkey.
        loadNationalTeamsGson();
        Log.v("grnd","Loaded national teams.");
        Log.v("grnd","There are " + nationalTeams.size() + " national teams!");
        countries = new HashMap<String,Country>();
        loadCountriesGson();
        Log.v("grnd","Loaded countries.");
        Log.v("grnd","There are " + countries.size() + " countries!");
        leagues = new HashMap<String,League>();
        // Leagues need countries to be loaded, since readLeague attaches each league to its
        // country by id.
        loadLeaguesGson();
        Log.v("grnd","Loaded leagues.");
        Log.v("grnd","There are " + leagues.size() + " leagues!");

        clubs = new HashMap<String,Club>();
        // Clubs need both countries and leagues, since readClub sets the club's country and adds
        // the club to its league.
        loadClubsGson();
        // The placeholder is added after the file is read, so an entry with id "0" in the file
        // would be overwritten.
        Club c = new Club("Unknown team");//dummy team
        clubs.put("0", c);
        Log.v("grnd","Loaded clubs.");
        Log.v("grnd","There are " + clubs.size() + " clubs!");

        grounds = new HashMap<String,Ground>();
        // Grounds load last because readGround links each ground to already loaded clubs, their
        // leagues and the ground's country.
        loadGroundsGson();
        Log.v("grnd","Loaded grounds.");
        Log.v("grnd", "There are " + grounds.size() + " grounds!");

        // attachBrazil must follow loadGroundsGson, as it adds each club's pGround, which
        // readGround sets, to a second league.
        attachBrazil();

        // The same file holds the update indices and the user data read
        // below.
        SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
        //read the stored update indices
        if (settings != null){
            // The stored values are strings; an empty string means nothing has been saved yet, so
            // the index keeps its default of 0.
            String sIndex = settings.getString("currentUpdateIndex", "");
            if (sIndex.length() > 0){
                currentUpdateIndex = Integer.parseInt(sIndex);
            }
            sIndex = settings.getString("currentLeagueUpdateIndex", "");
            if (sIndex.length() > 0){
                currentLeagueUpdateIndex = Integer.parseInt(sIndex);
            }
        }
        Log.v("grnd", "currentUpdateIndex = " + currentUpdateIndex);
        Log.v("grnd", "originalUpdateIndex = " + originalUpdateIndex);
        Log.v("grnd", "currentLeagueUpdateIndex = " + currentLeagueUpdateIndex);
        Log.v("grnd", "originalLeagueUpdateIndex = " + originalLeagueUpdateIndex);

        updateGrounds = new ArrayList<Ground>();
        //already updated leagues are loaded here, before the grounds
        if (currentLeagueUpdateIndex > originalLeagueUpdateIndex){
            // Saved league updates are replayed only when the stored index is past the baseline,
            // because the bundled data already contains everything up to it.
            loadUpdatedLeagues();
        }
        // If the stored league index is not ahead of the baseline, it is raised to the baseline
        // and saved; for example, a stored 0 with baseline 240 becomes 240.
        if (originalLeagueUpdateIndex >= currentLeagueUpdateIndex) {
            currentLeagueUpdateIndex = originalLeagueUpdateIndex;
            String sIndex = "" + originalLeagueUpdateIndex;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentLeagueUpdateIndex", sIndex);
            editor.commit();
        }
        updateGroundsFileName = "updateGrounds.json";
        // Ground updates saved in updateGrounds.json are replayed the same way, only when the
        // stored index is above 10123.
        if (currentUpdateIndex > originalUpdateIndex) {
            loadUpdatedGrounds();
        }
        // A stored index behind the baseline (0 on a first start, for example) means the bundled
        // data holds grounds the user has not seen, so haveNewGrounds is set.
        if (originalUpdateIndex > currentUpdateIndex) haveNewGrounds = true;
        //current index is outdated, update it
        if (originalUpdateIndex >= currentUpdateIndex) {
            currentUpdateIndex = originalUpdateIndex;
            String sIndex = "" + originalUpdateIndex;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentUpdateIndex", sIndex);
            editor.commit();
        }
        //read the user's stored preferences
        gUserSecretQuestion = 0;
        gUserNat = "";
        gUserCountry = null;
        myGrounds = new ArrayList<Ground>();
        myClubs = new ArrayList<Club>();
        if (settings != null) {
            gUserUID = settings.getString("gUserUID", "");
            gUserEmailAddress = settings.getString("gUserEmailAddress", "");
            gUserFirstName = settings.getString("gUserFirstName", "");
            gUserLastName = settings.getString("gUserLastName", "");
            gUserPasswordHash = settings.getString("gUserPasswordHash", "");
            gUserDBID = settings.getString("gUserDBID", "");
            gUserSID = settings.getString("gUserSID", "");
            gUserAnswer = settings.getString("gUserAnswer", "");
            gUserFacebookID = settings.getString("gUserFacebookID", "");
            gUserLocation = settings.getString("gUserLocation", "");
            // Invisibility is stored as "1" or "0"; any other number reads as visible.
            String sinv = settings.getString("gUserInvisible", "0");
            int inv = Integer.parseInt(sinv);
            if (inv == 1){
                gUserInvisible = true;
            } else {
                gUserInvisible = false;
            }
            String qs = settings.getString("gUserSecretQuestion", "");
            if (qs.length() > 0) gUserSecretQuestion = Integer.parseInt(qs);

            brandNewUser = false;
            gUserNat = settings.getString("gUserNat", "");
            // The nationality is a country short name, resolved to a Country by getNatCountry; an
            // empty value leaves gUserCountry null.
            if (gUserNat.length() > 0){
                //get the country
                gUserCountry = getNatCountry(gUserNat);
            }
            settings.getString("FBAccessTokenKey", "");
            settings.getLong("FBExpirationDateKey", 0);
            facebookUserName = settings.getString("fbUserName", "");
            //myclubs
            String mc = settings.getString("myclubs", "");
            // myclubs is a comma list of club ids; ids containing "n" are national teams and the
            // rest are clubs, and ids no longer loaded are dropped. Example: "n12,345" adds
            // national team n12 and club 345.
            if (mc.length() > 0) {
                String[] spl = mc.split(",");
                for (String cid : spl){
                    Club clb;
                    if (cid.indexOf("n") > -1) {
                        clb = nationalTeams.get(cid);
                    } else {
                        clb = clubs.get(cid);
                    }
                    if (clb != null) myClubs.add(clb);
                }
            }
            String pt = settings.getString("pushtoken","");
            Log.v("grnd", "Stored push token = " + pt);
            // The stored push token is kept as oldPushToken, presumably so a later token can be
            // compared with it.
            if (pt.length() > 0){
                oldPushToken = pt;
            }
        }

        FacebookSdk.sdkInitialize(this);

        addedClubs = new HashMap<String,Club>();
        // loadAddedClubs raises highestACIndex to the largest numeric id it reads; any value above
        // 0 replaces the default addClubIndex of 100, even a smaller one. Example: saved keys
        // "a105" and "a112" give addClubIndex 112.
        highestACIndex = 0;
        addClubIndex = 100;
        loadAddedClubs();
        if (highestACIndex > 0){
            addClubIndex = highestACIndex;
            addedClubsLoaded = true;
        }
        highestACIndex = 0;
        myFriendsFileName = "myFriends.json";
        myFriends = new ArrayList<Friend>();
        // Friends must be loaded before activities, because loadMyActivities resolves friend ids
        // with getFriendByDBID and drops activities whose friend is missing.
        loadFriends();

        showWelcome = false;
        groundsAreDownloadedAlready = true;
        myActivities = new ArrayList<Aktivitet>();
        myActivitiesFileName = "myActivities2.json";
        // Activities also need grounds loaded, since update activities whose ground id is unknown
        // are skipped.
        loadMyActivities();
        Log.v("grnd", "Activities are loaded.");
        // initDataStructures needs countries for the sorted list and language for the secret
        // questions.
        initDataStructures();
        Log.v("grnd", "Data structures initialized");
        //tournaments
        fifaVM = new ArrayList<Tournament>();
        uefaEM = new ArrayList<Tournament>();
        copaAmerica = new ArrayList<Tournament>();
        afcAsianCup = new ArrayList<Tournament>();
        africaCup = new ArrayList<Tournament>();
        concacafGold = new ArrayList<Tournament>();
        fifaCWC = new ArrayList<Tournament>();
        uefaCL = new ArrayList<Tournament>();
        uefaEL = new ArrayList<Tournament>();
        uefaCWC = new ArrayList<Tournament>();
        copaLib = new ArrayList<Tournament>();
        copaSud = new ArrayList<Tournament>();
        Tournament t;
        // Twelve tournament lists are created; only these five receive a single named Tournament
        // here.
        t = new Tournament("UEFA Champions League");
        uefaCL.add(t);
        t = new Tournament("UEFA Cup");
        uefaEL.add(t);
        t = new Tournament("UEFA Cup Winners Cup");
        uefaCWC.add(t);
        t = new Tournament("Copa Libertadores");
        copaLib.add(t);
        t = new Tournament("Copa Sudamericana");
        copaSud.add(t);

        // The ranked ground lists are built once here from the loaded grounds and need their
        // country links.
        findTop100Grounds();
        Log.v("grnd", "Top 100 grounds calculated.");
        badges = new ArrayList<Badge>();
        badgeCategories = new ArrayList<Badge>();
        if (settings != null){
            // Each saved provisional id marks its match as provisional if getMatchByID finds it
            // among the visits of myGrounds.
            provMatches = settings.getString("provMatches", "");
            Log.v("grnd", "provMatches = " + provMatches);
            String[] pm = provMatches.split(",");
            for (String id : pm){
                Match m = getMatchByID(id);
                if (m != null) m.prov = true;
            }

            matchBadges = settings.getString("matchBadges", "");
            // Old badge entries are sent in one asynchronous upload and then cleared from
            // preferences and memory straight away, without waiting for the server's reply.
            if (matchBadges.length() > 0) {
                uploadOldBadges(matchBadges);
                //now we can reset the old badges
                String newBadges = "";
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("matchBadges", newBadges);
                editor.commit();
                matchBadges = newBadges;
            }
        }

        userLoggedIn = false;
        latestNewsDisplayed = false;
        gUserFriendRequestsSent = new ArrayList<Friend>();
        gUserFriendRequestsReceived = new ArrayList<Friend>();
        clubsRankedByTimesSeen = new ArrayList<Club>();

        dateOptions = new ArrayList<String>();
        // Four labels in a fixed order; each language block clears the list and adds all four
        // again so positions stay the same in every language.
        dateOptions.add("only today");
        dateOptions.add("5 days ahead");
        dateOptions.add("10 days ahead");
        dateOptions.add("1 month ahead");

        if (language.equalsIgnoreCase("de")){
            dateOptions.clear();
            dateOptions.add("nur heute");
            dateOptions.add("den folgenden 5 Tagen");
            dateOptions.add("den folgenden 10 Tagen");
            dateOptions.add("dem folgenden Monat");
        }
        if (language.equalsIgnoreCase("nb")){
            dateOptions.clear();
            dateOptions.add("kun i dag");
            dateOptions.add("5 dager fremover");
            dateOptions.add("10 dager fremover");
            dateOptions.add("en måned fremover");
        }
        if (language.equalsIgnoreCase("nl")){
            dateOptions.clear();
            dateOptions.add("alleen vandaag");
            dateOptions.add("5 dagen vooruit");
            dateOptions.add("10 dagen vooruit");
            dateOptions.add("1 maand vooruit");
        }
        if (language.equalsIgnoreCase("it")){
            dateOptions.clear();
            dateOptions.add("solo oggi");
            dateOptions.add("nei prossimi 5 giorni");
            dateOptions.add("nei prossimi 10 giorni");
            dateOptions.add("nel prossimo mese");
        }
        if (language.equalsIgnoreCase("sv")){
            dateOptions.clear();
            dateOptions.add("endast idag");
            dateOptions.add("5 dagar framöver");
            dateOptions.add("10 dagar framöver");
            dateOptions.add("1 månad framöver");
        }
        if (language.equalsIgnoreCase("es")){
            dateOptions.clear();
            dateOptions.add("sólo hoy");
            dateOptions.add("próximos 5 días");
            dateOptions.add("próximos 10 días");
            dateOptions.add("próximo mes");
        }
        if (language.equalsIgnoreCase("da")){
            dateOptions.clear();
            dateOptions.add("kun i dag");
            dateOptions.add("5 dage forude");
            dateOptions.add("10 dage forude");
            dateOptions.add("en måned forude");
        }
        if (language.equalsIgnoreCase("pt")){
            dateOptions.clear();
            dateOptions.add("só hoje");
            dateOptions.add("próximos 5 días");
            dateOptions.add("próximos 10 días");
            dateOptions.add("próximo mês");
        }
        if (language.equalsIgnoreCase("br")){
            dateOptions.clear();
            dateOptions.add("só hoje");
            dateOptions.add("próximos 5 días");
            dateOptions.add("próximos 10 días");
            dateOptions.add("próximo mês");
        }
        if (language.equalsIgnoreCase("ru")){
            dateOptions.clear();
            dateOptions.add("\u0422\u043E\u043B\u044C\u043A\u043E \u0441\u0435\u0433\u043E\u0434\u043D\u044F");
            dateOptions.add("\u0411\u043B\u0438\u0436\u0430\u0439\u0448\u0438\u0435 5 \u0434\u043D\u0435\u0439");
            dateOptions.add("\u0411\u043B\u0438\u0436\u0430\u0439\u0448\u0438\u0435 10 \u0434\u043D\u0435\u0439");
            dateOptions.add("\u0411\u043b\u0438\u0436\u0430\u0439\u0448\u0438\u0439 \u043C\u0435\u0441\u044F\u0446");
        }
        if (language.equalsIgnoreCase("fr")){
            dateOptions.clear();
            dateOptions.add("seulement aujourd'hui");
            dateOptions.add("les 5 prochains jours");
            dateOptions.add("les 10 prochains jours");
            dateOptions.add("le mois prochain");
        }

        comps = new ArrayList<League>();
        fixSearchResults = new ArrayList<Match>();
        visibleGrounds = new ArrayList<Ground>();
        fromFixDate = new Date();
        toFixDate = new Date();
        previousSearchList = "";
        previousFromDate = null;
        previousToDate = null;
        previousLeagueID = "";
        previousClubID = "";

        // initiated becomes true here, before the remaining lists and the location setup below are
        // created.
        initiated = true;
        unreadNews = false;
        searchYear = "";
        //initiate user lists
        ghUsers = new ArrayList<User>();

        showGH1 = true;
        top25Grounds = new ArrayList<User>();
        top25Matches = new ArrayList<User>();
        top25Countries = new ArrayList<User>();

        top50No1Supporter = new ArrayList<User>();
        top100CountryGrounds = new ArrayList<GroundListEntry>();

        filteredLeague = null;

        selectedConfed = 0;
        // Six confederation labels; only the Russian block replaces them, with the same order.
        confederations = new String[6];
        confederations[0] = "AFC";
        confederations[1] = "CAF";
        confederations[2] = "CONCACAF";
        confederations[3] = "CONMEBOL";
        confederations[4] = "UEFA";
        confederations[5] = "OFC";
        if (language.equalsIgnoreCase("ru")){
            confederations[0] = "АЗИЯ";
            confederations[1] = "АФРИКА";
            confederations[2] = "СЕВЕРНАЯ АМЕРИКА";
            confederations[3] = "ЮЖНАЯ АМЕРИКА";
            confederations[4] = "ЕВРОПА";
            confederations[5] = "ОКЕАНИЯ";
        }

        nearbyGrounds = new ArrayList<Ground>();
        nearGrounds = new ArrayList<Ground>();
        nearMatches = new ArrayList<Match>();
        no1Grounds = new ArrayList<Ground>();
        no1GroundsLoaded = false;
        searchDate = new Date();
        minLeagueLevel = 5;
        searchLocationSet = false;
        searchParamsChanged = false;
        showUnvisitedGrounds = false;

        //create nomedia file for disabling images into gallery
        File dir = getCacheDir();
        // Missing .nomedia is created once; a failed or refused create is only logged and startup
        // continues.
        File nomediaFile = new File(dir, ".nomedia");
        boolean fileCreated = false;
        if (!nomediaFile.exists()){
            try {
                fileCreated = nomediaFile.createNewFile();
            }catch(IOException e){
                Log.v("grnd", e.toString());
            }
            if (!fileCreated) Log.v("grnd", "Could not create .nomedia");
        } else {
            Log.v("grnd", ".nomedia already exists!");
        }

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // The last known fixes are compared in provider order; a fix replaces the current one only
        // if it is both newer than the best time so far and more accurate than oldAccuracy.
        // Example: A at time 100 with accuracy 50 m, then B at time 200 with 80 m, keeps A.
        List<String> providers = locationManager.getAllProviders();
        long bestTime = 0;
        myLocation = null;
        // Starting at Float.MAX_VALUE lets the first non-null fix pass the accuracy test whatever
        // its accuracy.
        oldAccuracy = Float.MAX_VALUE;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null){
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                if (time > bestTime){
                    if (accuracy < oldAccuracy) {
                        myLocation = location;
                        oldAccuracy = accuracy;
                        bestTime = time;
                        gotLocation = true;
                        // The ground lists are rebuilt each time a better last-known fix is taken,
                        // so they end up matching the final choice.
                        calculateGroundDistances(); //to fill short list of grounds
                    }
                }
            }
        }

        //follow location updates until locationLimit updates have been counted
        LocationListener locationListener = new LocationListener() {
            // Listener state: locationCounter counts fixes until locationLimit stops updates;
            // distanceMoved is the distance of the last accepted move, compared with
            // distanceFilter (50 m).
            int locationCounter = 0;
            int locationLimit = 10;
            float distanceFilter = 50;
            float distanceMoved = 0;

            public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                if (myLocation == null){
                    // The first fix from the listener is taken without comparison and becomes the
                    // accuracy baseline for later ones.
                    myLocation = location;
                    gotLocation = true;
                    oldAccuracy = location.getAccuracy(); //initialize, this is the first one and thus the best so far!
                    // While the user has set a search location, nearbyGrounds belongs to that
                    // location, so it is not rebuilt from the device position.
                    if (searchLocationSet == false) {
                        calculateGroundDistances(); //to fill short list of grounds
                    }

                } else {
                    if (isBetterLocation(location, myLocation)) {//it has to be better than the current best, not some previous best!
                        // The move distance is measured against the old fix, so it must be
                        // computed before myLocation is replaced.
                        distanceMoved = location.distanceTo(myLocation);
                        myLocation = location;
                        oldAccuracy = location.getAccuracy(); //new best is if this one is better!
                        gotLocation = true;
                        updatedLocation = true;
                        locationCounter++;
                        if (searchLocationSet == false) {
                            calculateGroundDistances();
                        }

                        // Updates stop once ten fixes have been counted; the counter rises by one
                        // each time, so the equality test is reached exactly once.
                        if (locationCounter == locationLimit){
                            locationManager.removeUpdates(this);
                        }
                    } else if (distanceMoved < distanceFilter) {
                        locationCounter++;
                        if (locationCounter == locationLimit){
                            locationManager.removeUpdates(this);
                        }
                    }
                }
            }

            // Any provider status change also marks a location as obtained.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                gotLocation = true;
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        // Both providers are asked for every update, with no minimum time or distance; the
        // listener's counter is what ends tracking.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        Log.v("grnd","ALL INITIALIZATION DONE!");

        return true;
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    	// Decision order: with no current fix the new one wins; then time alone decides when the
    	// gap exceeds two minutes either way; only otherwise is accuracy compared.
    	boolean ret = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        } else {
        	// Check whether the new location fix is newer or older
        	long timeDelta = location.getTime() - currentBestLocation.getTime();
        	// A fix more than two minutes newer wins outright, and one
        	// more than two minutes older loses, before accuracy is considered.
        	boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        	// Example: a new fix 3 minutes older than the current one is rejected at once, even if
        	// it is far more accurate.
        	boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        	boolean isNewer = timeDelta > 0;

        	// If it's been more than two minutes since the current location, use the new location
        	// because the user has likely moved
        	if (isSignificantlyNewer) {
        		ret = true;
        		// If the new location is more than two minutes older, it must be worse
        	} else if (isSignificantlyOlder) {
        		ret = false;
        	} else {
	        	// Check whether the new location fix is more or less accurate
	        	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        	// The accuracy difference is cut to an int, so differences under 1 m count as
	        	// equal: 30.7 m against 30.2 m gives 0, neither more nor less accurate.
	        	boolean isLessAccurate = accuracyDelta > 0;
	        	boolean isMoreAccurate = accuracyDelta < 0;
	        	// Example: a fix 60 s newer and 150 m less accurate passes only through the third
	        	// test, and only if it comes from the same provider; at 250 m worse it fails.
	        	boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	        	// Check if the old and new location are from the same provider
	        	boolean isFromSameProvider = isSameProvider(location.getProvider(),
	        			currentBestLocation.getProvider());
	
	        	// Determine location quality using a combination of timeliness and accuracy
	        	if (isMoreAccurate) {
            		ret = true;
            	} else if (isNewer && !isLessAccurate) {
            		ret = true;
            	} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            		ret = true;
            	}
        	}
        }
        
        return ret;
    }


    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
    	// Two null providers count as the same; a null and a non-null do not.
    	if (provider1 == null) {
    		return provider2 == null;
    	}
    	return provider1.equals(provider2);
    }



    public void calculateGroundDistances() {
    	// Both lists are cleared even without a location, so they are empty until a fix exists.
    	nearbyGrounds.clear();
    	nearGrounds.clear();

    	if (myLocation != null) {

	    	Iterator<String> i = grounds.keySet().iterator();
	        while ( i.hasNext() ) {
	        	String id = i.next();
	        	Ground g = grounds.get(id);
	
	        	// The provider string only labels this temporary Location; distanceTo uses its
	        	// latitude and longitude.
	        	Location loc = new Location("foo");
	        	loc.setLatitude(g.latitude);
	        	loc.setLongitude(g.longitude);
	        	double dist = myLocation.distanceTo(loc);
	        	//add 20% to error
	        	dist = dist*1.2;
	        	// Each ground keeps its inflated distance, which compareGroundDistances and
	        	// compareNearbyFixtures read later. Example: 1,700 m straight-line becomes 2,040
	        	// m, just outside nearGrounds.
	        	g.distance = dist;
	        	// Default radius is 150 km; a selectedRadius of 0, 1 or 2 picks 50, 150 or 300 km
	        	// from gRadius.
	        	int radius = 150000;
	        	if (selectedRadius != -1) {
	        		radius = gRadius[selectedRadius];
	        	}
	        	if (dist < radius) {
	        		nearbyGrounds.add(g);
	        		// Because the 2 km limit is below every radius, nearGrounds is always a subset
	        		// of nearbyGrounds.
	        		if (dist < kGroundRadius) {
	        			Log.v("grnd", "Near ground: "+g.name+", distance: "+dist);
	        			nearGrounds.add(g);
	        		}
	        		
	        	}
	        }
	        // compareGroundDistances puts larger distances first, so the list runs from farthest
	        // to nearest.
	        Collections.sort(nearbyGrounds, new compareGroundDistances());
    	}
        

    }


    public void calculateGroundDistancesAtSearchLocation() {
    	// Same filtering as calculateGroundDistances but around searchLocation, which must be set;
    	// nearGrounds is left unchanged.
    	nearbyGrounds.clear();

        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);

            double flat = searchLocation.getLatitude();
            double flon = searchLocation.getLongitude();

            float[] distances = new float[1];
            // The static distanceBetween writes the distance in metres into distances[0], avoiding
            // a Location object per ground.
            Location.distanceBetween(flat, flon, g.latitude, g.longitude, distances);
            double dist = distances[0];
            //add 20% to error
            dist = dist*1.2;
            
            
            g.distance = dist;
            int radius = 150000;
        	if (selectedRadius != -1) {
        		radius = gRadius[selectedRadius];
        	}
        	if (dist < radius) {
        		nearbyGrounds.add(g);
        	}
        }
        // Sorted with the same comparator, so this list also runs from farthest to nearest.
        Collections.sort(nearbyGrounds, new compareGroundDistances());
    }



    protected void initDataStructures() {
        // Builds the name-sorted country list and the secret questions; called once from doInit.
        sortedCountries = new ArrayList<Country>();

        Iterator<String> i = countries.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Country c = countries.get(id);
            sortedCountries.add(c);
        }

        // compareCountryNames compares names with String.compareTo, which is case-sensitive.
        Collections.sort(sortedCountries, new compareCountryNames());

        // Each language block clears the English list and adds five questions at the same indices,
        // so a stored question index means the same question in every language.
        secretQuestions = new ArrayList<String>();
        secretQuestions.add(0, "What was your favourite team when you were 11 years old?");
        secretQuestions.add(1, "Who is the best football player ever?");
        secretQuestions.add(2, "Which football player do you dislike the most?");
        secretQuestions.add(3, "Who was your favourite player when you were 11 years old?");
        secretQuestions.add(4, "Which team you dislike the most?");
        if (language.equalsIgnoreCase("de")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Was war deine Lieblingsmannschaft, als Du 11 Jahre alt warst?");
            secretQuestions.add(1, "Wer ist der beste Fußballspieler aller Zeiten?");
            secretQuestions.add(2, "Welcher Fußballspieler gefällt dir am wenigsten?");
            secretQuestions.add(3, "Wer war dein lieblings Fußballspieler, als Du 11 Jahre alt warst?");
            secretQuestions.add(4, "Welche Mannschaft gefällt dir am wenigsten?");
        }
        if (language.equalsIgnoreCase("nb")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Hva var favorittlaget ditt da du var 11 år gammel?");
            secretQuestions.add(1, "Hvem er den beste fotballspilleren gjennom alle tider?");
            secretQuestions.add(2, "Hvilken fotballspiller hater du mest?");
            secretQuestions.add(3, "Hvem var favorittspilleren din da du var 11 år gammel?");
            secretQuestions.add(4, "Hvilket lag hater du mest?");
        }
        if (language.equalsIgnoreCase("nl")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Wat was je favoriete team toen je elf jaar oud was?");
            secretQuestions.add(1, "Wie is de beste voetballer allertijden?");
            secretQuestions.add(2, "Welke voetballer vind je het minst leuk?");
            secretQuestions.add(3, "Wie was je favoriete speler toen je elf jaar oud was?");
            secretQuestions.add(4, "Welk team vind je het minst leuk?");    	
        }
        if (language.equalsIgnoreCase("it")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Quale era la tua squadra preferita quando avevi 11 anni?");
            secretQuestions.add(1, "Chi e' il miglior giocatore di calcio di sempre?");
            secretQuestions.add(2, "Quale giocatore di calcio ti piace meno?");
            secretQuestions.add(3, "Chi era il tuo giocatore preferito quando avevi 11 anni?");
            secretQuestions.add(4, "Quale squadra ti piace meno?");
        }
        if (language.equalsIgnoreCase("sv")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Vilket var ditt favoritlag när du var 11 år gammal?");
            secretQuestions.add(1, "Vem är den bästa fotbollsspelaren genom tiderna?");
            secretQuestions.add(2, "Vilken fotbollsspelare ogillar du mest?");
            secretQuestions.add(3, "Vem var din favoritspelare när du var 11 år?");
            secretQuestions.add(4, "Vilket lag ogillar du mest?");
        }
        if (language.equalsIgnoreCase("es")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "¿Cuál era tu equipo favorito cuando tenías 11 años?");
            secretQuestions.add(1, "¿Cuál es el mejor futbolista de todos los tiempos?");
            secretQuestions.add(2, "¿Cuál es el jugador que odias?");
            secretQuestions.add(3, "¿Cuál era tu jugador favorito cuando tenías 11 años?");
            secretQuestions.add(4, "¿Cuál es el equipo que más odias?");
        }
        if (language.equalsIgnoreCase("da")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Hvad var dit favorithold, da du var 11 år gammel?");
            secretQuestions.add(1, "Hvem er den bedste fodboldspiller nogensinde?");
            secretQuestions.add(2, "Hvilken fodboldspiller hader du mest?");
            secretQuestions.add(3, "Hvem var din favoritspiller da du var 11 år gammel?");
            secretQuestions.add(4, "Hvilket hold hader du mest?");    	
        }
        if (language.equalsIgnoreCase("pt")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Qual foi o seu time favorito quando tinha 11 anos?");
            secretQuestions.add(1, "Qual é o melhor jogador de futebol de todos os tempos?");
            secretQuestions.add(2, "Qual é o jogador que você mais odeia?");
            secretQuestions.add(3, "Qual foi o seu jogador favorito quando tinha 11 anos?");
            secretQuestions.add(4, "Qual é o time que você mais odeia?");
        }
        if (language.equalsIgnoreCase("br")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Qual foi o seu time favorito quando tinha 11 anos?");
            secretQuestions.add(1, "Qual é o melhor jogador de futebol de todos os tempos?");
            secretQuestions.add(2, "Qual é o jogador que você mais odeia?");
            secretQuestions.add(3, "Qual foi o seu jogador favorito quando tinha 11 anos?");
            secretQuestions.add(4, "Qual é o time que você mais odeia?");
        }
        if (language.equalsIgnoreCase("fr")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Quel était votre équipe préférée quand vous étiez 11 ans?");
            secretQuestions.add(1, "Quel est le meilleur joueur de football de tous les temps?");
            secretQuestions.add(2, "Quel joueur de football que vous détestez le plus vous?");
            secretQuestions.add(3, "Quelle a été votre joueur préféré quand vous étiez 11 ans?");
            secretQuestions.add(4, "Quelle est l'équipe que vous détestez le plus?");
        }
        if (language.equalsIgnoreCase("ru")) {
            secretQuestions.clear();
            secretQuestions.add(0, "За кого вы болели, когда Вам было 11 лет?");
            secretQuestions.add(1, "Кто является величайшим игроком всех времен?");
            secretQuestions.add(2, "Какого игрока Вы ненавидите?");
            secretQuestions.add(3, "Кто был Вашим любимым игроком, когда Вам было 11 лет?");
            secretQuestions.add(4, "Какую команду Вы ненавидите?");
        }
    }



    public void sortCountryGrounds() {
        // Rebuilds top100CountryGrounds for selectedCountry, which must be set; the list is
        // cleared first, so a country with too few grounds leaves it empty.
        top100CountryGrounds.clear();

        ArrayList<Ground> largeGrounds = new ArrayList<Ground>();
        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            // Only standing grounds of more than 5,000 capacity in the selected country are
            // ranked.
            if (g.pCountry.dbID.equalsIgnoreCase(selectedCountry.dbID)  && !g.demolished && g.iCap > 5000 ) {
                largeGrounds.add(g);
            }
        }

        // compareCapacity sorts by iCap, largest first.
        Collections.sort(largeGrounds, new compareCapacity());

        // List length depends on how many grounds qualify: 120 gives 100, 60 gives 50, 30 gives
        // 25, 12 gives 10, and fewer than 10 gives an empty list.
        int max = 100;
        if (largeGrounds.size() < 100) {
            max = 50;
        }
        if (largeGrounds.size() < 50) {
            max = 25;
        }
        if (largeGrounds.size() < 25) {
            max = 10;
        }
        if (largeGrounds.size() < 10) {
            max = 0;
        }

        for (int n = 0; n < max; n++ ) {
        	if (n < largeGrounds.size()) {
	            Ground g = largeGrounds.get(n);
	            GroundListEntry gle = new GroundListEntry(g);
	            // Each entry shows its 1-based rank as "1.", "2." and so on, and the localized
	            // capacity label followed by the capacity string.
	            gle.rankValue = (n+1)+".";
	            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
	            top100CountryGrounds.add(top100CountryGrounds.size(), gle);
        	}
        }

        largeGrounds.clear();
    }




    protected void findTop100Grounds() {
        // Builds five ranked lists, each from grounds that are not demolished, sorted by capacity,
        // largest first: all grounds above 50,000, confed 4 above 35,000, confed 2 or 3 above
        // 20,000, confed 1 above 5,000 and confed 0 above 20,000.
        ArrayList<Ground> largeGrounds = new ArrayList<Ground>();
        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (!g.demolished && g.iCap > 50000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

       top100Grounds = new ArrayList<GroundListEntry>();
        // This loop and the Europe, confed 2/3 and confed 0 loops read indices 0 to 99, so each of
        // those filters must match at least 100 grounds; only the confed 1 list caps its length at
        // what qualifies.
        for (int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;

            top100Grounds.add(top100Grounds.size(), gle);
        }

        // The same work list is cleared and reused for each following filter.
        largeGrounds.clear();


		i = grounds.keySet().iterator();
		while ( i.hasNext() ) {
			String id = i.next();
			Ground g = grounds.get(id);
			if (g.pCountry.confed == 4 && !g.demolished && g.iCap > 35000) {
				largeGrounds.add(g);
			}
		}
		
		Collections.sort(largeGrounds, new compareCapacity());
		
		top100EUGrounds = new ArrayList<GroundListEntry>();
		for ( int n = 0; n < 100; n++ ) {
			Ground g = largeGrounds.get(n);
			GroundListEntry gle = new GroundListEntry(g);
			gle.rankValue = (n+1)+".";
			gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
			top100EUGrounds.add(gle);
		}
		
		largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if ((g.pCountry.confed == 2 || g.pCountry.confed == 3) && !g.demolished && g.iCap > 20000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100SAGrounds = new ArrayList<GroundListEntry>();
        for ( int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100SAGrounds.add(gle);
        }

        largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (g.pCountry.confed == 1  && !g.demolished && g.iCap > 5000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100AFGrounds = new ArrayList<GroundListEntry>();
        // Example: if 63 grounds qualify, max becomes 63 and the list has 63 entries.
        int max = 100;
        if (largeGrounds.size() < max) max = largeGrounds.size();
        for ( int n = 0; n < max; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100AFGrounds.add(gle);
        }

        largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (g.pCountry.confed == 0  && !g.demolished && g.iCap > 20000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100ASGrounds = new ArrayList<GroundListEntry>();
        for ( int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100ASGrounds.add(gle);
        }

        largeGrounds.clear();


    }



    protected void loadCountriesGson() {

        try {
            // jcountry holds one JSON object keyed by country id, each value an object read by
            // readCountry.
            InputStream is = getResources().openRawResource(R.raw.jcountry);
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            try {
                // Countries read before a failure stay in the map; the error is only logged.
                reader.beginObject();
                while (reader.hasNext()) {
                    String dbid = reader.nextName();
                    Country co = readCountry(reader);
                    co.dbID = dbid;
                    countries.put(dbid, co);
                }
                reader.endObject();
            } catch (Exception e) {
                Log.v("grnd", "reader exception");
                Log.v("grnd", e.toString());
            } finally {
                // The reader is closed in finally, so it closes on success and on failure alike.
                reader.close();
            }

        } catch (Exception je) {
            Log.v("grnd", "InputStream exception");
            Log.v("grnd", je.getLocalizedMessage());
        }


    }


	protected Country readCountry(JsonReader reader) throws IOException {
		// Reads one country object; the name field is consumed but ignored, because the display
		// name comes from the national team with the same natkey.
		String shortName = null;
		String confed = null;
		String natKey = null;

		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("shortName"))
				shortName = reader.nextString();
			else if (name.equals("name"))
				reader.nextString();
			else if (name.equals("confed"))
				confed = reader.nextString();
			else if (name.equals("natkey"))
				natKey = reader.nextString();
			else
				reader.skipValue();
		}

		reader.endObject();

		// natkey is kept both as an int and as the "n"-prefixed key; for example "47" gives natKey
		// 47 and the lookup key "n47".
		int nk = Integer.parseInt(natKey);
		natKey = "n" + natKey;

		int iConfed = Integer.parseInt(confed);
		// A natkey without a loaded national team has no name to read here, so the national team
		// file must cover every country.
		Club nt = nationalTeams.get(natKey);
		String countryName = nt.name;

		Country co = new Country(countryName);
		co.confed = iConfed;
		co.shortName = shortName;
		co.natKey = nk;
		co.expandOtherGrounds = false;

		return co;
	}


	/**
	 * Reads in the national team file for the current language from the res/raw folder.
	 */
	protected void loadNationalTeamsGson() {
		try {
			InputStream is = null;
			// The resource is picked by language code; "nb" uses the file suffixed "no", and any
			// code not listed falls back to the default file.
			if (language.equalsIgnoreCase("de"))
				is = getResources().openRawResource(R.raw.nationalteamsde);
			else if (language.equalsIgnoreCase("nb"))
				is = getResources().openRawResource(R.raw.nationalteamsno);
			else if (language.equalsIgnoreCase("nl"))
				is = getResources().openRawResource(R.raw.nationalteamsnl);
			else if (language.equalsIgnoreCase("it"))
				is = getResources().openRawResource(R.raw.nationalteamsit);
			else if (language.equalsIgnoreCase("sv"))
				is = getResources().openRawResource(R.raw.nationalteamssv);
			else if (language.equalsIgnoreCase("es"))
				is = getResources().openRawResource(R.raw.nationalteamses);
			else if (language.equalsIgnoreCase("da"))
				is = getResources().openRawResource(R.raw.nationalteamsda);
			else if (language.equalsIgnoreCase("pt"))
				is = getResources().openRawResource(R.raw.nationalteamspt);
			else if (language.equalsIgnoreCase("br"))
				is = getResources().openRawResource(R.raw.nationalteamsbr);
			else if (language.equalsIgnoreCase("fr"))
				is = getResources().openRawResource(R.raw.nationalteamsfr);
			else if (language.equalsIgnoreCase("ru"))
				is = getResources().openRawResource(R.raw.nationalteamsru);
			else
				is = getResources().openRawResource(R.raw.nationalteams);

			// The file is one object mapping a numeric id to a team name; each becomes a national
			// team club keyed "n" plus the id.
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String id = reader.nextName();
					String name = reader.nextString();

					Club c = new Club(name);
					c.nationalTeam = true;
					// The id must be numeric because it is parsed into nk before being prefixed;
					// "12" gives nk 12 and dbID "n12".
					c.nk = Integer.parseInt(id);
					id = "n" + id;
					c.dbID = id;

					nationalTeams.put(id, c);
				}
				reader.endObject();
			} catch (Exception e) {
				Log.v("grnd", e.toString());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
	}


	protected void loadClubsGson() {
		try {
			// jclub maps club ids to club objects; each is read and registered by readClub.
			InputStream is = getResources().openRawResource(R.raw.jclub);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();

				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readClub(reader, dbid);
				}

				reader.endObject();
				// The return runs the finally block, so the reader is still closed on success.
				return;
			} catch (Exception e) {
				Log.v("grnd", e.toString());
				Log.v("grnd", "Tryner på første");
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
			Log.v("grnd", "Tryner på andre");
		}
	}


	protected void readClub(JsonReader reader, String dbid) throws IOException {
		// Reads one club object and links it both ways: the club gets its country and league, the
		// country is marked as having clubs, and the league gains the club. countryID and leagueID
		// must both resolve.
		String countryID = null;
		String leagueID = null;
		String clubName = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				clubName = reader.nextString();
			else if (name.equals("leagueID"))
				leagueID = reader.nextString();
			else if (name.equals("years"))
				reader.nextString();
		}
		reader.endObject();

		// Names in the file escape the ampersand: "A &amp; B" becomes "A & B".
		clubName = clubName.replace("&amp;", "&").trim();
		// Names are trimmed after unescaping, so stray spaces in the file do not reach the
		// display.
		Club c = new Club(clubName);
		c.dbID = dbid;
		Country co = countries.get(countryID);
		League l = leagues.get(leagueID);

		c.pCountry = co;
		c.pCountry.hasClubs = true;
		c.pLeague = l;
		clubs.put(dbid, c);
		// The club is registered under the id key from the file, which grounds later use in their
		// clubCode lists.
		l.addClub(c);
	}


	protected void loadLeaguesGson() {
		try {
			InputStream is = getResources().openRawResource(R.raw.jleague);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readLeague(reader, dbid);
				}
				reader.endObject();

				return;
			} catch (Exception e) {
				Log.v("grnd", e.toString());
				Log.v("grnd", "Exception in loadLeaguesGson!");
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
	}


	/**
	 * Reads one league object, parses its level as an int and adds the league to its country;
	 * countryID must resolve to a loaded country.
	 */
	protected void readLeague(JsonReader reader, String dbid) throws IOException {
		String countryID = null;
		String leagueName = null;
		String level = null;
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				leagueName = reader.nextString();
			else if (name.equals("level"))
				level = reader.nextString();
			else
				reader.skipValue();
		}
		reader.endObject();

		leagueName = leagueName.trim();
		League lg = new League(leagueName);
		lg.dbID = dbid;
		lg.level = Integer.parseInt(level);
		Country c = countries.get(countryID);

		lg.pCountry = c;
		c.addLeague(lg);
		leagues.put(dbid, lg);
		// Leagues below level 2 in rank start collapsed; levels 1 and 2 keep whatever expanded
		// value League starts with.
		if (lg.level > 2)
			lg.expanded = false;
	}


	protected void loadGroundsGsonBatch() {
	}


	protected void loadGroundsGson() {
		
		try {
			// jstadium maps ground ids to ground objects handled by readGround; the map size is
			// logged afterwards.
			InputStream is = getResources().openRawResource(R.raw.jstadium);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();

				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readGround(reader, dbid);
				}

				reader.endObject();
			} catch (Exception e) {
				Log.v("grnd", e.toString());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
		Log.v("grnd", "Alle stadioner innlest! " + grounds.size());
	}


	/**
	 * Reads one ground object; optional text fields default to "", while the name, coordinates,
	 * country and clubCode are expected to be present.
	 */
	protected void readGround(JsonReader reader, String dbid) throws IOException {
		String countryID = null;
		String groundName = null;
		String wUrl = "";
		String cap = null;
		String sLat = null;
		String sLong = null;
		String alt1 = "";
		String alt2 = "";
		String alt3 = "";
		String addr = "";
		List<Long> codes = null;
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				groundName = reader.nextString();
			else if (name.equals("url"))
				wUrl = reader.nextString();
			else if (name.equals("cap"))
				cap = reader.nextString();
			else if (name.equals("long")) {
				sLong = reader.nextString();
				// Coordinates may use a decimal comma; "59,9" becomes "59.9" before parseDouble.
				sLong = sLong.replace(",", ".");
			} else if (name.equals("lat")) {
				sLat = reader.nextString();
				sLat = sLat.replace(",", ".");
			} else if (name.equals("alt3"))
				alt3 = reader.nextString();
			else if (name.equals("alt2"))
				alt2 = reader.nextString();
			else if (name.equals("alt1"))
				alt1 = reader.nextString();
			else if (name.equals("addr"))
				addr = reader.nextString();
			else if (name.equals("clubCode"))
				codes = readClubCodes(reader);
			else
				reader.skipValue();
		}
		reader.endObject();

		Boolean dem = false;
		// Detection runs on the untranslated name; indexOf must be above 0, so "emolished" counts
		// anywhere except at the very first character.
		if (groundName.indexOf("emolished") > 0)
			dem = true;

		// Translate "Demolished" in the ground name; the flag keeps it sortable
		if (language.equalsIgnoreCase("de"))
			groundName = groundName.replace("Demolished", "Abgerissen");
		if (language.equalsIgnoreCase("nb"))
			groundName = groundName.replace("Demolished", "Revet");
		if (language.equalsIgnoreCase("da"))
			groundName = groundName.replace("Demolished", "Nedrevet");
		if (language.equalsIgnoreCase("nl"))
			groundName = groundName.replace("Demolished", "Gesloopt");
		if (language.equalsIgnoreCase("it"))
			groundName = groundName.replace("Demolished", "Demolito");
		if (language.equalsIgnoreCase("sv"))
			groundName = groundName.replace("Demolished", "Riven");
		if (language.equalsIgnoreCase("es"))
			groundName = groundName.replace("Demolished", "Demolido");
		if (language.equalsIgnoreCase("fr"))
			groundName = groundName.replace("Demolished", "Détruit");
		if (language.equalsIgnoreCase("ru"))
			groundName = groundName.replace("Demolished", "Закрыт");
		if (language.equalsIgnoreCase("br"))
			groundName = groundName.replace("Demolished", "Demolido");
		if (language.equalsIgnoreCase("pt"))
			groundName = groundName.replace("Demolished", "Demolido");

		// Unescaping happens after the translation step and the result is trimmed, so "A &amp; B "
		// becomes "A & B".
		groundName = groundName.replace("&amp;", "&").trim();
		Ground g = new Ground(groundName);
		g.demolished = dem;

		Country co = countries.get(countryID);

		g.pCountry = co;
		g.dbID = dbid;
		g.latitude = Double.parseDouble(sLat);
		g.longitude = Double.parseDouble(sLong);
		g.address = addr;
		g.capacity = cap;
		g.wikipediaURL = wUrl;
		g.altName1 = alt1;
		g.altName2 = alt2;
		g.altName3 = alt3;
		// setICap fills iCap from the capacity string; the capacity rankings and filters read
		// iCap.
		g.setICap();

		// A ground with clubs goes into its country's other grounds only if every club on it plays
		// in a league of another country. Example: a ground in country A whose only club plays in
		// country B's league is added to A's list; one club in A's league prevents it.
		Boolean otherCountry = false;
		Boolean alreadyAdded = false;

		if (codes.size() != 0) {

			for (int i = 0; i < codes.size(); i++) {

				long clubID = codes.get(i);

				String sid = Long.toString(clubID);
				Club cl = clubs.get(sid);
				g.addClub(cl);
				// A club on several grounds keeps the last one read as its pGround.
				cl.pGround = g;
				League l = cl.pLeague;
				l.addGround(g);
				if (l.pCountry != g.pCountry)
					otherCountry = true;
				else
					alreadyAdded = true;
			}
			// Grounds with clubs are not "other" even when listed under other grounds for a
			// foreign-league club.
			g.other = false;
			if (otherCountry && !alreadyAdded)
				g.pCountry.addOtherGround(g);
		} else {
			// These grounds have no set club
			g.other = true;
			co.addOtherGround(g);
		}
		grounds.put(dbid, g);
	}


	/**
	 * Reads the clubCode array of numeric club ids; an empty array gives an empty list.
	 */
	protected List<Long> readClubCodes(JsonReader reader) throws IOException {
		List<Long> codes = new ArrayList<Long>();
		reader.beginArray();
		while (reader.hasNext()) {
			codes.add(reader.nextLong());
		}
		reader.endArray();
		return codes;
	}


	/**
	 * Reads the same ground file with org.json instead of a streaming reader; the linking rules
	 * match readGround, but the name is not trimmed and coordinates are parsed without replacing
	 * commas. Any exception ends the load without logging.
	 */
	protected void loadGrounds() {
		try {
			InputStream is = getResources().openRawResource(R.raw.jstadium);
			// The buffer is sized by available(), and the loop keeps reading until it is full or
			// read returns nothing.
			byte[] buffer = new byte[is.available()];
			int off = 0, n;
			while (off < buffer.length && (n = is.read(buffer, off, buffer.length - off)) > 0)
				off += n;

			// The bytes are decoded with the platform default charset.
			String jsontext = new String(buffer);
			JSONObject jso = new JSONObject(jsontext);
			Iterator<?> keys = jso.keys();

			while (keys.hasNext()) {
				String id = (String) keys.next();
				String valueString = jso.getString(id);

				JSONObject vo = new JSONObject(valueString);
				
				String cid = vo.getString("countryID");
				String name = vo.getString("name");

				Boolean dem = false;
				if (name.indexOf("emolished") > 0)
					dem = true;

				// Translate "Demolished" in the ground name; the flag keeps it sortable
				if (language.equalsIgnoreCase("de"))
					name = name.replace("Demolished", "Abgerissen");
				if (language.equalsIgnoreCase("nb"))
					name = name.replace("Demolished", "Revet");
				if (language.equalsIgnoreCase("da"))
					name = name.replace("Demolished", "Nedrevet");
				if (language.equalsIgnoreCase("nl"))
					name = name.replace("Demolished", "Gesloopt");
				if (language.equalsIgnoreCase("it"))
					name = name.replace("Demolished", "Demolito");
				if (language.equalsIgnoreCase("sv"))
					name = name.replace("Demolished", "Riven");
				if (language.equalsIgnoreCase("es"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("fr"))
					name = name.replace("Demolished", "Détruit");
				if (language.equalsIgnoreCase("ru"))
					name = name.replace("Demolished", "Закрыт");
				if (language.equalsIgnoreCase("br"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("pt"))
					name = name.replace("Demolished", "Demolido");

				name = name.replace("&amp;", "&");
				Ground g = new Ground(name);
				g.demolished = dem;
				g.dbID = id;

				Country co = countries.get(cid);

				g.pCountry = co;
				g.latitude = Double.parseDouble(vo.getString("lat"));
				g.longitude = Double.parseDouble(vo.getString("long"));
				g.address = vo.getString("addr");
				g.capacity = vo.getString("cap");
				g.wikipediaURL = vo.getString("url");
				g.altName1 = vo.getString("alt1");
				g.altName2 = vo.getString("alt2");
				g.altName3 = vo.getString("alt3");
				g.setICap();
				JSONArray clubCodes = vo.getJSONArray("clubCode");

				Boolean otherCountry = false;
				Boolean alreadyAdded = false;

				if (clubCodes.length() != 0) {

					for (int i = 0; i < clubCodes.length(); i++) {

						long clubID = clubCodes.getLong(i);

						String sid = Long.toString(clubID);
						Club cl = clubs.get(sid);
						g.addClub(cl);
						cl.pGround = g;
						League l = cl.pLeague;
						l.addGround(g);
						if (l.pCountry != g.pCountry)
							otherCountry = true;
						else
							alreadyAdded = true;
					}
					g.other = false;
					if (otherCountry && !alreadyAdded)
						g.pCountry.addOtherGround(g);
				} else {
					// These grounds have no set club
					g.other = true;
					co.addOtherGround(g);
				}
				grounds.put(id, g);

			}
		} catch (Exception e) {

		}
	}


	/**
	 * 
	 * Parses the string from an update file request.
	 * 
	 * Updates to leagues and clubs are strings separated by "@@". Structure: index-number,leagueID,clubID|clubName|countryID%...
	 * A leagueID of 0 holds a single club: index-number,0,clubID|clubName|countryID|leagueID
	 * 
	 * @param sUpd
	 *            the string containing updates as received from the server
	 * @param fromServer
	 *            used to indicate whether the string comes from a server request or from local saved updates.
	 */
	public void processLeagueUpdates(String sUpd, Boolean fromServer) {

		Log.v("grnd", "processLeagueUpdates...");
		Log.v("grnd", "fromServer: " + fromServer);
		Log.v("grnd", "got: " + sUpd);

		// newUpdateString collects a normalized copy of every applied change as single-club
		// entries "index,0,clubID|name|countryID|leagueID@@", so a later replay reaches the same
		// state without the full league lists.
		String newUpdateString = "";
		int acount = 0;

		// Tracks the highest index seen, including entries skipped below the baseline; this value
		// is what gets saved.
		int newUpdateIndex = 0;

		if (sUpd == null)
			return;
		if (sUpd.length() == 0)
			return;
		// Example input: "241,12,5|A|7%6|B@@242,0,9|C|7|12@@" holds a full list for league 12 and
		// a single-club change.
		String[] spl = sUpd.split("@@");

		for (String s : spl) {
			if (s.length() == 0)
				continue;
			String[] lspl = s.split(",");

			String sIX = lspl[0];
			int ix = Integer.parseInt(sIX);
			if (ix > newUpdateIndex)
				newUpdateIndex = ix;
			// Entries below the baseline are already in the bundled data; they are skipped but
			// still count toward the saved index.
			if (ix < originalLeagueUpdateIndex)
				continue;

			String leagueID = lspl[1];
			// League id 0 marks a single-club entry whose third field is
			// clubID|name|countryID|leagueID.
			if (Long.parseLong(leagueID) == 0) {
				// Single club update
				String sc = lspl[2];
				// "70625|SpVgg Unterhaching|10000352"
				String[] scspl = sc.split("\\|");
				String cid = scspl[0];
				String name = scspl[1];
				String sCountryID = scspl[2];
				String sLeagueID = scspl[3];

				Country country = countries.get(sCountryID);
				League league = leagues.get(sLeagueID);

				// A single-club entry naming an unknown country or league is dropped and not kept
				// in the normalized string.
				if (country != null && league != null) {

					// Single-club entries are already in normalized form, so they are kept as
					// received.
					newUpdateString += s + "@@";
					Club c = clubs.get(cid);
					if (c != null) {
						c.name = name;
						// An existing club is renamed and, if its league differs, moved with
						// updateClubLeague, which also moves its ground.
						if (league != c.pLeague)
							updateClubLeague(c, league);
					} else {
						Club c1 = new Club(name);
						c1.dbID = cid;
						c1.pCountry = country;
						c1.pLeague = league;
						league.addClub(c1);
						clubs.put(cid, c1);
					}
				}
			} else {
				// Otherwise the "%"-separated list is the full new roster of this league; each
				// item is clubID|name with an optional |countryID.
				League lg = leagues.get(leagueID);

				if (lg != null) {
					Log.v("grnd", "Oppdatert liga: " + lg.name);

					// The country's level 99 league is where clubs leaving this roster are moved.
					League noLeague = null;
					for (League l : lg.pCountry.leagues) {
						if (l.level == 99) {
							noLeague = l;
							break;
						}
					}

					// Clubs in the new roster are collected in newClubs so that clubs left out of
					// it can be found afterwards.
					ArrayList<Club> newClubs = new ArrayList<Club>();
					ArrayList<Club> oldClubs = new ArrayList<Club>();

					// Make a list of old clubs
					for (Club c : lg.clubs)
						oldClubs.add(c);

					String sClubs = lspl[2];
					String[] cspl = sClubs.split("%");

					for (String sc : cspl) {
						if (sc.length() == 0)
							continue;
						String[] cinfo = sc.split("\\|");
						String cid = cinfo[0];
						Club c = clubs.get(cid);
						if (c != null) {

							newClubs.add(c);

							League oldLeague = c.pLeague;
							// A known club from another league is moved here, and the move is
							// recorded as a single-club entry.
							if (oldLeague != lg) {
								updateClubLeague(c, lg);

								// Transfer club by an update string
								String us = sIX + ",0," + cid + "|" + c.name
										+ "|" + c.pCountry.dbID + "|"
										+ lg.dbID + "@@";
								newUpdateString += us;
							}
						} else {
							// Entirely new club
							String name = cinfo[1];
							Club c1 = new Club(name);
							c1.dbID = cid;
							c1.pLeague = lg;
							// A new club with three fields takes that country; with two it takes
							// the league's country.
							if (cinfo.length == 3) {
								String sCountryID = cinfo[2];
								Country cn = countries.get(sCountryID);
								c1.pCountry = cn;
							} else
								c1.pCountry = lg.pCountry;

							lg.addClub(c1);
							clubs.put(cid, c1);

							// Add using an update string
							String us = sIX + ",0," + cid + "|" + c1.name + "|"
									+ c1.pCountry.dbID + "|" + lg.dbID + "@@";
							newUpdateString += us;
						}
					}

					// Handle clubs that have been removed
					for (Club c : oldClubs) {
						// Every old club missing from the new roster moves to the level 99 league,
						// and that move is recorded too.
						if (!newClubs.contains(c)) {

							updateClubLeague(c, noLeague);

							// Transfer club to the No league by an update string
							String us = sIX + ",0," + c.dbID + "|" + c.name
									+ "|" + c.pCountry.dbID + "|"
									+ noLeague.dbID + "@@";
							newUpdateString += us;

						}
					}
				}
			}
		}

		if (acount > 0)
			saveMyActivities();

		// The highest index seen is saved even when it is lower than the stored one, for example
		// when an older saved file is replayed.
		String sIndex = "" + newUpdateIndex;
		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentLeagueUpdateIndex", sIndex);
		editor.commit();

		// Updates from the server are appended; locally saved updates replace the string
		if (fromServer)
			updateLeagues += newUpdateString;
		else
			updateLeagues = newUpdateString;

		// updateLeagues is written back in full each time, so the file always holds the normalized
		// string.
		saveUpdatedLeagues();
	}


	/**
	 * Moves club c to league l along with its ground; it does nothing when either is null or the
	 * club already plays in l.
	 */
	private void updateClubLeague(Club c, League l) {
		if (c != null && l != null && c.pLeague != l) {
			// Special case for country 1587042: a club moving to a level 5
			// league from a higher one is added without leaving its league
			if (l.pCountry.dbID.equalsIgnoreCase("1587042") && l.level == 5
					&& c.pLeague.level < 5) {

				// In this special case the club is only added to the new league and its ground
				// added there; c.pLeague is left as it was.
				l.addClub(c);
				l.addGround(c.pGround);

			} else {
				Boolean safeToRemoveGround;
				Ground g = c.pGround;
				if (g != null) {
					// Remove ground from the old league unless another club
					// on it still plays there
					safeToRemoveGround = true;
					// A shared ground stays in the old league if any other club on it still
					// plays in the old league.
					if (g.clubs.size() > 1) {
						for (Club oc : g.clubs) {
							if (oc != c) {
								if (oc.pLeague == c.pLeague) {
									safeToRemoveGround = false;
								}
							}
						}
					}

					// Example: clubs X and Y share ground G in league L1; when X moves to L2, G
					// stays in L1 because Y still plays there, and G is also added to L2.
					if (safeToRemoveGround) {
						c.pLeague.grounds.remove(g);
					}
					l.addGround(g);
				}

				// The ground checks above compare against the old c.pLeague, so they must run
				// before pLeague is reassigned here.
				c.pLeague.clubs.remove(c);
				c.pLeague = l;
				l.addClub(c);
			}
		}
	}


	/**
	 * Applies ground updates from a JSON object keyed by ground id; fromServer is true for fresh
	 * server data and false when replaying updateGrounds.json. Only server data adds activities,
	 * deletes cached images, advances the index and saves.
	 */
	public void processGroundUpdates(String s, Boolean fromServer) {

		if (s == null) {
			return;
		}

		if (s.length() == 0) {
			return;
		}
		// newGroundCount counts grounds not yet in the map; count counts every update applied, new
		// or changed.
		int newGroundCount = 0;
		int count = 0;
		int newgroundactivitiesadded;
		newgroundactivitiesadded = 0;
		Boolean isDemolished = false;
		try {
			JSONObject jso = new JSONObject(s);

			Iterator<?> keys = jso.keys();

			while (keys.hasNext()) {

				isDemolished = false;
				String id = (String) keys.next();

				String valueString = jso.getString(id);

				// Each value is parsed again as JSON text, which is the form saveUpdateGrounds
				// writes.
				JSONObject vo = new JSONObject(valueString);
				String cid = vo.getString("countryID");

				String name = vo.getString("name");
				name = name.replace("&amp;", "&");

				// Detection must run before the translations below, because a translated name no
				// longer contains "emolished". The match must start after the first character. The
				// saved update file keeps translated names, so it carries the flag as "dem".
				int isD = name.indexOf("emolished");
				if (isD > 0 || vo.optBoolean("dem")) {
					isDemolished = true;
				}
				if (language.equalsIgnoreCase("de"))
					name = name.replace("Demolished", "Abgerissen");
				if (language.equalsIgnoreCase("nb"))
					name = name.replace("Demolished", "Revet");
				if (language.equalsIgnoreCase("da"))
					name = name.replace("Demolished", "Nedrevet");
				if (language.equalsIgnoreCase("nl"))
					name = name.replace("Demolished", "Gesloopt");
				if (language.equalsIgnoreCase("it"))
					name = name.replace("Demolished", "Demolito");
				if (language.equalsIgnoreCase("sv"))
					name = name.replace("Demolished", "Riven");
				if (language.equalsIgnoreCase("es"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("fr"))
					name = name.replace("Demolished", "Détruit");
				if (language.equalsIgnoreCase("ru"))
					name = name.replace("Demolished", "Закрыт");
				if (language.equalsIgnoreCase("br"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("pt"))
					name = name.replace("Demolished", "Demolido");

				Country co = countries.get(cid);
				// An update whose country is not loaded is skipped and does not count toward the
				// index.
				if (co != null) {

					Ground g = grounds.get(id);
					Boolean groundAlreadyExists = false;
					if (g != null) {
						groundAlreadyExists = true;
					}

					// An existing ground is renamed, removed from the ground lists of its clubs'
					// leagues and unlinked from its clubs; the clubCode list below then links it
					// again, so it replaces the old club list.
					if (groundAlreadyExists) {
						g.name = name;

						// Remove ground from leagues, will be recalculated
						Iterator<Club> ci = g.clubs.iterator();
						while (ci.hasNext()) {
							Club c = ci.next();
							League l = c.pLeague;
							l.grounds.remove(g);
						}
						g.removeClubs();

					} else {
						// A new ground gets id and country here; its other fields are filled by
						// the shared code below.
						g = new Ground(name);
						g.dbID = id;
						g.pCountry = co;
						newGroundCount++;
					}

					g.latitude = Double.parseDouble(vo.getString("lat"));
					g.longitude = Double.parseDouble(vo.getString("long"));
					g.address = vo.getString("addr");
					g.capacity = vo.getString("cap");
					g.wikipediaURL = vo.getString("url");
					g.altName1 = vo.getString("alt1");
					g.altName2 = vo.getString("alt2");
					g.altName3 = vo.getString("alt3");

					// The flag computed before translation is applied, so a translated name still
					// counts as demolished.
					g.demolished = isDemolished;

					g.setICap();

					// Connect to clubs but only if code field has one or more
					// club codes, else it is area or "other"
					JSONArray clubCodes = vo.getJSONArray("clubCode");

					if (clubCodes.length() != 0) {
						// This added ground could be country "other", needs to
						// be removed
						co.removeFromOtherGrounds(g);

						for (int i = 0; i < clubCodes.length(); i++) {
							String sid = Long.toString(clubCodes.getLong(i));
							Club cl = clubs.get(sid);
							// Club ids that are not loaded are skipped, and clubs without a league
							// only gain the ground link.
							if (cl != null) {
								g.addClub(cl);
								cl.pGround = g;
								League l = cl.pLeague;
								if (l != null) {
									l.addGround(g);
								}
							}
						}

						g.other = false;

					} else {
						g.other = true;
						co.addOtherGround(g);
					}

					// New grounds enter the map here; from the server, at most ten of them get an
					// activity. Example: 15 new grounds add 10 activities and raise newActivities
					// by 10.
					if (!groundAlreadyExists) {
						grounds.put(id, g);

						if (fromServer && newgroundactivitiesadded < kMaxNewGroundActivities) {
							// Add activity for the new ground
							Aktivitet act = new Aktivitet(Aktivitet.kActivityUpdate);
							act.date = new Date();
							act.actGround = g;

							myActivities.add(act);

							newActivities++;
							newgroundactivitiesadded++;
						}

					}

					// Removing before adding keeps one entry per ground and moves it to the end of
					// the list.
					if (updateGrounds.contains(g)) {
						updateGrounds.remove(g);
					}
					updateGrounds.add(g);

					// A server entry with newimg "1" removes the cached image of that ground.
					if (fromServer) {
						String r = vo.getString("newimg");
						Log.v("grnd", "newimg = " + r);
						if (r.length() > 0) {
							int ir = Integer.parseInt(r);
							if (ir == 1) {
								deleteGroundImage(g.dbID);
							}

						}
					}

					// Only updates that reach this point add to count and so to the index.
					count++;
				}

			}
		} catch (Exception je) {
			Log.v("grnd", "Exception in processGroundUpdates!");
			Log.v("grnd", je.getMessage());
		}
		// An exception above stops processing the remaining keys, but updates already applied are
		// counted and saved.
		if (fromServer && count > 0) {
			// The index advances by the number of grounds applied; for example 10123 plus 7
			// applied gives 10130.
			currentUpdateIndex = currentUpdateIndex + count;
			if (newGroundCount > 0) {
				haveNewGrounds = true;
			}

			SharedPreferences settings = getSharedPreferences(
					"GroundhopperPrefsFile", MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("currentUpdateIndex", "" + currentUpdateIndex);

				editor.commit();
			}

			// Save updated grounds and activities
			saveUpdateGrounds();
			// Activities are saved too, since new-ground activities may have been added.
			saveMyActivities();
		}

	}


	/**
	 * Cached ground images are named by ground id with a ".jpg" extension.
	 */
	protected void deleteGroundImage(String gid) {
		FileCache fc = new FileCache(this);
		String fileName = gid + ".jpg";
		fc.deleteFile(fileName);
	}


	protected void loadUpdatedLeagues() {
		FileInputStream fis = null;
		try {
			// If the file cannot be opened, the read below fails and is logged, so startup
			// continues without replayed league updates.
			fis = openFileInput("updateLeagues.txt");
		} catch (Exception je) {
			Log.v("grnd", "Exception when opening league update file!");
			Log.v("grnd", je.getMessage());

		}

		// The buffer is sized by available() and decoded with the default charset; the text is
		// replayed with fromServer false, which replaces updateLeagues.
		try {
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) > 0)
				;
			String updateString = new String(buffer);
			Log.v("grnd", updateString);
			processLeagueUpdates(updateString, false);
		} catch (Exception je) {
			Log.v("grnd", "Exception when reading league updates from file!");
			Log.v("grnd", je.toString());
		}
	}


	public void saveUpdatedLeagues() {
		try {
			// Overwrites updateLeagues.txt with the whole current updateLeagues string.
			FileOutputStream fos = openFileOutput("updateLeagues.txt", MODE_PRIVATE);
			fos.write(updateLeagues.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", "Exception when writing updateLeagues to file!");
			Log.v("grnd", e.getMessage());

		}
	}


	protected void loadUpdatedGrounds() {
		FileInputStream fis = null;
		try {
			fis = openFileInput(updateGroundsFileName);
		} catch (Exception je) {
			Log.v("grnd", "Exception when opening update file!");
			Log.v("grnd", je.getMessage());

		}
		// As for leagues, a failed open is caught when the read fails; the content is replayed
		// with fromServer false, so the index is not advanced.
		try {
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			processGroundUpdates(jsontext, false);
		} catch (Exception je) {
			Log.v("grnd", "Exception when reading ground updates from file!");
			Log.v("grnd", je.toString());
		}
	}


	/**
	 * Serializes a ground with the keys processGroundUpdates reads; returns "" if building the
	 * object fails.
	 */
	private String formatGJSON(Ground g) {
		String ggs = "";
		try {
			JSONObject gJson = new JSONObject();

			// The ground's country must be set, and every club dbID must be numeric because it is
			// stored as a long.
			gJson.put("countryID", g.pCountry.dbID);
			gJson.put("name", g.name);
			JSONArray jsa = new JSONArray();

			Iterator<Club> i = g.clubs.iterator();
			while (i.hasNext()) {
				Club c = i.next();
				jsa.put(Long.parseLong(c.dbID));
			}

			gJson.put("clubCode", jsa);
			// Coordinates are stored as strings because the reader calls getString and then
			// parseDouble.
			gJson.put("lat", "" + g.latitude);
			gJson.put("long", "" + g.longitude);
			gJson.put("addr", g.address);
			gJson.put("cap", g.capacity);
			gJson.put("url", g.wikipediaURL);
			gJson.put("alt1", g.altName1);
			gJson.put("alt2", g.altName2);
			gJson.put("alt3", g.altName3);
			// "dem" carries the demolished flag, because the saved name may be translated and no
			// longer contain "emolished".
			gJson.put("dem", g.demolished);

			ggs = gJson.toString();
		} catch (Exception je) {
			Log.v("grnd", "Exception in formatGJSON");
			Log.v("grnd", je.toString());
		}

		return ggs;
	}


	/**
	 * Writes every ground in updateGrounds to updateGroundsFileName as one JSON object; returns
	 * false at the first failure and leaves the old file untouched in that case.
	 */
	public Boolean saveUpdateGrounds() {

		JSONObject ug = new JSONObject();

		Iterator<Ground> ugi = updateGrounds.iterator();

		while (ugi.hasNext()) {
			Ground g = ugi.next();
			try {
				// Each value is the JSON text of one ground, so the file nests JSON strings inside
				// an object.
				ug.put(g.dbID, formatGJSON(g));

			} catch (Exception je) {
				Log.v("grnd", "Exception in saveUpdateGrounds!");
				Log.v("grnd", je.getMessage());
				return false;
			}

		}

		String ugs = "";
		try {
			ugs = ug.toString();
		} catch (Exception je) {
			Log.v("grnd", "Exception in ugs.toString!");
			Log.v("grnd", je.getMessage());
			return false;
		}

		// The whole file is rewritten each time from the in-memory list.
		try {
			FileOutputStream fos = openFileOutput(updateGroundsFileName, MODE_PRIVATE);
			fos.write(ugs.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", "Exception when writing updateGrounds to file!");
			Log.v("grnd", e.getMessage());
			return false;
		}

		return true;
	}


	/**
	 * Linear search by exact, case-sensitive name; returns null when no country matches.
	 */
	public Country findCountryByName(String s) {
		Country c;
		Iterator<String> cid = countries.keySet().iterator();
		while (cid.hasNext()) {
			c = countries.get(cid.next());
			if (c.name.equals(s)) {
				return c;
			}
		}
		return null;
	}


	public void showMsg(String s) {
	}


	/**
	 * Writes friends under keys "0", "1" and so on, each value a list of nine strings in a fixed
	 * order that loadFriends reads by position; any failure returns false.
	 */
	public Boolean saveMyFriends() {
		JSONObject mf = new JSONObject();

		try {
			int fc = 0;
			Iterator<Friend> fi = myFriends.iterator();
			while (fi.hasNext()) {
				Friend f = fi.next();
				// Keys follow list order, but loadFriends does not rely on key order, since it
				// checks duplicates by DBID.
				String key = "" + fc++;
				ArrayList<String> values = new ArrayList<String>();
				values.add(f.DBID);
				values.add(f.firstName);
				values.add(f.lastName);
				values.add(f.emailAddress);
				values.add(f.uid);
				values.add(f.facebookID);

				// Flags are written as "1" or "0" so that loadFriends can parse them with
				// parseInt.
				if (f.loadedGrounds) {
					values.add("1");
				} else {
					values.add("0");

				}
				values.add(f.latestDBEntry);

				if (f.needsUpdate) {
					values.add("1");
				} else {
					values.add("0");
				}

				// loadFriends strips the first and last character of this value and splits on
				// commas, so no field may contain a comma.
				mf.put(key, values);
			}

			String mfs = mf.toString();
			FileOutputStream fos = openFileOutput(myFriendsFileName, MODE_PRIVATE);
			fos.write(mfs.getBytes());
			fos.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	/**
	 * Reads the friends file written by saveMyFriends; returns false on any failure, including a
	 * missing file, keeping friends read before it.
	 */
	private Boolean loadFriends() {
		Log.v("grnd", "Loading friends...");
		try {
			FileInputStream fis = openFileInput(myFriendsFileName);
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject jfo = new JSONObject(jsontext);

			Iterator<?> n = jfo.keys();
			while (n.hasNext()) {
				String nc = (String) n.next();
				String js = jfo.getString(nc);
				// Example stored value "[12, A, B, a@b, u1, f1, 1, ts, 0]" becomes twelve-free
				// fields after stripping the brackets and joining ", " into ",".
				js = js.substring(1, js.length() - 1);
				js = js.replace(", ", ",");
				String[] jsa = js.split(",");

				// Positions: 0 DBID, 1 first name, 2 last name, 3 email, 4 uid, 5 social id, 6
				// loaded flag, 7 latest entry, 8 update flag.
				Friend f = new Friend(jsa[0]);
				f.firstName = jsa[1];
				f.lastName = jsa[2];
				f.emailAddress = jsa[3];
				f.uid = jsa[4];
				f.facebookID = jsa[5];

				if (Integer.parseInt(jsa[6]) == 1) {
					f.loadedGrounds = true;
				} else {
					f.loadedGrounds = false;
				}

				f.latestDBEntry = jsa[7];
				if (Integer.parseInt(jsa[8]) == 1) {
					f.needsUpdate = true;
				} else {
					f.needsUpdate = false;
				}

				// A DBID already in myFriends, compared without case, is not added twice.
				Boolean alreadyThere = false;
				Iterator<Friend> fi = myFriends.iterator();
				while (fi.hasNext()) {
					Friend of = fi.next();
					if (of.DBID.equalsIgnoreCase(f.DBID)) {
						alreadyThere = true;
					}
				}

				if (!alreadyThere) {
					myFriends.add(f);
				}

			}

		} catch (Exception e) {
			return false;
		}
		Log.v("grnd", "LOADED MY FRIENDS!");
		Log.v("grnd", "There are " + myFriends.size()
				+ " friends stored locally!");

		return true;
	}


	/**
	 * Writes user-added clubs as id to name pairs in addedClubs.json; returns false on any
	 * failure.
	 */
	public Boolean saveAddedClubs() {
		JSONObject mf = new JSONObject();

		try {
			Iterator<String> cids = addedClubs.keySet().iterator();
			String key;
			while (cids.hasNext()) {
				key = cids.next();
				mf.put(key, addedClubs.get(key).name);
			}

			String mfs = mf.toString();
			FileOutputStream fos = openFileOutput("addedClubs.json", MODE_PRIVATE);
			fos.write(mfs.getBytes());
			fos.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	private Boolean loadAddedClubs() {
		try {
			FileInputStream fis = openFileInput("addedClubs.json");
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject jfo = new JSONObject(jsontext);

			Iterator<?> n = jfo.keys();
			while (n.hasNext()) {
				String cid = (String) n.next();
				String name = (String) jfo.get(cid);
				name = name.replace("&amp;", "&");
				// Names are unescaped, and each club is marked as added by the user.
				Club c = new Club(name);
				c.dbID = cid;
				c.addedByUser = true;
				addedClubs.put(cid, c);

				// Index is the part before the first '|', without its first
				// character
				String aID = cid.split("\\|")[0].substring(1);
				// Example: key "a107" gives "107", so highestACIndex becomes at least 107.
				int ai = Integer.parseInt(aID);
				if (ai > highestACIndex) {
					highestACIndex = ai;
				}

			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}


	/**
	 * Writes activities under keys "0", "1" and so on, each a list whose layout depends on the
	 * type: update [date, type, groundID]; add [date, type, friendID, text, newGround, optional
	 * groundID]; message [date, type, text, code, countryID]; anything else [date, type,
	 * friendID].
	 */
	public Boolean saveMyActivities() {
		JSONObject aos = new JSONObject();
		String sos;
		try {
			int ac = 0;

			Iterator<Aktivitet> ai = myActivities.iterator();
			Aktivitet a;
			String sKey, vDate;
			while (ai.hasNext()) {
				a = ai.next();
				sKey = "" + ac++;
				ArrayList<String> values = new ArrayList<String>();

				// The date is stored as epoch milliseconds so loadMyActivities can rebuild it with
				// new Date(long).
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(a.date);
				vDate = "" + calendar.getTimeInMillis();
				values.add(vDate);
				values.add("" + a.type);
				if (a.type == Aktivitet.kActivityUpdate) {
					values.add(a.actGround.dbID);
				} else if (a.type == Aktivitet.kActivityAdd) {
					values.add(a.actFriend.DBID);
					values.add(a.actText);
					if (a.newGround) {
						values.add("1");
					} else {
						values.add("0");
					}

					if (a.actGround != null) {
						values.add(a.actGround.dbID);
					}

				} else if (a.type == Aktivitet.kActivityMessage) {
					// Alerts are not connected to ground or friend
					values.add(a.actText);
					values.add("" + a.code);
					values.add(a.countryID);
				} else {
					// Every other type stores only the friend, so those activities need actFriend
					// set.
					values.add(a.actFriend.DBID);
				}

				aos.put(sKey, values);
			}

			sos = aos.toString();
		} catch (Exception e) {
			return false;
		}
		try {
			FileOutputStream fos = openFileOutput(myActivitiesFileName, MODE_PRIVATE);
			fos.write(sos.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Reads activities saved by saveMyActivities, keeps only those from the last seven days whose
	 * ground or friend is still loaded, and drops repeated messages. It then saves again, so the
	 * file is pruned.
	 */
	private Boolean loadMyActivities() {
		Log.v("grnd", "Loading activities from file...");

		// Holds text:code keys of messages already kept, so a second message with the same text
		// and code is skipped.
		ArrayList<String> dupacts = new ArrayList<String>();

		try {
			FileInputStream fis = openFileInput(myActivitiesFileName);
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject aso = new JSONObject(jsontext);

			Iterator<?> n = aso.keys();
			while (n.hasNext()) {

				Boolean skipActivity = false;

				String nc = (String) n.next();
				String js = aso.getString(nc);
				// Values are parsed like friends: brackets stripped, ", " joined, then split on
				// commas.
				js = js.substring(1, js.length() - 1);
				js = js.replace(", ", ",");
				String[] jsa = js.split(",");
				String dValue, fValue;

				dValue = jsa[0];
				long lDate = Long.parseLong(dValue);
				Date d = new Date(lDate);
				Calendar calendar = Calendar.getInstance();
				// The cutoff is seven days before now; an activity from eight days ago is dropped,
				// one from six days ago is kept.
				calendar.add(Calendar.DAY_OF_YEAR, -7);
				Date cutoff = calendar.getTime();

				// Skip activities older than seven days
				if (!d.before(cutoff)) {
					int t = Integer.parseInt(jsa[1]);
					Aktivitet act = new Aktivitet(t);
					act.date = d;

					if (act.type == Aktivitet.kActivityUpdate) {
						String gid = jsa[2];
						Ground g = grounds.get(gid);
						if (g != null) {
							act.actGround = g;
						} else {
							skipActivity = true;
						}

					}

					// An activity whose ground or friend is no longer loaded is dropped.
					if (act.type == Aktivitet.kActivityFriendRequestAccepted) {
						act.actFriend = this.getFriendByDBID(jsa[2]);
						if (act.actFriend == null) {
							skipActivity = true;
						}
					}

					if (act.type == Aktivitet.kActivityAdd) {
						fValue = jsa[2];
						act.actFriend = this.getFriendByDBID(fValue);
						if (act.actFriend == null) {
							skipActivity = true;
						}
						act.actText = jsa[3];
						// The placeholder "*at*" in the stored text is replaced with the localized
						// "at" string.
						String s = act.actText.replace("*at*",
								(String) getResources().getText(R.string.at));
						act.actText = s;

						// Position 4 is the new-ground flag; "1" sets newGround.
						int ng = Integer.parseInt(jsa[4]);
						if (ng == 1) {
							act.newGround = true;
						}

						// Six fields mean the add activity also stored a ground id; a ground that
						// is no longer loaded is left unset, but the activity is kept.
						if (jsa.length == 6) {
							// has actground
							String gid = jsa[5];
							Ground g = grounds.get(gid);
							if (g != null) {
								act.actGround = g;
							}
						}
					}

					if (act.type == Aktivitet.kActivityMessage) {
						act.actText = jsa[2];
						String sCode = jsa[3];
						act.code = Integer.parseInt(sCode);
						// A fifth field holds the country id of the message.
						if (jsa.length == 5) {
							String cid = jsa[4];
							act.countryID = cid;
						}

						String das = act.actText + ":" + sCode;
						if (dupacts.indexOf(das) > -1) {
							skipActivity = true;
						} else {
							dupacts.add(das);
						}

					}

					if (!skipActivity) {
						myActivities.add(act);
					}

				}

			}

		} catch (Exception e) {

			Log.v("grnd", e.getMessage());
			return false;
		}
		Log.v("grnd", "Loaded " + myActivities.size()
				+ " activities from file!");

		// Saving right after loading removes expired, orphaned and duplicate entries from the
		// file.
		saveMyActivities();

		return true;
	}


	/**
	 * Adding a ground turns off the welcome display.
	 */
	public void addToMyGrounds(Ground g) {
		myGrounds.add(g);
		showWelcome = false;
	}


	public void removeFromMyGrounds(Ground g) {
		myGrounds.remove(g);
	}


	/**
	 * Returns the SHA-1 text from AeSimpleSHA1, or "" if hashing fails.
	 */
	public String sha1(String phrase) {
		String sha1 = "";

		try {
			sha1 = AeSimpleSHA1.SHA1(phrase);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return sha1;
	}


	/**
	 * Formats with the default locale's medium date style for display, unlike dateAsDBString.
	 */
	public String dateAsString(Date d) {
		DateFormat df = DateFormat.getDateInstance();
		return df.format(d);
	}


	/**
	 * Example: year 2000, Calendar month index 2 and day 5 give "20000305"; months and days below
	 * 10 get a leading zero.
	 */
	public String dateAsDBString(Date d) {
		// Creates String of format yyyymmdd to be stored in DB
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(d);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String sYear = "" + year;
		String sMonth = "" + month;
		if (month < 10) {
			sMonth = "0" + month;
		}
		String sDay = "" + day;
		if (day < 10) {
			sDay = "0" + day;
		}

		return sYear + sMonth + sDay;
	}


	/**
	 * Parses "yyyymmdd" back to epoch ms at local midnight; the month is reduced by one because
	 * Calendar months start at 0.
	 */
	public Long dbStringAsMS(String s) {
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(4, 6)) - 1;
		int day = Integer.parseInt(s.substring(6));
		Calendar calendar = new GregorianCalendar(year, month, day);
		return calendar.getTimeInMillis();
	}


	/**
	 * Expects JSON with a string field "interval"; any parsing failure is logged and the old
	 * interval stays.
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
	 * Same as changeInterval for the "yearlimit" field.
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
	 * Merges a sync reply: received and sent friend requests, the friends list with timestamps,
	 * nationalities and a uc1 pair. Each section is parsed on its own, so a failure in one does
	 * not stop the others. Returns true when new friends still need their details fetched through
	 * addFriendDetails.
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
				// Received requests are deduplicated by DBID; each new one adds to newActivities.
				for (int j = 0;j  < gUserFriendRequestsReceived.size(); j++)  {
					Friend of = gUserFriendRequestsReceived.get(j);
					if (of.DBID.compareTo(stDBID) == 0)  {
						alreadyInList = true;
					}
				}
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
														
				// Sent requests are appended without a duplicate check.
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
		
		if (fs.length() > 0) {
		
			// "friends" is "dbid|timestamp" pairs separated by commas; the timestamp may be
			// missing.
			String[] a = fs.split(",");
							
			for (int i = 0; i < a.length; i++) {
				String os = a[i];
				String[] b = os.split("\\|");
				String dbid = b[0];
				// Without a timestamp the old default sorts before any real one, so it never marks
				// a friend as needing an update.
				String latestTimeStamp = "1900-01-01 01:01:00.990156";
				if (b.length == 2) {
					latestTimeStamp = b[1];
				}
				
				// An entry with the user's own DBID only updates gUserLatestTimestamp.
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
												
						if (foundFriendRequest) {
							// Was a friend request sent by us. 
							myFriends.add(newFriend);
							// A friend that matches a sent request moves from
							// gUserFriendRequestsSent to myFriends, gets an accepted activity, and
							// friends are saved at once.
							gUserFriendRequestsSent.remove(newFriend);
							Aktivitet akt = new Aktivitet(Aktivitet.kActivityFriendRequestAccepted);
							akt.date = new Date();
							akt.actFriend = newFriend;
							myActivities.add(akt);
							saveMyFriends();
						}
						else {
							// An unknown friend is added as a placeholder flagged fetchDetails,
							// and the return value tells the caller to fetch details.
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
								// Timestamps are compared as strings, which orders correctly for
								// the fixed "yyyy-mm-dd hh:mm:ss.ffffff" layout; a later server
								// timestamp marks the friend for update.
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
				// "fnat" items are "dbid|nationality"; items without exactly two parts are
				// skipped.
				if (fnt.length == 2) {
					String dbid = fnt[0];
					String nat = fnt[1];
					
					// The user's own nationality is taken from the server only while gUserNat is
					// still empty; it is then saved to preferences.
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
		if (suc1.length() > 0) {
			// uc1 is "clubID,count"; a value without a comma is ignored.
			if (suc1.indexOf(",") > -1) {
				String[] u1 = suc1.split(",");
				uc1Club = clubs.get(u1[0]);
				uc1Count = Integer.parseInt(u1[1]);
			}
		}
		
		// newActivities is not reset here, so news stays unread while any earlier activities are
		// still counted.
		if (newActivities > 0) {
			unreadNews = true;
		}
		
		return needToFetchFriendDetails;
	}


	/**
	 * Fills details for placeholder friends created by updateFriends; only friends flagged
	 * fetchDetails are changed, and the flag is cleared. Any failure ends the method silently and
	 * skips the save.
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
					    
					    // "pp" must be a number; "1" means the friend has a profile picture.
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


	/**
	 * Exact, case-sensitive DBID match; returns null when no friend matches.
	 */
	public Friend getFriendByDBID(String dbid) {
		for (int i = 0; i < myFriends.size(); i++) {
			if (myFriends.get(i).DBID.equals(dbid)) {
				return myFriends.get(i);
			}
		}
		return null;

	}


	/**
	 * Builds "dbid|timestamp" pairs for friends whose grounds are loaded and who either need an
	 * update or have no match visits yet.
	 */
	public String getUpdateString() {
		String qs = "";
		for (Friend f: myFriends) {
			
			if (f.loadedGrounds && (f.needsUpdate || f.totalMatchVisits() == 0)) {
			
				// A friend without a newest match sends a far-future timestamp instead of an empty
				// value.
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
		
		// After a new session the user's own DBID and latest timestamp are appended the same way.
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

	
	
	public void processUpdates(String response) {	
		// Collects every friend that had any entry, so their flags can be reset after the loop.
		ArrayList<Friend> fa = new ArrayList<Friend>();		
		try {
			JSONObject jso = new JSONObject(response);	
			
			// Each key holds an object: with "fid" it is a friend's match visit, without it a
			// message if "msg" is present, otherwise it is skipped.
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
				
						Aktivitet a = new Aktivitet(Aktivitet.kActivityMessage);
						
						mvo.getString("date");
						// The activity is dated at receipt, not with the date field of the server
						// entry.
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
				    
				    // Entries for the user's own DBID or for unknown friends are skipped and not
				    // counted.
				    Friend f = getFriendByDBID(fid);
				    if (f == null) continue;
				    
				    // The friend is recorded before the deletion check, so friends whose only
				    // entries are deletions still get their flags reset.
				    if (!fa.contains(f)) {
				    	fa.add(f);
				    }
				    
				    mvo.getString("mvDBID");			   
				    String sdel = mvo.getString("del");
				    int deleted = Integer.parseInt(sdel);
				    if (deleted > 0) continue;
				    
				    // With ownGrounds false, user-added teams are kept as name and id on the match
				    // and the visit is not added to the ground.
				    Match dbMatch = parseMatchDBRecord(mvo.toString(),false);
				    if (dbMatch == null) continue;
				    
				    String sugc = mvo.getString("ugc");
				    int ugc = Integer.parseInt(sugc);
				
				    Aktivitet akt = new Aktivitet(Aktivitet.kActivityAdd);
				    akt.date = new Date();
				    akt.actFriend = f;
				    akt.actMatch = dbMatch;
				    akt.actGround = dbMatch.ground;
				    akt.actText = dbMatch.getActText(dateAsString(dbMatch.date));
				    String s = akt.actText.replace("*at*", (String) getResources().getText(R.string.at));
				    akt.actText = s;
				    
				    if (ugc == 1) {
				    	akt.newGround = true;
				    }
				    
				    myActivities.add(akt);
			    }
			                       
			    // Skipped entries continue before this line, so only added messages and matches
			    // count as new activities.
			    newActivities++;
			   
			}
		}
		catch (Exception e){
			Log.v("grnd",e.toString());
		}
		
		// After the loop these friends count as loaded and up to date, so getUpdateString leaves
		// them out until the next sync marks them.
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
	 * Builds a Match from one match-visit record; returns null when the ground is unknown. With
	 * ownGrounds true, missing teams fall back to the placeholder club, user-added teams go into
	 * addedClubs, and the visit is added to the ground.
	 */
	public Match parseMatchDBRecord(String mvstr, Boolean ownGrounds) {
		Match m = null;
		try {
			JSONObject mvo = new JSONObject(mvstr);	
			String sDate = mvo.getString("date");
			
			// The "date" field is "yyyymmdd", turned into local midnight by dbStringAsMS.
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
			
			// An empty or null team name means the team is a normal club, looked up by id in
			// clubs.
			boolean nameIsNull =mvo.isNull("homeTeamName");
			if (nameIsNull || sClub.length() == 0) {
				sClub = mvo.getString("homeTeam");
				m.homeTeam = clubs.get(sClub);
			}
			else {
				
				// Det har komet et lag lagt till af brugeren, og som af denne grund
				// ikke ligger i klub HashMappen 
				// (pt. holder vi de "egne" klubber i en separat liste (klubber
				// der ikke findes i klubber-filen)
				
				String[] spl = sClub.split("\\|");
				// Otherwise the name field is "id|name"; ids containing "a" are user-added clubs
				// and any other id is a national team.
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
							// Example: "a112" creates a user club and raises addClubIndex to 112
							// if it was lower.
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
						// For other users' visits the added team is not registered, only its name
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

				// The placeholder club under "0" stands in for any home team that could not be
				// resolved.
				m.homeTeam = clubs.get("0");
			}

			
			sClub = mvo.getString("awayTeamName");
			nameIsNull =mvo.isNull("awayTeamName");
			if (nameIsNull || sClub.length() == 0) {

			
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
				// Away team resolution follows the same rules as the home team.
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

			// The "ts" timestamp is what updateFriends and getUpdateString compare for a friend's
			// newest match.
			m.dbTimeStamp = mvo.getString("ts");
			
			if (ownGrounds) {
			
				m.attendance = mvo.getString("att");
				m.info = mvo.getString("notes");
				
				// Only own visits are added to the ground, together with attendance and notes.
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
	 * Checks only selectedGround, and only if it is one of myGrounds; a match counts as a
	 * duplicate when it falls on the same day with the same home and away club objects.
	 */
	public Boolean duplicateMatch(Match m) {
		
		if (myGrounds.contains(selectedGround)) {
			Ground g = selectedGround;
			for (Match exMatch: g.visits) {
				
				// Dates are compared as "yyyymmdd" strings, so kick-off time is ignored.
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

	
	public void findTimesSeen() {
		// Counts how often each club appears in the visits of myGrounds; counts are first reset
		// for every club involved, so repeated calls do not add up.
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
		// The list is sorted even when matches are not downloaded, in which case it keeps its
		// earlier contents.
		Collections.sort(clubsRankedByTimesSeen,new compareTimesSeen());
	}



	
	/**
	 * True for 10 and for positive multiples of 25: 10, 25, 50, 75; 20 gives false, and 0 is
	 * excluded before the modulo test.
	 */
	public Boolean rundtTall(int n) {
		if (n == 0) return false;
		if (n == 10) return true;
		if (n % 25 == 0) return true;
		return false;
	}

	
	/**
	 * True for 50, 100, 150 and so on; values below 50 are false.
	 */
	public Boolean rundtKampTall(int n) {
		if (n < 50) return false;
		if (n % 50 == 0) return true;
		return false;
	}


	/**
	 * Sets only fromFixDate, at local midnight; month is 0-based as in Calendar.
	 */
	public void setFixDate(int year, int month, int day) {
		Calendar calendar = new GregorianCalendar(year,month,day);
		fromFixDate = calendar.getTime();		
	}

    
    public void deleteComps() {
		comps.clear();
	}

    
	public void addComp(League l) {

		// Levels above 89 are left out, and a league already present is not added twice.
		if (l.level > 89) return;
		if (comps.contains(l)) return;
		
		comps.add(l);
		// The list is re-sorted by level ascending after each insert.
		Collections.sort(comps,new compareCompLevels());
	}

	
	public void deleteFixtures() {
		fixSearchResults.clear();
	}

	
	/**
	 * Each insert re-sorts by date, kick-off and league level.
	 */
	public void addFixture(Match m) {
		fixSearchResults.add(m);
		Collections.sort(fixSearchResults,new compareFixtures());
	}

	
	/**
	 * Each insert re-sorts by date and then by ground distance.
	 */
	public void addNearbyFixture(Match m) {
		fixSearchResults.add(m);
		Collections.sort(fixSearchResults,new compareNearbyFixtures());
	}

	
	public void clearVisibleGrounds() {
		visibleGrounds.clear();
	}

	
	/**
	 * Grounds whose first alternative name is "dup" are never shown.
	 */
	public void addVisibleGround(Ground g)  {
		if (g == null) return;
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

	
	/**
	 * Draws a filled rounded rectangle, then draws the bitmap with SRC_IN so only pixels inside
	 * the rectangle remain; the 12 px corners end up transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    int color = 0xff424242;
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = 12;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps the source only where the destination is opaque, which is the rectangle
	    // drawn just before.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	
	public void openFBSession()
	{		
	}
 		
	
	/**
	 * Title-cases a string: trims, lowercases, then capitalizes the first character and any
	 * character after a space or hyphen. Example: "  NEW-town park " gives "New-Town Park"; null
	 * and empty input come back unchanged.
	 */
	public String trimws(String s)
    {
	if (s==null) return s;
	if (s.length()==0) return s;
	s = s.trim();
	if (s.length()==0) return s;
	String ns="";
	s = s.toLowerCase();
    for (int i=0;i<s.length();i++)
    {
    	if (i==0) ns=ns+Character.toUpperCase(s.charAt(i));
    	else
    	{
    	if (s.charAt(i-1)==' ' || s.charAt(i-1)=='-')
    	{
    		ns=ns+Character.toUpperCase(s.charAt(i));
    	}
    	else
    	{
    		ns=ns+s.charAt(i);
    	}
    	}
    }

	return ns;
    }
	
	
	public void addCacheUser(User u)
	{
		ghUsers.add(u);
	}

	
	/**
	 * Case-insensitive search by DBID; returns null when the user is not cached.
	 */
	public User cachedUser(String dbid)
	{
		for (User u: ghUsers)
		{
			if (dbid.equalsIgnoreCase(u.DBID))
			{
				return u;
			}
		}
		return null;
	}

	
	/**
	 * Null-safe lookup; returns null for a null id or an id not among myFriends.
	 */
	public Friend userIsFriend(String dbid)
	{
		if (dbid != null)
		{
		for (Friend f: myFriends)
		{
			if (dbid.equalsIgnoreCase(f.DBID))
			{
				return f;
			}
		}}
		return null;
	}

	
	/**
	 * Stage codes 0 to 4 map to named stages; every other value is treated as the final.
	 */
	public String localizeStage(int s)
	{
		String sRet;
		
		switch(s)
		{
		case 0: sRet = localizeComp("Group Stage");break;
		case 1: sRet = localizeComp("Round of 16");break;
		case 2: sRet = localizeComp("Quarter Final");break;
		case 3: sRet = localizeComp("Semi Final");break;
		case 4: sRet = localizeComp("Third Place Playoff");break;
		default: sRet = localizeComp("Final");break;
		}
		return sRet;
	}

	
	/**
	 * Replaces English competition words in the current language. Order matters: longer phrases
	 * such as "Semi Final" and "Round of 16" are replaced before "Final" and "Round", so their
	 * parts are not translated twice.
	 */
	public String localizeComp(String s)
	{
		if (language.equalsIgnoreCase("de")) 
		{
			// The club tournament name is replaced first, so the later "World Cup" replacement
			// cannot change part of it.
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Testspiel");
			s = s.replace("Semi Final","Halbfinale");
			s = s.replace("Quarter Final","Viertelfinale");
			s = s.replace("World Cup","WM");
			s = s.replace("Qualification","Qualifikation");
			s = s.replace("Group Stage","Gruppenspiel");
			s = s.replace("Round of 16","Achtelfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Spiel um Platz 3");
		}        		
		
		if (language.equalsIgnoreCase("nb")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Treningskamp");
			s = s.replace("Semi Final","Semifinale");
			s = s.replace("Quarter Final","Kvartfinale");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalifisering");
			s = s.replace("Group Stage","Gruppespill");
			s = s.replace("Round of 16","Åttendelsfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Bronsefinale");
		}			
		
		if (language.equalsIgnoreCase("da")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Træningskamp");
			s = s.replace("Semi Final","Semifinale");
			s = s.replace("Quarter Final","Kvartfinale");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalificering");
			s = s.replace("Group Stage","Gruppespill");
			s = s.replace("Round of 16","Ottendedelsfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Bronzekamp");
		}			
		
		if (language.equalsIgnoreCase("nl")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Oefenwedstrijd");
			s = s.replace("Semi Final","Halve finale");
			s = s.replace("Quarter Final","Kwart finale");
			s = s.replace("World Cup","Wereld Kampioenschap");
			s = s.replace("Qualification","Kwalificatie");
			s = s.replace("Group Stage","Groepsfase");
			s = s.replace("Round of 16","Achtste finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Ronde");
			s = s.replace("Third Place Playoff","3e/4e plaats");
		}
		
		if (language.equalsIgnoreCase("it")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amichevole");
			s = s.replace("Semi Final","Semi finale");
			s = s.replace("Quarter Final","Quarto di finale");
			s = s.replace("World Cup","Campionato Mondiale");
			s = s.replace("Qualification","Qualificazioni");
			s = s.replace("Group Stage","Girone");
			s = s.replace("Round of 16","Ottavo di finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Finale per il terzo posto");
		}
		
		if (language.equalsIgnoreCase("sv")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Träningsmatch");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Kvartsfinal");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalificering");
			s = s.replace("Group Stage","Gruppspel");
			s = s.replace("Round of 16","Åttondelsfinal");
			s = s.replace("Round","Omgång");
			s = s.replace("Third Place Playoff","Bronsmatch");
		}
				
		if (language.equalsIgnoreCase("es")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amistoso");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Cuartos de final");
			s = s.replace("World Cup","Copa del Mundo");
			s = s.replace("Qualification","Clasificatorias");
			s = s.replace("Group Stage","Fase de Grupos");
			s = s.replace("Round of 16","Octavos de final");
			s = s.replace("Round","Ronda");
			s = s.replace("Third Place Playoff","Tercer lugar");
		}
	
		if (language.equalsIgnoreCase("fr")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Match amical");
			s = s.replace("Semi Final","Demi-finale");
			s = s.replace("Quarter Final","Quart de finale");
			s = s.replace("World Cup","Coupe de Monde");
			s = s.replace("Qualification","Qualifications");
			s = s.replace("Group Stage","Phase de groupes");
			s = s.replace("Round of 16","Huitième de finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Tour");
			s = s.replace("Third Place Playoff","Match pour la troisième place");
		}  
		
		if (language.equalsIgnoreCase("ru")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Товарищеский матч");
			s = s.replace("Semi Final","Полуфинал");
			s = s.replace("Quarter Final","Четвертьфинал");
			s = s.replace("World Cup","Чемпионат Мира");
			s = s.replace("Qualification","Квалификация");
			s = s.replace("Group Stage","Групповая стадия");
			s = s.replace("Round of 16","1/8 Финала");
			s = s.replace("Final","Финал");
			s = s.replace("Round","Тур");
			s = s.replace("Third Place Playoff","Матч за 3 место");
		}	
		
		if (language.equalsIgnoreCase("br")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amigável");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Quartas-de-final");
			s = s.replace("World Cup","Copa do Mundo");
			s = s.replace("Qualification","Qualificação");
			s = s.replace("Group Stage","Fase de grupos");
			s = s.replace("Round of 16","Oitavas-de-final");
			s = s.replace("Final","Final");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Decisão do terceiro lugar");
		} 
		
		if (language.equalsIgnoreCase("pt")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amistoso");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Quartas-de-final");
			s = s.replace("World Cup","Copa do Mundo");
			s = s.replace("Qualification","Qualificação");
			s = s.replace("Group Stage","Fase de grupos");
			s = s.replace("Round of 16","Oitavas-de-final");
			s = s.replace("Final","Final");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Decisão do terceiro lugar");
		}   	
		
		return s;
	}
	
	
	/**
	 * Linear search of the visits of myGrounds by match visit id, ignoring case; returns null when
	 * none matches.
	 */
	public Match getMatchByID(String id)
	{
		Ground g;
		
		Iterator<Ground> it = myGrounds.iterator();
  	  	while (it.hasNext()) {
  	  		
  	  		g=it.next();
  		
		for (int i=0;i<g.visits.size();i++)
		{
			Match gm = g.getMatch(i);
			if (gm.matchVisitDBID.equalsIgnoreCase(id))
			{
				return gm;
			}
		}
		}
		return null;
	}

	
	/**
	 * Appends the id with a comma separator and saves the list to preferences at once.
	 */
	public void storeProvMatch(String mvDBID)
	{
		if (provMatches.length()>0)
		{
			provMatches+=","+mvDBID;			
		}
		else
		{
			provMatches=mvDBID;
		}
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("provMatches", provMatches);
		editor.commit();																
	}
	

	public void storeMatchBadge(String mvDBID, int bv, String bdata)
	{
		Date today = new Date();
		String ds = dateAsDBString(today);
		// Example entry: "yyyymmdd:mv1:3:50"; it is kept in matchBadges in memory and uploaded,
		// but not saved to preferences here.
		String s = ds + ":" + mvDBID + ":" + bv + ":" + bdata;

		if (matchBadges.length()>0)
		{
			matchBadges+=","+s;			
		}
		else
		{
			matchBadges=s;
		}
		hasBadges = true;
		
		uploadBadge(s);
	}

	
	public void checkMatchBadges(Match m)
	{

		m.earnedBadge=false;
		// An empty badge string means the match has no badge; earnedBadge has just been cleared.
		if (matchBadges.length()==0) return;
		String[] mb = matchBadges.split(",");
		
		for (String b: mb)
		{
			String[] b2 = b.split(":");
			// entries without a leading date have only three fields
			int ixdelta=1;
			// With three fields the entry has no date, so fields shift left by one: "mv1:2:5" and
			// "yyyymmdd:mv1:2:5" both give country count 5.
			if (b2.length==3) ixdelta=0;
			String id = b2[0+ixdelta];
			
			if (id.equalsIgnoreCase(m.matchVisitDBID))
			{
				m.earnedBadge=true;
				int btype = Integer.parseInt(b2[1+ixdelta]);
				// Only types 0 to 3 are decoded; other badge types set earnedBadge but fill no
				// field.
				switch (btype)
				{
					case kCompleteBadge:
						
						League l = leagues.get(b2[2+ixdelta]);

						m.badgeCompleteLeague=l;
						break;
					case kGroundAnniversaryBadge:
						m.badgeGroundAnniversaryVisits=Integer.parseInt(b2[2+ixdelta]);
						break;
					case kCountryBadge:
						m.badgeCountries=Integer.parseInt(b2[2+ixdelta]);
						break;
					case kGroundBadge:
						m.badgeGrounds=Integer.parseInt(b2[2+ixdelta]);
						break;
					default:
						break;
				}
			}
			
		}
		
		
		
	}
	
	
	protected void uploadBadge(String badge)
	{
		String[] b = badge.split(":");
		String sMatch = b[1];
		String sType  = b[2];
		String sData  = b[3];
		
		// Sends the match id, type and data fields of the entry; the date field is not sent.
		new UploadBadgeTask().execute(gUserDBID,gUserSID,sMatch,sType,sData);	
	}


	private void processBadgeResponse(String result)
	{

	}


	protected void uploadOldBadges(String badge)
	{
		// Sends the whole comma-separated badge string in one request.
		new UploadOldBadgeTask().execute(gUserDBID,gUserSID,badge);	
	}

	
	private void processOldBadgeResponse(String result)
	{

	}

	
	/**
	 * Drops every case-insensitive match of mvDBID and keeps the rest, in memory and in
	 * preferences. For example, "a,B,c" minus "b" gives "a,c".
	 */
	public void removeProvMatch(String mvDBID)
	{
		// Splitting an empty list gives one empty entry, so the result stays empty.
		String[] pm = provMatches.split(",");
		String newPM = "";
		
		for (int i=0;i<pm.length;i++)
		{
			if (!mvDBID.equalsIgnoreCase(pm[i]))
			{
				if (newPM.length()>0)
				{
					newPM+=","+pm[i];			
				}
				else
				{
					newPM=pm[i];
				}
			}
		}
		provMatches = newPM;
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("provMatches", newPM);
		editor.commit();											
	}

	
	public Country getNatCountry(String s)
	{
    	if (s==null)
    	{
    	    return null;
    	}
    	else
    	{
    		// Empty and "none" mean no nationality; otherwise the first country whose short name
    		// matches, ignoring case, is returned.
    		if (s.length()==0) return null;
    		if (s.equalsIgnoreCase("none")) return null;
    	    for (String id: countries.keySet())
    	    {
    	    	Country c = countries.get(id);
    	    	if (s.equalsIgnoreCase(c.shortName))
    	    	{
    	    		return c;
    	    	}
    	    }	
    	}
    	return null;         		
	}

	
	/**
	 * Linear search by natKey; returns null when no country has it.
	 */
	public Country getNKCountry(int nk)
	{
		Country c;
    	    for (String id: countries.keySet())
    	    {
    	    	c = countries.get(id);
    	    	if (c.natKey == nk)
    	    	{
    	    		return c;
    	    	}
    	    }	

    	return null;         			
	}

	
	/**
	 * Saves "1" or "0" under "returnedFromLogin"; the field returnedFromLogin is not changed.
	 */
	public void setReturnedFromLogin(Boolean v)
	{
		String s =(v ? "1" : "0");
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("returnedFromLogin", s);
		editor.commit();	
	}

	
	/**
	 * Reads the value saved by setReturnedFromLogin, treating a missing value as false.
	 */
	public Boolean getReturnedFromLogin()
	{
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		String v = settings.getString("returnedFromLogin", "0");
		int iv = Integer.parseInt(v);
		
		if (iv == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public void storeMatchToken(Match m)
	{
		// The key is the ground id followed by the home team id, so a later match with the same
		// pair overwrites the token.
		String key = m.ground.dbID+m.homeTeam.dbID;
		String value = dateAsDBString(m.date) + ":" + m.matchVisitDBID;
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);
		editor.commit();																	
	}

	
	/**
	 * Returns the stored match visit id only if it was stored for the same day as m; otherwise, or
	 * when nothing is stored, returns "".
	 */
	public String getMatchToken(Match m)
	{
		String key = m.ground.dbID+m.homeTeam.dbID;
		String value = dateAsDBString(m.date) + ":" + m.matchVisitDBID;
		String md = dateAsDBString(m.date);
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		
		if (settings == null)
		{
			return "";
		}
		
		String token = settings.getString(key, "");
		
		if (token.length()==0) return "";
		
        int ix = token.indexOf(":");
        
        if (ix==-1) return "";
        
        String[] ta = token.split(":");
        String DBDate = ta[0];
        String DBToken = ta[1];
        
        // A token stored for another day is ignored and "" is returned.
        if (DBDate.equalsIgnoreCase(md))
        {
        	return DBToken;
        }
        else
        {
        	return "";
        }		
	}


	public void uploadToken(String token)
	{

		
	}

	
    /**
     * Linear search ignoring case; returns null when no league has that name.
     */
    private League getLeagueByName(String s)
    {
    	League l;
    	
	    for (String id: leagues.keySet())
	    {
	    	l = leagues.get(id);
	    	if (l.name.equalsIgnoreCase(s))
	    	{
	    		return l;
	    	}
	    }	
	    return null;
    }


    private void attachBrazil()
    {
        // Adds listed clubs, and the ground on each, to leagues found by name; only addClub and
        // addGround are called, so each club's pLeague is not assigned here. Every league name and
        // club id must resolve, since the results are used without null checks.
        League l;
        Club c;

        //---------------------------------------
        l = getLeagueByName("Campeonato Acriano 1ª Divisão");

        c = clubs.get("6627091382534144");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4810375740522496");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Alagoano 1ª Divisão");

        c = clubs.get("2905992");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2934097");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5772479150686208");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4714162206801920");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5784627599900672");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Amapaense 1ª Divisão");

        c = clubs.get("5548809912320000");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5326239430606848");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Amazonense 1ª Divisão");

        c = clubs.get("5994137446776832");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5930386710331392");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6029469391257600");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Baiano 1ª Divisão");

        c = clubs.get("1556162");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5026595601383424");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5051568688726016");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5086078314741760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2944030");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6039708962390016");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Brasiliense 1ª Divisão");

        c = clubs.get("5261356341133312");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5847174873088000");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Capixaba 1ª Divisão");

        c = clubs.get("5298471661731840");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5451710390599680");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Carioca Série A");

        c = clubs.get("4584648097136640");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1589052");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1583048");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1579065");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6271861570666496");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4760405402451968");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5321058424979456");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1583049");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5289675568709632");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5083687662125056");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Catarinense Série A");

        c = clubs.get("2943025");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5920302571716608");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7890017");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2946023");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1584040");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6604043740774400");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2905993");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6397447358119936");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Cearense Série A");

        c = clubs.get("2933079");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6686743063429120");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5625708978110464");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5149347754803200");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Gaúcho - Gauchão");

        c = clubs.get("6480488625602560");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1589053");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1599008");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6589184223477760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5031975920336896");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4624877646512128");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5613785645580288");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4864675535650816");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4973802194731008");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Goiano 1ª Divisão");

        c = clubs.get("5993772684935168");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5150345219014656");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1591044");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6355409963057152");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2937045");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5460817981997056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5247820019793920");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Maranhense 1ª Divisão");

        c = clubs.get("4858631040270336");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6056930179022848");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6323556652679168");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5318075349991424");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mato-Grossense 1ª Divisão");

        c = clubs.get("5400699575730176");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5677875915128832");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5503484187115520");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6417583548923904");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mineiro Módulo I");

        c = clubs.get("1583047");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2945027");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5361173755068416");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1586051");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4738905425313792");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6068614859849728");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6712735974817792");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5789970941870080");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mineiro Módulo II");

        c = clubs.get("2944029");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paraense Série Ouro");

        c = clubs.get("6307709246767104");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7894023");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5579986098454528");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5759916144852992");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6473293838155776");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paraibano 1ª Divisão");

        c = clubs.get("6308517774360576");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5305100790661120");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4936428198821888");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paranaense Primeira Divisão");

        c = clubs.get("2942037");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1593037");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6477112156356608");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6649690539950080");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2942038");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4726234017693696");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A1");

        c = clubs.get("6629266137546752");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4606049784954880");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1582035");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5106158931017728");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4961710590918656");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1593038");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1536159");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1576051");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6387545780781056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1584041");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4769928557101056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5000421332484096");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Pernambucano Série A1");

        c = clubs.get("4698406387712000");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4867463103643648");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1590050");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5224189929717760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6550863501852672");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4583200558940160");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1591045");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Piauiense 1ª Divisão");

        c = clubs.get("4987716190076928");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5091850717233152");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5294515862634496");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Potiguar 1ª Divisão");

        c = clubs.get("2938059");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2941032");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6062328105664512");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6210652385312768");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Rondoniense Série A");

        c = clubs.get("6064654132445184");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6747744664289280");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Roraimense");

        c = clubs.get("6197988850401280");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5217903175532544");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6231316748042240");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Sergipano Série A1");

        c = clubs.get("5114746470662144");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6673986385608704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4799563831443456");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Sul-Mato-Grossense Série A");

        c = clubs.get("5432160974536704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5138746835992576");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Tocantinense 1ª Divisão");

        c = clubs.get("4636858021576704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5129178930216960");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6126454901309440");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A2");

        c = clubs.get("2939047");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2938060");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1586052");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5103446319431680");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7894022");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5051542516269056");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A3");

        //---------------------------------------
        l = getLeagueByName("Campeonato Gaúcho Divisão de Acesso");

    }


	public void processSavedAtMatch(Match m, String responseString) {
		// get ids and badge data
		String[] bb = responseString.split("@");
		String newBadges = "";
		// The optional part after "@" describes one extra badge chosen by the server.
		if (bb.length == 2) {
			newBadges = bb[1];
			responseString = bb[0];
		}
		String[] rsp1 = responseString.split(":");
		String idstring = rsp1[0];
		// Example: "m1|x9:10,3" gives home count 10, which earns a club badge because
		// rundtTall(10) is true, and away count 3, which earns none.
		String[] badgecounts = rsp1[1].split(",");
		int htcount = Integer.parseInt(badgecounts[0]);
		int atcount = Integer.parseInt(badgecounts[1]);

		// process ids
		String[] rsp = idstring.split("\\|");
		// The first id is the match visit id; the second is the match id.
		m.matchVisitDBID = rsp[0];
		m.matchDBID = rsp[1];
		m.searchMatchAlreadyRegistered = true;
		m.prov = true;
		m.info = m.competition;
		m.beingRegistered = false;
		// The id is saved as provisional and a token is stored for this ground and home team.
		storeProvMatch(m.matchVisitDBID);
		storeMatchToken(m);
		// The badge checks below read m.ground.visited after this call and treat 1 as the ground's
		// first visit.
		m.ground.addVisit(m);
		
		// CHECK BADGES
		// badges: init
		Boolean didJustCompleteABadgeLeague = false;
		
		// 0: complete a league
		if (m.ground.visited == 1) {
			// Only a first visit can complete a league: for each club's league below level 90, if
			// every ground is now visited, the badge is awarded. The loop stops at the first
			// completed league.
			addToMyGrounds(m.ground);
			for (Club c : m.ground.clubs) {
				League l = c.pLeague;
				if (l.level < 90) {
					if (l.getGroundsVisited() == l.grounds.size()) {
						didJustCompleteLeague = true;
						// A completed league below level 5 also triggers the whole-country checks
						// below.
						if (l.level < 5) {
							didJustCompleteABadgeLeague = true;
						}
						m.badgeCompleteLeague = l;
						storeMatchBadge(m.matchVisitDBID, kCompleteBadge, l.dbID);
						m.earnedBadge = true;
						Badge b = new Badge(m.date);
						b.type = kCompleteBadge;
						b.leagueName = l.name;
						m.badges.add(b);
						break;
					}
				}
			}
		}

		// 80: all 92 grounds
		if (didJustCompleteABadgeLeague) {
			League l = m.badgeCompleteLeague;
			// For country 2001, kThe92Badge is awarded when every league of that country below
			// level 5 is fully visited.
			if (l.pCountry.dbID.equalsIgnoreCase("2001")) {
				Boolean all92 = true;
				Country c = countries.get("2001");
				for (League lg : c.leagues) {
					if (lg.level < 5) {
						if (lg.getGroundsVisited() < lg.grounds.size()) {
							all92 = false;
							break;
						}
					}
				}
				if (all92) {
					storeMatchBadge(m.matchVisitDBID, kThe92Badge, l.dbID);
					Badge b = new Badge(m.date);
					b.type = kThe92Badge;
					b.data = Long.parseLong(l.dbID);
					m.badges.add(b);
				}
			}
		}

		// 81: all 42 grounds
		if (didJustCompleteABadgeLeague) {
			// Same rule for country 37008 with kThe42Badge.
			League l = m.badgeCompleteLeague;
			if (l.pCountry.dbID.equalsIgnoreCase("37008")) {
				Boolean all42 = true;
				Country c = countries.get("37008");
				for (League lg : c.leagues) {
					if (lg.level < 5) {
						if (lg.getGroundsVisited() < lg.grounds.size()) {
							all42 = false;
							break;
						}
					}
				}
				if (all42) {
					storeMatchBadge(m.matchVisitDBID, kThe42Badge, l.dbID);
					Badge b = new Badge(m.date);
					b.type = kThe42Badge;
					b.data = Long.parseLong(l.dbID);
					m.badges.add(b);
				}
			}
		}

		// 2: new country
		ArrayList<Country> visitedCountries = new ArrayList<Country>();
		// Distinct countries are counted over myGrounds; the first country ever visited earns
		// nothing, because more than one is required.
		for (Ground g : myGrounds) {
			if (!visitedCountries.contains(g.pCountry)) {
				visitedCountries.add(g.pCountry);
			}
		}
		if (visitedCountries.size() > 1) {
			Country c = m.ground.pCountry;
			int ccount = 0;
			for (Ground g : myGrounds) {
				if (g.pCountry == c) {
					ccount++;
				}
			}
			// A country badge needs this to be the only ground of its country in myGrounds and its
			// first visit; the badge data is the country count.
			if (ccount == 1 && m.ground.visited == 1) {
				m.badgeCountries = visitedCountries.size();
				m.earnedBadge = true;
				didJustVisitNewCountry = true;
				storeMatchBadge(m.matchVisitDBID, kCountryBadge, "" + m.badgeCountries);
				Badge b = new Badge(m.date);
				b.type = kCountryBadge;
				b.data = m.badgeCountries;
				m.badges.add(b);
			}
		}

		// 1: ground anniversary visit
		if (rundtTall(m.ground.visited)) {
			// Visit counts 10, 25, 50 and so on at one ground earn an anniversary badge.
			didJustEarnGroundAnniversaryBadge = true;
			m.earnedBadge = true;
			m.badgeGroundAnniversaryVisits = m.ground.visited;
			storeMatchBadge(m.matchVisitDBID, kGroundAnniversaryBadge, "" + m.ground.visited);
			Badge b = new Badge(m.date);
			b.type = kGroundAnniversaryBadge;
			b.data =  m.ground.visited;
			m.badges.add(b);
		}

		// 3: new ground
		if (rundtTall(myGrounds.size())) {
			// A ground-count badge needs the total of myGrounds to hit 10, 25, 50 and so on, and
			// this visit to be the ground's first.
			if (m.ground.visited == 1) {
				didJustEarnGroundBadge = true;
				m.earnedBadge = true;
				m.badgeGrounds = myGrounds.size();
				storeMatchBadge(m.matchVisitDBID, kGroundBadge, "" + myGrounds.size());
				Badge b = new Badge(m.date);
				b.type = kGroundBadge;
				b.data = m.badgeGrounds;
				m.badges.add(b);
			}
		}

		// 4: x home matches at club
		if (rundtTall(htcount)) {
			// Home and away counts come from the server reply, not from local data.
			didJustEarnClubBadgeHT = true;
			m.badgeHTMatches = htcount;
			m.earnedBadge = true;
			storeMatchBadge(m.matchVisitDBID, kClubBadgeHT, "" + htcount);
			Badge b = new Badge(m.date);
			b.type = kClubBadgeHT;
			b.data = htcount;
			m.badges.add(b);
		}

		// 5: x away matches at club
		if (rundtTall(atcount)) {
			didJustEarnClubBadgeAT = true;
			m.badgeATMatches = atcount;
			m.earnedBadge = true;
			storeMatchBadge(m.matchVisitDBID, kClubBadgeAT, "" + atcount);
			Badge b = new Badge(m.date);
			b.type = kClubBadgeAT;
			b.data = atcount;
			m.badges.add(b);
		}

		// 21: x match visits
		totalMatchBadgeVisits = 0;
		// The match-count badge uses the sum of visits over all grounds; 50, 100, 150 and so on
		// earn it.
		for (Ground g : myGrounds) {
			totalMatchBadgeVisits += g.visited;
		}
		if (rundtKampTall(totalMatchBadgeVisits)) {
			m.earnedBadge = true;
			m.badgeMatchVisits = totalMatchBadgeVisits;
			storeMatchBadge(m.matchVisitDBID, kMatchBadge, "" + totalMatchBadgeVisits);
			Badge b = new Badge(m.date);
			b.type = kMatchBadge;
			b.data = totalMatchBadgeVisits;
			m.badges.add(b);
		}

		// extra badge sent in the response
		if (newBadges.length() > 0) {
			m.earnedBadge = true;
			// The extra badge needs four comma-separated fields; its competition text is
			// localized.
			String[] nb = newBadges.split(",");
			String sType = nb[0];
			int btype = Integer.parseInt(sType);
			Badge b = new Badge(m.date);
			b.type = btype;
			b.header = nb[1];
			String cmp = nb[2];
			b.txt = localizeComp(cmp);
			b.data = 0L;
			b.icon = nb[3];
			m.badges.add(b);
		}
	}


	/**
	 * Posts one badge to the server in the background; the parameters must be given in the order
	 * user id, session id, match visit id, type and data.
	 */
	private class UploadBadgeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Connection and socket timeouts are 60 s each; any failure, including a timeout,
				// returns "error".
				int timeOut = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://api.example/storebadge";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("matchVisitDBID", reqParams[2]));
				params.add(new BasicNameValuePair("badgeType", reqParams[3]));
				params.add(new BasicNameValuePair("badgeData", reqParams[4]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch(Exception e) {
				responseString = "error";
			}
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread and passes the reply on.
			processBadgeResponse(result);
		}
	}


	/**
	 * Posts the whole old badge string in the background with the user and session ids.
	 */
	private class UploadOldBadgeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://api.example/storeoldbadges";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("oldbadges", reqParams[2]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch(Exception e) {
				responseString = "error";
			}
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processOldBadgeResponse(result);
		}
	}



	/**
	 * Returns the first category whose type matches, or null.
	 */
	public Badge getBadgeCategoryForType(int t) {
		Badge b = null;
		for (Badge ba : badgeCategories) {
			if (ba.type == t) {
				b = ba;
				break;
			}
		}
		return b;
	}



	/**
	 * Sums visited grounds of country 2001's leagues in list order, stopping at the first level 5
	 * league; leagues listed after it are not counted.
	 */
	public int check92() {
		int n = 0;
		Country c = countries.get("2001");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.getGroundsVisited();
			}
		}
		return n;
	}


	public int check42() {
		int n = 0;
		Country c = countries.get("37008");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.getGroundsVisited();
			}
		}
		return n;
	}

	
	/**
	 * Same count as check92, but from userGroundsVisited, the per-league count kept for another
	 * user.
	 */
	public int check92OtherUser() {
		int n = 0;
		Country c = countries.get("2001");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.userGroundsVisited;
			}
		}
		return n;
	}

	
	public int check42OtherUser() {
		int n = 0;
		Country c = countries.get("37008");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.userGroundsVisited;
			}
		}
		return n;
	}



	/**
	 * Orders leagues by level, lowest first.
	 */
	protected class compareCompLevels implements Comparator<League> {
		@Override
		public int compare(League l1, League l2) {
			int i1 = l1.level;
			int i2 = l2.level;
			return i1>i2? 1 : i1<i2? -1 : 0;
		}
	}


	protected class compareCountryNames implements Comparator<Country> {
		@Override
		public int compare(Country c1, Country c2) {
			return c1.name.compareTo(c2.name);
		}
	}


	/**
	 * Larger distance sorts first: 12,000 m comes before 5,000 m.
	 */
	protected class compareGroundDistances implements Comparator<Ground> {
		@Override
		public int compare(Ground g1, Ground g2) {
			return g1.distance<g2.distance? 1 : g1.distance>g2.distance? -1 : 0;
		}
	}


	/**
	 * Larger iCap sorts first, so the ranked lists start with the biggest ground.
	 */
	protected class compareCapacity implements Comparator<Ground> {
		@Override
		public int compare(Ground g1, Ground g2) {
			return g1.iCap<g2.iCap? 1 : g1.iCap>g2.iCap? -1 : 0;
		}
	}


	protected class compareTimesSeen implements Comparator<Club> {
		@Override
		public int compare(Club c1, Club c2) {
			int i1 = c1.timesSeen;
			int i2 = c2.timesSeen;
			// Most seen first; ties are broken by name, ignoring case.
			return i1<i2? 1 : i1>i2? -1 : c1.name.compareToIgnoreCase(c2.name);
		}
	}


	/**
	 * Orders by date, then kick-off, then home league level ascending; if either home team has no
	 * league, tied matches stay equal.
	 */
	protected class compareFixtures implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			int cd = m1.date.compareTo(m2.date);
			if (cd == 0) {
				cd = m1.kickoff.compareTo(m2.kickoff);
				if (cd == 0) {
					// fallback on league level
					if (m1.homeTeam.pLeague != null && m2.homeTeam.pLeague != null) {
						int i1 = m1.homeTeam.pLeague.level;
						int i2 = m2.homeTeam.pLeague.level;
						cd = i1>i2? 1 : i1<i2? -1 : 0;
					}
				}
			}
			return cd;
		}
	}


	protected class compareNearbyFixtures implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			int cd = m1.date.compareTo(m2.date);
			if (cd == 0) {
				double d1 = m1.ground.distance;
				double d2 = m2.ground.distance;
				// Same date is broken by ground distance, nearer first.
				cd = d1>d2? 1 : d1<d2? -1 : 0;
			}
			return cd;
		}
	}

	/**
	 * A form POST with the app's User-Agent, the names and values of the fields in turn. Gives the
	 * server's reply, or "error" when it cannot be reached.
	 */
	public String post(String url, String... nameValues) {
		String responseString = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts here are 30 s, half those of the badge tasks.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(url);
			post.setHeader("User-Agent", UAString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// nameValues must hold an even number of strings; each pair is one form field.
			for (int i = 0; i < nameValues.length; i += 2)
				params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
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
}
