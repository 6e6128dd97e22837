/*
 * Exercises the hours screen. It covers the timer, which keeps its start time in a private stamp
 * file and posts a notification while running. It also covers the add and edit dialog, deletion,
 * and switching between service ("s") and RBC ("r") hours. Rows keep minutes as text in the hours
 * column. backdate rewrites a stamp file to fake elapsed time, and enterDuration drives the
 * dialog's time picker and saves.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class HoursTest extends AppTest {

	/**
	 * The shadow of this manager lists the notifications currently posted.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Backdates the running timer's stamp file, as if the given minutes had passed
	private static void backdate(String file, long minutes) throws Exception {
		FileOutputStream out = app().openFileOutput(file, Context.MODE_PRIVATE);
		// The stamp is epoch milliseconds as decimal text. For 90 minutes it writes a time
		// 5,405,000 ms ago, the extra 5 s keeping the elapsed time above the whole-minute count.
		out.write(String.valueOf(System.currentTimeMillis() - minutes * 60000 - 5000).getBytes());
		out.close();
	}

	// Sets the duration in the edit dialog through its time picker and saves
	private static void enterDuration(Dialog edit, int hours, int minutes, String note) {
		edit.findViewById(R.id.hreditTime).performClick();
		Dialog picker = dialog();
		TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
		// The picker's hour and minute set the duration; the view at index 1 of its parent is then
		// clicked to confirm it.
		time.setCurrentHour(hours);
		time.setCurrentMinute(minutes);
		((android.view.ViewGroup) time.getParent()).getChildAt(1).performClick();
		((EditText) edit.findViewById(R.id.hreditNote)).setText(note);
		edit.findViewById(R.id.hreditAccept).performClick();
		idle();
	}

	@Test
	public void timerStartsWithAStampAndNotificationAndStopsIntoAnHoursRow() throws Exception {
		ServiceTime activity = launch(0);
		menu(activity, R.id.nav_timertoggle);
		assertTrue(app().getFileStreamPath("time.dat").exists());
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.timeStat).getVisibility());

		// Stopping 90 minutes later removes the stamp and the notification and stores one service
		// row of 90 minutes.
		backdate("time.dat", 90);
		menu(activity, R.id.nav_timertoggle);
		assertFalse(app().getFileStreamPath("time.dat").exists());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		List<String[]> rows = rows("SELECT hours, hourstype FROM hours");
		assertEquals(1, rows.size());
		assertEquals("90", rows.get(0)[0]);
		assertEquals("s", rows.get(0)[1]);
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getCount());

		// Under a minute: a toast and no row
		menu(activity, R.id.nav_timertoggle);
		// Stopping right after starting is under a minute.
		menu(activity, R.id.nav_timertoggle);
		assertEquals(activity.getString(R.string.hours_less_than_minute), toast());
		assertEquals(1, rows("SELECT * FROM hours").size());
	}

	@Test
	public void addedHoursAreSavedWithDateMinutesAndNoteButZeroSavesNothing() {
		ServiceTime activity = launch(0);
		menu(activity, R.id.nav_timeradd);
		Dialog edit = dialog();
		// Accepting a zero duration keeps the dialog open and saves nothing.
		edit.findViewById(R.id.hreditAccept).performClick();
		assertTrue(edit.isShowing());
		assertEquals(0, rows("SELECT * FROM hours").size());

		enterDuration(edit, 2, 15, "door to door");
		List<String[]> rows = rows("SELECT datestring, datecode, hours, hourstype, hoursnotes FROM hours");
		assertEquals(1, rows.size());
		java.util.Calendar today = new java.util.GregorianCalendar();
		// datestring holds the full month name, the day and the year, in the same style as the
		// inserts below.
		assertEquals(String.format("%tB", today) + " " + today.get(java.util.Calendar.DAY_OF_MONTH) + ", " + today.get(java.util.Calendar.YEAR), rows.get(0)[0]);
		// 2 hours 15 minutes are stored as 135 minutes and shown as "2 hr 15".
		assertEquals("135", rows.get(0)[2]);
		assertEquals("s", rows.get(0)[3]);
		assertEquals("door to door", rows.get(0)[4]);
		assertFalse(edit.isShowing());
		TextView shown = (TextView) ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.hours);
		assertEquals("2 hr 15", shown.getText().toString());
	}

	@Test
	public void tappedRowIsEditedUnlessItCameFromATransfer() {
		// The second row's last field is "1"; that row is the one refused for editing.
		insert("hours", null, "May 1, 2026", "1777600000000", "60", "s", "old", null);
		insert("hours", null, "May 2, 2026", "1777700000000", "30", "s", "moved", "1");
		ServiceTime activity = launch(0);
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		clickRow(list, 0); // newest first: the transferred row
		assertEquals(activity.getString(R.string.hours_cantedit_toast), toast());

		clickRow(list, 1);
		Dialog edit = dialog();
		assertEquals("old", ((EditText) edit.findViewById(R.id.hreditNote)).getText().toString());
		// The stored 60 minutes show as 1:00 on the time button, and 1 hour 45 saves as 105.
		assertEquals("1:00", ((Button) edit.findViewById(R.id.hreditTime)).getText().toString());
		enterDuration(edit, 1, 45, "new");
		List<String[]> rows = rows("SELECT hours, hoursnotes FROM hours WHERE _id=1");
		assertEquals("105", rows.get(0)[0]);
		assertEquals("new", rows.get(0)[1]);
		// The other row is left as it was.
		assertEquals("30", rows("SELECT hours FROM hours WHERE _id=2").get(0)[0]);
	}

	@Test
	public void deleteRemovesTheRowAndItsTransfer() {
		insert("hours", null, "May 1, 2026", "1777600000000", "60", "r", "", null);
		insert("hours", null, "May 2, 2026", "1777700000000", "60", "s", "", "1");
		insert("hours", null, "May 3, 2026", "1777800000000", "20", "s", "", null);
		ServiceTime activity = launch(0);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The service list shows _id 3, then _id 2, so row 1 is _id 2, whose last field is "1".
		// Deleting it also removes the "r" row _id 1, leaving only _id 3.
		contextMenu(row(list, 1), R.string.DELETE_button);
		List<String[]> rows = rows("SELECT _id FROM hours");
		assertEquals(1, rows.size());
		assertEquals("3", rows.get(0)[0]);
		assertEquals(1, list.getCount());
	}

	@Test
	public void switchShowsRbcHoursAndTheTimerTakesThatType() throws Exception {
		insert("hours", null, "May 1, 2026", "1777600000000", "60", "r", "", null);
		ServiceTime activity = launch(0);
		TextView header = (TextView) activity.findViewById(R.id.hourType);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The only row is "r", so the service list starts empty.
		assertEquals(0, list.getCount());

		menu(activity, R.id.nav_hourswitch);
		// Idling the main looper for a second lets the switch finish before the header and list
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.rbc_hours_menu), header.getText().toString());
		assertEquals(1, list.getCount());

		menu(activity, R.id.nav_timeradd);
		// A duration added while RBC hours are shown is saved as type "r".
		enterDuration(dialog(), 0, 30, "");
		assertEquals(2, rows("SELECT * FROM hours WHERE hourstype='r'").size());

		// On the RBC view, the timer button starts the timer with its own stamp file, rbctime.dat.
		activity.findViewById(R.id.toggleTimeB).performClick();
		idle();
		assertTrue(app().getFileStreamPath("rbctime.dat").exists());
		backdate("rbctime.dat", 10);

		// Opened while the RBC timer runs, the screen shows RBC hours
		ServiceTime reopened = launch(0);
		assertEquals(activity.getString(R.string.rbc_hours_menu), ((TextView) reopened.findViewById(R.id.hourType)).getText().toString());
		assertEquals(2, ((ListView) reopened.findViewById(android.R.id.list)).getCount());

		// Back on service hours the timer button is off while the RBC timer runs
		menu(activity, R.id.nav_hourswitch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.service_hours_title), header.getText().toString());
		// The service view's timer button is disabled while the RBC timer runs, and is enabled
		// again on the RBC view.
		assertFalse(activity.findViewById(R.id.toggleTimeB).isEnabled());
		menu(activity, R.id.nav_hourswitch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.findViewById(R.id.toggleTimeB).isEnabled());
		// Stopping after the 10 backdated minutes stores an "r" row of 10.
		menu(activity, R.id.nav_timertoggle);
		assertEquals("10", rows("SELECT hours FROM hours WHERE hourstype='r' ORDER BY _id DESC").get(0)[0]);
	}
}
