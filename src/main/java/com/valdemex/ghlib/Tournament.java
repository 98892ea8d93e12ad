/*
 * Holds a tournament's name, country fields, year and its lists of grounds and matches. Grounds
 * are re-sorted by name after each add. Each addMatch re-sorts the whole match list, oldest first
 * with goesLast matches at the end if the tournament has at least one ground at that moment, and
 * newest first if it has none.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Tournament {
	
	public String name;
	public String countryID;
	public int year;
	public String country2;
	
	public ArrayList<Ground> grounds;
	public ArrayList<Match> matches;
	
	
	public Tournament(String n) {
		this.name = n;
		this.grounds = new ArrayList<Ground>();
		this.matches = new ArrayList<Match>();
		
		this.year = 0;
		// The year starts at 0 and country2 starts empty; countryID stays null until it is
		// assigned.
		this.country2 = "";
	}
	
	
	public void addGround(Ground g) {
		this.grounds.add(g);
		// The whole list is sorted on every add; String.compareTo is case-sensitive, so "Zeta"
		// sorts before "alpha".
		Collections.sort(this.grounds, new compareGroundNames());
	}
	
	public void addMatch(Match m) {
		this.matches.add(m);
		// The sort direction depends on the grounds present at this call, so adding a ground later
		// leaves the match order alone until the next addMatch.
		if (this.grounds.size() > 0) {
			Collections.sort(this.matches, new compareMatchDates());
		} else {
			Collections.sort(this.matches, new compareMatchDatesReverse());
		}
	}
	
	protected class compareGroundNames implements Comparator<Ground> {
		@Override
		public int compare(Ground g1, Ground g2) {
			return g1.name.compareTo(g2.name);
		}
	}
	
	protected class compareMatchDates implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			// A goesLast match is placed after every other match; two of them go by date.
			if (m1.goesLast && !m2.goesLast) {
				return 1;
			} else if (m2.goesLast && !m1.goesLast) {
				return -1;
			} else {
				return m1.date.compareTo(m2.date);
			}
		}
	}
	
	
	
	protected class compareMatchDatesReverse implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			// Negating the date comparison puts later dates first.
			int x = m1.date.compareTo(m2.date);
			return x*-1;
		}
	}
	
}
