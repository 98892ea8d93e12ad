/*
 * Models one stadium and keeps its visit bookkeeping in step with the country and the leagues of
 * its clubs. Clubs stay sorted by league level and then by name, and visits stay sorted by date.
 * When the visit count goes from 0 to 1 it raises the groundsVisited counters of its country and
 * of each club's league, and when it falls back to 0 it lowers them. The class also builds a
 * subtitle listing its clubs and leagues, turns the capacity text into a number, and holds a
 * lazily created top-ten user list.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Ground {
	/**
	 * Starting value that the constructor puts in distance.
	 */
	public static final double kLargeDistance = 400000.0;
	
	public String name;
	public int visited;
	public Country pCountry;
	public ArrayList<Club> clubs;
	
	/**
	 * Kept in date order by addVisit and addDownloadedVisit, so getMatch(0) is the earliest visit.
	 */
	public ArrayList<Match> visits;
	public ArrayList<String> matchIDs; // matchVisitDBIDs
	public String matchYears;
	public Boolean matchesLoaded;
	
	/**
	 * Stays null until the first addTop10 call creates it.
	 */
	public ArrayList<User> top10;
	
	public String city;
	public String altName1, altName2, altName3;
	public String address;
	public String capacity; // kept as text
	public int iCap;        // numeric capacity parsed from capacity
	public String credit;
	public String wikipediaURL;
	public Boolean demolished;
	public Boolean official;
	public boolean other; // no club of its own country plays here
	
	public String dbID;
	
	public double latitude;
	public double longitude;
	public double distance;
	
	public Boolean matchCheckDone;
	public Boolean matchCheckFailed;
	public Boolean hasMatches;
	
	public Boolean loadedGH1;
	public User   gh1;
	
	public Boolean gotExtraInfo;
	public Boolean gotCredit;
	
	// for keeping track if stadium top10 has been loaded
	public Boolean top10Loaded = false;
	
	public int userVisits;
	
	public Ground(String n) {
		name = n;
		clubs = new ArrayList<Club>();
		visits = new ArrayList<Match>();
		matchIDs = new ArrayList<String>();
		visited = 0;
		matchCheckDone = false;
		matchCheckFailed = false;
		hasMatches = false;
		matchYears = "";
		loadedGH1 = false;
		gh1 = null;
		distance = kLargeDistance;
		credit = "";
		altName1 = "";
		altName2 = "";
		altName3 = "";
		address = "";
		wikipediaURL = "";
		gotCredit = false;
		demolished = false;
		gotExtraInfo = false;
		matchesLoaded = false;
		official = false;
	}
	
	public void addClub(Club c) {
		clubs.add(c);
		// The whole list is re-sorted after each add. Every club must have a non-null pLeague,
		// because compareLevels reads its level.
		Collections.sort( this.clubs, new compareLevels() );
	}
		
	/**
	 * Only clubs whose pGround points at this ground are detached. All clubs are then dropped from
	 * the list.
	 */
	public void removeClubs() {
		Iterator<Club> it = clubs.iterator(); 
		Club tmpclub;
		
		while(it.hasNext()) {
			tmpclub = it.next();
			if (tmpclub.pGround == this) {
				tmpclub.pGround = null;
			}
		}
		clubs.clear();
	}
	
	public Match getMatch(int i) {
		return visits.get(i);
	}
	
	/**
	 * pCountry and each club's pLeague must be set before the first visit. Only the change from 0
	 * to 1 visits updates their counters, so the second and later visits leave them alone.
	 */
	public void addVisit(Match m) {
		visits.add(m);
		Collections.sort( this.visits, new compareDates() );
		matchIDs.add(m.matchVisitDBID);
		visited++;
		if (visited == 1) {
			pCountry.groundsVisited++;
			int i;
			for(i=0; i < clubs.size(); i++) {
				Club c = clubs.get(i);
				c.pLeague.groundsVisited++;
			}
		}
	}
	
	/**
	 * Adds a fetched visit only if its matchVisitDBID is not already listed, so a repeated
	 * download is ignored. It does not touch visited or any country or league counter.
	 */
	public void addDownloadedVisit(Match m) {
		if (matchIDs.contains(m.matchVisitDBID) == false) {
			visits.add(m);
			Collections.sort( this.visits, new compareDates() );
			matchIDs.add(m.matchVisitDBID);
		} 
	}
	
	
	/**
	 * Sets the count straight to v and bumps the country and league counters once, without
	 * checking the previous count.
	 */
	public void registerVisits(int v) {
		visited = v;
		pCountry.groundsVisited++;
		int i;
		for(i=0; i < clubs.size(); i++) {
			Club c = clubs.get(i);
			c.pLeague.groundsVisited++;
		}
	}
	
	/**
	 * Mirrors addVisit: the counters are lowered only when the count reaches exactly 0.
	 */
	public void removeVisit(Match m) {
		
		visits.remove(m);
		visited--;
		if (visited == 0) {
			pCountry.groundsVisited--;
			int i;
			for(i=0; i < clubs.size(); i++) {
				Club c = clubs.get(i);
				c.pLeague.groundsVisited--;
			}
		}
	}
	
	/**
	 * Builds the clubs line, e.g. one club "A" in a level-3 league "L" gives "A (L)". With two
	 * clubs it gives "A (L), B", when B's league is level 90 or higher or null.
	 */
	public String subtitle() {
	
		String s;
		int i;
		Club c;
		League l;
		
		if (clubs.size() == 0) {
			s = "";
		} else if (clubs.size() == 1) {
			c = clubs.get(0);
			l = c.pLeague;
			if (l != null) {
				// With a single club the league is shown up to and including level 90. In the list
				// branch below it is shown only below 90.
				if (l.level <= 90) {
					s = c.name + " (" + l.name + ")";
				} else {
					s = c.name;
				}
			} else {
				s = c.name;
			}
			
		} else {
			c = clubs.get(0);
			s = c.name;
			l = c.pLeague;
			if (l != null) {
				if (l.level < 90) {
					s += " (" + l.name + ")";
				}
			}
			for(i=1; i < clubs.size(); i++) {
				c = clubs.get(i);
				s += ", " + c.name;
				l = c.pLeague;
				if (l != null) {
					if (l.level < 90) {
						s += " (" + l.name + ")";
					}
				}
			}
		}
		return s;
	}
	
	/**
	 * Orders clubs by ascending league level. Clubs on the same level are ordered by name.
	 */
	protected class compareLevels implements Comparator<Club> {
		public int compare(Club c1, Club c2) {
			if (c1.pLeague.level == c2.pLeague.level) {
				return c1.name.compareTo(c2.name);
			} else {
				return c1.pLeague.level - c2.pLeague.level;
			}
		}
	}
	
	protected class compareDates implements Comparator<Match> {
		public int compare(Match m1, Match m2) {
			return m1.date.compareTo(m2.date);
		}
	}
	
	/**
	 * Derives iCap from the capacity text and falls back to 0 whenever no integer can be read.
	 */
	public void setICap() {
		String s;
		if (capacity == null) {
			iCap = 0;
		} else {
			// Spaces are stripped first, so "12 500" parses to 12500.
			s = capacity.replace(" ", "");
			if (s.equalsIgnoreCase("?")) {
				iCap = 0;
			} else if (s.length() == 0) {
				iCap = 0;
			} else if (s.equalsIgnoreCase("-")) {
				iCap = 0;
			} else {
				// Any text that is not a plain integer, such as "12,500", throws here and gives 0.
				try {
					iCap = Integer.parseInt(s);
				} catch(Exception e) {
					iCap = 0;
				}
			}
		}
	}
	
	/**
	 * Each call appends, so the list grows by one per user. The loaded flag is set even though
	 * nothing checks the list size.
	 */
	public void addTop10(User u) {
		if (top10 == null) {
			top10 = new ArrayList<User>();
		}
		top10.add(u);
		top10Loaded = true;
	}
}
