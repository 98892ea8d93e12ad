/*
 * Robolectric tests that walk the app's screens from the home UserActivity and check what each
 * screen shows. Before each test the home screen is built and a fresh account is signed up on the
 * server, filling the shared app object. Each step taps a button, a menu icon or a list row, and
 * the Screens.next helper checks the class of the activity that step started and builds that
 * activity from its intent, so taps and next calls must alternate in order. Expected contents come
 * from the app's own data, such as grounds, top100Grounds, fifaVM and yearLimit.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
 * Every screen opens from its caller, starting at the launcher, and shows the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private GroundhopperApplication app;
	private UserActivity home;

	@Before
	public void setUp() {
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		// Runs the home screen through its lifecycle before any account exists, so it starts out
		// logged out.
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Without a stored login the start page opens; the tests sign up directly.
		shadowOf(home).getNextStartedActivity();
		// The uid is the nanosecond clock in base 36, so each test signs up a name no earlier run
		// has used.
		signUp(app, "nav" + Long.toString(System.nanoTime(), 36));
	}

	@Test
	public void leaguesTabToACountryToItsGroundsToAGround() {
		click(home, R.id.leaguesbutton);
		ConfedActivity leagues = next(home, ConfedActivity.class);
		// Both taps go to the same ConfedActivity with no next call between them, so the list
		// drills down in place.
		clickRow(leagues, R.id.confedlist, "UEFA");
		clickRow(leagues, R.id.confedlist, "Scotland");
		ListView list = (ListView) leagues.findViewById(R.id.confedlist);
		// The failure message is the row's own text, which shows what the list held instead.
		assertTrue(rowText(list, 1), rowText(list, 1).toUpperCase().contains("PREMIERSHIP"));
		clickRow(leagues, R.id.confedlist, "Celtic Park");
		GroundLogoActivity ground = next(leagues, GroundLogoActivity.class);
		assertEquals("Celtic Park", ((TextView) ground.findViewById(R.id.groundheadername)).getText().toString());
	}

	@Test
	public void theLargestGroundsList() {
		click(home, R.id.leaguesbutton);
		ConfedActivity leagues = next(home, ConfedActivity.class);
		clickRow(leagues, R.id.confedlist, leagues.getString(R.string.worldslargest));
		TopListActivity top = next(leagues, TopListActivity.class);
		ListView list = (ListView) top.findViewById(R.id.toplistlist);
		assertTrue(list.getAdapter().getCount() >= 100);
		// Checking rows 0 to 2 means the largest ground may appear near the top but need not be in
		// the first row.
		String largest = app.top100Grounds.get(0).g.name;
		boolean shown = false;
		for (int i = 0; i < 3; i++)
			shown |= rowText(list, i).contains(largest);
		assertTrue(largest, shown);
	}

	@Test
	public void myGroundsGroupedByCountryAfterVisitsAreAdded() {
		// The ids are keys into app.grounds, and the trailing comments name the ground each one
		// stands for.
		visit("3000165");	// Wembley
		visit("3000176");	// Celtic Park
		// The home screen is rebuilt so that it reads the two visits; the first one, built in
		// setUp, predates them.
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals("2 " + home.getText(R.string.countries), ((TextView) home.findViewById(R.id.userCountries)).getText().toString());
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		// The menu icons sit in row 0 of userTable, so a freshly built row view is clicked
		// directly.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.groundIcon).performClick();
		MyGroundsActivity mine = next(home, MyGroundsActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.groundlist);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(rowText(list, i)).append('\n');
		String shown = all.toString().toUpperCase();
		assertTrue(shown, shown.contains("ENGLAND") && shown.contains("SCOTLAND"));
		// Working on uppercased text, each country heading must come before the ground listed
		// under it.
		assertTrue(shown, shown.indexOf("ENGLAND") < shown.indexOf("WEMBLEY"));
		assertTrue(shown, shown.indexOf("SCOTLAND") < shown.indexOf("CELTIC PARK"));
	}

	/**
	 * Records a visit to the ground with a match dated now, then adds the ground to the user's
	 * grounds.
	 */
	private void visit(String groundId) {
		Ground g = app.grounds.get(groundId);
		Match m = new Match(new Date());
		m.ground = g;
		g.addVisit(m);
		app.addToMyGrounds(g);
	}

	@Test
	public void everyMenuIconOpensItsScreen() {
		// The two arrays run in parallel, so icons[i] must open screens[i].
		int[] icons = { R.id.clubsIcon, R.id.statsIcon, R.id.badgesIcon, R.id.tournamentsIcon,
				R.id.friendsIcon, R.id.settingsIcon, R.id.nearbyIcon };
		Class<?>[] screens = { MyClubsActivity.class, CountryRankActivity.class, BadgeCollectionActivity.class,
				TournamentsActivity.class, FriendsActivity.class, SettingsActivity.class, NearbyFixturesActivity.class };
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		for (int i = 0; i < icons.length; i++) {
			menu.getAdapter().getView(0, null, menu).findViewById(icons[i]).performClick();
			final int n = i;
			// Polls and idles the main looper every 10 ms, for up to 30 seconds, until a start is
			// queued, for screens that open after queued work.
			await(() -> shadowOf(home).peekNextStartedActivity() != null);
			@SuppressWarnings("unchecked")
			Activity screen = next(home, (Class<Activity>) screens[n]);
			// A screen that finishes itself during setup would still be returned by next, so this
			// is the check that it stayed open.
			assertFalse(screens[n].getSimpleName(), screen.isFinishing());
		}
		clickRow(home, R.id.userTable, home.getString(R.string.nonews));
		assertFalse(next(home, NewsActivity.class).isFinishing());
	}

	@Test
	public void settingsToTheProfileToTheVisibility() {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.settingsIcon).performClick();
		SettingsActivity settings = next(home, SettingsActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.settingslist);
		// Position 0 with id 0 taps the first settings row, which opens the profile editor.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		EditProfileActivity profile = next(settings, EditProfileActivity.class);
		click(profile, R.id.fbvisbutton);
		assertFalse(next(profile, com.valdemex.ghlib.FBVisActivity.class).isFinishing());
	}

	@Test
	public void tournamentsToAWorldCupToItsMatchesFromTheYearLimitOn() {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.tournamentsIcon).performClick();
		TournamentsActivity tournaments = next(home, TournamentsActivity.class);
		ListView list = (ListView) tournaments.findViewById(R.id.yearlist);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TournamentListActivity editions = next(tournaments, TournamentListActivity.class);
		// Waits for the tournament data to arrive before any edition rows are tapped.
		await(() -> app.fifaVM.size() > 0);
		// The free edition: one before the year limit opens the pro message and no match list.
		clickRow(editions, R.id.yearlist, "2006");
		Intent pro = shadowOf(editions).getNextStartedActivity();
		assertEquals(ProMessageActivity.class.getName(), pro.getComponent().getClassName());
		// The pro message is sent YEAR 1 and the app's yearLimit as LIMIT.
		assertEquals(1, pro.getIntExtra("YEAR", 0));
		assertEquals(app.yearLimit, pro.getIntExtra("LIMIT", 0));
		// The previous call consumed the pro intent, so null here shows that no match list was
		// also started.
		assertEquals(null, shadowOf(editions).getNextStartedActivity());
		clickRow(editions, R.id.yearlist, "2014");
		TournamentMatchActivity matches = next(editions, TournamentMatchActivity.class);
		ListView shown = (ListView) matches.findViewById(R.id.statlist);
		// Waits for more than one row, because the matches load in the background after the screen
		// opens.
		await(() -> shown.getAdapter().getCount() > 1);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < shown.getAdapter().getCount(); i++)
			all.append(rowText(shown, i));
		assertTrue(all.toString(), all.toString().contains("Germany") && all.toString().contains("Argentina"));
	}
}
