/*
 * Tests the grounds side of the app, starting each test from the home screen of a newly signed-up
 * account: the ground search on the Leagues tab, a ground's screen with its options, the top
 * groundhoppers, the maps and the largest-grounds lists. Helpers open grounds through the search,
 * read and tap the rows of the options dialog, and let the map's one-second poll run on
 * Robolectric's main looper before reading its overlays. polls() counts pending map callbacks by
 * walking the looper's private message list through reflection. Some tests post visits to the
 * server directly. The last two reset initiated to run the session start again and check which
 * ground and league updates arrive and are kept.
 */
package com.valdemex.groundhopperfree;

import static com.valdemex.groundhopperfree.Screens.await;
import static com.valdemex.groundhopperfree.Screens.click;
import static com.valdemex.groundhopperfree.Screens.holdTasks;
import static com.valdemex.groundhopperfree.Screens.clickRow;
import static com.valdemex.groundhopperfree.Screens.next;
import static com.valdemex.groundhopperfree.Screens.progressShows;
import static com.valdemex.groundhopperfree.Screens.rowText;
import static com.valdemex.groundhopperfree.Screens.signUp;
import static com.valdemex.groundhopperfree.Screens.type;
import static com.valdemex.groundhopperfree.Screens.whileDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valdemex.ServerReady;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.LoginActivity;
import com.valdemex.ghlib.Match;
import com.valdemex.ghlib.StartPageActivity;
import com.valdemex.ghlib.WikipediaActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * Grounds, leagues and maps, from the app's start against the stand-in server: the ground search,
 * a ground's screen and its options, its top groundhoppers, the maps, the largest-grounds lists
 * and the ground and league updates at the session start.
 */
@RunWith(RobolectricTestRunner.class)
public class GroundsTest {

	private GroundhopperApplication app;
	/**
	 * Rebuilt in every setUp. The login test replaces it with the home screen of its new start.
	 */
	private UserActivity home;
	/**
	 * The signed-up account's uid, whose password is "pw". The login and renewal tests log in with
	 * it again.
	 */
	private String uid;

	@Before
	public void setUp() {
		ServerReady.await();
		app = (GroundhopperApplication) RuntimeEnvironment.getApplication();
		// With no stored login the home screen starts the start page; the next line consumes that
		// intent.
		home = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Without a stored login the start page opens; the tests sign up directly.
		shadowOf(home).getNextStartedActivity();
		uid = "gr" + Long.toString(System.nanoTime(), 36);
		signUp(app, uid);
	}

	private ConfedActivity leaguesTab() {
		click(home, R.id.leaguesbutton);
		return next(home, ConfedActivity.class);
	}

	/**
	 * One string per adapter row, built by rowText, which ends each cell with " | ".
	 */
	private static List<String> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(rowText(list, i));
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Searches the ground on the Leagues tab and opens it. */
	private GroundLogoActivity openGround(String name) {
		GroundLogoActivity ground = next(searchGround(name), GroundLogoActivity.class);
		// The extra information and the No.1 groundhopper have answered.
		await(() -> app.selectedGround.gotExtraInfo && app.selectedGround.loadedGH1);
		return ground;
	}

	/** Finds the ground through the Leagues tab's search and taps it; gives the Leagues tab. */
	private ConfedActivity searchGround(String name) {
		ConfedActivity leagues = leaguesTab();
		type(leagues, R.id.etgroundsearch, name);
		click(leagues, R.id.searchbutton);
		// Taps the result, but leaves the started intent for the caller's next().
		clickRow(leagues, R.id.confedlist, name);
		return leagues;
	}

	/** The ground screen's options dialog: its rows. */
	private static List<String> options(GroundLogoActivity ground) {
		// Each call reopens the dialog, so option() works from the latest dialog even after an
		// earlier option has been tapped.
		click(ground, R.id.dot3button);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.optionslist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(rowText(list, i));
		return rows;
	}

	/** Taps an option of the ground screen's options dialog. */
	private static void option(GroundLogoActivity ground, String text) {
		// The row text must include the " | " that rowText appends, or indexOf finds nothing.
		int i = options(ground).indexOf(text + " | ");
		assertTrue("no option " + text, i >= 0);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionslist);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The map as it is drawn once it has been laid out (it polls every second). */
	private static List<Overlay> overlays(MapViewActivity map) {
		// Advances the main looper by two seconds, so at least one of the map's one-second polls
		// runs and draws its overlays.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		return ((MapView) map.findViewById(R.id.mapview)).getOverlays();
	}

