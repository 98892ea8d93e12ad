package com.valdemex.ghlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds app-wide state shared by all screens. doInit fills it once from bundled data, stored
 * preferences and the last known location.
 */
public class GroundhopperApplication extends Application {
    private int highestACIndex;
    public HashMap<String,Country> countries;
    public HashMap<String,League> leagues;
    public HashMap<String,Club> nationalTeams;
    public HashMap<String,Club> clubs;
    public String provMatches = "";
    public String matchBadges = "";
    public ArrayList<Badge> badges;
    public ArrayList<Badge> badgeCategories;
    public Boolean addedClubsLoaded = false;
    public HashMap<String,Club> addedClubs;
    public ArrayList<Club> myClubs;
    public HashMap<String,Ground> grounds;
    public int currentUpdateIndex;
    public int originalUpdateIndex = 10123;
    public int currentLeagueUpdateIndex;
    public int originalLeagueUpdateIndex = 240;
    protected String updateGroundsFileName;
    protected String myFriendsFileName;
    protected String myActivitiesFileName;
    public ArrayList<Ground> updateGrounds;
    public Boolean haveNewGrounds = false;
    public Boolean initiated;
    public Boolean showWelcome;
    public Location myLocation;
    public Boolean gotLocation = false;
    public String gUserUID;
    public String gUserEmailAddress;
    public String gUserFirstName;
    public String gUserLastName;
    public String gUserPasswordHash;
    public String gUserDBID;
    public String gUserSID;
    public String gUserAnswer;
    public int gUserSecretQuestion;
    public String gUserNat = "";
    public Country gUserCountry = null;
    public Boolean gUserInvisible;
    public String facebookUserName;
    public String gUserFacebookID;
    public boolean brandNewUser;
    public ArrayList<Match> nearMatches;

    public ArrayList<Tournament> fifaVM;
    public ArrayList<Tournament> uefaEM;
    public ArrayList<Tournament> copaAmerica;
    public ArrayList<Tournament> afcAsianCup;
    public ArrayList<Tournament> africaCup;
    public ArrayList<Tournament> concacafGold;
    public ArrayList<Tournament> fifaCWC;
    public ArrayList<Tournament> uefaCL;
    public ArrayList<Tournament> uefaEL;
    public ArrayList<Tournament> uefaCWC;
    public ArrayList<Tournament> copaLib;
    public ArrayList<Tournament> copaSud;

    public Boolean groundsAreDownloadedAlready;
    public ArrayList<Ground> myGrounds;

    public String language;
    public ArrayList<String> dateOptions;
    public ArrayList<League> comps;
    public ArrayList<Match> fixSearchResults;
    public ArrayList<Ground> nearGrounds;
    public ArrayList<Ground> visibleGrounds;
    public Date fromFixDate;
    public Date toFixDate;
    public String previousSearchList = "";
    public Date previousFromDate;
    public Date previousToDate;
    public String previousLeagueID;
    public String previousClubID;

    public Boolean userLoggedIn;
    public Boolean latestNewsDisplayed;
    public ArrayList<Club> clubsRankedByTimesSeen;

    public ArrayList<User> ghUsers;
    public ArrayList<User> top25Grounds;
    public ArrayList<User> top25Matches;
    public ArrayList<User> top25Countries;

    public ArrayList<User> top50No1Supporter;
    public ArrayList<GroundListEntry> top100CountryGrounds;

    public int selectedConfed;
    public String[] confederations;
    public League filteredLeague;
    public Boolean showGH1;
    public int addClubIndex;
    public String clubName;

    public Boolean no1GroundsLoaded;
    public ArrayList<Ground> nearbyGrounds;
    public ArrayList<Ground> no1Grounds;
    public Date searchDate;
    public int minLeagueLevel;
    public Boolean searchLocationSet;
    public Boolean searchParamsChanged;
    public Boolean showUnvisitedGrounds;
    public Boolean updatedLocation;

    public ArrayList<Friend> myFriends;
    public ArrayList<Friend> gUserFriendRequestsSent;
    public ArrayList<Friend> gUserFriendRequestsReceived;
    public ArrayList<Aktivitet> myActivities;
    public boolean unreadNews;
    public String searchYear;
    public String gUserLocation;
    public String oldPushToken = "";
    public LocationManager locationManager;
    public double oldAccuracy;

