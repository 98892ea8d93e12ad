/*
 * Checks that a plain start reaches the home screen with the shipped data loaded and the free
 * edition set. It also checks that screens built before the app has started close themselves and
 * send the user to UserActivity.
 */
package com.valdemex.groundhopperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.widget.TextView;

import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsToHomeScreenWithShippedData() {
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		GroundhopperApplication app = (GroundhopperApplication) RuntimeEnvironment.getApplication();

		// setup() alone runs the whole start; the data checks are lower bounds, except the four
		// top-100 lists, which must hold exactly 100.
		assertTrue(app.initiated);
		assertTrue(app.freeVersion);
		assertEquals("en", app.language);
		assertTrue(app.UAString.length() > 0);
		assertTrue(app.countries.size() > 200);
		assertTrue(app.leagues.size() > 30);
		assertTrue(app.clubs.size() > 500);
		assertTrue(app.grounds.size() > 500);
		assertEquals(100, app.top100Grounds.size());
		assertEquals(100, app.top100EUGrounds.size());
		assertEquals(100, app.top100SAGrounds.size());
		assertEquals(100, app.top100ASGrounds.size());
		// England and Scotland are fixed by the code.
		assertTrue(app.countries.get("2001").leagues.size() > 0);
		assertTrue(app.countries.get("37008").leagues.size() > 0);

		int brazilLeagues = 0;
		for (League l : app.leagues.values()) {
			// Brazil's 31 state leagues, each attached by attachBrazil.
			if (l.pCountry.dbID.equals("2947134") && l.name.startsWith("Campeonato ") && !l.name.contains("Brasileiro")) {
				brazilLeagues++;
				assertTrue(l.name, l.grounds.size() > 0);
			}
		}
		assertEquals(31, brazilLeagues);

		TextView countries = (TextView) activity.findViewById(R.id.userCountries);
		// After a fresh start the countries counter reads 0.
		assertEquals("0 " + activity.getText(R.string.countries), countries.getText().toString());
	}

	@Test
	public void aScreenRestoredBeforeTheAppHasStartedSendsTheUserHome() {
		// As when the system brings a screen back in a new process: the app's data is not loaded.
		for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(GroundInfoActivity.class,
				GroundActivity.class, FriendsActivity.class, TeamPickerActivity.class, YearPickerActivity.class,
				UserListActivity.class, MyClubsActivity.class)) {
			// Robolectric gives each test a fresh application whose data is not loaded; each
			// screen must finish and start UserActivity.
			Activity a = Robolectric.buildActivity(screen).setup().get();
			assertTrue(screen.getSimpleName(), a.isFinishing());
			assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
