/*
 * Tests friend requests, profiles and friends' news against a server, with the app signed in as
 * one account and the other accounts created and driven by direct posts, as another device would.
 * Helpers create accounts, make them friends, store a login and start the app again, so that the
 * session start fetches friends, requests and news. Other helpers walk from the home screen to the
 * Add Friends search and open the profile of a search result. Each account gets a uid built from
 * nanoTime, so accounts from earlier tests do not collide. Assertions compare on-screen text, the
 * application's shared lists and raw server replies.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.holdTasks;
import static com.valdemex.groundhopperfree.Screens.message;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.post;
import static com.valdemex.groundhopperfree.Screens.progressShows;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static com.valdemex.groundhopperfree.Screens.type;
import static com.valdemex.groundhopperfree.Screens.whileDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.valdemex.ServerReady;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.ConfirmFriendActivity;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.StartPageActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Friends and news with two accounts against the stand-in server: the app acts as one account,
 * the other is made and driven on the server as another device would.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Base URL for the friend endpoints. Accounts, visits and updates are posted to full URLs on
	 * other hosts.
	 */
	private static final String API = "https://api.example/";

	/**
	 * The application object that every screen in a test shares. Tests read its fields and set
	 * them directly (initiated, myFriends, the request lists) to check or steer state.
	 */
	private GroundhopperApplication app;

	@Before
	public void setUp() {
		// Blocks until the server answers, so the first post of a test does not fail.
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Appends nanoTime in base 36, so repeated calls give different uids. For example, prefix
	 * "bea" with a nanoTime of 1296 (36 squared) gives "bea100".
	 */
	private static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** An account made on the server only: {dbid, sid}; its password is "pw". */
	private String[] account(String uid, String first, String last) {
		// The server answers "dbid|sid". The pipe is escaped because split takes a regex, and the
		// result is a two-element array: element 0 is the DB id and element 1 the session id, as
		// befriend and visit use them. The hash comes from the app's own sha1, so the login screen
		// and storeLogin produce the same hash for "pw".
		return post("http://hopper-backend.example/adduserfree", "gUserUid", uid, "gUserEmailAddress", uid + "@mail.test",
				"gUserFirstName", first, "gUserLastName", last, "gUserPasswordHash", app.sha1("pw"), "gUserAnswer", "a",
				"gUserSecretQuestion", "0").split("\\|");
	}

	/** A request from one account to another, accepted: they are friends. */
	private static void befriend(String[] from, String[] to) {
		// The request must be posted before the confirm. The confirm is sent by the recipient and
		// names the requester as its friend.
		post(API + "requestfriend", "gUserDBID", from[0], "gSID", from[1], "gFriendDBID", to[0]);
		post(API + "confirmfriend", "gUserDBID", to[0], "gSID", to[1], "gFriendDBID", from[0]);
	}

	/** The home screen of a first start, signed up as a new account (Ada Hopper, password "pw"). */
	private UserActivity homeOfNewAccount(String uid) {
		// With no stored login, the home screen starts the start page. The next line consumes that
		// intent, so later calls to next() do not pick it up instead of the screen they expect.
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity();
		// signUp makes the new account the app's current user, so every later screen acts as it.
		signUp(app, uid);
		return home;
	}

	/** The app started again and logged in as uid through the login screen: the home screen. */
	private UserActivity logIn(String uid) {
		// Resetting initiated and clearing the prefs removes the stored login, so the start page
		// opens instead of a silent session renewal.
		app.initiated = false;
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().clear().commit();
		ActivityController<UserActivity> home = Robolectric.buildActivity(UserActivity.class).setup();
		StartPageActivity start = next(home.get(), StartPageActivity.class);
		click(start, com.valdemex.ghlib.R.id.loginbutton);
		LoginActivity login = next(start, LoginActivity.class);
		type(login, com.valdemex.ghlib.R.id.logintfuid, uid);
		type(login, com.valdemex.ghlib.R.id.logintfpassword, "pw");
		click(login, com.valdemex.ghlib.R.id.loginbutton);
		// Login runs in the background, and the login screen finishes only when it succeeds.
		await(() -> login.isFinishing());
		// Pausing and resuming the home screen mimics returning to it, so it refreshes with the
		// new session.
		home.pause().resume();
		return home.get();
	}

	/** The app started again with the stored login of the current account: the session renews. */
	private UserActivity restart() {
		// The prefs are kept here, so the stored login is used. The helper waits for both flags
		// because the renewal is asynchronous.
		app.initiated = false;
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		await(() -> app.userLoggedIn && app.newSessionCreated);
		return home;
	}

	/** Stores the login of a server-made account as the login screen does; a restart renews it. */
	private void storeLogin(String uid, String[] account) {
		// Only the hash of "pw" is stored, together with the DB id and session id from account().
		// A later restart() renews the session from these values.
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().putString("gUserUID", uid)
				.putString("gUserPasswordHash", app.sha1("pw")).putString("gUserDBID", account[0])
				.putString("gUserSID", account[1]).commit();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The count the badge on the Friends tab shows, or null when none shows. */
	private static String newsBadge(Activity home) {
		// The badge is a sibling of the Friends button inside the button's parent. A badge that
		// exists but is not visible counts as none, so the method returns null.
		ViewGroup frame = (ViewGroup) home.findViewById(R.id.friendsbutton).getParent();
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof BadgeView && frame.getChildAt(i).getVisibility() == View.VISIBLE)
				return ((TextView) frame.getChildAt(i)).getText().toString();
		return null;
	}

	private static AddFriendsActivity addFriends(UserActivity home) {
		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		// The bar button of the Friends screen opens the Add Friends search.
		click(friends, R.id.barbutton);
		return next(friends, AddFriendsActivity.class);
	}

	/** Searches and taps the user the search shows as name. */
	private static void tapFound(AddFriendsActivity search, String searchString, String name) {
		type(search, R.id.etsearch, searchString);
		click(search, R.id.searchbutton);
		ListView results = (ListView) search.findViewById(R.id.usersearchlist);
		// The search answers asynchronously. Without this wait, clickRow would find no rows.
		await(() -> results.getAdapter().getCount() > 0);
		clickRow(search, R.id.usersearchlist, name);
	}

	/** Searches and opens the profile of the user the search shows as name. */
	private static OtherUserActivity profile(AddFriendsActivity search, String searchString, String name) {
		tapFound(search, searchString, name);
		OtherUserActivity profile = next(search, OtherUserActivity.class);
		// The profile loads in the background; its name field filling in marks the load as done.
		await(() -> text(profile, R.id.userName).equals(name));
		return profile;
	}

	private static void yes() {
		// Presses the positive button of the most recent alert dialog. Callers use it right after
		// the tap that opens a confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A visit stored on the server for that account: home 2, away 1. */
	private static void visit(String[] user, String groundId, String home, String away, String date) {
		// Every visit has the same score, 2–1, an empty attendance and empty notes. The date is
		// given as yyyyMMdd.
		post("http://matchserver.example/addmatchvisit", "gUserDBID", user[0], "gSID", user[1], "groundID", groundId,
				"homeTeamID", home, "awayTeamID", away, "matchDate", date, "homeScore", "2", "awayScore", "1",
				"attendance", "", "notes", "");
	}

	@Test
	public void searchUsersAndOpenAProfile() {
		String uid = unique("bea");
		String[] bea = account(uid, "Bea", "Olsen");
		// Setting the nationality "NOR" is what gives the profile its country text and flag.
		post(API + "updateprofile", "gUserDBID", bea[0], "gSID", bea[1], "gUserEmailAddress", uid + "@mail.test",
				"gUserFirstName", "Bea", "gUserLastName", "Olsen", "gUserSecretQuestion", "0", "gUserAnswer", "a",
				"gUserNat", "NOR");
		AddFriendsActivity search = addFriends(homeOfNewAccount(unique("ada")));
		// Bea has seen every ground of the smallest league, each time with the first ground's club
		// x, on the first days of January 2024: x is the club she has seen most often.
		League small = null;
		// Picks the league with the fewest grounds among those with level below 90 and more than
		// one ground. At least two grounds are needed because the first visit's away club comes
		// from ground 1. On a tie, the league met first in iteration is kept.
		for (League l : app.leagues.values())
			if (l.level < 90 && l.grounds.size() > 1 && (small == null || l.grounds.size() < small.grounds.size()))
				small = l;
		// The league is used without a null check, so the seed must hold at least one league that
		// qualifies.
		int n = small.grounds.size();
		Club x = small.grounds.get(0).clubs.get(0);
		// Worked example with n = 3: 20240101 at ground 0 with x at home, then 20240102 at ground
		// 1 and 20240103 at ground 2 with x away. That makes 3 visits at 3 grounds, all with x,
		// and the latest on the 3rd. The format "%02d" of i + 1 gives "02" for i = 1.
		visit(bea, small.grounds.get(0).dbID, x.dbID, small.grounds.get(1).clubs.get(0).dbID, "20240101");
		for (int i = 1; i < n; i++)
			visit(bea, small.grounds.get(i).dbID, small.grounds.get(i).clubs.get(0).dbID, x.dbID, String.format("202401%02d", i + 1));

		// A fresh nanoTime uid that no account has, so the search must report no matching users.
		type(search, R.id.etsearch, unique("nobody"));
		click(search, R.id.searchbutton);
		assertEquals(search.getString(R.string.nomatchingusers), message(R.id.TextView01));
		// An invisible user is left out of the others' searches.
		String hidden = unique("cyd");
		String[] cyd = account(hidden, "Cyd", "Hidden");
		// The invisibility flag is set on the server only, as Cyd's own device would set it.
		post(API + "setinv", "gUserDBID", cyd[0], "gSID", cyd[1], "inv", "1");
		// Clears the recorded dialogs, so message() reads the dialog from this search and not the
		// previous one.
		ShadowDialog.reset();
		type(search, R.id.etsearch, hidden);
		click(search, R.id.searchbutton);
		assertEquals(search.getString(R.string.nomatchingusers), message(R.id.TextView01));

		OtherUserActivity profile = profile(search, uid, "Bea Olsen");
		assertEquals("Norway", text(profile, R.id.userCountry));
		ImageView flag = (ImageView) profile.findViewById(R.id.userFlag);
		assertEquals(R.drawable.c1587042, shadowOf(flag.getDrawable()).getCreatedFromResId());
		// There are n visits at n different grounds of one league, so the expected figures are n
		// grounds, n matches and 1 country.
		assertEquals("" + n, text(profile, R.id.userGrounds));
		assertEquals(n + " " + profile.getString(R.string.matches) + " / 1 " + profile.getString(R.string.countries),
				text(profile, R.id.userMatches));
		assertEquals("#1", text(profile, R.id.userRank));
		assertEquals(x.name, text(profile, R.id.rankClub));
		assertEquals(profile.getString(R.string.addasfriend), text(profile, R.id.friendLabel));
		ListView rows = (ListView) profile.findViewById(R.id.compleagues);
		Ground last = small.grounds.get(n - 1);
		// Row 0 lists the latest visit: the last ground on n January, its own club scoring 2 and x
		// scoring 1. Each cell ends with " | ".
		assertEquals(profile.getString(R.string.last3) + " | " + n + " January 2024 | " + last.name + " | " + last.clubs.get(0).name + " 2 | " + x.name + " 1 | ",
				rowText(rows, 0));
		StringBuilder complete = new StringBuilder();
		// The remaining rows are joined and only checked for the league's name, so their order
		// does not matter.
		for (int i = 1; i < rows.getAdapter().getCount(); i++)
			complete.append(rowText(rows, i));
		assertTrue(complete.toString(), complete.toString().contains(small.name));
	}

	@Test
	public void aProfilesClubLogoOpensItsRankClub() {
		String uid = unique("bea");
		String[] bea = account(uid, "Bea", "Olsen");
		// Both visits are at the same ground with the same home club, so that club is the
		// profile's rank club.
		visit(bea, "3000176", "8100166", "8100173", "20240101");	// Celtic twice at Celtic Park
		visit(bea, "3000176", "8100166", "8100165", "20240102");
		OtherUserActivity profile = profile(addFriends(homeOfNewAccount(unique("ada"))), uid, "Bea Olsen");
		assertEquals("Celtic", text(profile, R.id.rankClub));
		click(profile, R.id.clubLogo);
		next(profile, ClubActivity.class);
		// Tapping the logo sets selectedClub on the application before ClubActivity opens.
		assertEquals("8100166", app.selectedClub.dbID);
	}

	@Test
	public void aProfileThatCannotBeLoadedSaysSoAndLoadsTheNextTime() {
		String uid = unique("bea");
		account(uid, "Bea", "Olsen");
		AddFriendsActivity search = addFriends(homeOfNewAccount(unique("ada")));
		// While the "userbio4" endpoint is down, opening the profile shows the failure message.
		// The profile() call after the block proves that the failure was not kept and the next
		// opening loads.
		whileDown("userbio4", () -> {
			tapFound(search, uid, "Bea Olsen");
			OtherUserActivity profile = next(search, OtherUserActivity.class);
			assertEquals(profile.getString(R.string.failedbio), message(R.id.TextView01));
		});
		profile(search, uid, "Bea Olsen");
	}

	@Test
	public void pausingAProfileWhileItLoadsLeavesNoDialogOpen() {
		String uid = unique("bea");
		account(uid, "Bea", "Olsen");
		AddFriendsActivity search = addFriends(homeOfNewAccount(unique("ada")));
		tapFound(search, uid, "Bea Olsen");
		// The latch holds background tasks, so the pause and resume happen while the profile is
		// still loading. countDown lets the load finish afterwards.
		CountDownLatch hold = holdTasks();
		ActivityController<OtherUserActivity> profile = Robolectric.buildActivity(OtherUserActivity.class,
				shadowOf(search).getNextStartedActivity()).setup();
		profile.pause().resume();	// the screen locked and unlocked while the profile loads
		hold.countDown();
		await(() -> text(profile.get(), R.id.userName).equals("Bea Olsen"));
		// No progress dialog may remain after the pause, the resume and the finished load.
		assertFalse(progressShows(profile.get()));
	}

	@Test
	public void aProfileWhoseLatestMatchIsAtAGroundTheAppHasNotYet() {
		String uid = unique("bea");
		String[] bea = account(uid, "Bea", "Olsen");
		// Estadi Johan Cruyff comes with a ground update, which this session has not asked for.
		visit(bea, "3001623", "8100316", "8100166", "20240101");
		UserActivity home = homeOfNewAccount(unique("ada"));
		assertNull(app.grounds.get("3001623"));
		OtherUserActivity profile = profile(addFriends(home), uid, "Bea Olsen");
		assertEquals("1", text(profile, R.id.userGrounds));

		// The same user as a friend, whose grounds the friends list downloads.
		Friend f = new Friend(bea[0]);
		f.firstName = "Bea";
		f.lastName = "Olsen";
		f.facebookID = "";
		app.myFriends.add(f);
		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		clickRow(friends, R.id.friendlist, "Bea Olsen");
		// Opening a friend's profile from the list first downloads the friend's grounds, so the
		// new screen starts only after that reply.
		await(() -> shadowOf(friends).peekNextStartedActivity() != null);
		assertEquals("Bea Olsen", text(next(friends, OtherUserActivity.class), R.id.userName));
	}

	@Test
	public void aFriendRequestIsNewsToTheOtherWhoAcceptsIt() {
		String beaUid = unique("bea");
		account(beaUid, "Bea", "Olsen");
		String adaUid = unique("ada");
		AddFriendsActivity search = addFriends(homeOfNewAccount(adaUid));
		OtherUserActivity profile = profile(search, beaUid, "Bea Olsen");
		click(profile, R.id.friendIcon);
		yes();
		// The request is sent in the background and recorded in the sent list only once the server
		// accepts it.
		await(() -> app.gUserFriendRequestsSent.size() == 1);
		clickRow(search, R.id.usersearchlist, "Bea Olsen");
		OtherUserActivity again = next(search, OtherUserActivity.class);
		// Opening the profile again after the request shows it as pending.
		assertEquals(again.getString(R.string.pending), text(again, R.id.friendLabel));

		// Bea's app: the request comes with the session start, the badge on the Friends tab shows it.
		UserActivity home = logIn(beaUid);
		await(() -> app.gUserFriendRequestsReceived.size() == 1);
		assertEquals("1", newsBadge(home));
		openNews(home);
		NewsActivity news = next(home, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.newslist);
		assertEquals("Ada Hopper | " + news.getString(R.string.wantsfriend) + " | ", rowText(list, 0));
		clickRow(news, R.id.newslist, "Ada Hopper");
		ConfirmFriendActivity confirm = next(news, ConfirmFriendActivity.class);
		// The accept button sends the confirmation, and the screen finishes once it succeeds.
		click(confirm, com.valdemex.ghlib.R.id.yesbutton);
		await(() -> confirm.isFinishing());

		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		assertEquals("Ada Hopper | ", rowText((ListView) friends.findViewById(R.id.friendlist), 0));
		// After the accept, the server's list of received requests for Bea is empty.
		assertTrue(post(API + "syncfriends", "gUserDBID", app.gUserDBID, "gSID", app.gUserSID).contains("\"fReqReceived\":[]"));
	}

	@Test
	public void theSessionStartBringsTheFriendsAndTheirProfilesGroundsAndMap() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		// Bea sends the request and Ada confirms it, so they are friends before Ada's app starts.
		befriend(bea, ada);
		// Three visits at two grounds in two countries. The profile must show 2 grounds and "3
		// matches / 2 countries", and Wembley must show a visit count of 2.
		visit(bea, "3000165", "8100166", "8100173", "20230520");	// Wembley Stadium
		visit(bea, "3000165", "8100173", "8100166", "20240525");
		visit(bea, "3000176", "8100166", "8100165", "20240601");	// Celtic Park
		// Stores Ada's login, so the restart renews her session and fetches Bea as a friend
		// together with Bea's grounds.
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		await(() -> app.myFriends.size() == 1 && "Bea".equals(app.myFriends.get(0).firstName));

		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		clickRow(friends, R.id.friendlist, "Bea Olsen");
		await(() -> shadowOf(friends).peekNextStartedActivity() != null);
		OtherUserActivity profile = next(friends, OtherUserActivity.class);
		assertEquals("Bea Olsen", text(profile, R.id.userName));
		assertEquals("2", text(profile, R.id.userGrounds));
		assertEquals("3 " + profile.getString(R.string.matches) + " / 2 " + profile.getString(R.string.countries),
				text(profile, R.id.userMatches));
		assertEquals(profile.getString(R.string.unfriend), text(profile, R.id.friendLabel));

		click(profile, R.id.mygroundsimg);
		FriendGroundsActivity grounds = next(profile, FriendGroundsActivity.class);
		ListView list = (ListView) grounds.findViewById(R.id.groundlist);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(rowText(list, i));
		// The rows group grounds under a country header with a count. Each ground row carries that
		// friend's number of visits there.
		assertEquals("ENGLAND | 1 | Wembley Stadium | 2 | SCOTLAND | 1 | Celtic Park | 1 | ", rows.toString());
		click(grounds, R.id.barbutton);
		MapViewActivity map = next(grounds, MapViewActivity.class);
		// One overlay per ground of the friend's list.
		assertEquals(2, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());
	}

	@Test
	public void aFriendsGroundsAreHeadedWithHisName() {
		UserActivity home = homeOfNewAccount(unique("ada"));
		// The helper gives the friend and the ground. The header puts the friend's name, with
		// "'s", before the string resource.
		FriendGroundsActivity grounds = Screens.friendsGrounds(home, "0", app.grounds.get("3000176"), 1);
		assertEquals("Bo's " + grounds.getString(R.string.friendgrounds2), text(grounds, R.id.headerText));
	}

	@Test
	public void aFriendsNewVisitsAreNews() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		// This visit is made before the friendship, so it yields no news. That is why two rows are
		// expected, not three.
		visit(bea, "3000176", "8100166", "8100173", "20230101");	// before they are friends: no news
		befriend(ada, bea);
		visit(bea, "3000165", "8100166", "8100173", "20240525");
		visit(bea, "3000176", "8100173", "8100166", "20240601");
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		await(() -> app.myFriends.size() == 1 && "Bea".equals(app.myFriends.get(0).firstName));

		openNews(home);
		NewsActivity news = next(home, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.newslist);
		await(() -> list.getAdapter().getCount() == 2);
		String rows = rowText(list, 0) + "\n" + rowText(list, 1);
		// Wembley is Bea's first visit there, so it is news of an added ground. Celtic Park was
		// already visited in 2023, so the 2024 visit is news of an added match.
		assertTrue(rows, rows.contains("Bea Olsen " + news.getString(R.string.addedground) + " | ")
				&& rows.contains(": Celtic - Rangers " + news.getString(R.string.at) + " Wembley Stadium | "));
		assertTrue(rows, rows.contains("Bea Olsen " + news.getString(R.string.addedmatch) + " | ")
				&& rows.contains(": Rangers - Celtic " + news.getString(R.string.at) + " Celtic Park | "));
		// News comes once.
		assertEquals("{}", post("http://matchlog.example/getuserupdates3", "gUserDBID", ada[0], "gSID", app.gUserSID));
	}

	@Test
	public void aFriendsVisitWhoseNotesSayErrorIsNewsToo() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		befriend(ada, bea);
		// The same visit as in visit(), except that the notes contain the word "error". It must
		// still appear as one news row.
		post("http://matchserver.example/addmatchvisit", "gUserDBID", bea[0], "gSID", bea[1], "groundID", "3000165",
				"homeTeamID", "8100166", "awayTeamID", "8100173", "matchDate", "20240525", "homeScore", "2",
				"awayScore", "1", "attendance", "", "notes", "A refereeing error");
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		await(() -> app.myFriends.size() == 1 && "Bea".equals(app.myFriends.get(0).firstName));

		openNews(home);
		NewsActivity news = next(home, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.newslist);
		await(() -> list.getAdapter().getCount() == 1);
		assertTrue(rowText(list, 0), rowText(list, 0).contains(": Celtic - Rangers " + news.getString(R.string.at) + " Wembley Stadium | "));
	}

	@Test
	public void newsOfAFriendWhoAcceptedSinceTheSessionStartOpens() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		// Only the request is posted here. Bea's acceptance comes after Ada's session has started.
		post(API + "requestfriend", "gUserDBID", ada[0], "gSID", ada[1], "gFriendDBID", bea[0]);
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		await(() -> app.gUserFriendRequestsSent.size() == 1);
		// Bea accepts on her device and adds a visit while Ada's app runs.
		post(API + "confirmfriend", "gUserDBID", bea[0], "gSID", bea[1], "gFriendDBID", ada[0]);
		visit(bea, "3000165", "8100166", "8100173", "20240525");

		openNews(home);
		next(home, NewsActivity.class);
		await(() -> app.loadedFmatches);
		// Saving the activities must succeed once the news for the newly accepted friend has
		// loaded.
		assertTrue(app.saveMyActivities());
	}

	@Test
	public void unfriendFromTheFriendsProfile() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		befriend(ada, bea);
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		// Waits until the friend's details have been fetched (firstName set), not just until the
		// list has one entry.
		await(() -> app.myFriends.size() == 1 && app.myFriends.get(0).firstName != null);
		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		clickRow(friends, R.id.friendlist, "Bea Olsen");
		await(() -> shadowOf(friends).peekNextStartedActivity() != null);
		OtherUserActivity profile = next(friends, OtherUserActivity.class);
		click(profile, R.id.friendIcon);
		yes();
		// Confirming the unfriend closes the profile once the server has agreed.
		await(() -> profile.isFinishing());

		assertTrue(app.myFriends.isEmpty());
		// Checks the sync reply for Ada after the unfriend, as the server now returns it.
		assertTrue(post(API + "syncfriends", "gUserDBID", ada[0], "gSID", app.gUserSID).contains("\"friends\":\"" + ada[0] + "\""));
	}

	@Test
	public void unfriendingOrAFriendRequestThatFailsChangesNothing() {
		String adaUid = unique("ada");
		String[] ada = account(adaUid, "Ada", "Hopper");
		String[] bea = account(unique("bea"), "Bea", "Olsen");
		String cidUid = unique("cid");
		account(cidUid, "Cid", "Moe");
		befriend(ada, bea);
		storeLogin(adaUid, ada);
		UserActivity home = restart();
		await(() -> app.myFriends.size() == 1 && app.myFriends.get(0).firstName != null);
		click(home, R.id.friendsbutton);
		FriendsActivity friends = next(home, FriendsActivity.class);
		clickRow(friends, R.id.friendlist, "Bea Olsen");
		await(() -> shadowOf(friends).peekNextStartedActivity() != null);
		OtherUserActivity beas = next(friends, OtherUserActivity.class);
		// While "removefriend" is down, the confirmation shows a server error, and the profile
		// stays open with the friend kept.
		whileDown("removefriend", () -> {
			click(beas, R.id.friendIcon);
			yes();
			assertEquals(beas.getString(R.string.servererror), message(R.id.TextView01));
		});
		assertFalse(beas.isFinishing());
		assertEquals(1, app.myFriends.size());

		// The bar button of the Friends screen opens the search used to find Cid.
		click(friends, R.id.barbutton);
		OtherUserActivity cids = profile(next(friends, AddFriendsActivity.class), cidUid, "Cid Moe");
		// A failed request must not be recorded in the sent list, or the retry below would not
		// register as a new request.
		whileDown("requestfriend", () -> {
			click(cids, R.id.friendIcon);
			yes();
			assertEquals(cids.getString(R.string.servererror), message(R.id.TextView01));
		});
		assertTrue(app.gUserFriendRequestsSent.isEmpty());
		// The request can be sent again.
		click(cids, R.id.friendIcon);
		yes();
		await(() -> app.gUserFriendRequestsSent.size() == 1);
	}

	@Test
	public void aDeclinedRequestGoesAndAWithdrawnOneCannotBeAccepted() {
		String beaUid = unique("bea");
		String[] bea = account(beaUid, "Bea", "Olsen");
		String[] ada = account(unique("ada"), "Ada", "Hopper");
		String[] cid = account(unique("cid"), "Cid", "Moe");
		// Two requests for Bea, so her badge shows "2".
		post(API + "requestfriend", "gUserDBID", ada[0], "gSID", ada[1], "gFriendDBID", bea[0]);
		post(API + "requestfriend", "gUserDBID", cid[0], "gSID", cid[1], "gFriendDBID", bea[0]);
		storeLogin(beaUid, bea);
		UserActivity home = restart();
		await(() -> app.gUserFriendRequestsReceived.size() == 2);
		assertEquals("2", newsBadge(home));

		openNews(home);
		NewsActivity news = next(home, NewsActivity.class);
		clickRow(news, R.id.newslist, "Ada Hopper");
		ConfirmFriendActivity confirm = next(news, ConfirmFriendActivity.class);
		// Declining removes that request from the local received list once the server agrees.
		click(confirm, com.valdemex.ghlib.R.id.nobutton);
		await(() -> confirm.isFinishing());
		assertEquals(1, app.gUserFriendRequestsReceived.size());

		// Cid withdraws his request before Bea accepts it.
		post(API + "removefriend", "gUserDBID", cid[0], "gSID", cid[1], "gFriendDBID", bea[0]);
		clickRow(news, R.id.newslist, "Cid Moe");
		ConfirmFriendActivity late = next(news, ConfirmFriendActivity.class);
		// Clears the recorded dialogs, so message() reads the dialog from this accept.
		ShadowDialog.reset();
		click(late, com.valdemex.ghlib.R.id.yesbutton);
		assertEquals(late.getString(R.string.servererror), message(com.valdemex.ghlib.R.id.TextView01));
		assertTrue(app.myFriends.isEmpty());
		// Ada's request was declined and Cid's withdrawn, so the server has no received requests
		// left for Bea.
		assertTrue(post(API + "syncfriends", "gUserDBID", bea[0], "gSID", app.gUserSID).contains("\"fReqReceived\":[]"));
	}

	@Test
	public void aDeclineThatDoesNotReachTheServerKeepsTheRequest() {
		String beaUid = unique("bea");
		String[] bea = account(beaUid, "Bea", "Olsen");
		String[] ada = account(unique("ada"), "Ada", "Hopper");
		post(API + "requestfriend", "gUserDBID", ada[0], "gSID", ada[1], "gFriendDBID", bea[0]);
		storeLogin(beaUid, bea);
		UserActivity home = restart();
		await(() -> app.gUserFriendRequestsReceived.size() == 1);

		openNews(home);
		NewsActivity news = next(home, NewsActivity.class);
		clickRow(news, R.id.newslist, "Ada Hopper");
		ConfirmFriendActivity confirm = next(news, ConfirmFriendActivity.class);
		// While "declinefriend" is down, declining shows a server error. The request stays both
		// locally and on the server, where Ada's first name is still listed.
		Screens.whileDown("declinefriend", () -> {
			ShadowDialog.reset();
			click(confirm, com.valdemex.ghlib.R.id.nobutton);
			assertEquals(confirm.getString(R.string.servererror), message(com.valdemex.ghlib.R.id.TextView01));
		});
		assertEquals(1, app.gUserFriendRequestsReceived.size());
		assertTrue(post(API + "syncfriends", "gUserDBID", bea[0], "gSID", app.gUserSID).contains("\"fn\":\"Ada\""));
	}

	/** Taps the news row of the home screen (row 1, under the menu icons). */
	private void openNews(UserActivity home) {
		// Row 1 of the home menu is the news row. The click passes the adapter's own view with
		// position 1 and id 1.
		ListView list = (ListView) home.findViewById(R.id.userTable);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
	}
}
