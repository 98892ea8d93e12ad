/*
 * Drives sign-up, login, password reset and Facebook sign-up through the app's screens under
 * Robolectric, against the local server ServerReady waits for. startWithoutLogin opens
 * UserActivity and follows it to StartPageActivity. fillProfile goes on through FBLoginActivity to
 * CreateProfileActivity and fills the form, and signUp submits it and waits for the form to
 * finish. Tests that need a second start clear the preferences and set app.initiated to false, so
 * the next screen runs the start again. Account names carry a nanoTime suffix so that repeated
 * runs against one server do not collide.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.message;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.type;
import static com.valdemex.groundhopperfree.Screens.typeAndLeave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.valdemex.ServerReady;
import com.valdemex.ghlib.CreateProfileActivity;
import com.valdemex.ghlib.FBLoginActivity;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.R;
import com.valdemex.ghlib.ResetPasswordActivity;
import com.valdemex.ghlib.StartPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Accounts and the session, from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private GroundhopperApplication app;
	private ActivityController<UserActivity> home;

	@Before
	public void setUp() {
		// Every test here talks to the server, so it first waits until the server answers.
		ServerReady.await();
		// Clears the Facebook login and the system property signUpWithFacebook sets, so neither
		// carries over from an earlier test.
		LoginManager.getInstance().logOut();
		System.clearProperty("fb.stub.account");
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
	}

	private static String unique(String prefix) {
		// nanoTime in base 36 keeps names short and distinct per call; for example, 1295 gives
		// prefix + "zz".
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	private StartPageActivity startWithoutLogin() {
		// The controller is kept in the field so that a test can later pause and resume the home
		// screen.
		home = Robolectric.buildActivity(UserActivity.class).setup();
		return next(home.get(), StartPageActivity.class);
	}

	/** Fills the profile form; gives the screen after the username and e-mail checks ran. */
	private CreateProfileActivity fillProfile(String uid, String email, String password) {
		StartPageActivity start = startWithoutLogin();
		click(start, R.id.signupbutton);
		FBLoginActivity fb = next(start, FBLoginActivity.class);
		click(fb, R.id.newprofilebutton);
		CreateProfileActivity form = next(fb, CreateProfileActivity.class);
		// The latest dialog is reset before each checked field, so awaitCheck waits for this
		// field's answer and not an earlier dialog.
		ShadowDialog.reset();
		typeAndLeave(form, R.id.etuid, uid);
		awaitCheck();
		ShadowDialog.reset();
		typeAndLeave(form, R.id.etemail1, email);
		type(form, R.id.etemail2, email);
		awaitCheck();
		type(form, R.id.etfirstname, "Ada");
		type(form, R.id.etlastname, "Hopper");
		type(form, R.id.etpw1, password);
		type(form, R.id.etpw2, password);
		type(form, R.id.etanswer, "Bodo/Glimt");
		return form;
	}

	/** Waits until the check the screen runs on leaving a field has answered. */
	private void awaitCheck() {
		// The check has answered once some dialog exists and it is not a progress dialog still
		// showing.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	private void signUp(String uid, String password) {
		CreateProfileActivity form = fillProfile(uid, uid + "@mail.test", password);
		click(form, R.id.okbutton);
		// The form finishes only after the server accepted the profile.
		await(() -> form.isFinishing());
	}

	private LoginActivity login(String uid, String password) {
		StartPageActivity start = startWithoutLogin();
		click(start, R.id.loginbutton);
		LoginActivity login = next(start, LoginActivity.class);
		type(login, R.id.logintfuid, uid);
		type(login, R.id.logintfpassword, password);
		// Reset so that the message read after the click comes from this login.
		ShadowDialog.reset();
		click(login, R.id.loginbutton);
		return login;
	}

	@Test
	public void signUpWithANewProfile() {
		String uid = unique("ada");
		signUp(uid, "secret1");
		assertTrue(app.userLoggedIn);
		SharedPreferences prefs = app.getSharedPreferences(GroundhopperApplication.PREFS, 0);
		assertEquals(uid, prefs.getString("gUserUID", ""));
		// The session id must be stored non-empty, and the password is stored as app.sha1 of the
		// plain text.
		assertTrue(prefs.getString("gUserSID", "").length() > 0);
		assertEquals(app.sha1("secret1"), prefs.getString("gUserPasswordHash", ""));
	}

	@Test
	public void aSignUpStartsTheSessionAsALoginDoes() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5549);	// at the Emirates Stadium, London
		here.setLongitude(-0.1084);
		here.setTime(System.currentTimeMillis());
		// The last known GPS position is set before the sign-up, so the session-start tasks can
		// find fixtures near it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		signUp(unique("eve"), "secret1");
		// Pausing and resuming the home screen runs its session-start work for the new login.
		home.pause().resume();
		// The session-start tasks ran: own visits, and today's fixtures nearby.
		await(() -> app.allMatchesDownloaded && app.nearMatches.size() == 3);
	}

	@Test
	public void aTakenUsernameOrEmailIsRefused() {
		String uid = unique("bob");
		signUp(uid, "secret1");
		// With initiated false and the preferences cleared, the next startWithoutLogin finds no
		// stored login and shows the start page again.
		app.initiated = false;
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().clear().commit();

		CreateProfileActivity form = fillProfile(uid, unique("other") + "@mail.test", "secret2");
		click(form, R.id.okbutton);
		// Same username with a new e-mail: the server's refusal shows as usernameinuse, and the
		// form stays open.
		assertEquals(form.getText(R.string.usernameinuse), message(R.id.TextView01));
		assertFalse(form.isFinishing());

		app.initiated = false;
		// Then the reverse case: a new username with the taken e-mail.
		form = fillProfile(unique("carl"), uid + "@mail.test", "secret2");
		click(form, R.id.okbutton);
		assertEquals(form.getText(R.string.emailinuse), message(R.id.TextView01));
		assertFalse(form.isFinishing());
	}

	@Test
	public void anInvalidUsernameOrEmailIsNotSent() {
		// A "!" in the username must give usernamecontain. Below, an e-mail without "@" must give
		// emailnoat.
		CreateProfileActivity form = fillProfile(unique("ada") + "!", unique("ada") + "@mail.test", "secret1");
		ShadowDialog.reset();
		click(form, R.id.okbutton);
		assertEquals(form.getText(R.string.usernamecontain), message(R.id.TextView01));
		assertFalse(form.isFinishing());

		app.initiated = false;
		form = fillProfile(unique("ada"), unique("ada") + ".mail.test", "secret1");
		ShadowDialog.reset();
		click(form, R.id.okbutton);
		assertEquals(form.getText(R.string.emailnoat), message(R.id.TextView01));
	}

	@Test
	public void aSignUpThatFailsCanBeSentAgain() {
		CreateProfileActivity form = fillProfile(unique("ada"), unique("ada") + "@mail.test", "secret1");
		// Inside whileDown the sign-up gets errornoprofile. Afterwards the OK button must be
		// enabled again so the same form can be sent once more.
		Screens.whileDown("adduserfree", () -> {
			ShadowDialog.reset();
			click(form, R.id.okbutton);
			assertEquals(form.getText(R.string.errornoprofile), message(R.id.TextView01));
		});
		assertTrue(form.findViewById(R.id.okbutton).isEnabled());
		click(form, R.id.okbutton);
		await(() -> form.isFinishing());
		assertTrue(app.userLoggedIn);
	}

	@Test
	public void logInAndStayLoggedInAfterARestart() {
		String uid = unique("dora");
		signUp(uid, "pass1");
		// The first session id is kept to show that the renewed session gets a new one.
		String firstSid = app.gUserSID;
		app.initiated = false;
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().clear().commit();

		LoginActivity login = login(uid, "pass1");
		await(() -> login.isFinishing());
		assertTrue(app.userLoggedIn);
		assertEquals("Ada", app.gUserFirstName);

		// Start again: the stored login renews the session without the start page.
		app.initiated = false;
		// This local shadows the home field; it is the second start, which runs on the stored
		// login.
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		await(() -> app.userLoggedIn && app.newSessionCreated);
		// No activity was started, so the start page was skipped.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(firstSid.equals(app.gUserSID));
		// The display name is built from the first and last name the login brought.
		assertEquals("Ada Hopper", ((TextView) home.findViewById(R.id.userDisplay)).getText().toString());
	}

	@Test
	public void aWrongPasswordIsRefused() {
		String uid = unique("eve");
		signUp(uid, "right1");
		app.initiated = false;
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().clear().commit();

		LoginActivity login = login(uid, "wrong1");
		assertEquals(login.getText(R.string.invaliduidpw), message(R.id.TextView01));
		assertFalse(login.isFinishing());
		assertFalse(app.userLoggedIn);
	}

	@Test
	public void resetThePasswordWithTheSecretAnswer() {
		String uid = unique("finn");
		signUp(uid, "old1");
		app.initiated = false;
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().clear().commit();

		LoginActivity login = login(uid, "old2");
		// Reads the refused login's message before moving on to the reset screen.
		message(R.id.TextView01);
		click(login, R.id.resetbutton);
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		type(reset, R.id.etuid, uid);
		type(reset, R.id.etemail1, uid + "@mail.test");
		type(reset, R.id.etpw1, "new1");
		type(reset, R.id.etpw2, "new1");
		// A wrong secret answer gives wronganswer and leaves the screen open for another try. The
		// answer typed at sign-up is "Bodo/Glimt".
		type(reset, R.id.etanswer, "wrong answer");
		ShadowDialog.reset();
		click(reset, R.id.okbutton);
		assertEquals(reset.getText(R.string.wronganswer), message(R.id.TextView01));

		type(reset, R.id.etanswer, "Bodo/Glimt");
		click(reset, R.id.okbutton);
		await(() -> reset.isFinishing());

		app.initiated = false;
		// The login with the new password must now succeed.
		LoginActivity again = login(uid, "new1");
		await(() -> again.isFinishing());
		assertTrue(app.userLoggedIn);
	}

	@Test
	public void signUpWithFacebook() {
		String fbid = "" + System.nanoTime();
		// The property takes the form "id|first|last|email". nanoTime makes the Facebook id new
		// each run, and gUserFacebookID must later equal it.
		System.setProperty("fb.stub.account", fbid + "|Gerd|Muller|gerd@mail.test");
		StartPageActivity start = startWithoutLogin();
		click(start, R.id.signupbutton);
		FBLoginActivity fb = next(start, FBLoginActivity.class);
		click(fb, R.id.fbloginbutton);
		await(() -> fb.isFinishing());
		assertTrue(app.userLoggedIn);
		assertEquals(fbid, app.gUserFacebookID);
		assertTrue(app.gUserSID.length() > 0);
	}
}
