package com.valdemex.ghlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;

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
		app.language = "en";
		prefs = app.getSharedPreferences(GroundhopperApplication.PREFS, 0);
	}

	@Test
	public void updateIndexesStartAtTheBundledOnesAndFlagNewGrounds() {
		app.doInit();
		assertEquals(app.originalUpdateIndex, app.currentUpdateIndex);
		assertEquals("" + app.originalUpdateIndex, prefs.getString("currentUpdateIndex", ""));
		assertEquals("" + app.originalLeagueUpdateIndex, prefs.getString("currentLeagueUpdateIndex", ""));
		assertTrue(app.haveNewGrounds);
	}

	@Test
	public void aStoredHigherUpdateIndexIsKept() {
		prefs.edit().putString("currentUpdateIndex", "20000").commit();
		app.doInit();
		assertEquals(20000, app.currentUpdateIndex);
		assertFalse(app.haveNewGrounds);
	}

	@Test
	public void storedUserAndClubsAreResolved() {
		prefs.edit().putString("gUserUID", "hopper").putString("gUserNat", "ENG")
				.putString("gUserInvisible", "1").putString("myclubs", "n64,999999999,n64").commit();
		app.doInit();
		assertEquals("hopper", app.gUserUID);
		assertEquals("2001", app.gUserCountry.dbID);
		assertTrue(app.gUserInvisible);
		assertFalse(app.userLoggedIn);
		// An unknown id is dropped; a repeated one is kept twice.
		assertEquals(2, app.myClubs.size());
		assertTrue(app.myClubs.get(0).nationalTeam);
		assertEquals(app.countries.get("2001"), app.getNKCountry(app.myClubs.get(0).nk));
	}

	@Test
	public void groundsWithoutClubsAreOtherGroundsAndDemolishedOnesAreTranslatedAndLeftOutOfTheTopLists() throws Exception {
		app.doInit();
		app.language = "de";
		app.readGround(new JsonReader(new StringReader(
				"{\"countryID\":\"2001\",\"name\":\"Old Ground (Demolished)\",\"cap\":\"90000\",\"lat\":\"51,5\",\"long\":\"-0,1\",\"clubCode\":[]}")), "t1");
		Ground g = app.grounds.get("t1");
		assertEquals("Old Ground (Abgerissen)", g.name);
		assertTrue(g.demolished);
		assertTrue(g.other);
		assertEquals(51.5, g.latitude, 0.0001);
		assertTrue(app.countries.get("2001").otherGrounds.contains(g));

		app.findTop100Grounds();
		int previous = Integer.MAX_VALUE;
		for (GroundListEntry e : app.top100Grounds) {
			assertFalse(e.g.demolished);
			assertTrue(e.g.iCap <= previous);
			previous = e.g.iCap;
		}
	}

	@Test
	public void theNationalTeamsFileFollowsTheLanguage() {
		app.language = "de";
		app.doInit();
		assertEquals("Österreich", app.nationalTeams.get("n" + app.countries.get("100").natKey).name);
		assertNull(app.clubs.get("n64"));
	}
}
