/*
 * Plain data holder for a user's profile, visit counts, ranking, badges and latest match. The
 * constructor sets DBID, creates the ground-visit map and badge list, and sets the flag fields to
 * false. invisible and the other object fields stay null, and the counters stay 0, until assigned.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.HashMap;

public class User {
	
	public String firstName;
	public String lastName;
	public String emailAddress;
	public String location;
	public int matches;
	public int total;
	
	/**
	 * Maps a ground id to that user's visit count, which is stored as a string.
	 */
	public HashMap<String, String> groundVisits;
	
	public Country country;
	public int grounds;
	
	public int countries;
	
	public int groundCount;
	public int clubCount;
	
	public int sRank;
	public Club sRankClub;
	
	public String uid;
	public String DBID;
	public String clubID;
	
	public String nat;
	
	public String facebookID;
	public Boolean invisible;
	
	public Boolean hasBadges;
	public Boolean badgesLoaded;
	public ArrayList<Badge> badges;
	
	public Match latestMatch;
	
	public Boolean hasProfilePicture;
	
	
	public User(String dbid) {
		this.DBID = dbid;
		this.groundVisits = new HashMap<String, String>();
		this.nat = "";
		this.country = null;
		
		this.hasBadges = false;
		this.badgesLoaded = false;
		this.badges = new ArrayList<Badge>();
		
		this.latestMatch = null;
		
		this.hasProfilePicture = false;
	}
	
	public void addGround(String groundID, String visits) {
		// put replaces any entry already held for the same ground id, so a duplicate call keeps
		// only the latest visits value.
		this.groundVisits.put(groundID, visits);
	}
	
}
