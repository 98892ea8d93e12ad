package com.valdemex.ghlib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroundhopperApplication extends Application {

	// Active countries and their leagues
	public HashMap<String, Country> countries;

	// All the clubs
	public HashMap<String, Club> clubs;

	// Clubs added by users
	public HashMap<String, Club> addedClubs;

	// Highest index among the ids of clubs added by users
	private int highestACIndex;

	// All the grounds
	public HashMap<String, Ground> grounds;

	// Grounds of the user
	public ArrayList<Ground> myGrounds;

	// Grounds, from all countries and leagues, that have been updated
	public ArrayList<Ground> updateGrounds;

	// Friends
	public ArrayList<Friend> myFriends;

	// The filename of the ground update file
	protected String updateGroundsFileName;

	// The filename for the my friends file, i.e. stored ids of friends
	protected String myFriendsFileName;

	protected String myActivitiesFileName;

	// The current update index on the server
	public int currentUpdateIndex;

	public ArrayList<Aktivitet> myActivities;
	public int newActivities = 0;

	public Boolean haveNewGrounds = false;

	public String language;

	public Boolean showWelcome;

	public String updateLeagues = "";

	/**
	 * Moves a club to league l, also moving its ground. The ground is handled before c.pLeague is
	 * reassigned because it is removed from the old league.
	 */
	private void updateClubLeague(Club c, League l) {
		if (c != null && l != null && c.pLeague != l) {
			// Special case for country 1587042: a club moving to a level 5
			// league from a higher one is added without leaving its league
			if (l.pCountry.dbID.equalsIgnoreCase("1587042") && l.level == 5
					&& c.pLeague.level < 5) {

				l.addClub(c);
				l.addGround(c.pGround);

			} else {
				Boolean safeToRemoveGround;
				Ground g = c.pGround;
				if (g != null) {
					// Remove ground from the old league unless another club
					// on it already plays in the new league
					safeToRemoveGround = true;
					// A shared ground stays in the old league if any other club on it already
					// plays in the new league.
					if (g.clubs.size() > 1) {
						for (Club oc : g.clubs) {
							if (oc != c) {
								if (oc.pLeague == l) {
									safeToRemoveGround = false;
								}
							}
						}
					}

					if (safeToRemoveGround) {
						c.pLeague.grounds.remove(g);
					}
					l.addGround(g);
				}

				c.pLeague.clubs.remove(c);
				c.pLeague = l;
				l.addClub(c);
			}
		}
	}

	/**
	 * Applies a JSON object of ground id to ground JSON text. Entries whose country is not loaded
	 * are skipped and not counted. Any exception stops the remaining entries, but grounds already
	 * applied still count toward the update index below.
	 */
	public void processGroundUpdates(String s, Boolean fromServer) {

		if (s == null) {
			return;
		}

		if (s.length() == 0) {
			return;
		}
		int newGroundCount = 0;
		int count = 0;
		int newgroundactivitiesadded;
		newgroundactivitiesadded = 0;
		Boolean isDemolished = false;
		try {
			JSONObject jso = new JSONObject(s);

			Iterator<?> keys = jso.keys();

			while (keys.hasNext()) {

				isDemolished = false;
				String id = (String) keys.next();

				String valueString = jso.getString(id);

				JSONObject vo = new JSONObject(valueString);
				String cid = vo.getString("countryID");

				String name = vo.getString("name");
				name = name.replace("&amp;", "&");

				// Detection must run before the translations below, because a translated name no
				// longer contains "emolished". The match must start after the first character.
				int isD = name.indexOf("emolished");
				if (isD > 0) {
					isDemolished = true;
				}
				// Requires language to be set; a null language throws here and ends the whole
				// update.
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

				Country co = countries.get(cid);
				if (co != null) {

					Ground g = grounds.get(id);
					Boolean groundAlreadyExists = false;
					if (g != null) {
						groundAlreadyExists = true;
					}

					// An existing ground is unlinked from its clubs' leagues and clubs, then
					// relinked from clubCode below, so a changed club list leaves no stale league
					// entries.
					if (groundAlreadyExists) {
						g.name = name;

						// Remove ground from leagues, will be recalculated
						Iterator<Club> ci = g.clubs.iterator();
						while (ci.hasNext()) {
							Club c = ci.next();
							League l = c.pLeague;
							l.grounds.remove(g);
						}
						g.removeClubs();

					} else {
						String sid = id;
						g = new Ground(name);
						g.dbID = sid;
						g.pCountry = co;
						newGroundCount++;
					}

					g.latitude = Double.parseDouble(vo.getString("lat"));
					g.longitude = Double.parseDouble(vo.getString("long"));
					g.address = vo.getString("addr");
					g.capacity = vo.getString("cap");
					g.wikipediaURL = vo.getString("url");
					g.altName1 = vo.getString("alt1");
					g.altName2 = vo.getString("alt2");
					g.altName3 = vo.getString("alt3");

					g.demolished = isDemolished;

					g.setICap();

					// Connect to clubs but only if code field has one or more
					// club codes, else it is area or "other"
					JSONArray clubCodes = vo.getJSONArray("clubCode");

					// A ground with clubs may have been an "other" ground before, so it leaves
					// that list before being linked.
					if (clubCodes.length() != 0) {
						// This added ground could be country "other", needs to
						// be removed
						co.removeFromOtherGrounds(g);

						for (int i = 0; i < clubCodes.length(); i++) {
							String sid = Long.toString(clubCodes.getLong(i));
							Club cl = clubs.get(sid);
							if (cl != null) {
								g.addClub(cl);
								cl.pGround = g;
								League l = cl.pLeague;
								if (l != null) {
									l.addGround(g);
								}
							}
						}

						g.other = false;

					} else {
						g.other = true;
						co.addOtherGround(g);
					}

					if (!groundAlreadyExists) {
						grounds.put(id, g);

						// At most 10 new-ground activities are created per call, however many
						// grounds are new. File reloads create none.
						if (fromServer && newgroundactivitiesadded < 10) {
							// Add activity for the new ground
							Aktivitet act = new Aktivitet(1);
							act.date = new Date();
							act.actGround = g;

							myActivities.add(act);

							newActivities++;
							newgroundactivitiesadded++;
						}

					}

					// Keeps a single entry per ground and moves it to the end of the list.
					if (updateGrounds.contains(g)) {
						updateGrounds.remove(g);
					}
					updateGrounds.add(g);

					// The saved update file has no "newimg" field (see formatGJSON), so it is read
					// only for server data. A value of 1 deletes the cached image so it is fetched
					// again.
					if (fromServer) {
						String r = vo.getString("newimg");
						Log.v("grnd", "newimg = " + r);
						if (r.length() > 0) {
							int ir = Integer.parseInt(r);
							if (ir == 1) {
								deleteGroundImage(g.dbID);
							}

						}
					}

					count++;
				}

			}
		} catch (Exception je) {
			Log.v("grnd", "Exception in processGroundUpdates!");
			Log.v("grnd", je.getMessage());
		}
		// Only server data advances the index, by the number of grounds applied: an index of 40
		// with 3 grounds gives 43. Reloads from file change nothing here and do not rewrite the
		// files they came from.
		if (fromServer && count > 0) {
			currentUpdateIndex = currentUpdateIndex + count;
			if (newGroundCount > 0) {
				haveNewGrounds = true;
			}

			SharedPreferences settings = getSharedPreferences(
					"GroundhopperPrefsFile", 0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("currentUpdateIndex", (new StringBuilder())
						.append(currentUpdateIndex).toString());

				editor.commit();
			}

			// Save updated grounds and activities
			saveUpdateGrounds();
			saveMyActivities();
		}

	}

	protected void deleteGroundImage(String gid) {
		FileCache fc = new FileCache(this);
		String fileName = (new StringBuilder()).append(gid).append(".jpg")
				.toString();
		fc.deleteFile(fileName);
	}

	protected void loadUpdatedLeagues() {
		FileInputStream fis = null;
		try {
			fis = openFileInput("updateLeagues.txt");
		} catch (Exception je) {
			Log.v("grnd", "Exception when opening league update file!");
			Log.v("grnd", je.getMessage());

		}

		// If opening failed, fis is null and the exception is caught and logged here. The whole
		// file is read in one buffer sized by available().
		try {
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String updateString = new String(buffer);
			Log.v("grnd", updateString);
			processLeagueUpdates(updateString, false);
		} catch (Exception je) {
			Log.v("grnd", "Exception when reading league updates from file!");
			Log.v("grnd", je.toString());
		}
	}

	public void saveUpdatedLeagues() {
		try {
			FileOutputStream fos = openFileOutput("updateLeagues.txt", 0);
			fos.write(updateLeagues.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", "Exception when writing updateLeagues to file!");
			Log.v("grnd", e.getMessage());

		}
	}

	protected void loadUpdatedGrounds() {
		FileInputStream fis = null;
		try {
			fis = openFileInput(updateGroundsFileName);
		} catch (Exception je) {
			Log.v("grnd", "Exception when opening update file!");
			Log.v("grnd", je.getMessage());

		}
		try {
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			processGroundUpdates(jsontext, false);
		} catch (Exception je) {
			Log.v("grnd", "Exception when reading ground updates from file!");
			Log.v("grnd", je.toString());
		}
	}

	/**
	 * Builds the ground JSON in the shape processGroundUpdates reads. Club dbIDs must parse as
	 * long; otherwise the exception makes this return "".
	 */
	private String formatGJSON(Ground g) {
		String ggs = "";
		try {
			JSONObject gJson = new JSONObject();

			gJson.put("countryID", g.pCountry.dbID);
			gJson.put("name", g.name);
			JSONArray jsa = new JSONArray();

			Iterator<Club> i = g.clubs.iterator();
			while (i.hasNext()) {
				Club c = i.next();
				jsa.put(Long.parseLong(c.dbID));
			}

			gJson.put("clubCode", jsa);
			gJson.put("lat", "" + g.latitude);
			gJson.put("long", "" + g.longitude);
			gJson.put("addr", g.address);
			gJson.put("cap", g.capacity);
			gJson.put("url", g.wikipediaURL);
			gJson.put("alt1", g.altName1);
			gJson.put("alt2", g.altName2);
			gJson.put("alt3", g.altName3);

			ggs = gJson.toString();
		} catch (Exception je) {
			Log.v("grnd", "Exception in formatGJSON");
			Log.v("grnd", je.toString());
		}

		return ggs;
	}

	public Boolean saveUpdateGrounds() {

		JSONObject ug = new JSONObject();

		Iterator<Ground> ugi = updateGrounds.iterator();

		while (ugi.hasNext()) {
			Ground g = ugi.next();
			try {
				// Each value is the ground's JSON as a string, matching the getString plus new
				// JSONObject parse in processGroundUpdates.
				ug.put(g.dbID, formatGJSON(g));

			} catch (Exception je) {
				Log.v("grnd", "Exception in saveUpdateGrounds!");
				Log.v("grnd", je.getMessage());
				return false;
			}

		}

		String ugs = "";
		try {
			ugs = ug.toString();
		} catch (Exception je) {
			Log.v("grnd", "Exception in ugs.toString!");
			Log.v("grnd", je.getMessage());
			return false;
		}

		try {
			FileOutputStream fos = openFileOutput(updateGroundsFileName, 0);
			fos.write(ugs.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", "Exception when writing updateGrounds to file!");
			Log.v("grnd", e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Exact, case-sensitive name match; null if no country matches.
	 */
	public Country findCountryByName(String s) {
		Country c;
		Iterator<String> cid = countries.keySet().iterator();
		while (cid.hasNext()) {
			c = countries.get(cid.next());
			if (c.name.equals(s)) {
				return c;
			}
		}
		return null;
	}

	public void showMsg(String s) {
	}

	/**
	 * Each friend is stored under its position as a list. loadFriends reads it back as text of the
	 * form "[a, b, ...]" and splits on commas, so no field may contain a comma. The order is DBID,
	 * first name, last name, email, uid, facebookID, loadedGrounds flag, latestDBEntry,
	 * needsUpdate flag.
	 */
	public Boolean saveMyFriends() {
		JSONObject mf = new JSONObject();

		try {
			int fc = 0;
			Iterator<Friend> fi = myFriends.iterator();
			while (fi.hasNext()) {
				Friend f = fi.next();
				String key = (new StringBuilder()).append(fc++).toString();
				ArrayList<String> values = new ArrayList<String>();
				values.add(f.DBID);
				values.add(f.firstName);
				values.add(f.lastName);
				values.add(f.emailAddress);
				values.add(f.uid);
				values.add(f.facebookID);

				if (f.loadedGrounds) {
					values.add("1");
				} else {
					values.add("0");

				}
				values.add(f.latestDBEntry);

				if (f.needsUpdate) {
					values.add("1");
				} else {
					values.add("0");
				}

				mf.put(key, values);
			}

			String mfs = mf.toString();
			FileOutputStream fos = openFileOutput(myFriendsFileName, 0);
			fos.write(mfs.getBytes());
			fos.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private Boolean loadFriends() {
		Log.v("grnd", "Loading friends...");
		try {
			FileInputStream fis = openFileInput(myFriendsFileName);
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject jfo = new JSONObject(jsontext);

			Iterator<?> n = jfo.keys();
			while (n.hasNext()) {
				String nc = (String) n.next();
				String js = jfo.getString(nc);
				js = js.substring(1, js.length() - 1);
				js = js.replace(", ", ",");
				String[] jsa = js.split(",");

				Friend f = new Friend(jsa[0]);
				f.firstName = jsa[1];
				f.lastName = jsa[2];
				f.emailAddress = jsa[3];
				f.uid = jsa[4];
				f.facebookID = jsa[5];

				if (Integer.parseInt(jsa[6]) == 1) {
					f.loadedGrounds = true;
				} else {
					f.loadedGrounds = false;
				}

				f.latestDBEntry = jsa[7];
				if (Integer.parseInt(jsa[8]) == 1) {
					f.needsUpdate = true;
				} else {
					f.needsUpdate = false;
				}

				// Friends already in memory with the same DBID, compared ignoring case, are not
				// added twice.
				Boolean alreadyThere = false;
				Iterator<Friend> fi = myFriends.iterator();
				while (fi.hasNext()) {
					Friend of = fi.next();
					if (of.DBID.equalsIgnoreCase(f.DBID)) {
						alreadyThere = true;
					}
				}

				if (!alreadyThere) {
					myFriends.add(f);
				}

			}

		} catch (Exception e) {
			// A malformed entry stops loading; friends parsed before it stay in the list.
			return false;
		}
		Log.v("grnd", "LOADED MY FRIENDS!");
		Log.v("grnd", "There are " + myFriends.size()
				+ " friends stored locally!");

		return true;
	}

	public Boolean saveAddedClubs() {
		JSONObject mf = new JSONObject();

		try {
			Iterator<String> cids = addedClubs.keySet().iterator();
			String key;
			while (cids.hasNext()) {
				key = cids.next();
				mf.put(key, addedClubs.get(key).name);
			}

			String mfs = mf.toString();
			FileOutputStream fos = openFileOutput("addedClubs.json", 0);
			fos.write(mfs.getBytes());
			fos.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private Boolean loadAddedClubs() {
		try {
			FileInputStream fis = openFileInput("addedClubs.json");
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject jfo = new JSONObject(jsontext);

			Iterator<?> n = jfo.keys();
			while (n.hasNext()) {
				String cid = (String) n.next();
				String name = (String) jfo.get(cid);
				name = name.replace("&amp;", "&");
				Club c = new Club(name);
				c.dbID = cid;
				c.addedByUser = true;
				addedClubs.put(cid, c);

				// Index is the part before the first '|', without its first
				// character
				String aID = cid.split("\\|")[0].substring(1);
				int ai = Integer.parseInt(aID);
				if (ai > highestACIndex) {
					highestACIndex = ai;
				}

			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public Boolean saveMyActivities() {
		JSONObject aos = new JSONObject();
		String sos;
		try {
			int ac = 0;

			Iterator<Aktivitet> ai = myActivities.iterator();
			Aktivitet a;
			String sKey, vDate;
			while (ai.hasNext()) {
				a = ai.next();
				sKey = (new StringBuilder()).append(ac++).toString();
				ArrayList<String> values = new ArrayList<String>();

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(a.date);
				vDate = "" + calendar.getTimeInMillis();
				values.add(vDate);
				values.add("" + a.type);
				if (a.type == 1) {
					values.add(a.actGround.dbID);
				} else if (a.type == 0) {
					values.add(a.actFriend.DBID);
					values.add(a.actText);
					if (a.newGround) {
						values.add("1");
					} else {
						values.add("0");
					}

					if (a.actGround != null) {
						values.add(a.actGround.dbID);
					}

				} else if (a.type == 2) {
					// Alerts are not connected to ground or friend
					values.add(a.actText);
					values.add("" + a.code);
					values.add(a.countryID);
				} else {
					values.add(a.actFriend.DBID);
				}

				aos.put(sKey, values);
			}

			// Any failure while building returns false before the file is opened, leaving the
			// stored file as it was.
			sos = aos.toString();
		} catch (Exception e) {
			return false;
		}
		try {
			FileOutputStream fos = openFileOutput(myActivitiesFileName, 0);
			fos.write(sos.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.v("grnd", e.getMessage());
			return false;
		}
		return true;
	}

	private Boolean loadMyActivities() {
		Log.v("grnd", "Loading activities from file...");

		ArrayList<String> dupacts = new ArrayList<String>();

		try {
			FileInputStream fis = openFileInput(myActivitiesFileName);
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			while (fis.read(buffer) != -1)
				;
			String jsontext = new String(buffer);
			JSONObject aso = new JSONObject(jsontext);

			Iterator<?> n = aso.keys();
			while (n.hasNext()) {

				Boolean skipActivity = false;

				String nc = (String) n.next();
				String js = aso.getString(nc);
				js = js.substring(1, js.length() - 1);
				js = js.replace(", ", ",");
				String[] jsa = js.split(",");
				String dValue, fValue;

				dValue = jsa[0];
				long lDate = Long.parseLong(dValue);
				Date d = new Date(lDate);
				Calendar calendar = Calendar.getInstance();
				// The cutoff is seven days before now; older entries are dropped.
				calendar.add(Calendar.DAY_OF_YEAR, -7);
				Date day30 = calendar.getTime();

				// Skip activities older than seven days
				if (!d.before(day30)) {
					int t = Integer.parseInt(jsa[1]);
					Aktivitet act = new Aktivitet(t);
					act.date = d;

					if (act.type == 1) {
						String gid = jsa[2];
						Ground g = grounds.get(gid);
						if (g != null) {
							act.actGround = g;
						}

					}

					if (act.type == 0) {
						fValue = jsa[2];
						act.actFriend = this.getFriendByDBID(fValue);
						act.actText = jsa[3];
						// Stored text keeps the "*at*" placeholder, which is replaced with the
						// localized word on load.
						String s = act.actText.replace("*at*",
								(String) getResources().getText(R.string.at));
						act.actText = s;

						int ng = Integer.parseInt(jsa[4]);
						if (ng == 1) {
							act.newGround = true;
						}

						// A sixth field exists only when the activity had a ground.
						if (jsa.length == 6) {
							// has actground
							String gid = jsa[5];
							Ground g = grounds.get(gid);
							if (g != null) {
								act.actGround = g;
							}
						}
					}

					if (act.type == 2) {
						act.actText = jsa[2];
						String sCode = jsa[3];
						act.code = Integer.parseInt(sCode);
						if (jsa.length == 5) {
							String cid = jsa[4];
							act.countryID = cid;
						}

						// Alerts with the same text and code are loaded only once.
						String das = act.actText + ":" + sCode;
						if (dupacts.indexOf(das) > -1) {
							skipActivity = true;
						} else {
							dupacts.add(das);
						}

					}

					if (!skipActivity) {
						myActivities.add(act);
					}

				}

			}

		} catch (Exception e) {

			Log.v("grnd", e.getMessage());
			return false;
		}
		Log.v("grnd", "Loaded " + myActivities.size()
				+ " activities from file!");

		// Rewrites the file so dropped old and duplicate activities are removed from it.
		saveMyActivities();

		return true;
	}

	public void addToMyGrounds(Ground g) {
		myGrounds.add(g);
		// Having any ground turns the welcome display off.
		showWelcome = false;
	}

	public void removeFromMyGrounds(Ground g) {
		myGrounds.remove(g);
	}

	/**
	 * Returns "" if hashing fails.
	 */
	public String sha1(String phrase) {
		String sha1 = "";

		try {
			sha1 = AeSimpleSHA1.SHA1(phrase);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return sha1;
	}

	public String dateAsString(Date d) {
		DateFormat df = DateFormat.getDateInstance();
		String s = df.format(d);
		return s;
	}

	/**
	 * Month and day are zero-padded to two digits, so month 3, day 5 gives "0305".
	 */
	public String dateAsDBString(Date d) {
		// Creates String of format yyyymmdd to be stored in DB
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(d);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String sYear = "" + year;
		String sMonth = "" + month;
		if (month < 10) {
			sMonth = "0" + month;
		}
		String sDay = "" + day;
		if (day < 10) {
			sDay = "0" + day;
		}

		String s = sYear + sMonth + sDay;

		return s;
	}

	/**
	 * Inverse of dateAsDBString; 1 is subtracted because Calendar months start at 0. The result is
	 * local midnight of that day.
	 */
	public Long dbStringAsMS(String s) {
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(4, 6)) - 1;
		int day = Integer.parseInt(s.substring(6));
		Calendar calendar = new GregorianCalendar(year, month, day);
		return calendar.getTimeInMillis();
	}

}
