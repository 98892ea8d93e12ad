/*
 * Holds one friend's profile data and record of grounds visited. grounds lists the visited
 * grounds, and groundCount maps each ground to the visit count given in addGround. groundVisits
 * maps a ground to its matches, kept in date order by addVisit. removeVisit drops a ground from
 * groundVisits and grounds once its last match is gone but leaves groundCount alone. The counting
 * methods read either grounds or groundCount.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class Friend {
	public String uid;
	public String emailAddress;
	public String firstName;
	public String lastName;
	public String DBID;
	/**
	 * Filled only by addGround; removeVisit removes a ground once its last visit is gone.
	 */
	public ArrayList<Ground> grounds; //list of grounds visited by this friend
	public ArrayList<Ground> no1Grounds;
	/**
	 * Each list is kept sorted by ascending match date by addVisit.
	 */
	public HashMap<Ground,ArrayList<Match>> groundVisits;
	/**
	 * Visit totals per ground, set by addGround and read by timesVisited and totalMatchVisits.
	 */
	public HashMap<Ground,Integer> groundCount;
	public Boolean loadedGrounds;
	public Boolean groundsLoaded;
	public Boolean fetchDetails;
	public Boolean needsUpdate;
	public Match newestMatch;
	public Boolean needsSaving;
	public String latestDBEntry;
	public int sRank;
	public Club sRankClub;
	public String nat;
	public Country country;
	public int nMatches, nGrounds, nCountries;	
	public Boolean hasBadges;
	public Boolean badgesLoaded;
	public ArrayList<Badge> badges;
	public Match latestMatch;
	public Boolean hasProfilePicture;
	public String facebookID;
	 
	public Friend (String dbid){
    	DBID = dbid;
    	grounds = new ArrayList<Ground>();
    	no1Grounds = new ArrayList<Ground>();
    	groundVisits = new HashMap<Ground,ArrayList<Match>>();
    	groundCount = new HashMap<Ground,Integer>();
    	// Starts true, while groundsLoaded starts false; the two are separate flags.
    	loadedGrounds = true;
    	groundsLoaded = false;
    	fetchDetails = false;
    	needsUpdate = false;
    	newestMatch = null;
    	needsSaving = false;
    	latestDBEntry = "";
    	nat = "";
    	country = null;
    	nMatches = 0;
    	nGrounds = 0;
    	nCountries = 0;
    	hasBadges = false;
    	badgesLoaded = false;
    	badges = new ArrayList<Badge>();
    	latestMatch = null;
    	hasProfilePicture = false;
    }
    
    /**
     * No duplicate check: adding the same ground twice lists it twice in grounds while its count
     * is overwritten.
     */
    public void addGround(Ground g,int count){
    	grounds.add(g);
    	groundCount.put(g, count);
    }
    
    public void addVisit(Match m){
    	Ground g = m.ground;
    		ArrayList<Match> visits = groundVisits.get(g);
    		// The first visit to a ground creates its list.
    		if(visits==null) visits = new ArrayList<Match>();
    		visits.add(m);
    		groundVisits.put(g,visits);
    		// The list is re-sorted after every insert. addVisit does not add the ground to
    		// grounds or change groundCount.
    		Collections.sort(groundVisits.get(g),new compareMatchDates());
    }
    
    public void removeVisit(Match m){
    	Ground g = m.ground;
    	// Requires m's ground to already have a visit list in groundVisits.
    	groundVisits.get(g).remove(m);
    	if(groundVisits.get(g).size()==0){
    		groundVisits.remove(g);
    		// groundCount keeps its entry, so timesVisited still reports the old count for this
    		// ground.
    		grounds.remove(g);
    	}
    }
   
    public int visitedGroundsInCountry(Country c){
    	int count = 0;
    	for(int i = 0; i < grounds.size(); i++){
    		Ground g = grounds.get(i);
    		// Countries are compared by reference, not with equals.
    		if(g.pCountry == c) count++;
    	}
    	return count;
    }
    
    public int visitedGroundsInLeague(League l){
    	int count = 0;
    	for(Ground g : l.grounds)
    		if (grounds.contains(g)) ++count;
    	return count;
    }
    
    public int timesVisited(Ground g){
    	// A null ground or one never passed to addGround counts as 0 visits.
    	if (g == null || !groundCount.containsKey(g))
    		return 0;
    	else return groundCount.get(g);
    }
   
    public int totalMatchVisits(){
    	int mv = 0;
    	if(groundCount.size()==0) return 0;
    	Iterator<Ground> it = groundCount.keySet().iterator();
    	while(it.hasNext()){
    		Ground g = it.next();
    		// Sums the stored counts, e.g. counts of 3 and 2 give 5, independent of the match
    		// lists in groundVisits.
    		mv += groundCount.get(g);
    	}
    	return mv;
    }
    
    public int totalCountries(){
    	ArrayList<Country> countries = new ArrayList<Country>();
    	for(int i = 0; i < grounds.size(); i++){
    		Ground g = grounds.get(i);
    		Country c = g.pCountry;
    		// Collects distinct countries; a null country is counted once like any other value.
    		if(!countries.contains(c)) countries.add(c);
    	}
    	return countries.size();
    }
    
    public Match getMatchByDBID(String id){
    	for(int i = 0; i < grounds.size(); i++){
    		Ground g = grounds.get(i);
    		// Every ground in grounds must have a list in groundVisits for this loop to read it.
    		for(int j = 0; j < groundVisits.get(g).size(); j++){
    			Match m = groundVisits.get(g).get(j);
    			// Comparison ignores case; id must be non-null, since equalsIgnoreCase is called
    			// on it.
    			if(id.equalsIgnoreCase(m.matchVisitDBID)) return m;
    		}
    	}
    	return null;
    }
    
   
    public String printFriend(){
    	return "FRIEND: "+firstName+" "+lastName+", "+uid+", "+emailAddress;
    }

    protected class compareMatchDates implements Comparator<Match> {
        @Override
        public int compare(Match m1, Match m2) {
           // Ascending order by the natural ordering of the date field.
           return m1.date.compareTo(m2.date);    }
	}

}