	/** Taps the marker of the ground on the map; gives the popup it shows. */
	private static Dialog popup(MapViewActivity map, String groundName) {
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		for (Overlay o : mapView.getOverlays()) {
			// Every overlay on these maps is cast to GroundhopperItemizedOverlay, and each
			// marker's ground is read from thisGround.
			GroundhopperItemizedOverlay marker = (GroundhopperItemizedOverlay) o;
			if (marker.thisGround.name.equals(groundName)) {
				// Taps the point of the marker's first item. onTap must report the tap as handled
				// and open the popup.
				assertTrue(marker.onTap(marker.getItem(0).getPoint(), mapView));
				Dialog popup = ShadowDialog.getLatestDialog();
				assertEquals(groundName, ((TextView) popup.findViewById(R.id.groundName)).getText().toString());
				return popup;
			}
		}
		// fail throws, so the null below is never returned.
		fail("no marker for " + groundName);
		return null;
	}

	/** The map's polls waiting on the main looper (one keeps the grounds in step with the view). */
	private static int polls() {
		int n = 0;
		// Walks the queue's pending messages as a linked list through the private fields
		// "mMessages" and "next".
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
				m = ReflectionHelpers.getField(m, "next"))
			if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == MapViewActivity.class)
				n++;
		return n;
	}

	/** Taps the marker of the ground on the map and then its popup. */
	private static void tapMarker(MapViewActivity map, String groundName) {
		popup(map, groundName).findViewById(R.id.ground_inner_layout).performClick();
	}

	private void visit(String groundId) {
		// Records a visit of the current user in the app only, dated now, without posting it to
		// the server.
		Ground g = app.grounds.get(groundId);
		Match m = new Match(new Date());
		m.ground = g;
		g.addVisit(m);
		app.addToMyGrounds(g);
	}

	// ---- the ground search ----

	@Test
	public void searchAGroundByNameAndOpenIt() {
		ConfedActivity leagues = leaguesTab();
		type(leagues, R.id.etgroundsearch, "iduna");
		click(leagues, R.id.searchbutton);
		// The header shows the search text in quotes.
		assertEquals("\"iduna\"", text(leagues, R.id.headerText));
		List<String> found = rows(leagues, R.id.confedlist);
		assertEquals(1, found.size());
		assertTrue(found.get(0), found.get(0).contains("Signal Iduna Park"));
		clickRow(leagues, R.id.confedlist, "Signal Iduna Park");
		GroundLogoActivity ground = next(leagues, GroundLogoActivity.class);
		assertEquals("Signal Iduna Park", text(ground, R.id.groundheadername));
	}

	@Test
	public void aSearchWithoutAMatchShowsNothingAndAnEmptySearchChangesNothing() {
		ConfedActivity leagues = leaguesTab();
		clickRow(leagues, R.id.confedlist, "UEFA");
		List<String> uefa = rows(leagues, R.id.confedlist);

		// A query of spaces only must leave the UEFA list and its header unchanged.
		type(leagues, R.id.etgroundsearch, "   ");
		click(leagues, R.id.searchbutton);
		assertEquals(uefa, rows(leagues, R.id.confedlist));
		assertEquals("UEFA", text(leagues, R.id.headerText));

		type(leagues, R.id.etgroundsearch, "no such ground");
		click(leagues, R.id.searchbutton);
		assertEquals(0, rows(leagues, R.id.confedlist).size());

		// Cancel goes back to where the search started.
		click(leagues, R.id.cancelsearchbutton);
		assertEquals(uefa, rows(leagues, R.id.confedlist));
		assertEquals("", text(leagues, R.id.etgroundsearch));
	}

	// ---- a ground's screen ----

	@Test
	public void aGroundShowsItsPhotoCreditAddressCapacityAndClubs() {
		GroundLogoActivity ground = openGround("Anfield");
		View credit = ground.findViewById(R.id.creditView);
		await(() -> credit.getVisibility() == View.VISIBLE);
		ImageView photo = (ImageView) ground.findViewById(R.id.gphoto);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		// The photo is scaled to the screen's width.
		assertEquals(app.screenWidth, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// The credit shows the photo's address without its scheme. The visible arrow marks the
		// credit as a link.
		assertEquals("Photo: storage.example/groundphotos/3000011.jpg", text(ground, R.id.creditlabel));
		assertEquals(View.VISIBLE, ground.findViewById(R.id.creditarrow).getVisibility());
		assertEquals("Anfield Road, Liverpool L4 0TH", text(ground, R.id.addresslabel));
		assertEquals("Capacity: 61276", text(ground, R.id.capacitylabel));
		List<String> clubs = rows(ground, R.id.clbTable);
		assertEquals(1, clubs.size());
		assertTrue(clubs.get(0), clubs.get(0).contains("Liverpool") && clubs.get(0).contains("Premier League"));

		// The credit is a link: it opens in the web screen.
		credit.performClick();
		WikipediaActivity web = next(ground, WikipediaActivity.class);
		assertEquals("http://storage.example/groundphotos/3000011.jpg",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aPlainCreditIsNoLinkAndAGroundTheServerDoesNotKnowShowsNoExtras() {
		GroundLogoActivity ground = openGround("Old Trafford");
		View credit = ground.findViewById(R.id.creditView);
		await(() -> credit.getVisibility() == View.VISIBLE);
		assertEquals("Photo: Stand-in colour card", text(ground, R.id.creditlabel));
		// An invisible arrow marks a credit that is not a link, and tapping it starts nothing.
		assertEquals(View.INVISIBLE, ground.findViewById(R.id.creditarrow).getVisibility());
		credit.performClick();
		assertNull(shadowOf(ground).getNextStartedActivity());

		// No photo, credit, address or Wikipedia link in the server's seed.
		GroundLogoActivity other = openGround("Portman Road");
		ImageView photo = (ImageView) other.findViewById(R.id.gphoto);
		await(() -> photo.getDrawable() != null);
		// A ground with no photo falls back to the app's default stadium drawable.
		assertEquals(R.drawable.stadion, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.creditView).getVisibility());
		assertEquals("", text(other, R.id.addresslabel));
		assertFalse(options(other).contains("Wikipedia | "));
	}

	@Test
	public void extraInformationThatDoesNotComeIsAskedForAgain() {
		ConfedActivity leagues = searchGround("Anfield");
		Ground anfield = app.selectedGround;
		// Each handled reply raises flashCount, so a higher count shows that the failed reply has
		// been read.
		int flashes = app.flashCount;
		whileDown("extrainfo", () -> {
			GroundLogoActivity ground = next(leagues, GroundLogoActivity.class);
			await(() -> app.flashCount > flashes);	// the reply has been read
			assertEquals("", text(ground, R.id.addresslabel));
		});
		// A failed request leaves gotExtraInfo false, so the next opening asks again.
		assertFalse(anfield.gotExtraInfo);
		assertEquals("Anfield Road, Liverpool L4 0TH", text(openGround("Anfield"), R.id.addresslabel));

		// The older ground screen's information page.
		Ground hampden = app.grounds.get("3000195");
		app.selectedGround = hampden;
		// The older ground screen reads the selected ground from the application, so
		// selectedGround is set first.
		GroundActivity old = Robolectric.buildActivity(GroundActivity.class).setup().get();
		await(() -> hampden.loadedGH1);
		whileDown("extrainfo", () -> {
			clickRow(old, R.id.menuTable, old.getString(R.string.info));
			GroundInfoActivity info = next(old, GroundInfoActivity.class);
			await(() -> !progressShows(info));
			assertEquals("", text(info, R.id.addresslabel));
		});
		assertFalse(hampden.gotExtraInfo);
		clickRow(old, R.id.menuTable, old.getString(R.string.info));
		GroundInfoActivity info = next(old, GroundInfoActivity.class);
		await(() -> hampden.gotExtraInfo);
		assertEquals("Letherby Drive, Glasgow G42 9BA", text(info, R.id.addresslabel));
	}

	@Test
	public void pausingAGroundScreenWhileItLoadsLeavesNoDialogOpen() {
		ConfedActivity leagues = searchGround("Villa Park");
		Ground villa = app.selectedGround;
		// The latch holds background tasks, so the pause and resume happen during the load.
		// countDown releases them.
		CountDownLatch hold = holdTasks();
		ActivityController<GroundLogoActivity> ground = Robolectric.buildActivity(GroundLogoActivity.class,
				shadowOf(leagues).getNextStartedActivity()).setup();
		ground.pause().resume();	// the screen locked and unlocked while the ground loads
		hold.countDown();
		await(() -> villa.loadedGH1 && villa.gotExtraInfo);
		assertFalse(progressShows(ground.get()));

		// The older ground screen and its information page.
		Ground hampden = app.grounds.get("3000195");
		app.selectedGround = hampden;
		// A fresh latch is needed for each screen, because the earlier one has already been
		// released.
		hold = holdTasks();
		ActivityController<GroundActivity> old = Robolectric.buildActivity(GroundActivity.class).setup();
		old.pause().resume();
		hold.countDown();
		await(() -> hampden.loadedGH1);
		assertFalse(progressShows(old.get()));
		clickRow(old.get(), R.id.menuTable, old.get().getString(R.string.info));
		hold = holdTasks();
		ActivityController<GroundInfoActivity> info = Robolectric.buildActivity(GroundInfoActivity.class,
				shadowOf(old.get()).getNextStartedActivity()).setup();
		info.pause().resume();
		hold.countDown();
		await(() -> hampden.gotExtraInfo);
		assertFalse(progressShows(info.get()));
	}

	@Test
	public void noGroundhopperYet() {
		GroundLogoActivity ground = openGround("Tannadice Park");
		// With no groundhopper yet, the empty container shows and the No.1's container is GONE.
		assertEquals(View.VISIBLE, ground.findViewById(R.id.gh1nocontainer).getVisibility());
		assertEquals(View.GONE, ground.findViewById(R.id.gh1container).getVisibility());

		// The top groundhoppers of the ground (the No.1's row opens them): nobody yet.
		GroundTop10Activity top = Robolectric.buildActivity(GroundTop10Activity.class).setup().get();
		await(() -> app.selectedGround.top10Loaded);
		assertEquals(top.getString(R.string.topgroundhoppers) + ": Tannadice Park", text(top, R.id.headerText));
		assertEquals(top.getString(R.string.nogroundhoppers), text(top, R.id.infolabel));
		assertEquals(0, rows(top, R.id.ranklist).size());
	}

	@Test
	public void theNo1GroundhopperIsComputedFromTheStoredVisits() {
		Ground firPark = app.grounds.get("3000182");	// no other test visits it
		// Saves the current user, because each signUp below makes its new account the app's user.
		String me = app.gUserDBID, mySid = app.gUserSID;
		String first = signUp(app, "gh1" + Long.toString(System.nanoTime(), 36));
		// The first new account visits twice and the second once. The first is therefore No.1 with
		// 2 visits, and 1 other groundhopper remains.
		visit(firPark, "20190810");
		visit(firPark, "20200815");
		signUp(app, "gh2" + Long.toString(System.nanoTime(), 36));
		visit(firPark, "20210821");
		// Restores the test's own account, so the ground is opened as a third user with no visits.
		app.gUserDBID = me;
		app.gUserSID = mySid;

		GroundLogoActivity ground = openGround("Fir Park");
		assertEquals(first, app.selectedGround.gh1.DBID);
		assertEquals(View.VISIBLE, ground.findViewById(R.id.gh1container).getVisibility());
		assertEquals("2 " + ground.getString(R.string.gh1visits), text(ground, R.id.gh1uservisits));
		assertEquals("1 other groundhopper", text(ground, R.id.gh1othervisits));

		// The No.1's row opens the ground's top groundhoppers.
		ground.findViewById(R.id.gh1container).performClick();
		GroundTop10Activity top = next(ground, GroundTop10Activity.class);
		await(() -> app.selectedGround.top10Loaded);
		assertEquals(2, rows(top, R.id.ranklist).size());
		assertEquals(first, app.selectedGround.top10.get(0).DBID);
	}

	/** A visit of the app's current user, stored on the server as the match screen stores it. */
	private void visit(Ground g, String date) {
		// Posts as the app's current user, with the ground's first club at home and a score of
		// 1–0.
		String reply = Screens.post("http://matchserver.example/addmatchvisit", "gUserDBID", app.gUserDBID, "gSID",
				app.gUserSID, "groundID", g.dbID, "homeTeamID", g.clubs.get(0).dbID, "awayTeamID", "0",
				"awayTeamName", "n156|Norway", "matchDate", date, "homeScore", "1", "awayScore", "0",
				"attendance", "", "notes", "");
		// The test treats a reply containing "|" as a stored visit.
		assertTrue(reply, reply.contains("|"));
	}

	@Test
	public void theOptionsOpenWikipediaDirectionsAndTheGroundsMap() {
		GroundLogoActivity ground = openGround("Old Trafford");
		assertEquals("Sir Matt Busby Way, Manchester M16 0RA", text(ground, R.id.addresslabel));
		List<String> shown = options(ground);
		// The five options in their order. This ground has a Wikipedia link, so that option is
		// listed.
		assertEquals("[Add match | , Fixtures | , Map | , Wikipedia | , Directions | ]", shown.toString());

		option(ground, "Wikipedia");
		WikipediaActivity web = next(ground, WikipediaActivity.class);
		assertEquals("https://en.wikipedia.org/wiki/Old_Trafford",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		option(ground, "Directions");
		Intent directions = shadowOf(ground).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The directions intent is a view of a map address ending in the ground's coordinates.
		assertTrue(directions.getDataString(), directions.getDataString().endsWith("&daddr=53.4631,-2.2913"));

		option(ground, "Map");
		MapViewActivity map = next(ground, MapViewActivity.class);
		List<Overlay> markers = overlays(map);
		assertEquals(1, markers.size());
		assertSame(app.grounds.get("3000014"), ((GroundhopperItemizedOverlay) markers.get(0)).thisGround);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The map is centred on the ground: 53.4631 × 10^6 = 53463100 in E6 units, within a
		// tolerance of 1.
		assertEquals(53463100, mapView.getMapCenter().getLatitudeE6(), 1);
	}

	@Test
	public void addAMatchFromTheListOrByHandAndSeeMyVisits() {
		// The server has matches at Wembley in two years: pick one from the list.
		GroundLogoActivity wembley = openGround("Wembley Stadium");
		option(wembley, "Add match");
		// The progress dialog is also an alert dialog, so the wait is for a later dialog that is
		// not a ProgressDialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// matchYears holds the years separated by spaces: two years here.
		assertEquals(2, app.selectedGround.matchYears.split(" ").length);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work of the button press, so the year picker's intent is started.
		ShadowLooper.idleMainLooper();
		YearPickerActivity years = next(wembley, YearPickerActivity.class);
		// Years are listed newest first.
		assertEquals("[2024 | , 2021 | ]", rows(years, R.id.yearlist).toString());

		// None at Anfield: the match is added by hand.
		GroundLogoActivity anfield = openGround("Anfield");
		option(anfield, "Add match");
		// With no matches on the server, "Add match" opens the match screen itself after the
		// reply.
		await(() -> shadowOf(anfield).peekNextStartedActivity() != null);
		assertEquals(MatchActivity.class.getName(), shadowOf(anfield).getNextStartedActivity().getComponent().getClassName());

		// A visited ground has the option of its visits.
		visit("3000011");
		option(anfield, anfield.getString(R.string.myvisits));
		Intent mine = shadowOf(anfield).getNextStartedActivity();
		assertEquals(MatchListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(1, mine.getIntExtra("OM", 0));
	}

	// ---- the maps ----

	@Test
	public void myGroundsOnTheMapAndAMarkerOpensItsGround() {
		visit("3000165");	// Wembley
		visit("3000176");	// Celtic Park
		visit("3000277");	// Signal Iduna Park
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		// The ground icon in row 0 of the home menu opens the user's grounds.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.groundIcon).performClick();
		MyGroundsActivity mine = next(home, MyGroundsActivity.class);
		click(mine, R.id.barbutton);
		MapViewActivity map = next(mine, MapViewActivity.class);
		List<Overlay> markers = overlays(map);
		assertEquals(3, markers.size());
		tapMarker(map, "Celtic Park");
		GroundLogoActivity ground = next(map, GroundLogoActivity.class);
		assertEquals("Celtic Park", text(ground, R.id.groundheadername));
	}

	@Test
	public void onAFriendsMapThePopupShowsTheMarkersIcon() {
		// A friend has been to Celtic Park, where the user has not.
		FriendGroundsActivity grounds = Screens.friendsGrounds(home, "0", app.grounds.get("3000176"), 1);
		click(grounds, R.id.barbutton);
		MapViewActivity map = next(grounds, MapViewActivity.class);
		assertEquals(1, overlays(map).size());
		ImageView icon = (ImageView) popup(map, "Celtic Park").findViewById(R.id.groundIcon);
		// The popup shows the same icon resource that the friend's marker uses.
		assertEquals(R.drawable.stadion_natt_trans_212x160, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Germany's map, opened through the Leagues tab. */
	private MapViewActivity germanyMap() {
		ConfedActivity leagues = leaguesTab();
		clickRow(leagues, R.id.confedlist, "UEFA");
		clickRow(leagues, R.id.confedlist, "Germany");
		clickRow(leagues, R.id.confedlist, "Germany: Map");
		return next(leagues, MapViewActivity.class);
	}

	@Test
	public void aCountrysMapWithTheLeagueFilter() {
		MapViewActivity map = germanyMap();
		List<Overlay> markers = overlays(map);
		List<String> names = new ArrayList<String>();
		for (Overlay o : markers) {
			Ground g = ((GroundhopperItemizedOverlay) o).thisGround;
			// Every marker on Germany's map belongs to the same country id.
			assertEquals(g.name, "32007", g.pCountry.dbID);
			names.add(g.name);
		}
		assertTrue(names.toString(), names.contains("Allianz Arena") && names.contains("Signal Iduna Park"));

		Spinner filter = (Spinner) map.findViewById(R.id.leagueSpinner);
		League second = app.leagues.get("700017");
		// Selects the filter entry whose name equals that of league 700017.
		for (int i = 0; i < filter.getCount(); i++)
			if (filter.getItemAtPosition(i).equals(second.name))
				filter.setSelection(i);
		markers = overlays(map);
		assertTrue(markers.size() > 0);
		for (Overlay o : markers)
			assertTrue(second.grounds.contains(((GroundhopperItemizedOverlay) o).thisGround));

		String name = ((GroundhopperItemizedOverlay) markers.get(0)).thisGround.name;
		tapMarker(map, name);
		assertEquals(name, text(next(map, GroundLogoActivity.class), R.id.groundheadername));
	}

	@Test
	public void aCountrysMapPollsOnceHoweverOftenTheFilterChanges() {
		MapViewActivity map = germanyMap();
		overlays(map);
		Spinner filter = (Spinner) map.findViewById(R.id.leagueSpinner);
		// Changing the filter to every other entry, with polls run in between, must still leave a
		// single pending poll.
		for (int i = 1; i < filter.getCount(); i++) {
			filter.setSelection(i);
			overlays(map);
		}
		assertEquals(1, polls());
	}

	@Test
	public void myGroundsMapPollsOnceAndNotWhileItIsStopped() {
		visit("3000165");	// Wembley
		ListView menu = (ListView) home.findViewById(R.id.userTable);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.groundIcon).performClick();
		MyGroundsActivity mine = next(home, MyGroundsActivity.class);
		click(mine, R.id.barbutton);
		ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		overlays(map.get());
		// Pausing and resuming keeps a single poll. Stopping removes it, and restarting adds
		// exactly one again.
		map.pause().resume();
		assertEquals(1, polls());
		map.pause().stop();
		assertEquals(0, polls());
		// Back on the map, it polls again.
		map.restart().start().resume();
		assertEquals(1, overlays(map.get()).size());
		assertEquals(1, polls());
	}

	// ---- the largest grounds ----

	@Test
	public void theLargestGroundsOfARegionAndOfACountry() {
		ConfedActivity leagues = leaguesTab();
		clickRow(leagues, R.id.confedlist, "UEFA");
		clickRow(leagues, R.id.confedlist, leagues.getString(R.string.eulargest));
		TopListActivity europe = next(leagues, TopListActivity.class);
		assertEquals(leagues.getString(R.string.eulargest), text(europe, R.id.headerText));
		List<String> shown = rows(europe, R.id.toplistlist);
		// The region list has 100 rows, led by the first of app.top100EUGrounds.
		assertEquals(100, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains(app.top100EUGrounds.get(0).g.name));

		clickRow(leagues, R.id.confedlist, "Germany");
		clickRow(leagues, R.id.confedlist, "Germany: " + leagues.getString(R.string.largestgrounds));
		TopListActivity germany = next(leagues, TopListActivity.class);
		shown = rows(germany, R.id.toplistlist);
		// The country list is sorted by capacity. Each row shows rank, name and capacity.
		assertTrue(shown.get(0), shown.get(0).startsWith("1. | Signal Iduna Park | Capacity: 81365"));
		clickRow(germany, R.id.toplistlist, "Allianz Arena");
		assertEquals("Allianz Arena", text(next(germany, GroundLogoActivity.class), R.id.groundheadername));
	}

	// ---- updates at the session start ----

	@Test
	public void aLoginBringsGroundAndLeagueUpdates() {
		// Unlike restart in the friends tests, only initiated is reset here. The test expects the
		// start page to open, and the login goes through its screens.
		app.initiated = false;
		ActivityController<UserActivity> start = Robolectric.buildActivity(UserActivity.class).setup();
		home = start.get();
		StartPageActivity startPage = next(home, StartPageActivity.class);
		click(startPage, R.id.loginbutton);
		LoginActivity login = next(startPage, LoginActivity.class);
		type(login, R.id.logintfuid, uid);
		type(login, R.id.logintfpassword, "pw");
		click(login, R.id.loginbutton);
		await(() -> login.isFinishing());
		// Back at the home screen.
		start.pause().resume();
		// Waits until the ground updates have been applied up to index 10127.
		await(() -> app.currentUpdateIndex == 10127);

		ConfedActivity leagues = leaguesTab();
		clickRow(leagues, R.id.confedlist, "UEFA");
		clickRow(leagues, R.id.confedlist, "England");
		// The Premier League's grounds: the rows between its header and the next league's.
		List<String> england = rows(leagues, R.id.confedlist);
		// Finds the row of the Premier League's header, then the next league's header. The rows
		// between them are the league's grounds.
		int top = 0;
		while (!england.get(top).startsWith("PREMIER LEAGUE | "))
			top++;
		int next = top + 1;
		while (!england.get(next).startsWith("CHAMPIONSHIP | "))
			next++;
		String premier = england.subList(top, next).toString();
		assertTrue(premier, premier.startsWith("[PREMIER LEAGUE | 0/20 | "));
		assertTrue(premier, premier.contains("King Power Stadium") && premier.contains("Hill Dickinson Stadium"));
		// The updates move grounds in and out of the league, so the grounds listed must reflect
		// them.
		assertFalse(premier, premier.contains("Kenilworth Road") || premier.contains("Goodison Park"));

		// A new ground without a club: one of Spain's other grounds.
		leagues.onBackPressed();
		clickRow(leagues, R.id.confedlist, "Spain");
		clickRow(leagues, R.id.confedlist, leagues.getString(R.string.othergrounds).toUpperCase());
		clickRow(leagues, R.id.confedlist, "Estadi Johan Cruyff");
		GroundLogoActivity newGround = next(leagues, GroundLogoActivity.class);
		assertEquals("Capacity: 6000", text(newGround, R.id.capacitylabel));
		// The new ground's extra information comes from the server after the screen opens.
		await(() -> app.selectedGround.gotExtraInfo);
		assertEquals("Ciutat Esportiva Joan Gamper, Sant Joan Despí", text(newGround, R.id.addresslabel));

		assertEquals("Capacity: 29589", text(openGround("Craven Cottage"), R.id.capacitylabel));
	}

	@Test
	public void aRenewedSessionAsksOnlyPastTheStoredIndexesAndTheUpdatesAreKept() {
		// As if the first updates had come before: stored indexes past them.
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().putString("currentUpdateIndex", "10125")
				.putString("currentLeagueUpdateIndex", "243").commit();
		// Start again with the login stored, as the app keeps it: the session is renewed.
		app.getSharedPreferences(GroundhopperApplication.PREFS, 0).edit().putString("gUserUID", uid)
				.putString("gUserPasswordHash", app.sha1("pw")).putString("gUserDBID", app.gUserDBID).commit();
		app.initiated = false;
		Robolectric.buildActivity(UserActivity.class).setup();
		await(() -> app.currentUpdateIndex == 10127);
		assertEquals("24500", app.grounds.get("3000010").capacity);					// 10124 not asked
		assertTrue(app.grounds.containsKey("3001623"));								// 10127
		assertEquals("700001", app.clubs.get("8100012").pLeague.dbID);				// 241 not asked
		assertEquals("700001", app.clubs.get("8100030").pLeague.dbID);				// 244

		// The next start has them from the app's files, with the stored indexes.
		app.initiated = false;
		Robolectric.buildActivity(UserActivity.class).setup();
		assertNotNull(app.grounds.get("3001623"));
		assertEquals("Estadi Johan Cruyff", app.grounds.get("3001623").name);
		assertEquals("700001", app.clubs.get("8100030").pLeague.dbID);
		assertEquals(10127, app.currentUpdateIndex);
		assertEquals(246, app.currentLeagueUpdateIndex);
	}
}