    /**
     * Order matters: national teams, countries, leagues and clubs are loaded before grounds and
     * before the stored club ids are resolved. Always returns true.
     */
    public boolean doInit (){

        clubName = "Manchester United";
        nationalTeams = new HashMap<String,Club>();
        loadNationalTeamsGson();
        Log.v("grnd","Loaded national teams.");
        Log.v("grnd","There are " + nationalTeams.size() + " national teams!");
        countries = new HashMap<String,Country>();
        loadCountriesGson();
        Log.v("grnd","Loaded countries.");
        Log.v("grnd","There are " + countries.size() + " countries!");
        leagues = new HashMap<String,League>();
        loadLeaguesGson();
        Log.v("grnd","Loaded leagues.");
        Log.v("grnd","There are " + leagues.size() + " leagues!");

        clubs = new HashMap<String,Club>();
        loadClubsGson();
        Club c = new Club("Unknown team");//dummy team
        // Put after loadClubsGson, so this placeholder replaces any loaded club keyed "0". Lookups
        // of id "0" always resolve to it.
        clubs.put("0", c);
        Log.v("grnd","Loaded clubs.");
        Log.v("grnd","There are " + clubs.size() + " clubs!");

        attachBrazil();

        grounds = new HashMap<String,Ground>();
        loadGroundsGson();
        Log.v("grnd","Loaded grounds.");
        Log.v("grnd", "There are " + grounds.size() + " grounds!");

        // Mode 0 is MODE_PRIVATE. The same file holds the update indices and the user data read
        // below.
        SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
        //read the stored update indices
        if (settings != null){
            String sIndex = settings.getString("currentUpdateIndex", "");
            if (sIndex.length() > 0){
                // The stored value must be a decimal integer, since parseInt throws on anything
                // else and stops doInit. When nothing is stored the field keeps its default 0.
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
            loadUpdatedLeagues();
        }
        // After this block currentLeagueUpdateIndex is never below originalLeagueUpdateIndex. On a
        // first run the stored 0 becomes 240 and is written back.
        if (originalLeagueUpdateIndex >= currentLeagueUpdateIndex) {
            currentLeagueUpdateIndex = originalLeagueUpdateIndex;
            String sIndex = "" + originalLeagueUpdateIndex;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentLeagueUpdateIndex", sIndex);
            editor.commit();
        }
        updateGroundsFileName = "updateGrounds.json";
        if (currentUpdateIndex > originalUpdateIndex) {
            loadUpdatedGrounds();
        }
        // Must run before the block below raises currentUpdateIndex, or it could never be true.
        // For example, a stored 10000 against a bundled 10123 sets haveNewGrounds, then the stored
        // value becomes 10123. Equal values set nothing.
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
        // Reset before reading so, if settings is null, these stay empty rather than holding older
        // values.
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
            // Invisible only when the stored value is exactly 1; 0 or any other integer means
            // visible.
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
            if (gUserNat.length() > 0){
                //get the country
                gUserCountry = getNatCountry(gUserNat);
            }
            settings.getString("FBAccessTokenKey", "");
            settings.getLong("FBExpirationDateKey", 0);
            facebookUserName = settings.getString("fbUserName", "");
            //myclubs
            String mc = settings.getString("myclubs", "");
            if (mc.length() > 0) {
                // Each id is looked up in nationalTeams when it contains "n", else in clubs. Both
                // maps must be loaded first. Ids found in neither are dropped without notice, and
                // duplicates are added twice.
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
            // Only a non-empty token replaces the "" default.
            if (pt.length() > 0){
                oldPushToken = pt;
            }
        }

        FacebookSdk.sdkInitialize(this);

        addedClubs = new HashMap<String,Club>();
        // Zeroed before the load so only a value raised inside loadAddedClubs counts. If it stays
        // 0, addClubIndex keeps 100 and addedClubsLoaded stays false.
        highestACIndex = 0;
        addClubIndex = 100;
        loadAddedClubs();
        if (highestACIndex > 0){
            addClubIndex = highestACIndex;
            addedClubsLoaded = true;
        }
        // Cleared again; only addClubIndex carries the result forward.
        highestACIndex = 0;
        myFriendsFileName = "myFriends.json";
        myFriends = new ArrayList<Friend>();
        loadFriends();

        showWelcome = false;
        groundsAreDownloadedAlready = true;
        myActivities = new ArrayList<Aktivitet>();
        myActivitiesFileName = "myActivities2.json";
        loadMyActivities();
        Log.v("grnd", "Activities are loaded.");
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
        // Only these five lists get a seed entry; the other seven start empty.
        Tournament t;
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

        findTop100Grounds();
        Log.v("grnd", "Top 100 grounds calculated.");
        badges = new ArrayList<Badge>();
        badgeCategories = new ArrayList<Badge>();
        if (settings != null){
            provMatches = settings.getString("provMatches", "");
            Log.v("grnd", "provMatches = " + provMatches);
            // An empty provMatches splits into one empty id. Any id for which getMatchByID returns
            // null is skipped.
            String[] pm = provMatches.split(",");
            for (String id : pm){
                Match m = getMatchByID(id);
                if (m != null) m.prov = true;
            }

            matchBadges = settings.getString("matchBadges", "");
            if (matchBadges.length() > 0) {
                // The stored string is cleared as soon as uploadOldBadges returns, so the same
                // badges are not passed again on the next start.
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

        // The four entries keep a fixed order: today, 5 days, 10 days, 1 month. Each language
        // block replaces all four in that same order, and an unmatched language keeps English.
        // Codes are compared ignoring case.
        dateOptions = new ArrayList<String>();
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
        // Same strings as "pt".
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
        // Fixed order, index 0 to 5; selectedConfed 0 picks the first. The Russian names replace
        // entries at the same indexes.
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
        File nomediaFile = new File(dir, ".nomedia");
        boolean fileCreated = false;
        if (!nomediaFile.exists()){
            try {
                // createNewFile returns false when it cannot create the file. A failure is only
                // logged and init goes on.
                fileCreated = nomediaFile.createNewFile();
            }catch(IOException e){
                Log.v("grnd", e.toString());
            }
            if (!fileCreated) Log.v("grnd", "Could not create .nomedia");
        } else {
            Log.v("grnd", ".nomedia already exists!");
        }

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        long bestTime = 0;
        myLocation = null;
        // Starts at Float.MAX_VALUE so any reported accuracy beats it. A fix is taken only if it
        // is both newer and more accurate than the best so far, so the result depends on provider
        // order. If provider B (t=200, acc 50) comes first it is taken, and a later A (t=100, acc
        // 20) is then skipped as older.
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
                        calculateGroundDistances(); //to fill short list of grounds
                    }
                }
            }
        }

