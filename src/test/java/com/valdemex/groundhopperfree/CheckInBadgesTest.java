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

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ServerReady;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.Match;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		String uid = "hop" + Long.toString(System.nanoTime(), 36);
		String dbid = signUp(app, uid);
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
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The app's start with the stored login: the home screen once the session is renewed. */
	private UserActivity start() {
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		await(() -> app.newSessionCreated);
		return home;
	}

	private static void menu(UserActivity home, int icon) {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(icon).performClick();
	}

	private static String homeFixturesRow(UserActivity home) {
		return rowText((ListView) home.findViewById(R.id.userTable), 2);
	}

	private void visit(String groundId) {
		Ground g = app.grounds.get(groundId);
		Match m = new Match(new Date());
		m.ground = g;
		g.addVisit(m);
		app.addToMyGrounds(g);
	}

	/** The badge collection's cell that shows the text; fails when none does. */
	private static View badgeCell(BadgeCollectionActivity badges, String text) {
		ListView grid = (ListView) badges.findViewById(R.id.badgelist);
		int[][] cells = { { R.id.b1, R.id.b1txt }, { R.id.b2, R.id.b2txt }, { R.id.b3, R.id.b3txt } };
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			for (int[] c : cells)
				if (row.findViewById(c[0]).getVisibility() == View.VISIBLE
						&& ((TextView) row.findViewById(c[1])).getText().toString().contains(text))
					return row.findViewById(c[0]);
		}
		fail("no badge shows " + text);
		return null;
	}

	private BadgeCollectionActivity ownBadges(UserActivity home) {
		menu(home, R.id.badgesIcon);
		BadgeCollectionActivity badges = next(home, BadgeCollectionActivity.class);
		ListView grid = (ListView) badges.findViewById(R.id.badgelist);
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
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).contains(nearby.getString(R.string.addmatch)));
		assertTrue(rowText(list, 1), rowText(list, 1).contains("Arsenal") && rowText(list, 1).contains("Bayern Munich")
				&& rowText(list, 1).contains("19:45"));
		assertTrue(rowText(list, 2), rowText(list, 2).contains("Tottenham Hotspur"));
		assertTrue(rowText(list, 3), rowText(list, 3).contains("England") && rowText(list, 3).contains("Wembley"));

		click(nearby, R.id.radio_300);
		next(nearby, ProMessageActivity.class);
		click(nearby, R.id.radio_150);
		next(nearby, ProMessageActivity.class);
	}

	@Test
	public void withoutALocationThereAreNoFixtures() {
		storedLogin();
		UserActivity home = start();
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
		assertEquals("The 92\n(2 / 92)", cellText(the92));
		assertEquals("The 42\n(1 / 42)", cellText(badgeCell(badges, "The 42")));

		the92.performClick();
		CountryGroundsActivity england = next(badges, CountryGroundsActivity.class);
		assertEquals("The 92", ((TextView) england.findViewById(R.id.headerText)).getText().toString());
		assertEquals("2/92", ((TextView) england.findViewById(R.id.infolabel)).getText().toString());
		ListView grounds = (ListView) england.findViewById(R.id.groundlist);
		assertTrue(rowText(grounds, 0), rowText(grounds, 0).toUpperCase().contains("PREMIER LEAGUE"));

		badgeCell(badges, "The 42").performClick();
		CountryGroundsActivity scotland = next(badges, CountryGroundsActivity.class);
		assertEquals("1/42", ((TextView) scotland.findViewById(R.id.infolabel)).getText().toString());
	}

	private static String cellText(View cell) {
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
		assertEquals("Old Firm", ((TextView) derby.findViewById(R.id.fixheading)).getText().toString());
		assertEquals("Celtic", ((TextView) derby.findViewById(R.id.rival1name)).getText().toString());
		assertEquals("Rangers", ((TextView) derby.findViewById(R.id.rival2name)).getText().toString());
	}
}
