/*
 * Drives check-in at nearby fixtures, the badge screens a check-in opens, sharing a badge, and the
 * badge collections of the user and of another user, through the app's screens against the local
 * server. Some tests also set up visits and badges by posting to the server directly with
 * Screens.post. Most tests begin with storedLogin, which signs up a new account and stores it as
 * the saved login. They then call start, which opens UserActivity and waits until that session is
 * renewed. Tests that depend on fixtures call standAt before start, so the session-start tasks
 * read that position.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ServerReady;
import com.valdemex.ghlib.BadgeActivity;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.ShareActivity;
import com.valdemex.ghlib.User;
import com.valdemex.ghlib.UserBadgesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Check-in at a nearby match, the badges it earns, sharing a badge and the badge collections,
 * from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInBadgesTest {

	private GroundhopperApplication app;

	@Before
	public void setUp() {
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
	}

	/** A new account stored as the app's login, so the next start renews its session. */
	private String storedLogin() {
		// nanoTime in base 36 makes each account name new.
		String uid = "hop" + Long.toString(System.nanoTime(), 36);
		// Screens.signUp returns the new account's db id, and app.gUserSID then holds its session,
		// which is stored below.
		String dbid = signUp(app, uid);
		// Writes the keys a login leaves behind, so the next start renews the session instead of
		// showing the start page.
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().putString("gUserUID", uid)
				.putString("gUserPasswordHash", app.sha1("pw")).putString("gUserDBID", dbid)
				.putString("gUserSID", app.gUserSID).putString("gUserFirstName", "Ada")
				.putString("gUserLastName", "Hopper").commit();
		return dbid;
	}

	/** The device's last known position. */
	private void standAt(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// Sets this position as the last known GPS position, so the app reads it as the device's
		// location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The app's start with the stored login: the home screen once the session is renewed. */
	private UserActivity start() {
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// newSessionCreated is the flag that tells the stored login's session has been renewed.
		await(() -> app.newSessionCreated);
		return home;
	}

	private static void menu(UserActivity home, int icon) {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		// The menu icons sit in row 0 of userTable. getView builds that row, and performClick
		// fires the icon's listener.
		menu.getAdapter().getView(0, null, menu).findViewById(icon).performClick();
	}

	private static String homeFixturesRow(UserActivity home) {
		// Row 2 of the home list holds the nearby-fixtures summary, with the count in brackets.
		return rowText((ListView) home.findViewById(R.id.userTable), 2);
	}

	private static NearbyFixturesActivity nearbyFixtures(UserActivity home) {
		// The icon is used only after row 2 shows nearbyfixtures, meaning the fixtures have
		// loaded.
		await(() -> homeFixturesRow(home).contains(home.getString(R.string.nearbyfixtures)));
		menu(home, R.id.nearbyIcon);
		return next(home, NearbyFixturesActivity.class);
	}

	/** Checks in at the nearby match that shows the text; gives the match screen it opens. */
	private static MatchViewActivity checkIn(NearbyFixturesActivity nearby, String text) {
		Screens.clickRow(nearby, R.id.fixlist, text);
		// Tapping the row asks for confirmation, and the positive button starts the check-in. The
		// match screen only starts after the server answers, so the next line waits for it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(nearby).peekNextStartedActivity() != null);
		return next(nearby, MatchViewActivity.class);
	}

	/** The badge screens the match screen opened, by badge type. */
	private static Map<Integer, BadgeActivity> badgesShown(MatchViewActivity match) {
		Map<Integer, BadgeActivity> shown = new TreeMap<>();
		Intent intent;
		// getNextStartedActivity takes each started intent off the queue. Every one must be a
		// BadgeActivity, keyed by its badgetype extra (-1 when missing). The TreeMap keeps keys
		// sorted for the list comparisons in the tests.
		while ((intent = shadowOf(match).getNextStartedActivity()) != null) {
			assertEquals(BadgeActivity.class.getName(), intent.getComponent().getClassName());
			shown.put(intent.getIntExtra("badgetype", -1), Robolectric.buildActivity(BadgeActivity.class, intent).setup().get());
		}
		return shown;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A visit of the user stored on the server as the match screen stores one; gives its id. */
	private static String postVisit(String dbid, String sid, String groundId, String home, String away, String notes) {
		// Stores a 1-0 match dated 20240302. The server's reply starts with the visit id, so it is
		// split on "|" and the first field is taken.
		return Screens.post("https://matchserver.example/addmatchvisit", "gUserDBID", dbid, "gSID", sid,
				"groundID", groundId, "homeTeamID", home, "awayTeamID", away, "matchDate", "20240302",
				"homeScore", "1", "awayScore", "0", "attendance", "", "notes", notes).split("\\|")[0];
	}

	private void visit(String groundId) {
		// Records the visit only on the device: a Match dated now at the ground, then
		// addToMyGrounds, with no server call.
		Ground g = app.grounds.get(groundId);
		Match m = new Match(new Date());
		m.ground = g;
		g.addVisit(m);
		app.addToMyGrounds(g);
	}

	/** The badge collection's cell that shows the text; fails when none does. */
	private static View badgeCell(BadgeCollectionActivity badges, String text) {
		ListView grid = (ListView) badges.findViewById(R.id.badgelist);
		// Each row of badgelist holds up to three cells, each given as an image id and a text id.
		int[][] cells = { { R.id.b1, R.id.b1txt }, { R.id.b2, R.id.b2txt }, { R.id.b3, R.id.b3txt } };
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			for (int[] c : cells)
				if (row.findViewById(c[0]).getVisibility() == View.VISIBLE
						&& ((TextView) row.findViewById(c[1])).getText().toString().contains(text))
					return row.findViewById(c[0]);
		}
		// fail throws, so the return after it is never reached.
		fail("no badge shows " + text);
		return null;
	}

	private BadgeCollectionActivity ownBadges(UserActivity home) {
		menu(home, R.id.badgesIcon);
		BadgeCollectionActivity badges = next(home, BadgeCollectionActivity.class);
		ListView grid = (ListView) badges.findViewById(R.id.badgelist);
		// The collection fills asynchronously, so the caller waits until the grid has rows.
		await(() -> grid.getAdapter().getCount() > 0);
		return badges;
	}

	@Test
	public void todaysFixturesNearTheUser() {
		storedLogin();
		standAt(51.5549, -0.1084);	// at the Emirates Stadium, London
		UserActivity home = start();
		await(() -> homeFixturesRow(home).contains(home.getString(R.string.nearbyfixtures)));
		// Today within 50 km: the Emirates, the Tottenham Hotspur Stadium and Wembley; not Old
		// Trafford or Celtic Park (too far), nor tomorrow's match at Stamford Bridge.
		assertTrue(homeFixturesRow(home), homeFixturesRow(home).contains("(3)"));

		menu(home, R.id.nearbyIcon);
		NearbyFixturesActivity nearby = next(home, NearbyFixturesActivity.class);
		ListView list = (ListView) nearby.findViewById(R.id.fixlist);
		// Four rows: first the addmatch row, then the three fixtures in the order checked below.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).contains(nearby.getString(R.string.addmatch)));
		assertTrue(rowText(list, 1), rowText(list, 1).contains("Arsenal") && rowText(list, 1).contains("Bayern Munich")
				&& rowText(list, 1).contains("19:45"));
		assertTrue(rowText(list, 2), rowText(list, 2).contains("Tottenham Hotspur"));
		assertTrue(rowText(list, 3), rowText(list, 3).contains("England") && rowText(list, 3).contains("Wembley"));

		// Choosing the 300 or the 150 radius opens ProMessageActivity.
		click(nearby, R.id.radio_300);
		next(nearby, ProMessageActivity.class);
		click(nearby, R.id.radio_150);
		next(nearby, ProMessageActivity.class);
	}

	@Test
	public void withoutALocationThereAreNoFixtures() {
		storedLogin();
		UserActivity home = start();
		// With no last known location, the row reads nofixtures followed by " | ", and nearMatches
		// stays empty.
		assertEquals(home.getString(R.string.nofixtures) + " | ", homeFixturesRow(home));
		assertTrue(app.nearMatches.isEmpty());
	}

	@Test
	public void theNinetyTwoAndTheFortyTwoWithTheCountrysGrounds() {
		storedLogin();
		UserActivity home = start();
		visit("3000001");	// Emirates Stadium
		visit("3000007");	// Stamford Bridge
		visit("3000176");	// Celtic Park
		BadgeCollectionActivity badges = ownBadges(home);
		View the92 = badgeCell(badges, "The 92");
		// The cell shows the name, a newline and "(seen / total)": two of the 92 (Emirates,
		// Stamford Bridge) and one of the 42 (Celtic Park).
		assertEquals("The 92\n(2 / 92)", cellText(the92));
		assertEquals("The 42\n(1 / 42)", cellText(badgeCell(badges, "The 42")));

		the92.performClick();
		CountryGroundsActivity england = next(badges, CountryGroundsActivity.class);
		assertEquals("The 92", ((TextView) england.findViewById(R.id.headerText)).getText().toString());
		// infolabel shows the same count, written as "2/92".
		assertEquals("2/92", ((TextView) england.findViewById(R.id.infolabel)).getText().toString());
		ListView grounds = (ListView) england.findViewById(R.id.groundlist);
		// Row 0 of the grounds list is a heading, checked in upper case.
		assertTrue(rowText(grounds, 0), rowText(grounds, 0).toUpperCase().contains("PREMIER LEAGUE"));

		badgeCell(badges, "The 42").performClick();
		CountryGroundsActivity scotland = next(badges, CountryGroundsActivity.class);
		assertEquals("1/42", ((TextView) scotland.findViewById(R.id.infolabel)).getText().toString());
	}

	private static String cellText(View cell) {
		// Returns the text of the first of the three text ids found under the cell, or "" when
		// none is found.
		for (int id : new int[] { R.id.b1txt, R.id.b2txt, R.id.b3txt }) {
			TextView tv = (TextView) cell.findViewById(id);
			if (tv != null)
				return tv.getText().toString();
		}
		return "";
	}

	@Test
	public void anUnearnedDerby() {
		storedLogin();
		UserActivity home = start();
		BadgeCollectionActivity badges = ownBadges(home);
		badgeCell(badges, "Old Firm").performClick();
		DerbyActivity derby = next(badges, DerbyActivity.class);
		// An unearned derby still opens DerbyActivity with its heading and both rivals.
		assertEquals("Old Firm", ((TextView) derby.findViewById(R.id.fixheading)).getText().toString());
		assertEquals("Celtic", ((TextView) derby.findViewById(R.id.rival1name)).getText().toString());
		assertEquals("Rangers", ((TextView) derby.findViewById(R.id.rival2name)).getText().toString());
	}

	@Test
	public void checkInAtANearbyMatchShowsTheBadgeEarned() {
		storedLogin();
		standAt(51.5549, -0.1084);
		NearbyFixturesActivity nearby = nearbyFixtures(start());
		// Checks in at the row showing Bayern Munich, the Arsenal match at the Emirates.
		MatchViewActivity match = checkIn(nearby, "Bayern Munich");
		assertEquals("Emirates Stadium", text(match, R.id.groundheadername));
		Map<Integer, BadgeActivity> shown = badgesShown(match);
		// Exactly one badge screen opens, of type 200.
		assertEquals(Arrays.asList(200), Arrays.asList(shown.keySet().toArray()));
		BadgeActivity badge = shown.get(200);
		assertEquals("Your first UEFA Champions League match!", text(badge, com.valdemex.ghlib.R.id.headingtext));
		assertEquals("UEFA CHAMPIONS LEAGUE", text(badge, com.valdemex.ghlib.R.id.leaguename));
		// The selected match is fixture f1, and it is flagged as already registered.
		assertTrue(app.selectedMatch.fixtureID.equals("f1") && app.selectedMatch.searchMatchAlreadyRegistered);
	}

	@Test
	public void aCheckInTheServerRefusedCanBeTriedAgain() {
		storedLogin();
		standAt(51.5549, -0.1084);
		NearbyFixturesActivity nearby = nearbyFixtures(start());
		String sid = app.gUserSID;
		// With a stale session id the server refuses the check-in; the message is
		// couldnotstorematch and the list stays open.
		app.gUserSID = "stale";
		Screens.clickRow(nearby, R.id.fixlist, "Bayern Munich");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(nearby.getString(R.string.couldnotstorematch), Screens.message(R.id.TextView01));

		// Restoring the session and resetting the old alert lets checkIn's getLatestAlertDialog
		// find the new confirmation.
		app.gUserSID = sid;
		ShadowAlertDialog.reset();
		assertEquals("Emirates Stadium", text(checkIn(nearby, "Bayern Munich"), R.id.groundheadername));
	}

	@Test
	public void theMatchViewShowsTheClubLogoAndTheBadgeScreenItsImage() {
		storedLogin();
		standAt(51.5549, -0.1084);
		MatchViewActivity match = checkIn(nearbyFixtures(start()), "Bayern Munich");
		BadgeActivity badge = badgesShown(match).get(200);
		ListView rows = (ListView) match.findViewById(R.id.matchTable);
		// Row 0 of the match table holds the icon checked here, which the test names after
		// Arsenal.
		ImageView arsenal = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.matchicon);
		ImageView image = (ImageView) badge.findViewById(com.valdemex.ghlib.R.id.badgeimage);
		// Both images load asynchronously, so the test waits until both have a drawable.
		await(() -> arsenal.getDrawable() != null && image.getDrawable() != null);
	}

	@Test
	public void aDerbyCheckInEarnsTheDerbysBadge() {
		storedLogin();
		standAt(55.8497, -4.2055);	// at Celtic Park, Glasgow
		UserActivity home = start();
		// The check-in at the Rangers match opens a badge screen of type 300.
		BadgeActivity oldFirm = badgesShown(checkIn(nearbyFixtures(home), "Rangers")).get(300);
		assertEquals("OLD FIRM", text(oldFirm, com.valdemex.ghlib.R.id.leaguename));
		BadgeCollectionActivity badges = ownBadges(home);
		badgeCell(badges, "Old Firm").performClick();
		UserBadgesActivity list = next(badges, UserBadgesActivity.class);
		ListView rows = (ListView) list.findViewById(com.valdemex.ghlib.R.id.badgelist);
		// The Old Firm list holds only this one visit.
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(rowText(rows, 0), rowText(rows, 0).contains("Celtic - Rangers"));
	}

	@Test
	public void shareABadge() throws Exception {
		storedLogin();
		standAt(51.5549, -0.1084);
		MatchViewActivity match = checkIn(nearbyFixtures(start()), "Bayern Munich");
		BadgeActivity badge = badgesShown(match).get(200);
		click(badge, com.valdemex.ghlib.R.id.shareicon);
		ShareActivity share = next(badge, ShareActivity.class);
		assertEquals("Your first UEFA Champions League match!", text(share, com.valdemex.ghlib.R.id.headingtext));
		// The share icon on ShareActivity starts a chooser that wraps an ACTION_SEND carrying the
		// image as EXTRA_STREAM.
		click(share, com.valdemex.ghlib.R.id.shareicon);

		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI must come from the file provider's authority and resolve to image/png.
		assertEquals("com.myfileprovider", stream.getAuthority());
		assertEquals("image/png", share.getContentResolver().getType(stream));
		// The provider's path external_files is the root of external storage.
		File png = new File(Environment.getExternalStorageDirectory(), stream.getLastPathSegment());
		byte[] bytes = Files.readAllBytes(png.toPath());
		// The file's first eight bytes, read as ISO-8859-1, must match the PNG signature.
		assertEquals("\u0089PNG\r\n\u001a\n", new String(bytes, 0, 8, "ISO-8859-1"));
	}

	@Test
	public void aBadgeTheAppComputesIsStoredAndListed() {
		String dbid = storedLogin();
		standAt(51.5549, -0.1084);
		UserActivity home = start();
		// Nine visits between 8100001 and 8100007 at ground 3000001 are stored directly, so the
		// check-in below is the tenth.
		for (int i = 0; i < 9; i++)
			postVisit(dbid, app.gUserSID, "3000001", "8100001", "8100007", "Premier League");
		// The tenth time the user sees Arsenal.
		MatchViewActivity match = checkIn(nearbyFixtures(home), "Bayern Munich");
		Map<Integer, BadgeActivity> shown = badgesShown(match);
		// Badge 4, which the app computes, and badge 200 are shown, in TreeMap order.
		assertEquals(Arrays.asList(4, 200), Arrays.asList(shown.keySet().toArray()));
		BadgeActivity tenth = shown.get(4);
		// The heading is the youclub text with "%%%" replaced by the count 10.
		assertEquals(tenth.getString(com.valdemex.ghlib.R.string.youclub).replace("%%%", "10"),
				text(tenth, com.valdemex.ghlib.R.id.headingtext));

		BadgeCollectionActivity badges = ownBadges(home);
		badgeCell(badges, "Home team").performClick();
		UserBadgesActivity list = next(badges, UserBadgesActivity.class);
		ListView rows = (ListView) list.findViewById(com.valdemex.ghlib.R.id.badgelist);
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(rowText(rows, 0), rowText(rows, 0).contains("ARSENAL") && rowText(rows, 0).contains("Arsenal - Bayern Munich"));
	}

	@Test
	public void aNewBadgeReloadsTheCollectionWithEachBadgeOnce() {
		String dbid = storedLogin();
		// Stores a visit at 3000176 and a type 3 badge with data 25 on the server before the
		// start, so the first collection already has a badge to load.
		String mv = postVisit(dbid, app.gUserSID, "3000176", "8100166", "8100173", "Scottish Premiership");
		Screens.post("https://api.example/storebadge", "gUserDBID", dbid, "gSID", app.gUserSID, "matchVisitDBID", mv,
				"badgeType", "3", "badgeData", "25");
		standAt(51.5549, -0.1084);
		UserActivity home = start();
		ownBadges(home);
		// The collection is complete only once badgesLoaded is set, not when its first rows
		// appear.
		await(() -> app.badgesLoaded);
		// The check-in earns a badge, so the collection loads again.
		badgesShown(checkIn(nearbyFixtures(home), "Bayern Munich"));
		ownBadges(home);
		await(() -> app.badgesLoaded);
		// The regex matches \"type\" with its escaped quotes, so the number of parts minus one
		// counts the badges the server holds; for example, two matches inside the reply give three
		// parts and a count of 2. The app must hold each of them once.
		String held = Screens.post("https://badgeserver.example/getuserbadges", "gUserDBID", dbid, "gSID", app.gUserSID, "userid", dbid);
		assertEquals(held, held.split("\\\\\"type\\\\\"").length - 1, app.badges.size());
	}

	@Test
	public void badgesKeptFromAnEarlierStartAreStored() {
		String dbid = storedLogin();
		String mv = postVisit(dbid, app.gUserSID, "3000007", "8100007", "8100010", "Premier League");
		// An entry "20240302:<visit id>:3:10" is left in matchBadges as if from an earlier start.
		// The start must store it and leave the key "", and the "?" default would show if the key
		// were removed.
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().putString("matchBadges", "20240302:" + mv + ":3:10").commit();
		UserActivity home = start();
		assertEquals("", app.getSharedPreferences(GroundhopperApplication.PREFS, 0).getString("matchBadges", "?"));
		BadgeCollectionActivity badges = ownBadges(home);
		// The type 3 badge stored from preferences appears under "New ground".
		badgeCell(badges, "New ground").performClick();
		UserBadgesActivity list = next(badges, UserBadgesActivity.class);
		ListView rows = (ListView) list.findViewById(com.valdemex.ghlib.R.id.badgelist);
		assertTrue(rowText(rows, 0), rowText(rows, 0).contains("STAMFORD BRIDGE") && rowText(rows, 0).contains("Chelsea - Fulham"));
	}

	@Test
	public void anotherUsersBadges() {
		// Another account is made directly through adduserfree; its reply, split on "|", gives the
		// db id and session used below as o[0] and o[1].
		String other = Screens.post("http://hopper-backend.example/adduserfree", "gUserUid", "oth" + System.nanoTime(),
				"gUserEmailAddress", "oth" + System.nanoTime() + "@mail.test", "gUserFirstName", "Bo", "gUserLastName", "Ek",
				"gUserPasswordHash", "x", "gUserAnswer", "a", "gUserSecretQuestion", "0");
		String[] o = other.split("\\|");
		String mv = postVisit(o[0], o[1], "3000176", "8100166", "8100173", "Scottish Premiership");
		Screens.post("https://api.example/storebadge", "gUserDBID", o[0], "gSID", o[1], "matchVisitDBID", mv,
				"badgeType", "3", "badgeData", "25");
		storedLogin();
		UserActivity home = start();
		// As the friends screens leave the app when they show another user.
		User u = new User(o[0]);
		// The cached user with hasBadges set, together with selectedUserID, is what
		// OtherUserActivity shows.
		u.firstName = "Bo";
		u.lastName = "Ek";
		u.hasBadges = true;
		app.addCacheUser(u);
		app.selectedUserID = o[0];
		OtherUserActivity profile = Robolectric.buildActivity(OtherUserActivity.class).setup().get();
		click(profile, R.id.badgeIcon);
		BadgeCollectionActivity badges = next(profile, BadgeCollectionActivity.class);
		ListView grid = (ListView) badges.findViewById(R.id.badgelist);
		await(() -> grid.getAdapter().getCount() > 0);
		badgeCell(badges, "New ground").performClick();
		UserBadgesActivity list = next(badges, UserBadgesActivity.class);
		ListView rows = (ListView) list.findViewById(com.valdemex.ghlib.R.id.badgelist);
		assertEquals(1, rows.getAdapter().getCount());
		// The row shows the badge data 25 and the match.
		assertTrue(rowText(rows, 0), rowText(rows, 0).contains("25") && rowText(rows, 0).contains("Celtic - Rangers"));
	}

	@Test
	public void theServersBadgeStatisticsAndStore() {
		String dbid = storedLogin();
		String sid = app.gUserSID;
		// Field/value pairs for addmatchvisit at ground 3000007 between 8100007 and 8100001, with
		// prov and badgestats "1" and an empty fixtureID.
		String[] v = { "gUserDBID", dbid, "gSID", sid, "groundID", "3000007", "homeTeamID", "8100007", "awayTeamID",
				"8100001", "matchDate", "20240302", "homeScore", "0", "awayScore", "0", "attendance", "", "prov", "1",
				"badgestats", "1", "fixtureID", "" };
		// The same pairs with two more slots for the notes, which name the competition.
		String[] champions = Arrays.copyOf(v, v.length + 2);
		champions[v.length] = "notes";
		champions[v.length + 1] = "UEFA Champions League Round of 16";
		postVisit(dbid, sid, "3000001", "8100001", "8100018", "Premier League");
		// Arsenal seen twice (home, then away), Chelsea once; the competition badge the first time only.
		String first = Screens.post("https://matchvisits.example/addmatchvisit", champions);
		// The first reply is the visit id, then the counts "1,2", then "@200" with the badge's
		// heading, the notes and "g".
		assertTrue(first, first.matches("[0-9]+\\|[^:@]*:1,2@200,Your first UEFA Champions League match!,UEFA Champions League Round of 16,g"));
		String second = Screens.post("https://matchvisits.example/addmatchvisit", champions);
		// The same post again gives counts "2,3" and no badge.
		assertTrue(second, second.matches("[0-9]+\\|[^:@]*:2,3"));

		String mv = first.split("\\|")[0];
		String[] badge = { "gUserDBID", dbid, "gSID", sid, "matchVisitDBID", mv, "badgeType", "3", "badgeData", "10" };
		// Storing the same badge twice answers "0" both times.
		assertEquals("0", Screens.post("https://api.example/storebadge", badge));
		assertEquals("0", Screens.post("https://api.example/storebadge", badge));
		String other = storedLogin();
		// Another user's session against this visit is answered with "error".
		assertEquals("error", Screens.post("https://api.example/storebadge", "gUserDBID", other, "gSID", app.gUserSID,
				"matchVisitDBID", mv, "badgeType", "3", "badgeData", "10"));
		// The other user reads the badges of dbid.
		String held = Screens.post("https://badgeserver.example/getuserbadges", "gUserDBID", other, "gSID", app.gUserSID, "userid", dbid);
		// The competition badge and the ground badge, once each.
		assertEquals(held, 2, held.split("\\\\\"type\\\\\"").length - 1);
	}
}
