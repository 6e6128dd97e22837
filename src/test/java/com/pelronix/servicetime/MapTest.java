/*
 * Tests the map screen reached from the calls list: pins from stored coordinates and from geocoded
 * addresses, a caption on tapping a pin, and the navigation intent. Shadows replace Geocoder with
 * a fixed lookup that waits on a shared latch, and make the platform zoom buttons do nothing. With
 * no network, osmdroid fetches no tiles. The map's work runs on a worker thread, so tests wait for
 * it with awaitMapWorker and poll for the pin overlay with pins().
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both shadows apply to every test in this class.
 */
@Config(shadows = {MapTest.PlaceGeocoder.class, MapTest.PlainZoomButtons.class})
public class MapTest extends AppTest {

	/** The host's geocoder for these tests: any address with "Main" lies at 41, -74; others match nothing (null). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/** While closed, lookups wait, as a slow geocoder would. */
		static java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);

		/**
		 * Every result carries "Found" as its first address line.
		 */
		static Address at(double lat, double lon) {
			Address address = new Address(Locale.US);
			address.setLatitude(lat);
			address.setLongitude(lon);
			address.setAddressLine(0, "Found");
			return address;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
			// A latch with count 0 is open; once a test counts its new latch down, it stays open
			// for later lookups.
			gate.await();
			List<Address> found = new ArrayList<Address>();
			found.add(at(lat, lon));
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws InterruptedException {
			gate.await();
			List<Address> found = new ArrayList<Address>();
			if (name.contains("Main")) found.add(at(41.0, -74.0));
			return found.isEmpty() ? null : found;
		}
	}

	/** The platform's zoom buttons find no controls in their layout under Robolectric; these keep no state. */
	@Implements(android.widget.ZoomButtonsController.class)
	public static class PlainZoomButtons {
		/**
		 * No-ops, so the map can set zoom state and visibility without the missing controls.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}

		@Implementation
		protected void setVisible(boolean visible) {
		}
	}

	@Before
	public void hostSettings() {
		// No network, so osmdroid fetches no tiles; storage and location are granted
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	static void installNavigation() {
		// Registers the navigation app's activity with the package manager so it resolves; the
		// call list offers Navigation only then, as the last test shows.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps",
				"com.google.android.maps.driveabout.app.NavigationActivity"));
	}

	static ItemizedIconOverlay<?> pins(MapView map) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Loops over a copy of the overlays, which the worker may change, and idles the main
			// looper between tries so that a posted add can run; it makes 100 tries of 50 ms.
			for (Overlay overlay : new ArrayList<Overlay>(map.getOverlays())) {
				if (overlay instanceof ItemizedIconOverlay) return (ItemizedIconOverlay<?>) overlay;
			}
			Thread.sleep(50);
			idle();
		}
		throw new AssertionError("no pins");
	}

	/** Waits, bounded, for the map's worker thread to end; the main thread stays idle meanwhile. */
	static void awaitMapWorker() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			boolean running = false;
			// A thread with a frame in any nested or anonymous class of MapperFrag counts as the
			// worker still running.
			for (StackTraceElement[] frames : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : frames) running |= frame.getClassName().startsWith(MapperFrag.class.getName() + "$");
			if (!running) return;
			Thread.sleep(50);
		}
	}

	@Test
	public void mapAllPinsStoredAndGeocodedCallsAndATapShowsTheCaption() throws Exception {
		// stored south of the equator
		long stored = insert("calls", null, "Bob", "5", "Oak St", "", "", "Zeta", "ST", "1", "", "", "", "",
				"1700000000000", null, "", null, "-33.5", "151.25", "1");
		// Of the four calls, only the stored one and this geocoded one get pins: the next call
		// differs from this one only in its fifth value, and Lost Ln finds no address.
		long found = CallsTest.call("Al", "9", "Main St", "Alpha", null, "");
		CallsTest.call("Hid", "1", "Main St", "Alpha", "1", "");
		CallsTest.call("Nowhere", "1", "Lost Ln", "Alpha", null, "");
		ServiceTime calls = launch(1);
		menu(calls, R.id.nav_mapall);
		// The latch closes before the map opens, so geocoding blocks until the screen exists; it
		// is then released.
		PlaceGeocoder.gate = new java.util.concurrent.CountDownLatch(1);
		Activity mapScreen = follow(calls);
		MapView map = (MapView) mapScreen.findViewById(R.id.map);
		PlaceGeocoder.gate.countDown();
		awaitMapWorker();
		// With the worker done but the main looper not yet run, there is still one overlay, so
		// pins are added by a main-thread task, which pins() lets run.
		assertEquals("pins are added on the main thread", 1, map.getOverlays().size());
		ItemizedIconOverlay<?> pins = pins(map);
		assertEquals(2, pins.size());
		// The stored pin comes first and the geocoded one second.
		assertEquals("Bob", pins.getItem(0).getTitle());
		assertEquals(-33.5, pins.getItem(0).getPoint().getLatitude(), 0.001);
		assertEquals(41.0, pins.getItem(1).getPoint().getLatitude(), 0.001);
		// The geocoded point is written back to the call's row.
		String[] written = rows("SELECT latitude, longitude FROM calls WHERE _id=" + found).get(0);
		assertEquals(41.0, Double.parseDouble(written[0]), 0.001);
		assertEquals(-74.0, Double.parseDouble(written[1]), 0.001);

		// Pan to the first pin and tap it
		map.getController().setCenter(pins.getItem(0).getPoint());
		// The screen shows the pins before a user can tap one
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		// Down and up 50 ms apart, 5 px above the map's centre, make a short tap on the centred
		// pin.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2 - 5, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2 - 5, 0);
		map.dispatchTouchEvent(down);
		map.dispatchTouchEvent(up);
		// A second of main-looper time lets the tap's handling finish.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The caption is the overlay added last; its text is read from the private field
		// mDefCaption by reflection.
		Overlay caption = map.getOverlays().get(map.getOverlays().size() - 1);
		assertTrue(caption.getClass().getName().endsWith("pinCaptionOverlay"));
		java.lang.reflect.Field text = caption.getClass().getDeclaredField("mDefCaption");
		text.setAccessible(true);
		assertEquals("Bob", ((String[]) text.get(caption))[0]);

		// Choosing my location leaves the map screen open.
		menu(mapScreen, R.id.ab_mylocmenu);
		assertFalse(mapScreen.isFinishing());
	}

	@Test
	public void mapItShowsOneCall() throws Exception {
		installNavigation();
		CallsTest.call("Al", "9", "Main St", "Alpha", null, "");
		ServiceTime calls = launch(1);
		// Row 0 is the extra first row that the calls cursor adds (see RulesTest), so the call is
		// row 1.
		contextMenu(row((ListView) calls.findViewById(android.R.id.list), 1), R.string.calllist_mapit_menu);
		Activity mapScreen = follow(calls);
		ItemizedIconOverlay<?> pins = pins((MapView) mapScreen.findViewById(R.id.map));
		assertEquals(1, pins.size());
		assertEquals("Al", pins.getItem(0).getTitle());
		assertEquals(41.0, pins.getItem(0).getPoint().getLatitude(), 0.001);
	}

	@Test
	public void navigationOpensTheMapsAppOnTheConvertedAddressOnlyWhenInstalled() {
		CallsTest.call("Al", "9", "Main St", "Alpha", null, "");
		ServiceTime calls = launch(1);
		List<String> titles = contextTitles(row((ListView) calls.findViewById(android.R.id.list), 1));
		// Without the navigation app installed, the entry is missing from the context menu.
		assertFalse(titles.contains(calls.getString(R.string.calllist_navigation_menu)));

		installNavigation();
		// localePref 2 gives the order seen in RulesTest: number and street, unit, area, city,
		// zip. Here the empty unit and area leave ", ," in the query.
		prefs().edit().putInt("localePref", 2).commit();
		contextMenu(row((ListView) calls.findViewById(android.R.id.list), 1), R.string.calllist_navigation_menu);
		Intent nav = shadowOf(calls).getNextStartedActivity();
		assertNotNull(nav);
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:q=9 Main St , , Alpha, 11111", nav.getDataString());
	}
}
