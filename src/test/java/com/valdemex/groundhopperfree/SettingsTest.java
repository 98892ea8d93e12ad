/*
 * Drives the settings, profile editing, Facebook link, visibility, push-token and pro-only screens
 * under Robolectric. Each result is checked on screen and, where it matters, through direct posts
 * to the back-end server. setUp signs up a new user and writes the login into the shared
 * preferences, so each test starts signed in with its own account. The server's store outlives a
 * single test, so user ids and Facebook ids are made unique per run. Helpers open screens from the
 * home menu, restart the app with the stored login, and wait on asynchronous work through await.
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.valdemex.ServerReady;
import com.valdemex.ghlib.FBVisActivity;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.WebsiteActivity;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Settings, the profile, the Facebook link, the visibility, the push token and the free
 * edition's limits, from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The application object of this test; its fields hold the signed-in user's ids, session and
	 * loaded data.
	 */
	private GroundhopperApplication app;
	/**
	 * The start screen built in setUp; becomeInvisibleAndStaySoAfterARestart replaces it with the
	 * restarted one, so later menu opens use the live screen.
	 */
	private UserActivity home;
	/**
	 * The username signUp registered, used again for direct logins against the server.
	 */
	private String uid;

	@Before
	public void setUp() {
		// Waits on ServerReady before the first screen or request of the test.
		ServerReady.await();
		// Clears a Facebook login and stub account a previous test may have left, since
		// connectAndDisconnectFacebook sets both.
		LoginManager.getInstance().logOut();
		System.clearProperty("fb.stub.account");
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Takes the first started-activity intent off the queue, so later next(home, ...) calls
		// see only screens this test opens.
		shadowOf(home).getNextStartedActivity();
		// A fresh username each test: the server's addUser answers "0" for a uid it already holds.
		uid = unique("set");
		signUp(app, uid);
		// The stored login, as the sign-up screen leaves it.
		app.gUserEmailAddress = uid + "@mail.test";
		// The hash of "pw" is the password the stored login sends;
		// aTokenSentWithAnEndedSessionIsNotKept logs in with it again.
		app.gUserPasswordHash = app.sha1("pw");
		app.gUserAnswer = "a";
		// commit() writes at once, so a later restart() reads this login; the keys mirror the
		// fields set above.
		prefs().edit().putString("gUserUID", uid).putString("gUserDBID", app.gUserDBID)
				.putString("gUserSID", app.gUserSID).putString("gUserPasswordHash", app.gUserPasswordHash)
				.putString("gUserEmailAddress", app.gUserEmailAddress).putString("gUserFirstName", "Ada")
				.putString("gUserLastName", "Hopper").putString("gUserSecretQuestion", "0")
				.putString("gUserAnswer", "a").commit();
	}

	/**
	 * The nanoTime in base 36 after the prefix, e.g. 46655 gives prefix + "zzz".
	 */
	private static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the same file holds the pushtoken and gUserInvisible values the
		// tests read.
		return app.getSharedPreferences(GroundhopperApplication.PREFS, 0);
	}

	private SettingsActivity openSettings() {
		// Row 0 is built afresh with getView, not taken from the screen, and its settings icon is
		// clicked directly.
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.settingsIcon).performClick();
		return next(home, SettingsActivity.class);
	}

	private ActivityController<EditProfileActivity> openEditProfile() {
		SettingsActivity settings = openSettings();
		clickRow(settings, R.id.settingslist, settings.getString(R.string.editprofile));
		// The intent is taken off the queue and handed to the new activity, so EditProfileActivity
		// gets its extras; setup() runs create, start and resume.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EditProfileActivity.class, intent).setup();
	}

	/** The app starts again (a new process: no push token asked for yet) with the stored login. */
	private UserActivity restart() {
		app.initiated = false;
		app.newSessionCreated = false;
		app.requestedPushToken = false;
		UserActivity again = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Returns only after the stored login has been sent and a new session opened, so callers
		// see the new sid.
		await(() -> app.userLoggedIn && app.newSessionCreated);
		return again;
	}

	private void awaitProgressGone() {
		// Callers reset ShadowDialog before their action, so the latest dialog is the progress
		// dialog that action opened, and the wait ends once it is dismissed.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void connectAndDisconnectFacebook() {
		// A new numeric Facebook id each run; the property gives the account for the login: id,
		// names and e-mail separated by '|'.
		String fbid = "" + System.nanoTime();
		System.setProperty("fb.stub.account", fbid + "|Gerd|Muller|gerd@mail.test");
		SettingsActivity settings = openSettings();
		ListView list = (ListView) settings.findViewById(R.id.settingslist);
		// Reset so awaitProgressGone waits on the dialog the connect click opens.
		ShadowDialog.reset();
		clickRow(settings, R.id.settingslist, settings.getString(R.string.pressconnect));
		awaitProgressGone();
		// checkfbid answers "1" only when the id is linked to a profile, so this proves the link
		// reached the server.
		assertEquals("1", post("http://hopper-backend.example/checkfbid", "gUserFBID", fbid));
		assertEquals(fbid, prefs().getString("gUserFacebookID", ""));
		// Row 1 of the settings list now shows the linked name; the row text doubles as the
		// failure message.
		assertTrue(rowText(list, 1), rowText(list, 1).contains(settings.getString(R.string.linkedto) + " Gerd Muller"));

		// The same row, now showing the linkedto text, asks before unlinking.
		clickRow(settings, R.id.settingslist, settings.getString(R.string.linkedto));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.disconnectfb), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logging out finishes later; the row changes back only once the SDK's current profile is
		// null.
		await(() -> Profile.getCurrentProfile() == null);
		assertTrue(rowText(list, 1).contains(settings.getString(R.string.pressconnect)));
	}

	@Test
	public void websiteFeedbackMailAndPhotoCredits() throws Exception {
		SettingsActivity settings = openSettings();
		String credits = ((TextView) settings.findViewById(R.id.phototext)).getText().toString();
		assertTrue(credits, credits.contains("Creative Commons"));

		clickRow(settings, R.id.settingslist, settings.getString(R.string.ghwebsite));
		WebsiteActivity website = next(settings, WebsiteActivity.class);
		// The URL the web view loaded is fetched over a real connection; the server's website page
		// holds an <h1>, so this checks the URL reaches it.
		String url = shadowOf((WebView) website.findViewById(R.id.webview)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>"));
		}

		clickRow(settings, R.id.settingslist, settings.getString(R.string.reporterrors));
		// The feedback row starts a send intent addressed to exactly one recipient.
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mailbox.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void editTheProfileAndKeepItAfterARestart() {
		// The controller is kept so the profile screen can be paused and resumed after the picker
		// closes.
		ActivityController<EditProfileActivity> controller = openEditProfile();
		EditProfileActivity profile = controller.get();
		type(profile, R.id.etfirstname, "Berta");
		type(profile, R.id.etlastname, "Nilsen");
		type(profile, R.id.etemail1, uid + "@new.test");
		type(profile, R.id.etpw1, "newpw");
		type(profile, R.id.etpw2, "newpw");
		// One press moves the secret question from 0 to 1, as asserted after the restart.
		click(profile, R.id.qbutton);
		type(profile, R.id.etanswer, "Lerkendal");
		click(profile, R.id.natbutton);
		Intent pick = shadowOf(profile).peekNextStartedActivity();
		// peek leaves the intent queued, so next() below still finds the picker.
		assertEquals(1, pick.getIntExtra("PS", 0));
		NationalTeamPickerActivity picker = next(profile, NationalTeamPickerActivity.class);
		clickRow(picker, android.R.id.list, "Norway");
		assertTrue(picker.isFinishing());
		// onPause then onResume runs, after which the button must show the team picked.
		controller.pause().resume();
		assertEquals("Norway", ((Button) profile.findViewById(R.id.natbutton)).getText().toString());
		// Reset so the checked message comes from the dialog this press opens.
		ShadowDialog.reset();
		click(profile, R.id.okbutton);
		assertEquals(profile.getString(R.string.profileupdated), message(R.id.TextView01));

		// After the restart the values come from what was stored, not from the edit screen.
		UserActivity again = restart();
		assertEquals("Berta Nilsen", ((TextView) again.findViewById(R.id.userDisplay)).getText().toString());
		assertEquals(uid + "@new.test", app.gUserEmailAddress);
		assertEquals(1, app.gUserSecretQuestion);
		assertEquals("Lerkendal", app.gUserAnswer);
		assertEquals("Norway", app.gUserCountry.name);
		// login replies dbid|sid|email|first|last|question|answer, so fields 2 to 6 must hold the
		// new values; a reply at all proves the new password hash works. This login opens a new
		// session, which is why it comes last.
		String[] login = post("http://hopper-backend.example/login", "gUserUid", uid, "gUserPasswordHash",
				app.sha1("newpw")).split("\\|");
		assertEquals(uid + "@new.test|Berta|Nilsen|1|Lerkendal", login[2] + "|" + login[3] + "|" + login[4] + "|" + login[5] + "|" + login[6]);
	}

	@Test
	public void aProfileNeedsMatchingPasswordsAndAFreeEmailAddress() {
		// Another account takes this address, so updateProfile will answer "1" when this user asks
		// for it.
		String taken = unique("other") + "@mail.test";
		post("http://hopper-backend.example/adduserfree", "gUserUid", unique("other"), "gUserEmailAddress", taken,
				"gUserPasswordHash", "x", "gUserAnswer", "a", "gUserSecretQuestion", "0");
		EditProfileActivity profile = openEditProfile().get();
		// Different entries in the two password fields must give pwnotidentical.
		type(profile, R.id.etpw1, "one");
		type(profile, R.id.etpw2, "two");
		ShadowDialog.reset();
		click(profile, R.id.okbutton);
		assertEquals(profile.getString(R.string.pwnotidentical), message(R.id.TextView01));

		// With matching passwords, the taken address makes the server reply "1", shown as
		// emailinuse.
		type(profile, R.id.etpw2, "one");
		type(profile, R.id.etemail1, taken);
		ShadowDialog.reset();
		click(profile, R.id.okbutton);
		assertEquals(profile.getString(R.string.emailinuse), message(R.id.TextView01));
		// The stored address is unchanged and a login with the new hash gets "0": a refused update
		// changes neither e-mail nor password.
		assertEquals(uid + "@mail.test", prefs().getString("gUserEmailAddress", ""));
		assertEquals("0", post("http://hopper-backend.example/login", "gUserUid", uid, "gUserPasswordHash",
				app.sha1("one")));
	}

	/** Switches the signed-in user invisible on the visibility screen. */
	private void becomeInvisible() {
		EditProfileActivity profile = openEditProfile().get();
		click(profile, R.id.fbvisbutton);
		FBVisActivity vis = next(profile, FBVisActivity.class);
		ShadowDialog.reset();
		// One press turns visibility off, confirmed by the fbvisoff message.
		click(vis, R.id.vistoggle);
		assertEquals(vis.getString(R.string.fbvisoff), message(R.id.TextView01));
	}

	@Test
	public void becomeInvisibleAndStaySoAfterARestart() {
		becomeInvisible();
		assertEquals("1", prefs().getString("gUserInvisible", ""));
		// home is replaced, so later menu opens use the restarted screen; the toggle must read
		// unchecked for an invisible user.
		home = restart();
		assertTrue(app.gUserInvisible);
		EditProfileActivity profile = openEditProfile().get();
		click(profile, R.id.fbvisbutton);
		assertFalse(((ToggleButton) next(profile, FBVisActivity.class).findViewById(R.id.vistoggle)).isChecked());
	}

	/** A visit at the ground for the signed-in user, as the match screen posts it. */
	private void visit(Ground g) {
		// The away team goes as id "0" with an "id|name" value; the server stores the part before
		// '|' as its id.
		String reply = post("http://matchserver.example/addmatchvisit", "gUserDBID", app.gUserDBID, "gSID", app.gUserSID,
					"groundID", g.dbID, "homeTeamID", g.clubs.get(0).dbID, "awayTeamID", "0", "awayTeamName", "n156|Norway",
					"matchDate", "20150801", "homeScore", "1", "awayScore", "0", "attendance", "", "notes", "");
		// A stored visit answers "visitId|matchId"; "error" and the authentication error hold no
		// '|'.
		assertTrue(reply, reply.contains("|"));
	}

	private int top10Rows(Ground g) {
		// Cleared so the wait covers this screen's own load; selectedGround is the ground the
		// top-10 screen reads.
		g.top10Loaded = false;
		app.selectedGround = g;
		GroundTop10Activity top = Robolectric.buildActivity(GroundTop10Activity.class).setup().get();
		await(() -> g.top10Loaded);
		// The number of users the ranking shows.
		return ((ListView) top.findViewById(R.id.ranklist)).getAdapter().getCount();
	}

	@Test
	public void anInvisibleUserIsLeftOutOfOtherUsersTop10() {
		Ground g = app.grounds.get("3000180");	// Rugby Park: no other test visits it
		// The invisible user's ids are kept so the test can ask as them later.
		String hiddenDbid = app.gUserDBID;
		String hiddenSid = app.gUserSID;
		visit(g);
		becomeInvisible();
		signUp(app, unique("seer"));
		visit(g);
		// The new user's list leaves the invisible visitor out, showing only the new user: 1 row.
		assertEquals(1, top10Rows(g));

		// Asking as the invisible user again: the server keeps an asker's own visits, so both
		// users show, 2 rows.
		app.gUserDBID = hiddenDbid;
		app.gUserSID = hiddenSid;
		assertEquals(2, top10Rows(g));
	}

	@Test
	public void thePushTokenIsRegisteredAtSessionStart() {
		UserActivity again = restart();
		// The restarted start screen starts the registration service with the user's dbid and sid;
		// oldtoken is empty before any token is kept.
		Intent start = shadowOf(again).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
		assertEquals(app.gUserDBID, start.getStringExtra("uid"));
		assertEquals(app.gUserSID, start.getStringExtra("sid"));
		assertEquals("", start.getStringExtra("oldtoken"));
		// handleIntent runs the service's work here; the token is kept once the server's
		// one-character reply arrives.
		Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
		await(() -> prefs().getString("pushtoken", "").length() > 0);

		again = restart();
		// On the next start the kept token is sent as oldtoken.
		assertEquals(prefs().getString("pushtoken", ""), shadowOf(again).getNextStartedService().getStringExtra("oldtoken"));
	}

	@Test
	public void aRefreshedPushTokenIsRegisteredForTheUser() {
		// A token refresh while signed in starts the same service with the current user's dbid and
		// sid.
		PushIDListenerService listener = Robolectric.buildService(PushIDListenerService.class).create().get();
		listener.onTokenRefresh();
		Intent start = shadowOf(listener).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
		assertEquals(app.gUserDBID, start.getStringExtra("uid"));
		assertEquals(app.gUserSID, start.getStringExtra("sid"));
		Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
		await(() -> prefs().getString("pushtoken", "").length() > 0);
	}

	@Test
	public void aTokenSentWithAnEndedSessionIsNotKept() {
		// The intent carries the sid of the session restart() opened.
		Intent start = shadowOf(restart()).getNextStartedService();
		// The user logs in elsewhere before the upload: this session ends.
		post("http://hopper-backend.example/login", "gUserUid", uid, "gUserPasswordHash", app.sha1("pw"));
		// The server now answers the old sid with its authentication error, a reply longer than
		// one character.
		Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
		// The service logs the reply it does not keep.
		await(() -> ShadowLog.getLogsForTag("grnd").stream().anyMatch(l -> l.msg.equals("Server authentication error!")));
		// No token is kept, so the preference stays empty.
		assertEquals("", prefs().getString("pushtoken", ""));
	}

	/** A pro-only action opens the pro message and nothing else; its cancel button closes it. */
	private ProMessageActivity proMessage(Activity from) {
		// next() must find the pro message; the null after it shows the action started nothing
		// else.
		ProMessageActivity pro = next(from, ProMessageActivity.class);
		assertNull(shadowOf(from).getNextStartedActivity());
		click(pro, R.id.cancelbutton);
		assertTrue(pro.isFinishing());
		return pro;
	}

	private void clickDialogRow(String text) {
		// Searches the latest dialog's option list for a row containing text and clicks it with
		// position and id i; no match fails the test with an AssertionError.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.optionslist);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no row shows " + text);
	}

	@Test
	public void aGroundsFixturesAndEarlierYearsAreProOnly() {
		// Each click on confedlist goes one level down the same list: confederation, country, then
		// ground.
		click(home, R.id.leaguesbutton);
		ConfedActivity leagues = next(home, ConfedActivity.class);
		clickRow(leagues, R.id.confedlist, "UEFA");
		clickRow(leagues, R.id.confedlist, "Scotland");
		clickRow(leagues, R.id.confedlist, "Celtic Park");
		GroundLogoActivity ground = next(leagues, GroundLogoActivity.class);

		// The options behind the three-dot button; fixtures leads only to the pro message.
		click(ground, R.id.dot3button);
		clickDialogRow(ground.getString(R.string.fixtures));
		proMessage(ground);

		// As the server's match check leaves a ground with matches in these years.
		Ground g = app.selectedGround;
		// Sets the ground's match-check state by hand, so adding a match offers years without
		// waiting for the server's check.
		g.matchCheckDone = true;
		g.matchCheckFailed = false;
		g.hasMatches = true;
		g.matchYears = "2011 2015";
		click(ground, R.id.dot3button);
		clickDialogRow(ground.getString(R.string.addmatch));
		// Confirms the dialog; the year picker starts later, so the test waits for it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(ground).peekNextStartedActivity() != null);
		YearPickerActivity years = next(ground, YearPickerActivity.class);
		clickRow(years, R.id.yearlist, "2011");
		// Picking 2011 gives the pro message, whose text must name app.yearLimit followed by a
		// space.
		String text = ((TextView) proMessage(years).findViewById(R.id.promessagetext)).getText().toString();
		assertTrue(text, text.contains(app.yearLimit + " "));
	}

	@Test
	public void aLargerRadiusForNearbyFixturesIsProOnly() {
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.nearbyIcon).performClick();
		NearbyFixturesActivity nearby = next(home, NearbyFixturesActivity.class);
		// Choosing the 150 radius gives the pro message instead of a search.
		click(nearby, R.id.radio_150);
		proMessage(nearby);
	}
}
