package com.valdemex.ghlib;

import android.app.Application;
import android.os.AsyncTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GroundhopperApplication extends Application {

	public ArrayList<Ground> myGrounds;
	public ArrayList<Badge> badgeCategories;

	public int totalMatchBadgeVisits = 0;

	public Boolean didJustCompleteLeague = false;
	public Boolean didJustVisitNewCountry = false;
	public Boolean didJustEarnGroundAnniversaryBadge = false;
	public Boolean didJustEarnGroundBadge = false;
	public Boolean didJustEarnClubBadgeHT = false;
	public Boolean didJustEarnClubBadgeAT = false;

	public HashMap<String, Country> countries;

	public void processSavedAtMatch(Match m, String responseString) {
		// get ids and badge data
		String[] bb = responseString.split("@");
		String newBadges = "";
		// The tail is split off only when exactly one "@" appears; otherwise newBadges stays empty
		// and the whole string is parsed as ids and counts.
		if (bb.length == 2) {
			newBadges = bb[1];
			responseString = bb[0];
		}
		String[] rsp1 = responseString.split(":");
		String idstring = rsp1[0];
		// A missing ":" or fewer than two counts throws ArrayIndexOutOfBoundsException, and a
		// non-numeric count throws NumberFormatException.
		String[] badgecounts = rsp1[1].split(",");
		int htcount = Integer.parseInt(badgecounts[0]);
		int atcount = Integer.parseInt(badgecounts[1]);

		// process ids
		String[] rsp = idstring.split("\\|");
		m.matchVisitDBID = rsp[0];
		m.matchDBID = rsp[1];
		m.searchMatchAlreadyRegistered = true;
		m.prov = true;
		m.info = m.competition;
		m.beingRegistered = false;
		storeProvMatch(m.matchVisitDBID);
		storeMatchToken(m);
		// The checks below read m.ground.visited after this call, so keep this step before them.
		m.ground.addVisit(m);
		
		// CHECK BADGES
		// badges: init
		Boolean didJustCompleteABadgeLeague = false;
		
		// 0: complete a league
		if (m.ground.visited == 1) {
			// This must run before the new-country and new-ground checks, because both count
			// myGrounds.
			addToMyGrounds(m.ground);
			for (Club c : m.ground.clubs) {
				League l = c.pLeague;
				// Leagues at level 90 or above never earn this badge. Only levels below 5 can lead
				// on to badge 80 or 81.
				if (l.level < 90) {
					if (l.getGroundsVisited() == l.grounds.size()) {
						didJustCompleteLeague = true;
						if (l.level < 5) {
							didJustCompleteABadgeLeague = true;
						}
						m.badgeCompleteLeague = l;
						storeMatchBadge(m.matchVisitDBID, 0, l.dbID);
						m.earnedBadge = true;
						Badge b = new Badge(m.date);
						b.type = 0;
						b.leagueName = l.name;
						m.badges.add(b);
						// At most one league-completion badge per match: the first fully visited
						// league among the ground's clubs wins.
						break;
					}
				}
			}
		}

		// 80: all 92 grounds
		if (didJustCompleteABadgeLeague) {
			League l = m.badgeCompleteLeague;
			// Badges 80 and 81 need the completed league to belong to that country and every
			// league below level 5 there to be fully visited.
			if (l.pCountry.dbID.equalsIgnoreCase("2001")) {
				Boolean all92 = true;
				Country c = countries.get("2001");
				for (League lg : c.leagues) {
					if (lg.level < 5) {
						if (lg.getGroundsVisited() < lg.grounds.size()) {
							all92 = false;
							break;
						}
					}
				}
				if (all92) {
					storeMatchBadge(m.matchVisitDBID, 80, l.dbID);
					Badge b = new Badge(m.date);
					b.type = 80;
					b.data = Long.parseLong(l.dbID);
					m.badges.add(b);
				}
			}
		}

		// 81: all 42 grounds
		if (didJustCompleteABadgeLeague) {
			League l = m.badgeCompleteLeague;
			if (l.pCountry.dbID.equalsIgnoreCase("37008")) {
				Boolean all42 = true;
				Country c = countries.get("37008");
				for (League lg : c.leagues) {
					if (lg.level < 5) {
						if (lg.getGroundsVisited() < lg.grounds.size()) {
							all42 = false;
							break;
						}
					}
				}
				if (all42) {
					storeMatchBadge(m.matchVisitDBID, 81, l.dbID);
					Badge b = new Badge(m.date);
					b.type = 81;
					b.data = Long.parseLong(l.dbID);
					m.badges.add(b);
				}
			}
		}

		// 2: new country
		ArrayList<Country> visitedCountries = new ArrayList<Country>();
		for (Ground g : myGrounds) {
			if (!visitedCountries.contains(g.pCountry)) {
				visitedCountries.add(g.pCountry);
			}
		}
		// The first country visited never earns this badge. ccount == 1 means this ground is the
		// only one held in its country.
		if (visitedCountries.size() > 1) {
			Country c = m.ground.pCountry;
			int ccount = 0;
			for (Ground g : myGrounds) {
				if (g.pCountry == c) {
					ccount++;
				}
			}
			if (ccount == 1 && m.ground.visited == 1) {
				m.badgeCountries = visitedCountries.size();
				m.earnedBadge = true;
				didJustVisitNewCountry = true;
				storeMatchBadge(m.matchVisitDBID, 2, "" + m.badgeCountries);
				Badge b = new Badge(m.date);
				b.type = 2;
				b.data = m.badgeCountries;
				m.badges.add(b);
			}
		}

		// 1: ground anniversary visit
		if (rundtTall(m.ground.visited)) {
			didJustEarnGroundAnniversaryBadge = true;
			m.earnedBadge = true;
			m.badgeGroundAnniversaryVisits = m.ground.visited;
			storeMatchBadge(m.matchVisitDBID, 1, "" + m.ground.visited);
			Badge b = new Badge(m.date);
			b.type = 1;
			b.data =  m.ground.visited;
			m.badges.add(b);
		}

		// 3: new ground
		if (rundtTall(myGrounds.size())) {
			// This guard stops a revisit from earning the ground-count badge again while the count
			// is unchanged.
			if (m.ground.visited == 1) {
				didJustEarnGroundBadge = true;
				m.earnedBadge = true;
				m.badgeGrounds = myGrounds.size();
				storeMatchBadge(m.matchVisitDBID, 3, "" + myGrounds.size());
				Badge b = new Badge(m.date);
				b.type = 3;
				b.data = m.badgeGrounds;
				m.badges.add(b);
			}
		}

		// 4: x home matches at club
		if (rundtTall(htcount)) {
			didJustEarnClubBadgeHT = true;
			m.badgeHTMatches = htcount;
			m.earnedBadge = true;
			storeMatchBadge(m.matchVisitDBID, 4, "" + htcount);
			Badge b = new Badge(m.date);
			b.type = 4;
			b.data = htcount;
			m.badges.add(b);
		}

		// 5: x away matches at club
		if (rundtTall(atcount)) {
			didJustEarnClubBadgeAT = true;
			m.badgeATMatches = atcount;
			m.earnedBadge = true;
			storeMatchBadge(m.matchVisitDBID, 5, "" + atcount);
			Badge b = new Badge(m.date);
			b.type = 5;
			b.data = atcount;
			m.badges.add(b);
		}

		// 21: x match visits
		totalMatchBadgeVisits = 0;
		for (Ground g : myGrounds) {
			totalMatchBadgeVisits += g.visited;
		}
		if (rundtKampTall(totalMatchBadgeVisits)) {
			m.earnedBadge = true;
			m.badgeMatchVisits = totalMatchBadgeVisits;
			storeMatchBadge(m.matchVisitDBID, 21, "" + totalMatchBadgeVisits);
			Badge b = new Badge(m.date);
			b.type = 21;
			b.data = totalMatchBadgeVisits;
			m.badges.add(b);
		}

		// extra badge sent in the response
		if (newBadges.length() > 0) {
			m.earnedBadge = true;
			String[] nb = newBadges.split(",");
			String sType = nb[0];
			int btype = Integer.parseInt(sType);
			Badge b = new Badge(m.date);
			b.type = btype;
			b.header = nb[1];
			String cmp = nb[2];
			b.txt = localizeComp(cmp);
			b.data = 0L;
			b.icon = nb[3];
			m.badges.add(b);
		}
	}

	/**
	 * A failed request passes "error" to processBadgeResponse. A response without a body passes an
	 * empty string. Both timeouts are 60 seconds.
	 */
	private class UploadBadgeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://api.example/storebadge";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("matchVisitDBID", reqParams[2]));
				params.add(new BasicNameValuePair("badgeType", reqParams[3]));
				params.add(new BasicNameValuePair("badgeData", reqParams[4]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch(Exception e) {
				responseString = "error";
			}
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processBadgeResponse(result);
		}
	}

	private class UploadOldBadgeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... reqParams) {
			String responseString = "";
			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeOut = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://api.example/storeoldbadges";
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));
				params.add(new BasicNameValuePair("gSID", reqParams[1]));
				params.add(new BasicNameValuePair("oldbadges", reqParams[2]));
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				if (resEntity != null) {
					responseString = EntityUtils.toString(resEntity);
				}
			} catch(Exception e) {
				responseString = "error";
			}
			return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
			processOldBadgeResponse(result);
		}
	}


	/**
	 * Returns the first category with this type, or null when none matches.
	 */
	public Badge getBadgeCategoryForType(int t) {
		Badge b = null;
		for (Badge ba : badgeCategories) {
			if (ba.type == t) {
				b = ba;
				break;
			}
		}
		return b;
	}


	/**
	 * Sums visited grounds over leagues up to the first level-5 league, so c.leagues must be in
	 * ascending level order, as compareCompLevels sorts it.
	 */
	public int check92() {
		int n = 0;
		Country c = countries.get("2001");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.getGroundsVisited();
			}
		}
		return n;
	}

	public int check42() {
		int n = 0;
		Country c = countries.get("37008");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.getGroundsVisited();
			}
		}
		return n;
	}
	
	/**
	 * Same walk as check92, but it uses userGroundsVisited instead of getGroundsVisited().
	 */
	public int check92OtherUser() {
		int n = 0;
		Country c = countries.get("2001");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.userGroundsVisited;
			}
		}
		return n;
	}
	
	public int check42OtherUser() {
		int n = 0;
		Country c = countries.get("37008");
		for (League l : c.leagues) {
			if (l.level == 5) {
				break;
			} else {
				n += l.userGroundsVisited;
			}
		}
		return n;
	}


	protected class compareCompLevels implements Comparator<League> {
		@Override
		public int compare(League l1, League l2) {
			int i1 = l1.level;
			int i2 = l2.level;
			return i1>i2? 1 : i1<i2? -1 : 0;
		}
	}

	protected class compareCountryNames implements Comparator<Country> {
		@Override
		public int compare(Country c1, Country c2) {
			return c1.name.compareTo(c2.name);
		}
	}

	/**
	 * Sorts in descending order, so the farthest ground comes first.
	 */
	protected class compareGroundDistances implements Comparator<Ground> {
		@Override
		public int compare(Ground g1, Ground g2) {
			return g1.distance<g2.distance? 1 : g1.distance>g2.distance? -1 : 0;
		}
	}

	/**
	 * The largest capacity comes first.
	 */
	protected class compareCapacity implements Comparator<Ground> {
		@Override
		public int compare(Ground g1, Ground g2) {
			return g1.iCap<g2.iCap? 1 : g1.iCap>g2.iCap? -1 : 0;
		}
	}

	/**
	 * The most-seen clubs come first, and ties are ordered by name without regard to case.
	 */
	protected class compareTimesSeen implements Comparator<Club> {
		@Override
		public int compare(Club c1, Club c2) {
			int i1 = c1.timesSeen;
			int i2 = c2.timesSeen;
			return i1<i2? 1 : i1>i2? -1 : c1.name.compareToIgnoreCase(c2.name);
		}
	}

	/**
	 * Orders by date, then kickoff, then ascending home league level. If either home team has no
	 * league, equal date and kickoff compare as 0.
	 */
	protected class compareFixtures implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			int cd = m1.date.compareTo(m2.date);
			if (cd == 0) {
				cd = m1.kickoff.compareTo(m2.kickoff);
				if (cd == 0) {
					// fallback on league level
					if (m1.homeTeam.pLeague != null && m2.homeTeam.pLeague != null) {
						int i1 = m1.homeTeam.pLeague.level;
						int i2 = m2.homeTeam.pLeague.level;
						cd = i1>i2? 1 : i1<i2? -1 : 0;
					}
				}
			}
			return cd;
		}
	}

	/**
	 * On the same date, the nearer ground comes first.
	 */
	protected class compareNearbyFixtures implements Comparator<Match> {
		@Override
		public int compare(Match m1, Match m2) {
			int cd = m1.date.compareTo(m2.date);
			if (cd == 0) {
				double d1 = m1.ground.distance;
				double d2 = m2.ground.distance;
				cd = d1>d2? 1 : d1<d2? -1 : 0;
			}
			return cd;
		}
	}
}
