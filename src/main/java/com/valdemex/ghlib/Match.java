/*
 * Data holder for one match or match visit. It holds the date, the teams as Club objects and as
 * plain names, the ground, scores, squads, database ids, and flags for registration, other users
 * and badges. getActText turns it into a one-line activity text.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Match {
	
	public Date date;
	public Club homeTeam;
	public Club awayTeam;
	public Ground ground;
	public int homeScore, awayScore;
	public String attendance;
	public String info;
	public ArrayList<String> homeSquad;
	public ArrayList<String> awaySquad;
	public Boolean homeSquadRegistered;
	public Boolean awaySquadRegistered;
	public String matchDBID;
	public String matchVisitDBID;
	public String homeTeamName, awayTeamName;
	public String dbTimeStamp;
	public String homeTeamDBID, awayTeamDBID;
	public String kickoff;
	public String competition;
	public String fixtureID;
	
	public String groundID;
	public Boolean searchMatchAlreadyRegistered;
	public Boolean friendMatchAlreadyRegistered;
	public Boolean beingRegistered;
	public Boolean prov;
	public Boolean checkedOtherUsers;
	public Boolean checkedNumberOfOtherUsers;
	/**
	 * Only counts checked elsewhere; nothing in this class updates it.
	 */
	public int numberOfOtherUsers = 0;
	public ArrayList<User> otherUsers;
	public League badgeCompleteLeague = null;
	public long badgeGroundAnniversaryVisits = 0;
	public long badgeGrounds = 0;
	public long badgeHTMatches = 0;
	public long badgeATMatches = 0;
	public long badgeCountries = 0;
	public long badgeMatchVisits = 0;
	
	// tournament support
	public int tournamentStage;
	public boolean isFixture;
	
	public String youtube;
	
	public boolean goesLast;
	
	// badge support
	public boolean earnedBadge;
	public ArrayList<Badge> badges;
	
	/**
	 * Unlike Match(Date), this leaves fixtureID, checkedNumberOfOtherUsers, youtube and badges
	 * null. Callers must set them before use.
	 */
	public Match() {
		date = null;
		homeTeam = null;
		awayTeam = null;
		ground = null;
		homeScore = 0;
		awayScore = 0;
		attendance = "";
		info = "";
		homeSquad = new ArrayList<String>();
		awaySquad = new ArrayList<String>();
		homeSquadRegistered = false;
		awaySquadRegistered = false;
		matchDBID = "";
		matchVisitDBID = "";
		homeTeamName = "";
		awayTeamName = "";
		dbTimeStamp = "";
		homeTeamDBID = "";
		awayTeamDBID = "";
		kickoff = "";
		competition = "";
		searchMatchAlreadyRegistered = false;
		friendMatchAlreadyRegistered = false;
		beingRegistered = false;
		prov = false;
		checkedOtherUsers = false;
		otherUsers = new ArrayList<User>();
	}
	
	public Match(Date d) {
		date = d;
		homeTeam = null;
		awayTeam = null;
		ground = null;
		homeScore = 0;
		awayScore = 0;
		attendance = "";
		info = "";
		homeSquad = new ArrayList<String>();
		awaySquad = new ArrayList<String>();
		homeSquadRegistered = false;
		awaySquadRegistered = false;
		matchDBID = "";
		matchVisitDBID = "";
		fixtureID = "";
		homeTeamName = "";
		awayTeamName = "";
		dbTimeStamp = "";
		homeTeamDBID = "";
		awayTeamDBID = "";
		kickoff = "";
		competition = "";
		searchMatchAlreadyRegistered = false;
		friendMatchAlreadyRegistered = false;
		beingRegistered = false;
		prov = false;
		checkedOtherUsers = false;
		checkedNumberOfOtherUsers = false;
		otherUsers = new ArrayList<User>();
		tournamentStage = 0;
		isFixture = false;
		youtube = "";
		goesLast = false;
		earnedBadge = false;
		badges = new ArrayList<Badge>();
	}
	
	/**
	 * GregorianCalendar months are zero-based, so month 0 is January. Hour and minute are 0, in
	 * the default time zone.
	 */
	public void setDate(int year, int month, int day) {
	    Calendar calendar = new GregorianCalendar(year, month, day);
	    date = calendar.getTime();
	}
	
	/**
	 * Builds "d: home - away *at* ground" from the given date text. A non-empty stored team name
	 * wins over the Club object, so homeTeam may be null only when homeTeamName is set. ground
	 * must never be null.
	 */
	public String getActText(String d) {
		
		String as;
		String t1,t2;
		
		as = "";
		
		if (homeTeamName.length() > 0) {
			t1 = homeTeamName;
		} else {
			t1 = homeTeam.name;
		}
		if (awayTeamName.length() > 0) {
			t2 = awayTeamName;
		} else {
			t2 = awayTeam.name;
		}
		
		as = d + ": " + t1 + " - " + t2;
		as += " *at* " + ground.name;
		
		return as;
	}
}
