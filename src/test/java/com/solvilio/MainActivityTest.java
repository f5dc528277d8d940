/*
 * Drives MainActivity under Robolectric. With a faked GPS fix, each of the four radio buttons must
 * start its tab screen, carrying the fix in LAT and LNG as degrees times one million. Destroying
 * the activity must store the exit time in the TIXING preferences. A FLAG extra must start the
 * deals screen at once, without location extras.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solvilio.activity.MainActivity;
import com.solvilio.activity.MineActivity;
import com.solvilio.activity.MoreActivity;
import com.solvilio.activity.TuanGoActivity;
import com.solvilio.activity.ZhouBianActivity;
import com.solvilio.util.PropertyField;

public class MainActivityTest extends AppTest {
	@Test
	public void fourEntriesOpenTheirScreensWithTheLastLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(39.98);
		location.setLongitude(116.31);
		// The provider and its last known fix are set before the activity is built, so they are in
		// place when setup runs.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Under the test the map engine reports an initialisation error as a toast, and setup
		// alone starts no other screen.
		assertEquals("BMapManager  初始化错误!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		int[] buttons = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 };
		Class<?>[] screens = { TuanGoActivity.class, ZhouBianActivity.class, MineActivity.class, MoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Coordinates are sent as integers scaled by one million: 39.98 becomes 39980000 and
			// 116.31 becomes 116310000.
			assertEquals(39980000, next.getIntExtra("LAT", 0));
			assertEquals(116310000, next.getIntExtra("LNG", 0));
		}
	}

	@Test
	public void leavingTheAppKeepsItsTimeForTheReminder() {
		long before = System.currentTimeMillis();
		// destroy() must write LAST_EXIT_TIME, so the stored value has to fall between the clock
		// readings taken before and after.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
		long left = activity.getSharedPreferences(PropertyField.TIXING, Context.MODE_PRIVATE)
				.getLong(PropertyField.LAST_EXIT_TIME, 0);
		assertTrue(left >= before && left <= System.currentTimeMillis());
	}

	@Test
	public void backToIndexOpensTheDeals() {
		Intent intent = new Intent().putExtra("FLAG", true);
		// With FLAG set, setup starts TuanGoActivity by itself, without any click.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TuanGoActivity.class.getName(), next.getComponent().getClassName());
		// This path carries no location, unlike the radio-button path.
		assertFalse(next.hasExtra("LAT"));
	}
}
