package com.valdemex.groundhopperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives screens the way a user does: follows the activity a screen starts, types, waits until
 * the app's background tasks have answered.
 */
public class Screens {

	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types into a field and leaves it, so the checks the screen runs on leaving a field run. */
	public static void typeAndLeave(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		field.setText(text);
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The texts a list row shows, joined by " | ". */
	public static String rowText(ListView list, int position) {
		StringBuilder sb = new StringBuilder();
		texts(list.getAdapter().getView(position, null, list), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps the first row of the list that shows the text. */
	public static void clickRow(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row shows " + text);
	}

	/**
	 * Bo Other as the friends sync leaves a friend, who has seen the ground count times; gives
	 * his grounds screen, opened from the home screen through the friends and his profile.
	 */
	public static FriendGroundsActivity friendsGrounds(UserActivity home, String dbid, Ground g, int count) {
		Friend f = new Friend(dbid);
		f.firstName = "Bo";
		f.lastName = "Other";
		f.facebookID = "";
		f.groundsLoaded = true;
		f.addGround(g, count);
		((GroundhopperApplication) home.getApplication()).myFriends.add(f);
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.friendsIcon).performClick();
		FriendsActivity friends = next(home, FriendsActivity.class);
		clickRow(friends, R.id.friendlist, "Bo Other");
		OtherUserActivity bos = next(friends, OtherUserActivity.class);
		click(bos, R.id.mygroundsimg);
		return next(bos, FriendGroundsActivity.class);
	}

	/**
	 * A new account on the stand-in server, logged in as the sign-up screen leaves the app.
	 */
	public static String signUp(GroundhopperApplication app, String uid) {
		String[] rs = post("http://hopper-backend.example/adduserfree", "gUserUid", uid, "gUserEmailAddress",
				uid + "@mail.test", "gUserFirstName", "Ada", "gUserLastName", "Hopper", "gUserPasswordHash",
				app.sha1("pw"), "gUserAnswer", "a", "gUserSecretQuestion", "0").split("\\|");
		app.gUserUID = uid;
		app.gUserFirstName = "Ada";
		app.gUserLastName = "Hopper";
		app.gUserDBID = rs[0];
		app.gUserSID = rs[1];
		app.userLoggedIn = true;
		return rs[0];
	}

	/** A form POST to the stand-in server; gives its reply. */
	public static String post(String url, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2)
				body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the message dialog (layout msgdialog) and gives its text. */
	public static String message(int textViewId) {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(textViewId) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(textViewId)).getText().toString();
	}

	/** Whether a progress dialog that the screen opened still shows. */
	public static boolean progressShows(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c != a && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == a && d instanceof ProgressDialog && d.isShowing())
				return true;
		}
		return false;
	}

	/**
	 * Holds back the app's background tasks, which run one after another, until the latch is
	 * counted down (or half a minute has passed).
	 */
	public static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				try {
					hold.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return null;
			}
		}.execute();
		return hold;
	}

	/**
	 * Takes a route of the stand-in server down (its requests get no reply, as on a network
	 * failure) while the step runs, and up again after it.
	 */
	public static void whileDown(String route, Runnable step) {
		post("http://hopper-backend.example/standin-down", "route", route, "down", "1");
		try {
			step.run();
		} finally {
			post("http://hopper-backend.example/standin-down", "route", route, "down", "0");
		}
	}
}
