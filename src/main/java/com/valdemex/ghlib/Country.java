/*
 * Holds one country's leagues, grounds not assigned to a league, and tournaments, plus visit
 * counters, friend visit counts, map centre and span values, and ranking lists that other code
 * fills in. Each add method re-sorts its list right after inserting. The hasOtherGrounds and
 * hasTournaments flags start false and are set by those methods, so callers can test them instead
 * of the lists.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Country {
	
	public String name;									// Name des Landes
	public String shortName;							// Kurzname
	public String dbID;
	public int confed;									// Kontinentalverband
	public int groundsVisited; 							// Anzahl Sportanlagen auf dieser Ebene, die besucht wurden.
	public int userGroundsVisited;
	public ArrayList<League> leagues;					// Liste der Ligen
	public int natKey;
	public double centerLat;
	public double centerLong;
	public double spanLat;
	public double spanLong;	
	public Boolean hasOtherGrounds;						// Hat Sportanlagen, die keiner vorhandenen Liga zugeordnet werden.
	public Boolean hasTournaments;						// Hat Turniere
	public Boolean hasClubs;
	public ArrayList<Ground> otherGrounds;
	public ArrayList<Tournament> tournaments;
	/**
	 * Maps each friend to a count; starts empty and is never filled here.
	 */
	public HashMap<Friend, Integer> friendsGroundsVisited;
	public boolean expandOtherGrounds;					// Ob die Sportanlagen, die keiner Liga zugeordnet sind, beim anzeigen standardmäßig ausgeklappt werden.
	public int sRankLimit;
	public int sRankCount;
	public Boolean sRankLoaded;
	public ArrayList<User> sRankList;
	public Boolean gRankLoaded;
	public ArrayList<User> gRankList;

	/**
	 * Only the name is set from the argument; dbID and shortName stay null until assigned, and
	 * dbID must be set before leagues of equal level are compared.
	 */
	public Country(String n) {
		name = n;
		groundsVisited=0;
		leagues = new ArrayList<League>();
		otherGrounds = new ArrayList<Ground>();
		tournaments = new ArrayList<Tournament>();
		hasOtherGrounds = false;
		hasTournaments = false;
		hasClubs = true;
		friendsGroundsVisited = new HashMap<Friend, Integer>();
		confed=0;
		expandOtherGrounds = true;
		sRankLimit = 0;
		sRankCount = 0;
		sRankLoaded = false;
		sRankList = new ArrayList<User>();
		gRankLoaded = false;
		gRankList = new ArrayList<User>();
	}
	
	/**
	 * Orders leagues by ascending level: levels 2 and 4 give 2-4 = -2, so level 2 comes first.
	 * Within level 4 of the two country IDs tested below, a number is parsed from a fixed word of
	 * the name and compared numerically, so 10 sorts after 2 rather than before it as in a text
	 * comparison.
	 */
	protected class compareLeagueLevels implements Comparator<League> {
	    @Override
	    public int compare(League l1, League l2) {
	    	int result;
  
	    		int lv1 = l1.level;
	    		int lv2 = l2.level;
	    		
	    		if (l1.level != l2.level) {
	    			result = lv1-lv2;
	    		} else {
	    			// Only l1's country is checked, and the name must have at least four
	    			// space-separated words, with word index 3 numeric once every "A" is removed.
	    			if (l1.pCountry.dbID.equalsIgnoreCase("1587042") && lv1 == 4) {
	    				String[] spl = l1.name.split(" ");
	    				String la1 = spl[3];
	    				la1 = la1.replace("A", "");						// falls z.B. "1.A-Liga". "A" dann entfernen.
	    		    	int num1 = Integer.parseInt(la1);
	    				spl = l2.name.split(" ");
	    		    	int num2 = Integer.parseInt(spl[3].replace("A", ""));
	    		    	result = num1-num2;	    				
	    			}
	    			else if (l1.pCountry.dbID.equalsIgnoreCase("3002") && lv1 == 4) {
	    				String[] spl = l1.name.split(" ");
	    				String la1 = spl[2];
	    		    	int num1 = Integer.parseInt(la1);
	    				spl = l2.name.split(" ");
	    		    	int num2 = Integer.parseInt(spl[2]);
	    		    	result = num1-num2;	    				
	    			} else {
	    				// alle anderen Länder
	    				result = l1.name.compareTo(l2.name);
	    			}	    			
	    		}
	    	
	    	return result;
	    }
	}
	
	/**
	 * Sorting after each add keeps the list in comparator order without a separate sort step.
	 */
	public void addLeague(League l) {
		leagues.add(l);
		Collections.sort(leagues, new compareLeagueLevels());
	};

	
	protected class compareOtherGroundNames implements Comparator<Ground> {
	    @Override
	    public int compare(Ground g1, Ground g2) {
	    	return g1.name.compareTo(g2.name);
	    }
	}

	/**
	 * A ground whose altName1 equals "dup" (any case) is never added, and neither is one already
	 * in the list by List.contains, that is by Ground.equals.
	 */
	public void addOtherGround(Ground g) {
		Boolean dup = g.altName1.equalsIgnoreCase("dup");
		if (!dup && !otherGrounds.contains(g)) {
			otherGrounds.add(g);
			Collections.sort(otherGrounds, new compareOtherGroundNames());
			hasOtherGrounds=true;
		}
	}
	
	public void removeFromOtherGrounds(Ground g) {
		if (otherGrounds.contains(g)) {
			otherGrounds.remove(g);
			// Recomputed, so the flag turns false once the last ground is removed.
			hasOtherGrounds = !otherGrounds.isEmpty();
		}
	}
	
	protected class compareTournaments implements Comparator<Tournament> {
	    @Override
	    public int compare(Tournament t1, Tournament t2) {
	    	return t1.name.compareTo(t2.name);
	    }
	}
	
	/**
	 * Unlike addOtherGround, there is no duplicate check, so the same tournament can be listed
	 * twice.
	 */
	public void addTournament(Tournament t) {
		tournaments.add(t);
		Collections.sort(tournaments, new compareTournaments());
		hasTournaments = true;
	}

}
