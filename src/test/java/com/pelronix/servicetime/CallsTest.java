/*
 * Robolectric tests for the call screens: the call list on the second tab, the call form for
 * adding and editing, hiding, unhiding and deleting, and the form's extras. Calls, placements and
 * preferences rows are inserted straight into the database through AppTest.insert, with values in
 * column order. The screens are then driven through menus, context menus and buttons, and the
 * stored rows are read back with SQL through rows(). A call's id links its placements and return
 * visits through refid.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CallsTest extends AppTest {

	/**
	 * Inserts a call with fixed state, zip, date and info text and returns its row id, which the
	 * tests use as refid for placements and visits. hflag "1" hides the call, while "0" and null
	 * leave it shown.
	 */
	static long call(String name, String number, String street, String city, String hflag, String territory) {
		return insert("calls", null, name, number, street, "", "", city, "ST", "11111", "", "", "info " + name, "",
				"1700000000000", hflag, territory, null, null, null, "0");
	}

	/**
	 * row() scrolls the list first if needed, so this also works for positions off screen.
	 */
	static String label(ListView list, int position, int label) {
		return ((TextView) row(list, position).findViewById(label)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void callsListShowsMiscRowThenSortedCallsAndHidesHiddenOnes() {
		// Cy is hidden, so the list holds the miscellaneous row plus Al and Bob: 3 entries.
		call("Bob", "5", "Ash St", "Zeta", "0", "T2");
		call("Al", "9", "Elm St", "Alpha", null, "T1");
		call("Cy", "1", "Pine", "Mid", "1", "T3");
		// sortPref 2 selects name order, checked through the sortType title.
		prefs().edit().putInt("sortPref", 2).commit();
		ServiceTime activity = launch(1);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		assertEquals(activity.getString(R.string.calllist_addplacement_text), label(list, 0, R.id.label1));
		assertEquals("Al", label(list, 1, R.id.label2));
		// label1 shows the number and the street joined by a space.
		assertEquals("9 Elm St", label(list, 1, R.id.label1));
		assertEquals(activity.getString(R.string.calllist_nameorder_title), ((TextView) activity.findViewById(R.id.sortType)).getText().toString());

		menu(activity, R.id.nav_citysort);
		list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals("Al", label(list, 1, R.id.label2));
		// In city order, label4 carries the "City : " prefix.
		assertEquals("City : Alpha", label(list, 1, R.id.label4));
		menu(activity, R.id.nav_streetsort);
		assertEquals("Bob", label((ListView) activity.findViewById(android.R.id.list), 1, R.id.label2));
		menu(activity, R.id.nav_territorysort);
		list = (ListView) activity.findViewById(android.R.id.list);
		// In territory order, T1 (Al) comes at 1 and T2 (Bob) at 2, after the miscellaneous row.
		assertEquals("Territory : T2", label(list, 2, R.id.label4));
		menu(activity, R.id.nav_datesort);
		menu(activity, R.id.nav_activitysort);
		assertEquals(activity.getString(R.string.calllist_activityorder_title), ((TextView) activity.findViewById(R.id.sortType)).getText().toString());

		// Showing hidden calls adds Cy, who sorts last by name at position 3.
		menu(activity, R.id.nav_showhidden);
		menu(activity, R.id.nav_namesort);
		list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(4, list.getCount());
		assertEquals("Cy", label(list, 3, R.id.label2));

		// Without the miscellaneous row, the first call moves up to position 0.
		prefs().edit().putBoolean("miscPlaceListShowPref", false).commit();
		activity = launch(1);
		list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		assertEquals("Al", label(list, 0, R.id.label2));

		// A refresh lists a call stored meanwhile
		call("Dee", "2", "Fir", "Mid", null, "");
		((AddyView2Frag) activity.getSupportFragmentManager().findFragmentByTag("2")).refreshContent();
		// The same ListView object now reports Al, Bob and Dee; hidden Cy is not shown after the
		// relaunch.
		assertEquals(3, list.getCount());
		assertEquals("Dee", label(list, 2, R.id.label2));
	}

	@Test
	public void addedCallIsSavedWithItsAddressSplitAndBlankNameIsRefused() {
		// These preferences-table rows prefill a new call's city, state and zip.
		insert("preferences", null, "defaultcity", "Springfield");
		insert("preferences", null, "defaultstate", "IL");
		insert("preferences", null, "defaultzip", "62701");
		ServiceTime calls = launch(1);
		menu(calls, R.id.nav_calladd);
		Activity form = follow(calls);
		assertEquals("Springfield", ((EditText) form.findViewById(R.id.entryCity)).getText().toString());
		assertEquals("IL", ((EditText) form.findViewById(R.id.entryState)).getText().toString());

		// With a blank name the form stays open and no row is written.
		form.findViewById(R.id.doneButton).performClick();
		assertFalse(form.isFinishing());
		assertEquals(0, rows("SELECT * FROM calls").size());

		type(form, R.id.entryName, "Ann");
		type(form, R.id.entryAddress, "12 Main St");
		type(form, R.id.entryInfo, "likes tea");
		form.findViewById(R.id.doneButton).performClick();
		assertTrue(form.isFinishing());
		List<String[]> rows = rows("SELECT name, address, streetname, city, state, zip, detail FROM calls");
		assertEquals(1, rows.size());
		// "12 Main St" is split at the first space into address "12" and streetname "Main St"; the
		// zip comes from the default.
		assertEquals(Arrays.asList("Ann", "12", "Main St", "Springfield", "IL", "62701", "likes tea"), Arrays.asList(rows.get(0)));
		assertEquals("Springfield", prefs().getString("lastCityPref", ""));
	}

	@Test
	public void viewEditFillsTheFormAndSavesChanges() {
		// dates that six significant digits would round
		insert("calls", null, "Bob", "5", "Oak St", "", "", "Zeta", "ST", "11111", "", "", "", "",
				"1712363300000", null, "T2", "1713456789012", null, null, "0");
		ServiceTime calls = launch(1);
		// Row 1, because row 0 is the miscellaneous row.
		contextMenu(row((ListView) calls.findViewById(android.R.id.list), 1), R.string.calllist_viewedit_menu);
		Activity form = follow(calls);
		assertEquals("Bob", ((EditText) form.findViewById(R.id.entryName)).getText().toString());
		java.util.Calendar date = java.util.Calendar.getInstance();
		date.setTimeInMillis(1712363300000L);
		assertEquals(String.format("%tB %d, %d", date, date.get(java.util.Calendar.DATE), date.get(java.util.Calendar.YEAR)),
				((TextView) form.findViewById(R.id.dateNow)).getText().toString());
		assertEquals("5 Oak St", ((EditText) form.findViewById(R.id.entryAddress)).getText().toString());
		assertEquals("T2", ((EditText) form.findViewById(R.id.cfTerritoryInfo)).getText().toString());
		type(form, R.id.entryName, "Robert");
		type(form, R.id.entryAddress, "7B Pine Rd");
		form.findViewById(R.id.doneButton).performClick();
		// "7B Pine Rd" splits into "7B" and "Pine Rd"; the casts compare both dates to the
		// millisecond, so saving must not change them.
		assertEquals(Arrays.asList("Robert", "7B", "Pine Rd", "Zeta", "T2", "1712363300000", "1713456789012"),
				Arrays.asList(rows("SELECT name, address, streetname, city, territorynum, CAST(datecode AS INTEGER), CAST(lastactivitydate AS INTEGER) FROM calls").get(0)));
	}

	@Test
	public void hideDeleteAndUnhide() {
		long kept = call("Bob", "5", "Oak St", "Zeta", null, "");
		long gone = call("Al", "9", "Elm St", "Alpha", null, "");
		insert("placements", null, String.valueOf(gone), "Book", "", "1", "B", "1", "-1");
		insert("placements", null, String.valueOf(kept), "Book", "", "1", "B", "1", "-1");
		// Only the call Al (gone) has a return visit, so deleting it must empty returnvisits.
		insert("returnvisits", null, String.valueOf(gone), "False", "n", "1");
		prefs().edit().putInt("sortPref", 2).commit();
		ServiceTime calls = launch(1);
		ListView list = (ListView) calls.findViewById(android.R.id.list);

		// In name order, Al is at 1 and Bob (kept) at 2; the positive choice of the delete dialog
		// hides the call.
		contextMenu(row(list, 2), R.string.calllist_delete_menu);
		press(DialogInterface.BUTTON_POSITIVE); // hide
		assertEquals("1", rows("SELECT hflag FROM calls WHERE _id=" + kept).get(0)[0]);

		menu(calls, R.id.nav_showhidden);
		list = (ListView) calls.findViewById(android.R.id.list);
		assertTrue(contextTitles(row(list, 2)).contains(calls.getString(R.string.calllist_unhide_menu)));
		contextMenu(row(list, 2), R.string.calllist_unhide_menu);
		assertEquals("0", rows("SELECT hflag FROM calls WHERE _id=" + kept).get(0)[0]);

		// The negative choice deletes, after a confirmation; the call's placements and visits go
		// with it, while the other call's placement stays.
		contextMenu(row(list, 1), R.string.calllist_delete_menu);
		press(DialogInterface.BUTTON_NEGATIVE); // delete
		press(DialogInterface.BUTTON_POSITIVE); // yes
		assertEquals(1, rows("SELECT * FROM calls").size());
		assertEquals(0, rows("SELECT * FROM placements WHERE refid=" + gone).size());
		assertEquals(1, rows("SELECT * FROM placements").size());
		assertEquals(0, rows("SELECT * FROM returnvisits").size());
	}

	@Test
	public void callFormExtras() {
		long id = call("Bob", "5", "Oak St", "Zeta", null, "");
		insert("placements", null, String.valueOf(id), "Old book", "", "1600000000000", "B", "1", "-1");
		// The newer placement lists first, so deleting row 0 leaves "Old book".
		insert("placements", null, String.valueOf(id), "New mag", "No. 1", "1700000000000", "M", "1", "-1");
		shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Permission granted and the GPS provider on, so a GPS tap requests updates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity form = noTab("callform", "com.pelronix.servicetime.record", String.valueOf(id));

		// The call's placements, newest first; the first row can be deleted
		ListView list = (ListView) form.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		contextMenu(row(list, 0), R.string.callform_delete_menu);
		assertEquals(Arrays.asList(new String[] {"Old book"}), Arrays.asList(rows("SELECT publication FROM placements").get(0)));
		assertEquals(1, ((ListView) form.findViewById(android.R.id.list)).getCount());

		// More fields, then dial and email from their context menus
		View more = form.findViewById(R.id.cfMoreFieldsGroup);
		// The extra fields group is shown only after this tap.
		form.findViewById(R.id.cfMoreFields).performClick();
		assertEquals(View.VISIBLE, more.getVisibility());
		type(form, R.id.cfPhoneInfo, "5550100");
		type(form, R.id.cfEmailInfo, "bob@example.com");
		contextMenu(form.findViewById(R.id.cfPhoneInfo), R.string.callform_dialnumber_menu);
		Intent dial = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		contextMenu(form.findViewById(R.id.cfEmailInfo), R.string.callform_sendemailto_menu);
		assertEquals("mailto:bob@example.com", shadowOf(form).getNextStartedActivity().getDataString());

		// Call date
		menu(form, R.id.nav_cfChangecalldate);
		DatePickerDialog date = (DatePickerDialog) dialog();
		// DatePicker months count from 0; only the year and the day are checked when the form is
		// saved.
		date.updateDate(2024, 2, 9);
		press(DialogInterface.BUTTON_POSITIVE);

		// GPS: a fix is stored, a second tap clears it, a third takes a new one
		Button gps = (Button) form.findViewById(R.id.cfGPS);
		// The first tap waits for a fix; the simulated fix is kept and the button switches to its
		// second label.
		gps.performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-75.25);
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(form.getString(R.string.callform_gps2_button), gps.getText().toString());
		gps.performClick();
		assertEquals(form.getString(R.string.callform_gpscleared_toast), toast());
		// GPS turned off while waiting: the wait ends
		gps.performClick();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertFalse(dialog().isShowing());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A new fix after re-enabling replaces the cleared one, so latitude 41.5 is saved with
		// longitude -75.25 and customlocflag "1".
		gps.performClick();
		fix.setLatitude(41.5);
		shadowOf(lm).simulateLocation(fix);
		idle();
		form.findViewById(R.id.doneButton).performClick();
		String[] saved = rows("SELECT phone, email, latitude, longitude, customlocflag, CAST(datecode AS INTEGER) FROM calls").get(0);
		assertEquals("5550100", saved[0]);
		assertEquals("bob@example.com", saved[1]);
		assertEquals(41.5, Double.parseDouble(saved[2]), 0.0001);
		assertEquals(-75.25, Double.parseDouble(saved[3]), 0.0001);
		assertEquals("1", saved[4]);
		java.util.Calendar when = new java.util.GregorianCalendar();
		when.setTimeInMillis(Long.parseLong(saved[5]));
		assertEquals(2024, when.get(java.util.Calendar.YEAR));
		assertEquals(9, when.get(java.util.Calendar.DAY_OF_MONTH));

		// Leaving the form before a fix comes lets its listener go
		org.robolectric.android.controller.ActivityController<ServiceTimeNoTab> left = org.robolectric.Robolectric.buildActivity(ServiceTimeNoTab.class,
				new Intent(app(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "callform")).setup();
		left.get().findViewById(R.id.cfGPS).performClick();
		// Destroying the form while it waits must remove its location listener.
		left.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void addPlacementSavesANewCallFirstAndOpensThePlacementForm() {
		Activity form = noTab("callform");
		// With a blank name, Add placement saves nothing and starts nothing.
		form.findViewById(R.id.addPlacement).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals(0, rows("SELECT * FROM calls").size());

		type(form, R.id.entryName, "Dee");
		// Once a name is set, the call is saved first, and its new id goes to the placement form
		// as the record extra.
		form.findViewById(R.id.addPlacement).performClick();
		String id = rows("SELECT _id FROM calls WHERE name='Dee'").get(0)[0];
		Intent placement = shadowOf(form).getNextStartedActivity();
		assertEquals("placementform", placement.getStringExtra("com.pelronix.servicetime.notab"));
		assertEquals(id, placement.getStringExtra("com.pelronix.servicetime.record"));
	}
}
