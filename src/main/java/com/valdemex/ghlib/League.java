/*
 * Holds one league's clubs, sorted by name, and its grounds, kept sorted by name and free of
 * duplicates. The groundsVisited field is raised and lowered from Ground as visits change.
 * getGroundsVisited instead recounts from each ground's visited value.
 */
package com.valdemex.ghlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class League {
	public int level;
	public String name;
	public Country pCountry;
	public ArrayList<Club> clubs;
	public ArrayList<Ground> grounds;
	/**
	 * Adjusted by Ground.addVisit, removeVisit and registerVisits rather than by this class.
	 */
	public int groundsVisited;
	public String dbID;
	public float visitedFraction;
	public String tableURL;
	public boolean expanded;
	public boolean friendStatsLoaded;
	public String friendStats;
	public int selfRowHelper;
	public int userGroundsVisited;
	
	public League(String n) {
		name = n;
		clubs = new ArrayList<Club>();
		grounds = new ArrayList<Ground>();
		groundsVisited = 0;
		tableURL = "";
		expanded = true;
		friendStatsLoaded = false;
		friendStats = "";
	}
	
	/**
	 * A null club is logged and ignored. Otherwise the list is re-sorted by name after each add.
	 */
	public void addClub(Club c) {
		if (c == null) {
			Log.v("grnd", "Got null club!");
		} else {
			clubs.add(c);
			Collections.sort( this.clubs, new compareClubNames() );
		}
	}
	
	/**
	 * The contains check uses object identity, since Ground does not override equals. Adding the
	 * same instance twice leaves one entry.
	 */
	public void addGround(Ground g) {
		if (g != null) { 
			if (!grounds.contains(g)) {
				grounds.add(g);
				Collections.sort( this.grounds, new compareGroundNames() );
			}
		}
	}
	
	/**
	 * Counts grounds with at least one visit straight from the list, so it does not depend on the
	 * groundsVisited field.
	 */
	public int getGroundsVisited() {
		int gv = 0;
		Iterator<Ground> it = grounds.iterator();
		while(it.hasNext()) {
			Ground g = it.next();
			if (g.visited > 0) {
				gv++;
			}
		}
		return gv;
	}
	
	protected class compareClubNames implements Comparator<Club> {
		public int compare(Club c1, Club c2) {
			return c1.name.compareTo(c2.name);
		}
	}
	
	protected class compareGroundNames implements Comparator<Ground> {
		public int compare(Ground g1, Ground g2) {
			return g1.name.compareTo(g2.name);
		}
	}
}
