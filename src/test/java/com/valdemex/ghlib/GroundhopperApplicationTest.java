/*
 * Checks how GroundhopperApplication starts under Robolectric: doInit with its update indexes, the
 * stored user, clubs, friends and activities, the ground and league loaders, and the
 * provisional-match list kept in preferences. setUp gives each test the application with language
 * "en" and its PREFS preferences. Tests then seed preferences or private files before doInit where
 * their case needs it, and afterwards read the application's fields or preferences.
 */
package com.valdemex.ghlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.stream.JsonReader;

import java.io.FileOutputStream;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of doInit and its loaders that the app's start rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroundhopperApplicationTest {

	private GroundhopperApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		// doInit and readGround pick translated texts by the language in force when they run, so
		// tests that need German set "de" before the call concerned.
		app.language = "en";
		prefs = app.getSharedPreferences(GroundhopperApplication.PREFS, 0);
	}

	@Test
	public void updateIndexesStartAtTheBundledOnesAndFlagNewGrounds() {
		app.doInit();
		// With nothing stored, doInit takes the bundled indexes, writes both to preferences as
		// strings, and is expected to flag new grounds.
		assertEquals(app.originalUpdateIndex, app.currentUpdateIndex);
		assertEquals("" + app.originalUpdateIndex, prefs.getString("currentUpdateIndex", ""));
		assertEquals("" + app.originalLeagueUpdateIndex, prefs.getString("currentLeagueUpdateIndex", ""));
		assertTrue(app.haveNewGrounds);
	}

	@Test
	public void aStoredHigherUpdateIndexIsKept() {
		// A stored index of "20000" is kept over the bundled one, and with it haveNewGrounds stays
		// false.
		prefs.edit().putString("currentUpdateIndex", "20000").commit();
		app.doInit();
		assertEquals(20000, app.currentUpdateIndex);
		assertFalse(app.haveNewGrounds);
	}

	@Test
	public void storedUserAndClubsAreResolved() {
		// myclubs is a comma-separated id list: "999999999" names no club, and "n64" appears
		// twice.
		prefs.edit().putString("gUserUID", "hopper").putString("gUserNat", "ENG")
				.putString("gUserInvisible", "1").putString("myclubs", "n64,999999999,n64").commit();
		app.doInit();
		assertEquals("hopper", app.gUserUID);
		// The stored nationality "ENG" must resolve to the country whose dbID is "2001".
		assertEquals("2001", app.gUserCountry.dbID);
		assertTrue(app.gUserInvisible);
		// Stored user data alone does not count as a login.
		assertFalse(app.userLoggedIn);
		// An unknown id is dropped; a repeated one is kept twice.
		assertEquals(2, app.myClubs.size());
		assertTrue(app.myClubs.get(0).nationalTeam);
		// getNKCountry must map the first club's nk back to the very Country object held in
		// countries.
		assertEquals(app.countries.get("2001"), app.getNKCountry(app.myClubs.get(0).nk));
	}

	@Test
	public void groundsWithoutClubsAreOtherGroundsAndDemolishedOnesAreTranslatedAndLeftOutOfTheTopLists() throws Exception {
		app.doInit();
		app.language = "de";
		// The comma decimals "51,5" must parse as 51.5. The "(Demolished)" suffix becomes
		// "(Abgerissen)" under "de", and the empty clubCode array makes it an other ground listed
		// in the country's otherGrounds.
		app.readGround(new JsonReader(new StringReader(
				"{\"countryID\":\"2001\",\"name\":\"Old Ground (Demolished)\",\"cap\":\"90000\",\"lat\":\"51,5\",\"long\":\"-0,1\",\"clubCode\":[]}")), "t1");
		Ground g = app.grounds.get("t1");
		assertEquals("Old Ground (Abgerissen)", g.name);
		assertTrue(g.demolished);
		assertTrue(g.other);
		assertEquals(51.5, g.latitude, 0.0001);
		assertTrue(app.countries.get("2001").otherGrounds.contains(g));

		app.findTop100Grounds();
		// Starting at Integer.MAX_VALUE lets the first entry pass. Each later entry must have no
		// larger iCap than the one before, and no demolished ground may appear.
		int previous = Integer.MAX_VALUE;
		for (GroundListEntry e : app.top100Grounds) {
			assertFalse(e.g.demolished);
			assertTrue(e.g.iCap <= previous);
			previous = e.g.iCap;
		}
	}

	@Test
	public void anEmptyLeagueUpdateFileIsRead() throws Exception {
		app.doInit();
		// What the app stores when a league update brought nothing it keeps.
		app.openFileOutput("updateLeagues.txt", 0).close();
		// The read runs on a daemon thread, so a read that never ends fails the join after 30 s
		// instead of keeping the test run alive.
		Thread read = new Thread(app::loadUpdatedLeagues);
		read.setDaemon(true);
		read.start();
		read.join(30000);
		assertFalse("reading the empty file does not end", read.isAlive());
	}

	@Test
	public void aDemolishedGroundFromAnUpdateIsStillDemolishedAtTheNextStart() throws Exception {
		app.language = "de";
		app.doInit();
		JSONObject ground = new JSONObject().put("countryID", "2001").put("name", "Old Ground (Demolished)")
				.put("clubCode", new JSONArray()).put("lat", "51.5").put("long", "-0.1").put("addr", "")
				.put("cap", "20000").put("url", "").put("alt1", "").put("alt2", "").put("alt3", "").put("newimg", "");
		// processGroundUpdates takes one JSON object mapping ground id "t2" to that ground's JSON
		// as a string.
		app.processGroundUpdates(new JSONObject().put("t2", ground.toString()).toString(), true);
		assertTrue(app.grounds.get("t2").demolished);

		// A second doInit reloads what the update stored; the ground must come back translated and
		// still demolished.
		app.doInit();
		assertEquals("Old Ground (Abgerissen)", app.grounds.get("t2").name);
		assertTrue(app.grounds.get("t2").demolished);
	}

	@Test
	public void aRemovedProvisionalMatchIsNotStoredAgainWithTheNext() {
		app.doInit();
		app.storeProvMatch("m1");
		app.storeProvMatch("m2");
		app.removeProvMatch("m1");
		app.storeProvMatch("m3");
		// provMatches holds the ids comma-joined in storing order, and the removed m1 must not
		// return when m3 is stored.
		assertEquals("m2,m3", prefs.getString("provMatches", ""));
	}

	@Test
	public void storedNewsComesBackWithItsFriendOrIsDroppedWhenItsGroundOrFriendIsGone() throws Exception {
		FileOutputStream out = app.openFileOutput("myFriends.json", 0);
		// A friend with db id 424242, written in the app's own file format under key "0".
		out.write("{\"0\":\"[424242, Bea, Olsen, bea@mail.test, bea, , 0, , 0]\"}".getBytes());
		out.close();
		long now = System.currentTimeMillis();
		out = app.openFileOutput("myActivities2.json", 0);
		// Three activities stamped now: one names 999999999, one names 515151 and one names friend
		// 424242. Only the last resolves, so doInit keeps one entry, linked to that friend.
		out.write(("{\"0\":\"[" + now + ", 1, 999999999]\",\"1\":\"[" + now + ", 0, 515151, A match, 0]\","
				+ "\"2\":\"[" + now + ", 3, 424242]\"}").getBytes());
		out.close();
		app.doInit();
		assertEquals(1, app.myActivities.size());
		assertEquals(app.getFriendByDBID("424242"), app.myActivities.get(0).actFriend);
		// The reloaded list must save again.
		assertTrue(app.saveMyActivities());
	}

	@Test
	public void theNationalTeamsFileFollowsTheLanguage() {
		app.language = "de";
		app.doInit();
		// Under "de", national team names come from the German data; the key is "n" plus the
		// country's natKey.
		assertEquals("Österreich", app.nationalTeams.get("n" + app.countries.get("100").natKey).name);
		// "n64" is not held in the clubs map.
		assertNull(app.clubs.get("n64"));
	}
}
