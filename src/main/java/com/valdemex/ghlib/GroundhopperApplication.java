package com.valdemex.ghlib;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Android creates one instance per process. Its fields are shared by every component of the app
 * and are lost when the process ends.
 */
public class GroundhopperApplication extends Application {

	public static final String PREFS = "GroundhopperPrefsFile";

	public static final float kAtStadiumRadius = 400.0f;
		
	public static final int kCompleteBadge = 0;
	public static final int kGroundAnniversaryBadge = 1;
	public static final int kCountryBadge = 2;
	public static final int kGroundBadge = 3;
	public static final int kClubBadgeHT = 4;  // HT = Home Team
	public static final int kClubBadgeAT = 5;	 // AT = Away Team
	/**
	 * Badge type values jump from 5 to 21 and then to 80 and 81, so a new type must avoid every
	 * existing number, not just take the next one.
	 */
	public static final int kMatchBadge = 21;	
	public static final int kThe92Badge = 80;
	public static final int kThe42Badge = 81;

	/**
	 * kName and kAwayTeam reuse the values 0 and 1, the same numbers as kHomeTeam, kDomesticTeam,
	 * kCountry and kForeignTeam. A constant is only seen as its number, so constants from these
	 * groups cannot be told apart if passed to the same place.
	 */
	public static final int kName = 0;
	public static final int kAwayTeam = 1;

	/**
	 * kName, kCountry, kClub, kLat, kLong, kAddress, kCapacity, kUrl and kAlt1 to kAlt3 cover 0 to
	 * 10 with no gaps or repeats, so a new field in this set should take 11.
	 */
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
	
	public ArrayList<Badge> badges;
	public ArrayList<Badge> badgeCategories;
	public ArrayList<League> comps;
	private int highestACIndex;
	private int[] gRadius = {50000,150000,300000};
	/**
	 * -1 lies outside gRadius's indices 0 to 2.
	 */
	public int selectedRadius = -1;
	public int selectedGroundList = 0;

	/**
	 * This starts as an empty string rather than null, so it can be appended to or have its length
	 * checked before anything assigns it. The same holds for the other String fields initialized
	 * to "".
	 */
	public String provMatches = "";
	public String matchBadges = "";
	public String UAString = "";
	public String GHVersion = "";

	public Boolean freeVersion = false;	
	
	public Boolean hasFacebookSession = false;
		
	public int stadionVisninger = 0;
	public int stadionIntervall = 5;
	
	public int minLeagueLevel;
	public int yearLimit = 2012;
	
	public int flashCount = 0;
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
	/**
	 * kShowMostGrounds (6) is declared out of order. The kShow values 0 to 10 are all distinct, so
	 * a new mode should take 11.
	 */
	public static final int kShowMostGrounds = 6;
	public static final int kShowNo1Grounds = 10;
	public int teamBeingSelected;
	public int teamNationalityBeingSelected;		
	public int stat2Type;
	public static final int noGroundFiles = 13; 
		
	/**
	 * 150000 is the same value as gRadius[1], the middle of the three radius choices.
	 */
	public static final float kRadius = 150000.0f;
	public static final float kGroundRadius = 2000.0f;
	public static final int kMaxNewGroundActivities = 10;
	
	/**
	 * The product is computed in int arithmetic and only then widened to long. Six hours is
	 * 21,600,000 ms, which fits, but an interval over about 24.8 days (2,147,483,647 ms) would
	 * overflow unless one factor is written as a long.
	 */
	public static final long kNewsInterval = 6 * 60 * 60 * 1000;  // = 6 hours in milliseconds
	/**
	 * 2 × 60 × 1000 = 120,000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	public int currentUpdateIndex;
	public int currentLeagueUpdateIndex;

	public int addClubIndex;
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
  
	public String gUserLatestTimestamp = "";
	public ArrayList<Aktivitet> myActivities;
	protected String myActivitiesFileName;
	public ArrayList<Friend> gUserFriendRequestsReceived;
	public ArrayList<Friend> gUserFriendRequestsSent;
	public int friendRequestIndex;
	public Friend selectedFriend;
	public int gUserSecretQuestion;
	public String gUserAnswer;
	public String gUserEmailAddress;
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
	public int originalUpdateIndex = 10123;
	public int originalLeagueUpdateIndex = 240;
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
	
	public HashMap<String, Club> clubs;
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
    
	public HashMap<String, Club> addedClubs;
    
	public HashMap<String, Ground> grounds;
    
	/**
	 * This counter is separate from totalMatchBadgeVisits despite the similar name, so updating
	 * one leaves the other unchanged.
	 */
	public int totalBadgeMatchVisits = 0;
    
	@Override
	public void onCreate() {
		// initiated is a Boolean, so until assigned it is null, and unboxing it in a condition
		// would throw a NullPointerException. Setting it here makes it false from the moment the
		// application starts, even before super.onCreate() runs. The other Boolean fields without
		// an initializer, such as newVisit and userLoggedIn, stay null until something assigns
		// them.
		initiated = false;
		super.onCreate();
	}
	
}