        //follow location updates until locationLimit updates have been counted
        LocationListener locationListener = new LocationListener() {
            // One listener serves both providers, so locationCounter counts updates from network
            // and GPS together. After locationLimit counted updates it unregisters itself.
            // distanceFilter is in meters.
            int locationCounter = 0;
            int locationLimit = 10;
            float distanceFilter = 50;
            float distanceMoved = 0;

            public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                if (myLocation == null){
                    myLocation = location;
                    gotLocation = true;
                    oldAccuracy = location.getAccuracy(); //initialize, this is the first one and thus the best so far!
                    if (searchLocationSet == false) {
                        calculateGroundDistances(); //to fill short list of grounds
                    }

                } else {
                    if (isBetterLocation(location, myLocation)) {//it has to be better than the current best, not some previous best!
                        // Measured before myLocation is replaced, because swapping these two lines
                        // would always give 0. The distance is in meters, from the last accepted
                        // fix.
                        distanceMoved = location.distanceTo(myLocation);
                        myLocation = location;
                        oldAccuracy = location.getAccuracy(); //new best is if this one is better!
                        gotLocation = true;
                        updatedLocation = true;
                        locationCounter++;
                        // Skipped when the user has set a search location, so that location's
                        // distance list is left as it is.
                        if (searchLocationSet == false) {
                            calculateGroundDistances();
                        }

                        // The counter only grows by one, so == hits exactly at 10. Both branches
                        // must check it, or updates would never stop.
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

            public void onStatusChanged(String provider, int status, Bundle extras) {
                // gotLocation can become true here while myLocation is still null.
                gotLocation = true;
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        Log.v("grnd","ALL INITIALIZATION DONE!");

        // No failure path reports false; errors either throw or are only logged.
        return true;
    }

}
