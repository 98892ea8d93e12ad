package com.valdemex.ghlib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import com.google.gson.stream.JsonReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load order matters: readCountry looks up nationalTeams, readLeague looks up countries, readClub
 * looks up countries and leagues, and readGround looks up countries and clubs with their leagues,
 * so each map must be filled before the next file is read.
 */
public class GroundhopperApplication extends Application {

	/**
	 * Compared case-insensitively with two-letter codes. It must be set before any loader runs.
	 */
	public String language;

	public HashMap<String, Country> countries;
	public HashMap<String, League> leagues;
	public HashMap<String, Club> clubs;
	public HashMap<String, Club> nationalTeams;
	public HashMap<String, Ground> grounds;
	/**
	 * Holds the accumulated single-club update entries, each ending in "@@".
	 */
	public String updateLeagues = "";
	/**
	 * Update entries with an index below this value are ignored.
	 */
	public int originalLeagueUpdateIndex = 240;

	protected Country readCountry(JsonReader reader) throws IOException {
		String shortName = null;
		String confed = null;
		String natKey = null;

		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("shortName"))
				shortName = reader.nextString();
			else if (name.equals("name"))
				reader.nextString();
			else if (name.equals("confed"))
				confed = reader.nextString();
			else if (name.equals("natkey"))
				natKey = reader.nextString();
			else
				reader.skipValue();
		}

		reader.endObject();

		// natKey must be present and numeric. The "n" prefix matches the keys used in
		// nationalTeams.
		int nk = Integer.parseInt(natKey);
		natKey = "n" + natKey;

		int iConfed = Integer.parseInt(confed);
		// The country takes its display name from the national team, so national teams must be
		// loaded first.
		Club nt = nationalTeams.get(natKey);
		String countryName = nt.name;

		Country co = new Country(countryName);
		co.confed = iConfed;
		co.shortName = shortName;
		co.natKey = nk;
		co.expandOtherGrounds = false;

		return co;
	}

	/**
	 * Reads in the national team file for the current language from the res/raw folder.
	 */
	protected void loadNationalTeamsGson() {
		try {
			InputStream is = null;
			// Any language without its own file falls back to the default national team file.
			if (language.equalsIgnoreCase("de"))
				is = getResources().openRawResource(R.raw.nationalteamsde);
			else if (language.equalsIgnoreCase("nb"))
				is = getResources().openRawResource(R.raw.nationalteamsno);
			else if (language.equalsIgnoreCase("nl"))
				is = getResources().openRawResource(R.raw.nationalteamsnl);
			else if (language.equalsIgnoreCase("it"))
				is = getResources().openRawResource(R.raw.nationalteamsit);
			else if (language.equalsIgnoreCase("sv"))
				is = getResources().openRawResource(R.raw.nationalteamssv);
			else if (language.equalsIgnoreCase("es"))
				is = getResources().openRawResource(R.raw.nationalteamses);
			else if (language.equalsIgnoreCase("da"))
				is = getResources().openRawResource(R.raw.nationalteamsda);
			else if (language.equalsIgnoreCase("pt"))
				is = getResources().openRawResource(R.raw.nationalteamspt);
			else if (language.equalsIgnoreCase("br"))
				is = getResources().openRawResource(R.raw.nationalteamsbr);
			else if (language.equalsIgnoreCase("fr"))
				is = getResources().openRawResource(R.raw.nationalteamsfr);
			else if (language.equalsIgnoreCase("ru"))
				is = getResources().openRawResource(R.raw.nationalteamsru);
			else
				is = getResources().openRawResource(R.raw.nationalteams);

			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String id = reader.nextName();
					String name = reader.nextString();

					Club c = new Club(name);
					c.nationalTeam = true;
					c.nk = Integer.parseInt(id);
					// National teams are stored under "n" plus the numeric id, while nk keeps the
					// plain number.
					id = "n" + id;
					c.dbID = id;

					nationalTeams.put(id, c);
				}
				reader.endObject();
			} catch (Exception e) {
				Log.v("grnd", e.toString());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
	}

	protected void loadClubsGson() {
		try {
			InputStream is = getResources().openRawResource(R.raw.jclub);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();

				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readClub(reader, dbid);
				}

				reader.endObject();
				// On success the method returns inside the try block. The finally block still
				// closes the reader.
				return;
			} catch (Exception e) {
				// A parse error stops reading, and clubs already put in the map stay there.
				Log.v("grnd", e.toString());
				Log.v("grnd", "Tryner på første");
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
			Log.v("grnd", "Tryner på andre");
		}
	}

	protected void readClub(JsonReader reader, String dbid) throws IOException {
		String countryID = null;
		String leagueID = null;
		String clubName = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				clubName = reader.nextString();
			else if (name.equals("leagueID"))
				leagueID = reader.nextString();
			else if (name.equals("years"))
				reader.nextString();
		}
		reader.endObject();

		// Names in the file escape the ampersand: "A &amp; B" becomes "A & B".
		clubName = clubName.replace("&amp;", "&").trim();
		Club c = new Club(clubName);
		c.dbID = dbid;
		// Both ids must resolve. The country is marked as having clubs, and the club is added to
		// its league.
		Country co = countries.get(countryID);
		League l = leagues.get(leagueID);

		c.pCountry = co;
		c.pCountry.hasClubs = true;
		c.pLeague = l;
		clubs.put(dbid, c);
		l.addClub(c);
	}

	protected void loadLeaguesGson() {
		try {
			InputStream is = getResources().openRawResource(R.raw.jleague);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readLeague(reader, dbid);
				}
				reader.endObject();

				return;
			} catch (Exception e) {
				Log.v("grnd", e.toString());
				Log.v("grnd", "Exception in loadLeaguesGson!");
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
	}

	protected void readLeague(JsonReader reader, String dbid) throws IOException {
		String countryID = null;
		String leagueName = null;
		String level = null;
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				leagueName = reader.nextString();
			else if (name.equals("level"))
				level = reader.nextString();
			else
				reader.skipValue();
		}
		reader.endObject();

		leagueName = leagueName.trim();
		League lg = new League(leagueName);
		lg.dbID = dbid;
		lg.level = Integer.parseInt(level);
		Country c = countries.get(countryID);

		lg.pCountry = c;
		c.addLeague(lg);
		leagues.put(dbid, lg);
		// Leagues above level 2 start collapsed.
		if (lg.level > 2)
			lg.expanded = false;
	}

	protected void loadGroundsGsonBatch() {
	}

	protected void loadGroundsGson() {
		
		try {
			InputStream is = getResources().openRawResource(R.raw.jstadium);
			JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				reader.beginObject();

				while (reader.hasNext()) {
					String dbid = reader.nextName();
					readGround(reader, dbid);
				}

				reader.endObject();
			} catch (Exception e) {
				Log.v("grnd", e.toString());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.v("grnd", e.getLocalizedMessage());
		}
		// The size is logged whether loading succeeded or failed partway.
		Log.v("grnd", "Alle stadioner innlest! " + grounds.size());
	}

	protected void readGround(JsonReader reader, String dbid) throws IOException {
		String countryID = null;
		String groundName = null;
		String wUrl = "";
		String cap = null;
		String sLat = null;
		String sLong = null;
		String alt1 = "";
		String alt2 = "";
		String alt3 = "";
		String addr = "";
		List<Long> codes = null;
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("countryID"))
				countryID = reader.nextString();
			else if (name.equals("name"))
				groundName = reader.nextString();
			else if (name.equals("url"))
				wUrl = reader.nextString();
			else if (name.equals("cap"))
				cap = reader.nextString();
			else if (name.equals("long")) {
				sLong = reader.nextString();
				// Coordinates may use a decimal comma, so "51,5" becomes "51.5" before
				// Double.parseDouble.
				sLong = sLong.replace(",", ".");
			} else if (name.equals("lat")) {
				sLat = reader.nextString();
				sLat = sLat.replace(",", ".");
			} else if (name.equals("alt3"))
				alt3 = reader.nextString();
			else if (name.equals("alt2"))
				alt2 = reader.nextString();
			else if (name.equals("alt1"))
				alt1 = reader.nextString();
			else if (name.equals("addr"))
				addr = reader.nextString();
			else if (name.equals("clubCode"))
				codes = readClubCodes(reader);
			else
				reader.skipValue();
		}
		reader.endObject();

		Boolean dem = false;
		// The flag is set before translation, which removes the English word. A name starting with
		// "emolished" at index 0 is not flagged.
		if (groundName.indexOf("emolished") > 0)
			dem = true;

		// Translate "Demolished" in the ground name; the flag keeps it sortable
		if (language.equalsIgnoreCase("de"))
			groundName = groundName.replace("Demolished", "Abgerissen");
		if (language.equalsIgnoreCase("nb"))
			groundName = groundName.replace("Demolished", "Revet");
		if (language.equalsIgnoreCase("da"))
			groundName = groundName.replace("Demolished", "Nedrevet");
		if (language.equalsIgnoreCase("nl"))
			groundName = groundName.replace("Demolished", "Gesloopt");
		if (language.equalsIgnoreCase("it"))
			groundName = groundName.replace("Demolished", "Demolito");
		if (language.equalsIgnoreCase("sv"))
			groundName = groundName.replace("Demolished", "Riven");
		if (language.equalsIgnoreCase("es"))
			groundName = groundName.replace("Demolished", "Demolido");
		if (language.equalsIgnoreCase("fr"))
			groundName = groundName.replace("Demolished", "Détruit");
		if (language.equalsIgnoreCase("ru"))
			groundName = groundName.replace("Demolished", "Закрыт");
		if (language.equalsIgnoreCase("br"))
			groundName = groundName.replace("Demolished", "Demolido");
		if (language.equalsIgnoreCase("pt"))
			groundName = groundName.replace("Demolished", "Demolido");

		groundName = groundName.replace("&amp;", "&").trim();
		Ground g = new Ground(groundName);
		g.demolished = dem;

		Country co = countries.get(countryID);

		g.pCountry = co;
		g.dbID = dbid;
		g.latitude = Double.parseDouble(sLat);
		g.longitude = Double.parseDouble(sLong);
		g.address = addr;
		g.capacity = cap;
		g.wikipediaURL = wUrl;
		g.altName1 = alt1;
		g.altName2 = alt2;
		g.altName3 = alt3;
		g.setICap();

		Boolean otherCountry = false;
		Boolean alreadyAdded = false;

		// Each club code must resolve to a loaded club with a league. The club's ground is set to
		// this one, and the ground is added to that league.
		if (codes.size() != 0) {

			for (int i = 0; i < codes.size(); i++) {

				long clubID = codes.get(i);

				String sid = Long.toString(clubID);
				Club cl = clubs.get(sid);
				g.addClub(cl);
				cl.pGround = g;
				League l = cl.pLeague;
				l.addGround(g);
				// A ground goes on its country's other-grounds list only when every club using it
				// plays in another country's league. For example, a ground in country A used only
				// by a club in a league of country B is listed under A, but one extra club from an
				// A league keeps it off.
				if (l.pCountry != g.pCountry)
					otherCountry = true;
				else
					alreadyAdded = true;
			}
			g.other = false;
			if (otherCountry && !alreadyAdded)
				g.pCountry.addOtherGround(g);
		} else {
			// These grounds have no set club
			g.other = true;
			co.addOtherGround(g);
		}
		grounds.put(dbid, g);
	}

	/**
	 * Reads a JSON array of integers, for example [70625, 70626]. An empty array gives an empty
	 * list.
	 */
	protected List<Long> readClubCodes(JsonReader reader) throws IOException {
		List<Long> codes = new ArrayList<Long>();
		reader.beginArray();
		while (reader.hasNext()) {
			codes.add(reader.nextLong());
		}
		reader.endArray();
		return codes;
	}

	protected void loadGrounds() {
		try {
			InputStream is = getResources().openRawResource(R.raw.jstadium);
			// The whole resource is read into memory at once, and the text is parsed with org.json
			// instead of streaming.
			byte[] buffer = new byte[is.available()];
			while (is.read(buffer) != -1)
				;

			String jsontext = new String(buffer);
			JSONObject jso = new JSONObject(jsontext);
			Iterator<?> keys = jso.keys();

			while (keys.hasNext()) {
				String id = (String) keys.next();
				String valueString = jso.getString(id);

				JSONObject vo = new JSONObject(valueString);
				
				String cid = vo.getString("countryID");
				String name = vo.getString("name");

				Boolean dem = false;
				if (name.indexOf("emolished") > 0)
					dem = true;

				// Translate "Demolished" in the ground name; the flag keeps it sortable
				if (language.equalsIgnoreCase("de"))
					name = name.replace("Demolished", "Abgerissen");
				if (language.equalsIgnoreCase("nb"))
					name = name.replace("Demolished", "Revet");
				if (language.equalsIgnoreCase("da"))
					name = name.replace("Demolished", "Nedrevet");
				if (language.equalsIgnoreCase("nl"))
					name = name.replace("Demolished", "Gesloopt");
				if (language.equalsIgnoreCase("it"))
					name = name.replace("Demolished", "Demolito");
				if (language.equalsIgnoreCase("sv"))
					name = name.replace("Demolished", "Riven");
				if (language.equalsIgnoreCase("es"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("fr"))
					name = name.replace("Demolished", "Détruit");
				if (language.equalsIgnoreCase("ru"))
					name = name.replace("Demolished", "Закрыт");
				if (language.equalsIgnoreCase("br"))
					name = name.replace("Demolished", "Demolido");
				if (language.equalsIgnoreCase("pt"))
					name = name.replace("Demolished", "Demolido");

				name = name.replace("&amp;", "&");
				Ground g = new Ground(name);
				g.demolished = dem;
				g.dbID = id;

				Country co = countries.get(cid);

				g.pCountry = co;
				g.latitude = Double.parseDouble(vo.getString("lat"));
				g.longitude = Double.parseDouble(vo.getString("long"));
				g.address = vo.getString("addr");
				g.capacity = vo.getString("cap");
				g.wikipediaURL = vo.getString("url");
				g.altName1 = vo.getString("alt1");
				g.altName2 = vo.getString("alt2");
				g.altName3 = vo.getString("alt3");
				g.setICap();
				JSONArray clubCodes = vo.getJSONArray("clubCode");

				Boolean otherCountry = false;
				Boolean alreadyAdded = false;

				if (clubCodes.length() != 0) {

					for (int i = 0; i < clubCodes.length(); i++) {

						long clubID = clubCodes.getLong(i);

						String sid = Long.toString(clubID);
						Club cl = clubs.get(sid);
						g.addClub(cl);
						cl.pGround = g;
						League l = cl.pLeague;
						l.addGround(g);
						if (l.pCountry != g.pCountry)
							otherCountry = true;
						else
							alreadyAdded = true;
					}
					g.other = false;
					if (otherCountry && !alreadyAdded)
						g.pCountry.addOtherGround(g);
				} else {
					// These grounds have no set club
					g.other = true;
					co.addOtherGround(g);
				}
				grounds.put(id, g);

			}
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * Parses the string from an update file request.
	 * 
	 * Updates to leagues and clubs are strings separated by "@@". Structure: index-number,leagueID,clubID|clubName|countryID%...
	 * A leagueID of 0 holds a single club: index-number,0,clubID|clubName|countryID|leagueID
	 * 
	 * @param sUpd
	 *            the string containing updates as received from the server
	 * @param fromServer
	 *            used to indicate whether the string comes from a server request or from local saved updates.
	 */
	public void processLeagueUpdates(String sUpd, Boolean fromServer) {

		Log.v("grnd", "processLeagueUpdates...");
		Log.v("grnd", "fromServer: " + fromServer);
		Log.v("grnd", "got: " + sUpd);

		String newUpdateString = "";
		int acount = 0;

		int newUpdateIndex = 0;

		if (sUpd == null)
			return;
		if (sUpd.length() == 0)
			return;
		String[] spl = sUpd.split("@@");

		for (String s : spl) {
			if (s.length() == 0)
				continue;
			String[] lspl = s.split(",");

			String sIX = lspl[0];
			// The first comma field must be an integer, or parsing throws and the rest of the
			// string is not processed.
			int ix = Integer.parseInt(sIX);
			// The stored index is the highest index seen, including entries skipped just below for
			// being older than originalLeagueUpdateIndex.
			if (ix > newUpdateIndex)
				newUpdateIndex = ix;
			if (ix < originalLeagueUpdateIndex)
				continue;

			String leagueID = lspl[1];
			// A league id of 0 marks a single-club entry, and lspl[2] then holds one club.
			if (Long.parseLong(leagueID) == 0) {
				// Single club update
				String sc = lspl[2];
				// "70625|SpVgg Unterhaching|10000352"
				String[] scspl = sc.split("\\|");
				// Four pipe-separated fields are read here: club id, name, country id and league
				// id.
				String cid = scspl[0];
				String name = scspl[1];
				String sCountryID = scspl[2];
				String sLeagueID = scspl[3];

				Country country = countries.get(sCountryID);
				League league = leagues.get(sLeagueID);

				if (country != null && league != null) {

					// Only entries whose country and league both exist are kept for saving; the
					// others are dropped here and are not replayed later.
					newUpdateString += s + "@@";
					Club c = clubs.get(cid);
					if (c != null) {
						c.name = name;
						if (league != c.pLeague)
							updateClubLeague(c, league);
					} else {
						Club c1 = new Club(name);
						c1.dbID = cid;
						c1.pCountry = country;
						c1.pLeague = league;
						league.addClub(c1);
						clubs.put(cid, c1);
					}
				}
			} else {
				League lg = leagues.get(leagueID);

				if (lg != null) {
					Log.v("grnd", "Oppdatert liga: " + lg.name);

					League noLeague = null;
					// Clubs dropped from the listing move to the country's league with level 99.
					for (League l : lg.pCountry.leagues) {
						if (l.level == 99) {
							noLeague = l;
							break;
						}
					}

					ArrayList<Club> newClubs = new ArrayList<Club>();
					ArrayList<Club> oldClubs = new ArrayList<Club>();

					// Make a list of old clubs
					for (Club c : lg.clubs)
						oldClubs.add(c);

					String sClubs = lspl[2];
					String[] cspl = sClubs.split("%");

					for (String sc : cspl) {
						if (sc.length() == 0)
							continue;
						String[] cinfo = sc.split("\\|");
						String cid = cinfo[0];
						Club c = clubs.get(cid);
						if (c != null) {

							newClubs.add(c);

							League oldLeague = c.pLeague;
							if (oldLeague != lg) {
								// A full league listing is not saved itself. Each move it causes
								// is saved as a single-club entry, for example
								// "245,0,70625|Name|10000352|123@@", so replaying saved updates
								// repeats only the moves.
								updateClubLeague(c, lg);

								// Transfer club by an update string
								String us = sIX + ",0," + cid + "|" + c.name
										+ "|" + c.pCountry.dbID + "|"
										+ lg.dbID + "@@";
								newUpdateString += us;
							}
						} else {
							// Entirely new club
							String name = cinfo[1];
							Club c1 = new Club(name);
							c1.dbID = cid;
							c1.pLeague = lg;
							// A third field gives the club's country. Without it, the club takes
							// the league's country.
							if (cinfo.length == 3) {
								String sCountryID = cinfo[2];
								Country cn = countries.get(sCountryID);
								c1.pCountry = cn;
							} else
								c1.pCountry = lg.pCountry;

							lg.addClub(c1);
							clubs.put(cid, c1);

							// Add using an update string
							String us = sIX + ",0," + cid + "|" + c1.name + "|"
									+ c1.pCountry.dbID + "|" + lg.dbID + "@@";
							newUpdateString += us;
						}
					}

					// Handle clubs that have been removed
					for (Club c : oldClubs) {
						if (!newClubs.contains(c)) {

							updateClubLeague(c, noLeague);

							// Transfer club to the No league by an update string
							String us = sIX + ",0," + c.dbID + "|" + c.name
									+ "|" + c.pCountry.dbID + "|"
									+ noLeague.dbID + "@@";
							newUpdateString += us;

						}
					}
				}
			}
		}

		if (acount > 0)
			saveMyActivities();

		String sIndex = "" + newUpdateIndex;
		// commit writes synchronously, so the new index is stored before the update string is
		// saved.
		SharedPreferences settings = getSharedPreferences("GroundhopperPrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentLeagueUpdateIndex", sIndex);
		editor.commit();

		// Updates from the server are appended; locally saved updates replace the string
		if (fromServer)
			updateLeagues += newUpdateString;
		else
			updateLeagues = newUpdateString;

		saveUpdatedLeagues();
	}

}
