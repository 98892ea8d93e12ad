package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdemex.ServerReady;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.WikipediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * My clubs, a club's screen and its actions, its top supporters and the No.1 supporter rankings,
 * from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubsAndRankingsTest {

	private GroundhopperApplication app;
	private UserActivity home;

	@Before
	public void setUp() {
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Without a stored login the start page opens; the tests sign up directly.
		shadowOf(home).getNextStartedActivity();
		signUp(app, "club" + Long.toString(System.nanoTime(), 36));
	}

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
		long t = SystemClock.uptimeMillis();
		search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		search.setText(query);
		clickRow(clubs, R.id.teamlist, name);
	}

	private static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(rowText(list, i)).append('\n');
		return all.toString();
	}

	/** Opens the club's screen from My clubs, adding the club first; waits for its server answers. */
	private ClubActivity club(String query, String name) {
		MyClubsActivity clubs = myClubs();
		add(clubs, query, name);
		clickRow(clubs, R.id.teamlist, name);
		ClubActivity club = next(clubs, ClubActivity.class);
		await(() -> app.selectedClub.loadedGH1 && app.selectedClub.checkedTwitter);
		return club;
	}

	private String feed(ClubActivity club) {
		return shadowOf((WebView) club.findViewById(R.id.twitterview)).getLastLoadData().data;
	}

	/** Taps a row of the club's actions. */
	private void action(int position) {
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist);
		options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
	}

	@Test
	public void myClubsSearchClubsAndNationalTeamsAndKeepThemAfterARestart() {
		MyClubsActivity clubs = myClubs();
		add(clubs, "celt", "Celtic");
		add(clubs, "norw", "Norway");
		ListView list = (ListView) clubs.findViewById(R.id.teamlist);
		assertEquals("Celtic | \nNorway | \n", rows(list));

		app.initiated = false;
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity();
		clubs = myClubs();
		assertEquals("Celtic | \nNorway | \n", rows((ListView) clubs.findViewById(R.id.teamlist)));
	}

	@Test
	public void aClubsScreenShowsItsFeedAndTogglesTheFavourite() {
		ClubActivity club = club("liverp", "Liverpool");
		assertEquals("Liverpool", ((TextView) club.findViewById(R.id.clubName)).getText().toString());
		assertEquals("", ((TextView) club.findViewById(R.id.userRank)).getText().toString());
		assertNull(app.selectedClub.gh1);
		assertTrue(feed(club), feed(club).contains("https://twitter.com/LFC"));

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
		assertEquals(R.drawable.c1587042, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(feed(club), feed(club).contains(club.getString(R.string.nonews)));
	}

	@Test
	public void theLeagueTableOpensTheSeededPage() {
		ClubActivity club = club("liverp", "Liverpool");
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
		action(1);
		await(() -> shadowOf(club).peekNextStartedActivity() != null);
		YearPickerActivity years = next(club, YearPickerActivity.class);
		String shown = rows((ListView) years.findViewById(R.id.yearlist));
		assertTrue(shown, shown.startsWith("2022 | \n2019 | \n2018 | \n2005 | \n"));

		clickRow(years, R.id.yearlist, "2019");
		MatchSearchActivity matches = next(years, MatchSearchActivity.class);
		ListView list = (ListView) matches.findViewById(R.id.statlist);
		await(() -> list.getAdapter().getCount() > 0);
		assertTrue(rows(list), rows(list).contains("Tottenham Hotspur") && rows(list).contains("Flamengo"));

		clickRow(years, R.id.yearlist, "2005");
		assertEquals(ProMessageActivity.class.getName(), shadowOf(years).getNextStartedActivity().getComponent().getClassName());
	}
}
