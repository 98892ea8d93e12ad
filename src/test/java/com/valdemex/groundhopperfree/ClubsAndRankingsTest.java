/*
 * Drives the app's screens under Robolectric, starting from the home activity, to check My clubs,
 * a club's screen and its action list, a club's top supporters and the No.1 supporter rankings.
 * Before each test, setUp signs up a fresh user. The helpers reach screens through menu icons,
 * search fields, dialogs and list rows, and use the Screens helpers to click and to wait for
 * asynchronous server answers. Some tests post visits for other users straight to the server and
 * record one visit through the app's match form, so that rankings have visits to compare.
 * Assertions read the shared application object, whose fields are set by the screens.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.message;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.post;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static com.valdemex.groundhopperfree.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ServerReady;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.WikipediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * My clubs, a club's screen and its actions, its top supporters and the No.1 supporter rankings,
 * from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubsAndRankingsTest {

	/**
	 * The application instance; screens store the selected club, selected ground, my clubs and
	 * selected user here, and the tests read them back.
	 */
	private GroundhopperApplication app;
	/**
	 * The screen the menus start from; the restart test replaces it with a rebuilt one.
	 */
	private UserActivity home;

	@Before
	public void setUp() {
		// Each test waits until the server answers before any request is sent.
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume, so its views exist.
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Without a stored login the start page opens; the tests sign up directly.
		shadowOf(home).getNextStartedActivity();
		// The name is made unique with the nanosecond clock in base 36, so every test gets a new
		// account and no two tests share server data.
		signUp(app, "club" + Long.toString(System.nanoTime(), 36));
	}

	/**
	 * The menu's icons sit inside row 0 of the user table, so that row's view is built with
	 * getView and the icon inside it is clicked.
	 */
	private void menuIcon(int icon) {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(icon).performClick();
	}

	private MyClubsActivity myClubs() {
		menuIcon(R.id.clubsIcon);
		return next(home, MyClubsActivity.class);
	}

	/** Touches the search field, types the name and taps the match that shows it. */
	private void add(MyClubsActivity clubs, String query, String name) {
		EditText search = (EditText) clubs.findViewById(R.id.etclubsearch);
		// A down event at position 1,1 reaches the search field before its text is set, the way a
		// real tap would come first.
		long t = SystemClock.uptimeMillis();
		search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		search.setText(query);
		clickRow(clubs, R.id.teamlist, name);
	}

	/**
	 * Joins every row's text with a newline after each row, so an empty list gives an empty string
	 * and two rows give "A | \nB | \n".
	 */
	private static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(rowText(list, i)).append('\n');
		return all.toString();
	}

	/** Opens the club's screen from My clubs, adding the club first; waits for its server answers. */
	private ClubActivity club(String query, String name) {
		// Adding puts the club in the list, and a second tap on the same row opens its screen.
		MyClubsActivity clubs = myClubs();
		add(clubs, query, name);
		clickRow(clubs, R.id.teamlist, name);
		ClubActivity club = next(clubs, ClubActivity.class);
		// Assertions run only once both flags are set, because the club's No.1 data and its feed
		// arrive asynchronously.
		await(() -> app.selectedClub.loadedGH1 && app.selectedClub.checkedTwitter);
		return club;
	}

	private String feed(ClubActivity club) {
		// Reads the HTML most recently loaded into the feed's WebView.
		return shadowOf((WebView) club.findViewById(R.id.twitterview)).getLastLoadData().data;
	}

	/** Taps a row of the club's actions. */
	private void action(int position) {
		// The club's actions appear in the latest dialog, and position is the row index, for
		// example 1 for results by year and 3 for the league table.
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist);
		options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
	}

	/** Another user's account on the server: {dbid, sid}; first name the given one, last name "Other". */
	private static String[] otherUser(String firstName) {
		// The response is split on '|' into the user's database id and session id; the bar is
		// escaped because split takes a regular expression.
		String uid = "o" + Long.toString(System.nanoTime(), 36);
		return post("http://hopper-backend.example/adduserfree", "gUserUid", uid, "gUserEmailAddress", uid + "@mail.test",
				"gUserFirstName", firstName, "gUserLastName", "Other", "gUserPasswordHash", "x", "gUserAnswer", "a",
				"gUserSecretQuestion", "0").split("\\|");
	}

	/** That user's visit, posted as the app posts it. */
	private static void storeVisit(String[] user, String groundId, String home, String away, String date) {
		// The score is fixed at 1 - 0, and attendance and notes are empty.
		post("http://matchserver.example/addmatchvisit", "gUserDBID", user[0], "gSID", user[1], "groundID", groundId,
				"homeTeamID", home, "awayTeamID", away, "matchDate", date, "homeScore", "1", "awayScore", "0",
				"attendance", "", "notes", "");
	}

	/**
	 * Clicks the first row whose text contains the given text, and fails the test when no row
	 * does.
	 */
	private static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no row shows " + text);
	}

	/** A visit of mine through the app: the ground's "Add match", its club at home, awayClub away, today. */
	private void visit(String groundName, String awayClub) {
		// The ground is found through the leagues screen's search, and its row opens the ground's
		// screen.
		click(home, R.id.leaguesbutton);
		ConfedActivity leagues = next(home, ConfedActivity.class);
		type(leagues, R.id.etgroundsearch, groundName);
		click(leagues, R.id.searchbutton);
		clickRow(leagues, R.id.confedlist, groundName);
		GroundLogoActivity ground = next(leagues, GroundLogoActivity.class);
		Ground g = app.selectedGround;
		// The dialog is opened only after the ground's data has loaded.
		await(() -> g.loadedGH1);
		click(ground, R.id.dot3button);
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist), ground.getString(R.string.addmatch));
		// The app checks whether the server holds matches for the ground, and the result decides
		// which path the form takes.
		await(() -> g.matchCheckDone);
		if (g.hasMatches) {
			// Not one of the server's matches: by hand.
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		MatchActivity form = next(ground, MatchActivity.class);
		ListView rows = form.getListView();
		// Row 5 of the form opens the team picker, where the away club is chosen.
		rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
		clickRow(next(form, TeamPickerActivity.class), R.id.teamlist, awayClub);
		// The bar button in row 0 saves the visit, and the wait lasts until the form finishes
		// itself.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.barbutton).performClick();
		await(() -> form.isFinishing());
	}

	/** The screen the activity started, not yet created. */
	private static Intent started(Activity from, Class<?> type) {
		// Waits for an intent to be started, removes it from the queue and checks its target
		// class; the activity is not created, so callers can build it from this intent.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void myClubsSearchClubsAndNationalTeamsAndKeepThemAfterARestart() {
		MyClubsActivity clubs = myClubs();
		add(clubs, "celt", "Celtic");
		add(clubs, "norw", "Norway");
		ListView list = (ListView) clubs.findViewById(R.id.teamlist);
		// The rows keep the order the clubs were added in.
		assertEquals("Celtic | \nNorway | \n", rows(list));

		// Clearing the flag makes the rebuilt home screen run the app's start-up again, so
		// matching rows show that the clubs outlived it.
		app.initiated = false;
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// The start page opened by the new home screen is discarded, as in setUp.
		shadowOf(home).getNextStartedActivity();
		clubs = myClubs();
		assertEquals("Celtic | \nNorway | \n", rows((ListView) clubs.findViewById(R.id.teamlist)));
	}

	@Test
	public void aClubsScreenShowsItsFeedAndTogglesTheFavourite() {
		ClubActivity club = club("liverp", "Liverpool");
		assertEquals("Liverpool", ((TextView) club.findViewById(R.id.clubName)).getText().toString());
		// The new user has no visits, so the rank field stays empty.
		assertEquals("", ((TextView) club.findViewById(R.id.userRank)).getText().toString());
		assertTrue(feed(club), feed(club).contains("https://twitter.com/LFC"));

		// club() already added Liverpool, so the first tap removes it and leaves the stored list
		// empty, and the second tap stores the club's id alone.
		click(club, R.id.favbutton);
		assertFalse(app.myClubs.contains(app.selectedClub));
		assertEquals("", app.getSharedPreferences("GroundhopperPrefsFile", 0).getString("myclubs", null));
		click(club, R.id.favbutton);
		assertEquals(app.selectedClub.dbID, app.getSharedPreferences("GroundhopperPrefsFile", 0).getString("myclubs", null));
	}

	@Test
	public void aNationalTeamShowsItsFlagAndNoFeed() {
		ClubActivity club = club("norw", "Norway");
		ImageView logo = (ImageView) club.findViewById(R.id.clubLogo);
		// The national team's logo must come from this drawable resource.
		assertEquals(R.drawable.c1587042, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(feed(club), feed(club).contains(club.getString(R.string.nonews)));
	}

	@Test
	public void theLeagueTableOpensTheSeededPage() {
		ClubActivity club = club("liverp", "Liverpool");
		// Row 3 of the actions is the league table, which starts the web view screen with the
		// league's table address.
		click(club, R.id.strekbutton);
		action(3);
		await(() -> shadowOf(club).peekNextStartedActivity() != null);
		WikipediaActivity table = next(club, WikipediaActivity.class);
		assertEquals("http://en.wikipedia.org/wiki/2024%E2%80%9325_Premier_League",
				shadowOf((WebView) table.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void resultsByYearListTheClubsYearsAndOpenAYearsMatches() {
		ClubActivity club = club("liverp", "Liverpool");
		click(club, R.id.strekbutton);
		// Row 1 is results by year; the years list in descending order.
		action(1);
		await(() -> shadowOf(club).peekNextStartedActivity() != null);
		YearPickerActivity years = next(club, YearPickerActivity.class);
		String shown = rows((ListView) years.findViewById(R.id.yearlist));
		assertTrue(shown, shown.contains("2022 | \n2019 | \n2018 | \n") && shown.contains("\n2005 | \n"));

		clickRow(years, R.id.yearlist, "2019");
		MatchSearchActivity matches = next(years, MatchSearchActivity.class);
		ListView list = (ListView) matches.findViewById(R.id.statlist);
		await(() -> list.getAdapter().getCount() > 0);
		assertTrue(rows(list), rows(list).contains("Tottenham Hotspur") && rows(list).contains("Flamengo"));

		// Tapping 2005 starts ProMessageActivity instead of a match search.
		clickRow(years, R.id.yearlist, "2005");
		assertEquals(ProMessageActivity.class.getName(), shadowOf(years).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resultsByYearWithAnEndedSessionShowTheServerError() {
		ClubActivity club = club("liverp", "Liverpool");
		// A session id that the server does not accept makes the match check fail.
		app.gUserSID = "stale";
		click(club, R.id.strekbutton);
		action(1);
		// The error shows in a message dialog, the club is flagged and no screen is started.
		assertEquals(club.getString(R.string.servererror), message(R.id.TextView01));
		assertTrue(app.selectedClub.matchCheckFailed);
		assertNull(shadowOf(club).getNextStartedActivity());
	}

	@Test
	public void resultsByYearWithTheServerUnreachableShowTheServerError() {
		ClubActivity club = club("liverp", "Liverpool");
		// The endpoint is unreachable only inside the block, so the error must appear there.
		Screens.whileDown("checkmatchesclub", () -> {
			click(club, R.id.strekbutton);
			action(1);
			assertEquals(club.getString(R.string.servererror), message(R.id.TextView01));
		});
		assertTrue(app.selectedClub.matchCheckFailed);
		assertNull(shadowOf(club).getNextStartedActivity());
	}

	@Test
	public void aClubsScreenShowsMyRankItsNo1SupporterAndMyVisits() {
		// Bo has two visits to the club against the user's one, so Bo is the No.1 with 2 visits
		// and the user ranks #2.
		String[] bo = otherUser("Bo");
		storeVisit(bo, "3000211", "8100201", "8100203", "20240301");
		storeVisit(bo, "3000211", "8100201", "8100197", "20240405");
		visit("Borough Briggs", "Peterhead");

		ClubActivity club = club("elgin", "Elgin City");
		await(() -> app.selectedClub.selfRank > 0);
		assertEquals("#2", ((TextView) club.findViewById(R.id.userRank)).getText().toString());
		assertEquals("Bo Other", ((TextView) club.findViewById(R.id.gh1username)).getText().toString());
		assertEquals("2 " + club.getString(R.string.gh1visits), ((TextView) club.findViewById(R.id.gh1uservisits)).getText().toString());

		click(club, R.id.strekbutton);
		// Row 0 lists the user's visits for this club.
		action(0);
		FriendStats2Activity visits = next(club, FriendStats2Activity.class);
		await(() -> app.statSelectedClub.matchesLoaded);
		assertEquals("Elgin City", ((TextView) visits.findViewById(R.id.headerText)).getText().toString());
		ListView list = (ListView) visits.findViewById(R.id.statlist);
		// From the club's screen no row leads back to it; the visit added here is not doubled.
		assertEquals(1, list.getAdapter().getCount());
		// The form was saved without scores, so the row shows 0 - 0.
		assertTrue(rowText(list, 0), rowText(list, 0).endsWith(" | Elgin City - Peterhead | 0 - 0 | "));
	}

	@Test
	public void aClubsTopSupportersOpenAnotherUsersProfile() {
		// Cy has two visits and the user has one, so the ranking holds two rows in that order.
		String[] cy = otherUser("Cy");
		storeVisit(cy, "3000213", "8100203", "8100201", "20240302");
		storeVisit(cy, "3000213", "8100203", "8100204", "20240406");
		visit("Balmoor", "Elgin City");

		ClubActivity club = club("peterh", "Peterhead");
		click(club, R.id.gh1container);
		ClubTop10Activity top = next(club, ClubTop10Activity.class);
		ListView list = (ListView) top.findViewById(R.id.ranklist);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("1. | Cy Other | 2 | ", rowText(list, 0));
		assertEquals("2. | Ada Hopper | 1 | ", rowText(list, 1));

		// Tapping the user's own row starts nothing; only another user's row opens a profile and
		// sets the selected user id.
		clickRow(top, R.id.ranklist, "Ada Hopper");
		assertNull(shadowOf(top).getNextStartedActivity());
		clickRow(top, R.id.ranklist, "Cy Other");
		started(top, OtherUserActivity.class);
		assertEquals(cy[0], app.selectedUserID);
	}

	@Test
	public void no1SupporterRankingsOfAllClubsAndOfACountry() {
		// Di's three visits to the same fixture make Di the No.1 for both the home club and the
		// away club.
		String[] di = otherUser("Di");
		for (String date : new String[] { "20240303", "20240407", "20240505" })
			storeVisit(di, "3000212", "8100202", "8100206", date);

		menuIcon(R.id.statsIcon);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		CountryRankActivity countries = next(home, CountryRankActivity.class);
		clickRow(countries, R.id.ranklist, countries.getString(R.string.no1supporter));
		// The intent is built into the activity here, because started() leaves it uncreated.
		GlobalStatsActivity all = Robolectric.buildActivity(GlobalStatsActivity.class, started(countries, GlobalStatsActivity.class)).setup().get();
		String shown = rows((ListView) all.findViewById(R.id.ranklist));
		assertTrue(shown, shown.contains("Di Other | Forfar Athletic | 3 | ") && shown.contains("Di Other | Stranraer | 3 | "));

		// The country row limits the ranking to that country's clubs, so a club from another
		// country must not appear.
		clickRow(countries, R.id.ranklist, "Scotland");
		GlobalStatsActivity scotland = Robolectric.buildActivity(GlobalStatsActivity.class, started(countries, GlobalStatsActivity.class)).setup().get();
		assertEquals(countries.getString(R.string.no1supporter) + " Scotland", ((TextView) scotland.findViewById(R.id.headerText)).getText().toString());
		shown = rows((ListView) scotland.findViewById(R.id.ranklist));
		assertTrue(shown, shown.contains("Di Other | Forfar Athletic | 3 | "));
		assertFalse(shown, shown.contains("Arsenal"));

		clickRow(scotland, R.id.ranklist, "Di Other");
		started(scotland, OtherUserActivity.class);
		assertEquals(di[0], app.selectedUserID);
	}

	@Test
	public void equalVisitsShareARankAndTheFirstToSeeAClubOrNationalTeamIsItsNo1() {
		String[] eve = otherUser("Eve");
		storeVisit(eve, "3000208", "8100198", "8100199", "20240101");
		// This visit names both teams by text with team id 0, a form that national teams use here.
		post("http://matchserver.example/addmatchvisit", "gUserDBID", eve[0], "gSID", eve[1], "groundID", "3000176",
				"homeTeamID", "0", "homeTeamName", "n24|Bhutan", "awayTeamID", "0", "awayTeamName", "n31|Brunei",
				"matchDate", "20240322", "homeScore", "0", "awayScore", "1", "attendance", "", "notes", "");
		visit("Broadwood Stadium", "Dumbarton");

		ClubActivity clyde = club("clyde", "Clyde");
		await(() -> app.selectedClub.selfRank > 0);
		assertEquals("#1", ((TextView) clyde.findViewById(R.id.userRank)).getText().toString());
		assertEquals("Eve Other", ((TextView) clyde.findViewById(R.id.gh1username)).getText().toString());
		assertEquals(clyde.getString(R.string.gh1visit), ((TextView) clyde.findViewById(R.id.gh1uservisits)).getText().toString());

		ClubActivity bhutan = club("bhut", "Bhutan");
		assertEquals("Eve Other", ((TextView) bhutan.findViewById(R.id.gh1username)).getText().toString());
		// The user has no visit with Bhutan, so no rank is shown, but Eve is still its No.1.
		assertEquals("", ((TextView) bhutan.findViewById(R.id.userRank)).getText().toString());
	}

	@Test
	public void aLeagueWithoutATableLinkOpensNothing() {
		ClubActivity club = club("accrington", "Accrington Stanley");
		click(club, R.id.strekbutton);
		action(3);
		// The app's tasks run one after another: when this one has answered, so has the app's.
		boolean[] answered = { false };
		// An empty task queued after the app's own task; its onPostExecute runs only after the
		// app's task has answered.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				answered[0] = true;
			}
		}.execute();
		await(() -> answered[0]);
		// The league has no table address, so tapping the table action starts no screen.
		assertEquals("", app.selectedClub.pLeague.tableURL);
		assertNull(shadowOf(club).getNextStartedActivity());
	}

	@Test
	public void aCountryWhoseClubsNobodyHasSeenHasNoRanking() {
		menuIcon(R.id.statsIcon);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		CountryRankActivity countries = next(home, CountryRankActivity.class);
		// No one has seen a club from this country, so the ranking request ends in the server
		// error, and no ranking screen opens.
		clickRow(countries, R.id.ranklist, "Andorra");
		assertEquals(countries.getString(R.string.servererror), message(R.id.TextView01));
		assertNull(shadowOf(countries).getNextStartedActivity());
	}
}
