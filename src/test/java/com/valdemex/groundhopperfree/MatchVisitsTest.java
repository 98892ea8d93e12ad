/*
 * Drives the app's match-visit screens end to end under Robolectric and JUnit, against a backend
 * reached through HTTP posts. Before every test, setUp waits on ServerReady, builds the home
 * activity, drops the start page it launches and signs up a fresh user, so the application object
 * holds a live user id and session. Private helpers walk screen chains, such as the leagues tab to
 * a ground, the ground's options dialog to the visit form, and form rows to pickers, passing each
 * started activity on through Screens.next. Direct posts seed other users' visits. Assertions read
 * both the application's in-memory state and the visits the server returns for the user.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.friendsGrounds;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.message;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.post;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static com.valdemex.groundhopperfree.Screens.type;
import static com.valdemex.groundhopperfree.Screens.whileDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdemex.ServerReady;
import com.valdemex.ghlib.AddedClubActivity;
import com.valdemex.ghlib.AttendanceActivity;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.ClubNameActivity;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.StartPageActivity;
import com.valdemex.ghlib.Tournament;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Match visits from the app's start against the stand-in server: registering, editing and
 * deleting a visit, viewing a match, my and a friend's visits at a ground, match searches by
 * year, tournament matches, and the user's own visits coming back after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchVisitsTest {

	/**
	 * Base for the match endpoints; helpers append an endpoint name straight after it, so the
	 * trailing slash must stay.
	 */
	private static final String SERVER = "http://matchserver.example/";

	private GroundhopperApplication app;
	/**
	 * Reassigned in ownVisitsComeBackAfterALoginOnANewInstall, so helpers that read it, such as
	 * myGrounds and ground, use the newest home screen.
	 */
	private UserActivity home;

	@Before
	public void setUp() {
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume, so the intent it fires is
		// already queued for the next line to take.
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Without a stored login the start page opens; the tests sign up directly.
		shadowOf(home).getNextStartedActivity();
		// A unique id per test keeps each sign-up from clashing with accounts made by earlier
		// tests or runs on the same server.
		signUp(app, unique("mv"));
	}

	private static String unique(String prefix) {
		// Appends System.nanoTime in base 36; a nanoTime of 36 gives "mv10". Two calls only differ
		// while the clock has moved on between them.
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	// ---- helpers ----

	/** Another user's account on the server: {dbid, sid}. */
	private static String[] otherUser(String firstName) {
		// The server's reply is split on a pipe, escaped because split takes a regular expression;
		// element 0 is the database id and element 1 the session id, the order storeVisit relies
		// on.
		String uid = unique("o");
		return post("http://hopper-backend.example/adduserfree", "gUserUid", uid, "gUserEmailAddress", uid + "@mail.test",
				"gUserFirstName", firstName, "gUserLastName", "Other", "gUserPasswordHash", "x", "gUserAnswer", "a",
				"gUserSecretQuestion", "0").split("\\|");
	}

	/** A visit stored on the server for that account; gives "visitId|matchId". */
	private static String storeVisit(String[] user, String groundId, String home, String away, String date) {
		// Every seeded visit scores 2-1 with empty attendance and notes; only the ground, both
		// team ids and the date vary.
		return post(SERVER + "addmatchvisit", "gUserDBID", user[0], "gSID", user[1], "groundID", groundId,
				"homeTeamID", home, "awayTeamID", away, "matchDate", date, "homeScore", "2", "awayScore", "1",
				"attendance", "", "notes", "");
	}

	/** The ground's screen, found through the Leagues tab's ground search. */
	private GroundLogoActivity ground(String name) {
		click(home, R.id.leaguesbutton);
		ConfedActivity leagues = next(home, ConfedActivity.class);
		type(leagues, R.id.etgroundsearch, name);
		click(leagues, R.id.searchbutton);
		clickRow(leagues, R.id.confedlist, name);
		GroundLogoActivity screen = next(leagues, GroundLogoActivity.class);
		// Tests read app.selectedGround, for instance its clubs list, right after this returns, so
		// the ground's load must have finished first.
		await(() -> app.selectedGround.loadedGH1);
		return screen;
	}

	/** Taps the row of the ground's options dialog that shows the text. */
	private void groundOption(GroundLogoActivity ground, String text) {
		click(ground, R.id.dot3button);
		// The options list is looked up in whichever dialog opened last, so it must be the one
		// dot3button just showed.
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist), text);
	}

	private static void tapRow(ListView list, String text) {
		// Picks the first row whose text contains the string, so a short text such as a first name
		// matches any row that includes it; the row's position doubles as its item id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Reached only when no row matched, so a missing option fails the test here instead of
		// later on a wrong screen.
		fail("no row shows " + text);
	}

	private static void tapRow(ListView list, int position) {
		// No bounds check: the caller must know the row exists, as with the fixed form positions
		// listed on formRow.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** "Add match" on the ground's screen; when the server holds matches there, "manually". */
	private MatchActivity addByHand(GroundLogoActivity ground) {
		// The ground is held before the tap so the await below polls that ground's flags even if
		// the selection changes.
		Ground g = app.selectedGround;
		groundOption(ground, ground.getString(R.string.addmatch));
		await(() -> g.matchCheckDone);
		// With matches on the server the app first asks whether to search them; the negative
		// button goes to the form, while yes() takes the year-search path used in
		// searchAGroundsMatchesByYearAndAddOne.
		if (g.hasMatches) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs the work the button posted, so the form's start intent is queued before next
			// looks for it.
			ShadowLooper.idleMainLooper();
		}
		return next(ground, MatchActivity.class);
	}

	/** Taps a row of the visit form: 2 date, 3 home team, 5 away team, 6 result, 7 attendance, 8 notes. */
	private static void formRow(MatchActivity form, int position) {
		tapRow(form.getListView(), position);
	}

	private static void save(MatchActivity form) {
		ListView list = form.getListView();
		// The save button lives inside row 0 of the form's list, so it is reached through the
		// adapter's view for that row, not through the activity.
		list.getAdapter().getView(0, null, list).findViewById(R.id.barbutton).performClick();
	}

	/** The team picker for row 3 or 5 of the form. */
	private static TeamPickerActivity teams(MatchActivity form, int position) {
		formRow(form, position);
		return next(form, TeamPickerActivity.class);
	}

	/**
	 * Types into the field, then clicks the screen's done button, which carries the text back to
	 * the form.
	 */
	private static void typeText(android.app.Activity a, int field, int done, String text) {
		type(a, field, text);
		click(a, done);
	}

	/** The home screen's "my grounds" icon. */
	private MyGroundsActivity myGrounds() {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		// The icon sits inside row 0 of the home screen's menu list, not in the activity's layout.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.groundIcon).performClick();
		return next(home, MyGroundsActivity.class);
	}

	/**
	 * One line per row, each ending in a newline; an empty list gives an empty string, so contains
	 * checks then fail with the text shown as the message.
	 */
	private static String allRows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(rowText(list, i)).append('\n');
		return sb.toString();
	}

	/**
	 * Confirms the latest dialog and runs the posted work, so a following next or await sees its
	 * effect.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String myVisitsOnServer(String groundId) {
		// The user asks for their own visits by passing their own id as the friend id; replies are
		// JSON, read as "key":"value" substrings, and editAVisitThenDeleteIt shows an empty reply
		// is "{}".
		return post(SERVER + "getuservisitsground", "gUserDBID", app.gUserDBID, "gSID", app.gUserSID,
				"gFriendDBID", app.gUserDBID, "groundID", groundId, "gf", "json");
	}

	// ---- the jobs ----

	@Test
	public void registerAVisitByHand() {
		GroundLogoActivity ground = ground("Tynecastle Park");
		MatchActivity form = addByHand(ground);

		formRow(form, 2);
		// DatePicker months count from zero, so month index 4 below is stored as month 05 in the
		// date string asserted at the end.
		DatoPickerActivity date = next(form, DatoPickerActivity.class);
		((DatePicker) date.findViewById(R.id.theDatePicker)).updateDate(2023, 4, 20);
		click(date, R.id.barbutton);

		// The home team from the country's leagues, the away team through the search.
		clickRow(teams(form, 3), R.id.teamlist, "Hibernian");
		TeamPickerActivity away = teams(form, 5);
		// A touch-down reaches the search field before the typing, as a user's tap would, and only
		// then is the partial name typed.
		away.findViewById(R.id.etclubsearch).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		type(away, R.id.etclubsearch, "aberdee");
		// The picked row is found by substring, so the partial search text must have brought the
		// full name into the list.
		clickRow(away, R.id.teamlist, "Aberdeen");

		formRow(form, 6);
		// Spinner positions become the scores: positions 3 and 1 are stored as homeScore 3 and
		// awayScore 1.
		ResultPickerActivity result = next(form, ResultPickerActivity.class);
		((Spinner) result.findViewById(R.id.homeSpinner)).setSelection(3);
		((Spinner) result.findViewById(R.id.awaySpinner)).setSelection(1);
		// The selection is awaited before done is clicked, so the result screen hands back 3 and
		// not the spinner's earlier value.
		await(() -> ((Spinner) result.findViewById(R.id.homeSpinner)).getSelectedItemPosition() == 3);
		click(result, R.id.barbutton);
		formRow(form, 7);
		typeText(next(form, AttendanceActivity.class), R.id.utfattendance, R.id.barbutton, "17000");
		formRow(form, 8);
		typeText(next(form, NotesActivity.class), R.id.utfinfo, R.id.barbutton, "Edinburgh derby");

		// Checked before saving, because a successful save finishes the form.
		assertEquals("Hibernian", app.selectedMatch.homeTeam.name);
		assertEquals("Aberdeen", app.selectedMatch.awayTeam.name);
		save(form);
		await(() -> form.isFinishing());

		Ground g = app.grounds.get("3000178");
		assertTrue(app.myGrounds.contains(g));
		// One saved visit gives a visit count of 1 and puts the ground into the user's grounds.
		assertEquals(1, g.visited);
		String stored = myVisitsOnServer("3000178");
		// Each field is checked as a separate substring, since the order of keys in the reply is
		// not relied on.
		for (String s : new String[] { "\"date\":\"20230520\"", "\"homeTeam\":\"8100169\"", "\"awayTeam\":\"8100165\"",
				"\"homeScore\":\"3\"", "\"awayScore\":\"1\"", "\"att\":\"17000\"", "\"notes\":\"Edinburgh derby\"" })
			assertTrue(stored, stored.contains(s));
	}

	@Test
	public void notesTypedAreKeptWhenTheScreenIsLeftBriefly() {
		MatchActivity form = addByHand(ground("Tynecastle Park"));
		formRow(form, 8);
		// The controller is built from the intent the form fired, so the notes screen can be taken
		// through pause, stop, restart, start and resume below.
		ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class,
				shadowOf(form).getNextStartedActivity()).setup();
		type(notes.get(), R.id.utfinfo, "Edinburgh derby");
		// Another app comes to the front, then the user is back.
		notes.pause().stop().restart().start().resume();
		click(notes.get(), R.id.barbutton);
		// The text typed before the screen was left must still reach the match once done is
		// clicked after the return.
		assertEquals("Edinburgh derby", app.selectedMatch.info);
	}

	@Test
	public void aVisitWhoseNotesSayErrorIsListed() {
		GroundLogoActivity ground = ground("Tynecastle Park");
		MatchActivity form = addByHand(ground);
		// Only the away team is chosen; the home team is the one the form preset.
		clickRow(teams(form, 5), R.id.teamlist, "Aberdeen");
		formRow(form, 8);
		typeText(next(form, NotesActivity.class), R.id.utfinfo, R.id.barbutton, "A refereeing error");
		save(form);
		await(() -> form.isFinishing());
		groundOption(ground, ground.getString(R.string.myvisits));
		MatchListActivity visits = next(ground, MatchListActivity.class);
		// The rows are read only after the ground's visits have loaded, or the list could still be
		// empty.
		await(() -> app.selectedGround.matchesLoaded);
		String shown = allRows((ListView) visits.findViewById(R.id.statlist));
		assertTrue(shown, shown.contains("Aberdeen"));
	}

	@Test
	public void theDatePickerOpenedWithoutExtrasEditsTheMatchDate() {
		addByHand(ground("Tynecastle Park"));
		// No FIXTURE_DATE extra: as 0, the match's date.
		DatoPickerActivity date = Robolectric.buildActivity(DatoPickerActivity.class).setup().get();
		((DatePicker) date.findViewById(R.id.theDatePicker)).updateDate(2023, 4, 20);
		click(date, R.id.barbutton);
		// dateAsDBString writes year, month and day as digits, so month index 4 set above reads as
		// 05.
		assertEquals("20230520", app.dateAsDBString(app.selectedMatch.date));
	}

	@Test
	public void editAVisitThenDeleteIt() {
		GroundLogoActivity ground = ground("Easter Road");
		MatchActivity form = addByHand(ground);
		// A national team at home, a new club away.
		TeamPickerActivity homeTeams = teams(form, 3);
		clickRow(homeTeams, R.id.teamlist, homeTeams.getString(R.string.nationalteams));
		clickRow(next(homeTeams, NationalTeamPickerActivity.class), android.R.id.list, "Scotland");
		// The club added here gets a local id, which is how it is found again under the added
		// clubs during the edit.
		addClubAway(form, "Leith Rovers");
		save(form);
		await(() -> form.isFinishing());

		groundOption(ground, ground.getString(R.string.myvisits));
		MatchListActivity visits = next(ground, MatchListActivity.class);
		ListView list = (ListView) visits.findViewById(R.id.statlist);
		// The list holds one row more than there are visits, since the first row is a year header,
		// as aFriendsVisitsAtAGround shows with three rows for two visits.
		await(() -> list.getAdapter().getCount() == 2);
		clickRow(visits, R.id.statlist, "Scotland - Leith Rovers");
		MatchViewActivity view = next(visits, MatchViewActivity.class);
		// Row 0 of the match view, the home team, opens the visit in the form for editing.
		tapRow((ListView) view.findViewById(R.id.matchTable), 0);
		MatchActivity edit = next(view, MatchActivity.class);

		// Home: the club the user added; away: a foreign club.
		TeamPickerActivity home = teams(edit, 3);
		clickRow(home, R.id.teamlist, home.getString(R.string.clubsihaveadded));
		clickRow(next(home, AddedClubActivity.class), android.R.id.list, "Leith Rovers");
		TeamPickerActivity awayTeams = teams(edit, 5);
		clickRow(awayTeams, R.id.teamlist, awayTeams.getString(R.string.foreignclubs));
		ForeignClubPickerActivity countries = next(awayTeams, ForeignClubPickerActivity.class);
		clickRow(countries, R.id.yearlist, "England");
		clickRow(next(countries, TeamPickerActivity.class), R.id.teamlist, "Arsenal");
		save(edit);
		await(() -> edit.isFinishing());
		String stored = myVisitsOnServer("3000179");
		// An added club is stored by name with its local id in front and a pipe between, while a
		// picked club is stored by its team id.
		assertTrue(stored, stored.contains("\"homeTeamName\":\"a101|Leith Rovers\"") && stored.contains("\"awayTeam\":\"8100001\""));

		// The view opened before the edit is still live; its bar button, confirmed with yes,
		// deletes the user's own visit.
		click(view, R.id.barbutton);
		yes();
		await(() -> view.isFinishing());
		Ground g = app.grounds.get("3000179");
		// Deleting the only visit takes the count back to 0, removes the ground from the user's
		// grounds and leaves the server reply empty.
		assertEquals(0, g.visited);
		assertFalse(app.myGrounds.contains(g));
		assertEquals("{}", myVisitsOnServer("3000179"));
	}

	@Test
	public void viewMyVisitAndWhoElseWasThere() {
		GroundLogoActivity ground = ground("Dens Park");
		MatchActivity form = addByHand(ground);
		clickRow(teams(form, 5), R.id.teamlist, "Dundee United");
		formRow(form, 7);
		typeText(next(form, AttendanceActivity.class), R.id.utfattendance, R.id.barbutton, "11000");
		formRow(form, 8);
		typeText(next(form, NotesActivity.class), R.id.utfinfo, R.id.barbutton, "Dundee derby");
		save(form);
		await(() -> form.isFinishing());
		// Someone else saw the same match.
		storeVisit(otherUser("Bo"), "3000177", "8100167", "8100180", app.dateAsDBString(new Date()));

		// The other user's visit is stored with today's date and the same ground and teams, so it
		// counts as the same match as the user's.
		MatchViewActivity view = myVisitAndWhoElse(ground, "Dundee - Dundee United");
		ListView rows = (ListView) view.findViewById(R.id.matchTable);
		// Rows of the match view: 0 and 1 are the teams with their scores, 0 as no result was set,
		// then notes, attendance and the "who else" row at 4.
		assertEquals("Dundee | 0 | ", rowText(rows, 0));
		assertEquals("Dundee United | 0 | ", rowText(rows, 1));
		assertEquals("Dundee derby | ", rowText(rows, 2));
		assertTrue(rowText(rows, 3), rowText(rows, 3).contains("11000"));
		assertEquals(view.getString(R.string.otherattendance1) + " | ", rowText(rows, 4));
		// The helper already tapped row 4 once to count the others; this second tap loads who they
		// are and opens the list of users.
		tapRow(rows, 4);
		await(() -> app.selectedMatch.checkedOtherUsers);
		UserListActivity others = next(view, UserListActivity.class);
		// The other user's full name appears, with the last name otherUser always sends.
		assertEquals("Bo Other | ", rowText((ListView) others.findViewById(R.id.ulist), 0));
	}

	/** The user's visit that shows the teams, from the ground's "my visits", after its "who else" row was tapped once. */
	private MatchViewActivity myVisitAndWhoElse(GroundLogoActivity ground, String teams) {
		groundOption(ground, ground.getString(R.string.myvisits));
		MatchListActivity visits = next(ground, MatchListActivity.class);
		await(() -> app.selectedGround.matchesLoaded);
		clickRow(visits, R.id.statlist, teams);
		MatchViewActivity view = next(visits, MatchViewActivity.class);
		// The first tap on row 4 only asks the server how many others saw the match; the await
		// holds until that count is in.
		tapRow((ListView) view.findViewById(R.id.matchTable), 4);
		await(() -> app.selectedMatch.checkedNumberOfOtherUsers);
		return view;
	}

	/** A club the user adds by name as the away team of the form. */
	private static void addClubAway(MatchActivity form, String name) {
		TeamPickerActivity away = teams(form, 5);
		// The picker's add-club row leads to a name screen; the name typed there becomes the away
		// team.
		clickRow(away, R.id.teamlist, away.getString(R.string.addclub));
		typeText(next(away, ClubNameActivity.class), R.id.utfclubname, R.id.barbutton, name);
	}

	/** Bo's visits at Pittodrie Stadium (Aberdeen - Celtic, Aberdeen - Rangers), as his friend sees them. */
	private ListView bosVisitsAtPittodrie() {
		String[] bo = otherUser("Bo");
		// Two visits for the other user at the same ground, a month apart, so the list's order can
		// be checked.
		storeVisit(bo, "3000175", "8100165", "8100166", "20240301");
		storeVisit(bo, "3000175", "8100165", "8100173", "20240405");
		FriendGroundsActivity grounds = friendsGrounds(home, bo[0], app.grounds.get("3000175"), 2);
		clickRow(grounds, R.id.groundlist, "Pittodrie Stadium");
		GroundLogoActivity ground = next(grounds, GroundLogoActivity.class);
		await(() -> app.selectedGround.loadedGH1);
		// The ground's options list shows a row named after the friend, which opens the friend's
		// visits there.
		groundOption(ground, "Bo");
		MatchListActivity visits = next(ground, MatchListActivity.class);
		ListView list = (ListView) visits.findViewById(R.id.statlist);
		// Three rows: the year header and the two visits.
		await(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	@Test
	public void anotherUsersOwnClubIsAnotherTeamWhenWhoElseWasThere() {
		GroundLogoActivity ground = ground("McDiarmid Park");
		MatchActivity form = addByHand(ground);
		addClubAway(form, "Perth Rovers");
		save(form);
		await(() -> form.isFinishing());
		// Bo's first own club has the same id, a101, but it is his.
		String[] bo = otherUser("Bo");
		// A team with no server id is sent as id 0 with its name; this name carries the same local
		// id as the user's own added club.
		post(SERVER + "addmatchvisit", "gUserDBID", bo[0], "gSID", bo[1], "groundID", "3000185", "homeTeamID", "8100175",
				"awayTeamID", "0", "awayTeamName", "a101|Bo Rovers", "matchDate", app.dateAsDBString(new Date()),
				"homeScore", "0", "awayScore", "0", "attendance", "", "notes", "");
		MatchViewActivity view = myVisitAndWhoElse(ground, "Perth Rovers");
		// The "who else" row still shows the wording for no other visitor, since an added club's
		// local id only means something with its owner.
		assertEquals(view.getString(R.string.otherattendance0) + " | ", rowText((ListView) view.findViewById(R.id.matchTable), 4));
	}

	@Test
	public void aFriendsVisitsAtAGround() {
		String shown = allRows(bosVisitsAtPittodrie());
		// The later visit is listed first.
		assertTrue(shown, shown.indexOf("Aberdeen - Rangers") < shown.indexOf("Aberdeen - Celtic"));
		// The header row shows the year and the number of visits in it.
		assertTrue(shown, shown.startsWith("2024 | 2 | "));
	}

	@Test
	public void aFriendsVisitToAMatchTheUserSawToo() {
		Ground pittodrie = app.grounds.get("3000175");
		// A visit of the user's own, built locally with the same date and teams as the friend's
		// first stored visit.
		Match mine = new Match(new Date(app.dbStringAsMS("20240301")));
		mine.ground = pittodrie;
		mine.homeTeam = app.clubs.get("8100165");
		mine.awayTeam = app.clubs.get("8100166");
		pittodrie.addVisit(mine);
		app.addToMyGrounds(pittodrie);
		ListView list = bosVisitsAtPittodrie();
		// Row 0 is the header, so only rows 1 and 2 are checked: only the row of the match both
		// users saw has that background colour.
		for (int i = 1; i < 3; i++) {
			int color = ((ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor();
			assertEquals(rowText(list, i), rowText(list, i).contains("Aberdeen - Celtic"), color == Color.parseColor("#90ee90"));
		}
	}

	@Test
	public void theClubLastViewedIsTheHomeTeamOnlyWhereItPlays() {
		GroundLogoActivity sanSiro = ground("San Siro");
		Club second = app.selectedGround.clubs.get(1);
		// Opening a club from the ground screen makes it the club last viewed.
		clickRow(sanSiro, R.id.clbTable, second.name);
		addByHand(sanSiro);
		// At the club's own ground the form starts with it as home team.
		assertEquals(second, app.selectedMatch.homeTeam);
		addByHand(ground("Tynecastle Park"));
		// At another ground the form falls back to that ground's first club.
		assertEquals(app.grounds.get("3000178").clubs.get(0), app.selectedMatch.homeTeam);
	}

	@Test
	public void searchAGroundsMatchesByYearAndAddOne() {
		String[] bo = otherUser("Bo");
		post(SERVER + "addmatchvisit", "gUserDBID", bo[0], "gSID", bo[1], "groundID", "3000183", "homeTeamID", "8100173",
				"awayTeamID", "8100166", "matchDate", "20240929", "homeScore", "2", "awayScore", "1", "attendance", "",
				"notes", "Bo's own note");
		GroundLogoActivity ground = ground("Ibrox Stadium");
		groundOption(ground, ground.getString(R.string.addmatch));
		await(() -> app.selectedGround.matchCheckDone);
		// The check reports the years in which the ground has matches; the message shows them if
		// the year is missing.
		assertTrue(app.selectedGround.matchYears, app.selectedGround.matchYears.contains("2024"));
		// Yes takes the search path instead of the manual form.
		yes();
		YearPickerActivity years = next(ground, YearPickerActivity.class);
		clickRow(years, R.id.yearlist, "2024");
		MatchSearchActivity search = next(years, MatchSearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.statlist);
		await(() -> found.getAdapter().getCount() > 0);
		// Rows are matched by a team name, so the other user's match is the one opened.
		clickRow(search, R.id.statlist, "Celtic");
		MatchViewActivity view = next(search, MatchViewActivity.class);

		// On a found match the bar button, confirmed, adds it as the user's visit.
		click(view, R.id.barbutton);
		yes();
		Ground g = app.grounds.get("3000183");
		// Awaited, since storing the visit finishes after the confirmation returns.
		await(() -> g.visited == 1);
		assertTrue(app.myGrounds.contains(g));
		// Bo's note stays his: the found match carries none into the new visit.
		assertTrue(myVisitsOnServer("3000183"), myVisitsOnServer("3000183").contains("\"date\":\"20240929\"")
				&& myVisitsOnServer("3000183").contains("\"notes\":\"\""));
		// Who else: the match's other visitor.
		ListView rows = (ListView) view.findViewById(R.id.matchTable);
		// Tapping the "who else" row loads the count, which should show the other user who stored
		// this match.
		tapRow(rows, 4);
		await(() -> app.selectedMatch.checkedNumberOfOtherUsers);
		assertEquals(view.getString(R.string.otherattendance1) + " | ", rowText(rows, 4));
	}

	@Test
	public void addMatchAtAGroundWithAnEndedSessionShowsTheServerError() {
		GroundLogoActivity ground = ground("Tynecastle Park");
		// A session id the server does not hold makes the match check fail.
		app.gUserSID = "stale";
		groundOption(ground, ground.getString(R.string.addmatch));
		assertEquals(ground.getString(R.string.servererror), message(R.id.TextView01));
		assertTrue(app.selectedGround.matchCheckFailed);
		// The failure shows a message and opens no screen.
		assertNull(shadowOf(ground).getNextStartedActivity());
	}

	@Test
	public void addMatchWhenTheServerCannotBeReachedShowsTheServerError() {
		GroundLogoActivity ground = ground("Tynecastle Park");
		Ground g = app.selectedGround;
		// The endpoint is unreachable only while the lambda runs, and the message is checked
		// inside it.
		whileDown("checkmatches", () -> {
			groundOption(ground, ground.getString(R.string.addmatch));
			assertEquals(ground.getString(R.string.servererror), message(R.id.TextView01));
		});
		assertTrue(g.matchCheckFailed);
		// A failed check leaves hasMatches false, so no search prompt could follow.
		assertFalse(g.hasMatches);
		assertNull(shadowOf(ground).getNextStartedActivity());

		// The older ground screen's "Add match".
		ShadowDialog.reset();
		// Built without an intent, so it works on app.selectedGround, which is still g for the
		// checks below.
		GroundActivity old = Robolectric.buildActivity(GroundActivity.class).setup().get();
		whileDown("checkmatches", () -> {
			clickRow(old, R.id.menuTable, old.getString(R.string.addmatch));
			assertEquals(old.getString(R.string.servererror), message(R.id.TextView01));
		});
		assertTrue(g.matchCheckFailed);
		assertFalse(g.hasMatches);
		assertNull(shadowOf(old).getNextStartedActivity());
	}

	@Test
	public void searchAClubsMatchesByYear() {
		storeVisit(otherUser("Bo"), "3000183", "8100173", "8100170", "20250201");
		GroundLogoActivity ground = ground("Ibrox Stadium");
		clickRow(ground, R.id.clbTable, "Rangers");
		ClubActivity club = next(ground, ClubActivity.class);
		click(club, R.id.strekbutton);
		// Row 1 of the club's options dialog starts the match check for that club.
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist), 1);
		await(() -> app.selectedClub.matchCheckDone);
		YearPickerActivity years = next(club, YearPickerActivity.class);
		clickRow(years, R.id.yearlist, "2025");
		MatchSearchActivity search = next(years, MatchSearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.statlist);
		await(() -> found.getAdapter().getCount() > 0);
		String shown = allRows(found);
		// Found matches show the ground and a row of home team, score and away team joined by
		// pipes.
		assertTrue(shown, shown.contains("Ibrox Stadium") && shown.contains("Rangers | 2 - 1 | Kilmarnock"));
	}

	/** The 2014 World Cup final at the Maracanã, opened from the home screen's tournaments. */
	private MatchViewActivity worldCupFinal2014() {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		// The tournaments icon, like the grounds icon, sits inside row 0 of the home menu.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.tournamentsIcon).performClick();
		TournamentsActivity tournaments = next(home, TournamentsActivity.class);
		tapRow((ListView) tournaments.findViewById(R.id.yearlist), 0);
		TournamentListActivity editions = next(tournaments, TournamentListActivity.class);
		// The editions are picked only once fifaVM has entries, or the list could still be empty.
		await(() -> app.fifaVM.size() > 0);
		clickRow(editions, R.id.yearlist, "2014");
		TournamentMatchActivity matches = next(editions, TournamentMatchActivity.class);
		ListView list = (ListView) matches.findViewById(R.id.statlist);
		// More than one row is awaited before the match is picked by part of its ground's name.
		await(() -> list.getAdapter().getCount() > 1);
		clickRow(matches, R.id.statlist, "Maracan");
		return next(matches, MatchViewActivity.class);
	}

	@Test
	public void aTournamentMatchViewedAndAddedAsAVisit() {
		MatchViewActivity view = worldCupFinal2014();

		ListView rows = (ListView) view.findViewById(R.id.matchTable);
		assertEquals("Germany | 1 | ", rowText(rows, 0));
		assertEquals("Argentina | 0 | ", rowText(rows, 1));
		View germany = rows.getAdapter().getView(0, null, rows);
		// The expected flag is the drawable named "c" plus the country's dbID; the same country
		// number appears in the stored team name checked at the end.
		int flag = view.getResources().getIdentifier("c" + app.getNKCountry(78).dbID, "drawable", view.getPackageName());
		assertEquals(flag, shadowOf(((ImageView) germany.findViewById(R.id.matchicon)).getDrawable()).getCreatedFromResId());

		click(view, R.id.barbutton);
		yes();
		Ground maracana = app.grounds.get("3001072");
		await(() -> maracana.visited == 1);
		assertTrue(app.myGrounds.contains(maracana));
		String stored = myVisitsOnServer("3001072");
		// A national team is stored by name with an n prefix and its number, not by a team id.
		assertTrue(stored, stored.contains("\"homeTeamName\":\"n78|Germany\"") && stored.contains("\"date\":\"20140713\""));
	}

	@Test
	public void aMatchTheServerDidNotStoreCanBeAddedAgain() {
		MatchViewActivity view = worldCupFinal2014();
		String sid = app.gUserSID;
		app.gUserSID = "stale";
		click(view, R.id.barbutton);
		yes();
		// With a stale session the store fails and a message says so.
		assertEquals(view.getString(R.string.couldnotstorematch), message(R.id.TextView01));

		app.gUserSID = sid;
		// With the session back, the same match can be added, so the failed attempt did not mark
		// it as added.
		click(view, R.id.barbutton);
		yes();
		Ground maracana = app.grounds.get("3001072");
		await(() -> maracana.visited == 1);
	}

	@Test
	public void matchesThatGoLastFollowTheOthersInDateOrder() {
		// A final played again: both go last, whichever the server sends first.
		Tournament t = new Tournament("UEFA European Championship");
		t.addGround(app.grounds.get("3000383"));
		Match replay = tournamentMatch("19680610", true);
		Match fin = tournamentMatch("19680608", true);
		Match semi = tournamentMatch("19680605", false);
		t.addMatch(replay);
		t.addMatch(fin);
		t.addMatch(semi);
		// The match without goesLast comes first, then the goesLast matches by date, whatever
		// order they were added in.
		assertEquals(semi, t.matches.get(0));
		assertEquals(fin, t.matches.get(1));
		assertEquals(replay, t.matches.get(2));
	}

	private Match tournamentMatch(String date, boolean goesLast) {
		// The date string goes through dbStringAsMS to milliseconds for the Date.
		Match m = new Match(new Date(app.dbStringAsMS(date)));
		m.goesLast = goesLast;
		return m;
	}

	@Test
	public void ownVisitsComeBackAfterALoginOnANewInstall() {
		String uid = unique("back");
		// The password hash is made with the app's sha1, so logging in below with the plain
		// password matches it.
		String[] me = post("http://hopper-backend.example/adduserfree", "gUserUid", uid, "gUserEmailAddress", uid + "@mail.test",
				"gUserFirstName", "Cy", "gUserLastName", "Back", "gUserPasswordHash", app.sha1("pw1"), "gUserAnswer", "a",
				"gUserSecretQuestion", "0").split("\\|");
		storeVisit(me, "3000176", "8100166", "8100173", "20220101");
		storeVisit(me, "3000176", "8100166", "8100165", "20230101");
		// Team ids of 0 with names carry a national team and an added club, so both must be
		// rebuilt from their names after the login.
		post(SERVER + "addmatchvisit", "gUserDBID", me[0], "gSID", me[1], "groundID", "3000195", "homeTeamID", "0",
				"homeTeamName", "n182|Scotland", "awayTeamID", "0", "awayTeamName", "a101|Leith Rovers",
				"matchDate", "20240601", "homeScore", "1", "awayScore", "1", "attendance", "", "notes", "A refereeing error");

		// A new install: no stored login, the start page, then a login.
		app.initiated = false;
		// With both flags cleared, the new home screen acts as on a first start and opens the
		// start page.
		app.userLoggedIn = false;
		ActivityController<UserActivity> start = Robolectric.buildActivity(UserActivity.class).setup();
		home = start.get();
		StartPageActivity page = next(home, StartPageActivity.class);
		click(page, R.id.loginbutton);
		LoginActivity login = next(page, LoginActivity.class);
		type(login, R.id.logintfuid, uid);
		type(login, R.id.logintfpassword, "pw1");
		click(login, R.id.loginbutton);
		await(() -> login.isFinishing());
		// Pausing and resuming the home screen after the login makes it load the user's data,
		// which is awaited next.
		start.pause().resume();
		await(() -> app.allMatchesDownloaded);

		// Three visits at two grounds give a header of two grounds.
		assertEquals("2 " + home.getText(R.string.grounds), ((TextView) home.findViewById(R.id.uHeader)).getText().toString());
		String shown = allRows((ListView) myGrounds().findViewById(R.id.groundlist));
		// Each ground's row shows its number of visits: two at one ground, one at the other.
		assertTrue(shown, shown.contains("Celtic Park | 2"));
		assertTrue(shown, shown.contains("Hampden Park | 1"));
		// The added club is restored under its local id.
		assertEquals("Leith Rovers", app.addedClubs.get("a101").name);
		assertEquals("Scotland", app.grounds.get("3000195").visits.get(0).homeTeam.name);
	}

	// ---- the rules they rest on ----

	@Test
	public void savingIsRefusedWithoutBothTeamsTwiceOrWithAStaleSession() {
		// The form presets only the home team, so the first save has one team missing.
		GroundLogoActivity ground = ground("Celtic Park");
		MatchActivity form = addByHand(ground);
		save(form);
		// The save is refused with a message and the form stays open.
		assertEquals(form.getString(R.string.bothteams), message(R.id.TextView01));
		assertFalse(form.isFinishing());

		clickRow(teams(form, 5), R.id.teamlist, "Rangers");
		save(form);
		// With both teams set the save goes through and finishes the form.
		await(() -> form.isFinishing());
		Ground g = app.selectedGround;
		assertEquals(1, g.visited);

		// The same match again.
		MatchActivity again = addByHand(ground);
		clickRow(teams(again, 5), R.id.teamlist, "Rangers");
		// Cleared so the message read next comes from this save's dialog.
		ShadowDialog.reset();
		save(again);
		// The same match again is refused as already registered.
		assertEquals(again.getString(R.string.alreadyregistered), message(R.id.TextView01));

		// Another match, but the session is no longer the server's.
		clickRow(teams(again, 5), R.id.teamlist, "Motherwell");
		// A session the server does not hold makes the next save fail.
		app.gUserSID = "stale";
		ShadowDialog.reset();
		save(again);
		assertEquals(again.getString(R.string.couldnotstorematch), message(R.id.TextView01));
		// The failed save keeps the form open and the visit count unchanged.
		assertFalse(again.isFinishing());
		assertEquals(1, g.visited);
	}

	@Test
	public void aYearBeforeTheLimitOpensTheProMessageAndSearchesNothing() {
		GroundLogoActivity ground = ground("Maracanã");
		groundOption(ground, ground.getString(R.string.addmatch));
		await(() -> app.selectedGround.matchCheckDone);
		yes();
		YearPickerActivity years = next(ground, YearPickerActivity.class);
		// A year before the limit is picked from the list.
		clickRow(years, R.id.yearlist, "1950");
		// Instead of a search, the pro message screen opens and stays open.
		assertFalse(next(years, ProMessageActivity.class).isFinishing());
		// No further screen is started from the year list.
		assertNull(shadowOf(years).getNextStartedActivity());
	}
}
