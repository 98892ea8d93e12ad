/*
 * Plain data holder for a club as used across the app. It holds the club's id and name, links to
 * its country, league and ground, and flags for user-added clubs and national teams. It also holds
 * lazily loaded extras such as a top-10 user list, match-check state and a Twitter handle. The
 * constructor sets every Boolean flag to false and selfRank to -1, while dbID, pCountry, pLeague
 * and pGround are left for callers to fill.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;

public class Club {
	
	public String dbID;
	public String name;
	public Country pCountry;
	public League pLeague;
	public Ground pGround;
	public Boolean addedByUser;
	public Boolean nationalTeam;	 //true means the club is a national team
	public ArrayList<User> top10;
	public Boolean top10Loaded=false;
	public Boolean matchesLoaded=false;
	public int nk;			 //only used for national teams
	public Boolean matchCheckDone=false;
	public Boolean matchCheckFailed=false;
	public Boolean hasMatches=false; 
	public Boolean loadedGH1;
	public String matchYears;
	public int timesSeen;
	public int selfRank;
	public User gh1;
	public String twitter;
	public Boolean checkedTwitter;
	
	public Club(String n) {
		name = n;
		addedByUser = false;
		nationalTeam = false;
		top10 = null;
		top10Loaded= false;
		matchesLoaded = false;
		nk = 0;
		matchCheckDone = false;
		matchCheckFailed = false;
		hasMatches = false;
		matchYears = "";
		selfRank = -1;
		loadedGH1 = false;
		gh1 = null;
		twitter = "";
		checkedTwitter = false;
	}
	
	/**
	 * Creates the list on first use, appends the user without checking for duplicates, and marks
	 * the list as loaded.
	 */
	public void addTop10(User u)
	{
		if (top10 == null) {
			top10 = new ArrayList<User>();
		}
		
		top10.add(u);
		top10Loaded = true;
	}
}
