/*
 * Robolectric tests that start ServiceTime the way the launcher does and check its tabs, first-run
 * dialog, splash screen and Stats screen. Each test presets or reads state through the
 * "servicetime" shared preferences, and launch runs the main looper dry so that posted work has
 * finished before anything is asserted. The Stats test writes its rows straight into the database,
 * then checks both the text shown and the intents that sending starts.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private SharedPreferences prefs() {
		// The same preferences file that the app reads and writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
	}

	private ServiceTime launch() {
		ServiceTime activity = Robolectric.buildActivity(ServiceTime.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Runs the queued main-thread work, such as fragment transactions and dialogs, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launchShowsFourTabsStoresLocaleAndChangeNotesOnce() {
		// tabPref 1 should open the second tab, as checked by getSelectedNavigationIndex.
		prefs().edit().putInt("tabPref", 1).commit();
		ServiceTime activity = launch();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Hours", bar.getTabAt(0).getText().toString());
		assertEquals("Calls", bar.getTabAt(1).getText().toString());
		assertEquals("Stats", bar.getTabAt(2).getText().toString());
		assertEquals("Etc", bar.getTabAt(3).getText().toString());
		assertEquals(1, bar.getSelectedNavigationIndex());
		// The fragment for tab index 1 is tagged "2".
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("2"));
		assertEquals(0, prefs().getInt("localePref", -1));
		// First run: the change notes show, and the database check passed (no error dialog)
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.versionnew_body_text), shadowOf(notes).getMessage().toString());
		// With appVersion now stored, a second launch of the same version must not show the change
		// notes again.
		assertEquals("4.0", prefs().getString("appVersion", ""));

		// Clears the dialog record so that a null below proves the second launch opened none.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void everyTabShowsItsScreen() {
		ServiceTime activity = launch();
		for (int i = 0; i < 4; i++) {
			activity.getSupportActionBar().setSelectedNavigationItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			// Tabs 0 to 3 map to tags "1", "2", "4" and "8"; a non-null view shows the fragment
			// was created and laid out.
			assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(new String[] {"1", "2", "4", "8"}[i]).getView());
		}
	}

	@Test
	public void splashShowsOncePerLaunchAndATapClosesIt() {
		ActivityController<ServiceTime> first = Robolectric.buildActivity(ServiceTime.class).setup();
		// A plain first start, with no launcher intent, still starts Splash.
		Intent started = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(Splash.class.getName(), started.getComponent().getClassName());

		Splash splash = Robolectric.buildActivity(Splash.class, started).setup().get();
		splash.findViewById(R.id.splashimage).performClick();
		assertTrue(splash.isFinishing());

		// A recreation doesn't show it again; finishing re-arms it for the next launch
		first.recreate();
		assertNull(shadowOf(first.get()).getNextStartedActivity());
		first.get().finish();
		first.pause().stop().destroy();
		// Finishing and destroying the activity sets splashFlag, so the next launch shows the
		// splash again.
		assertTrue(prefs().getBoolean("splashFlag", false));

		// With showSplashPref off, even a fresh launch starts nothing.
		prefs().edit().putBoolean("showSplashPref", false).commit();
		ServiceTime off = Robolectric.buildActivity(ServiceTime.class).setup().get();
		assertNull(shadowOf(off).getNextStartedActivity());
	}

	@Test
	public void statsShowsTheMonthsTotalsAndSendsTheReport() {
		java.util.Calendar month = new java.util.GregorianCalendar();
		month.set(java.util.Calendar.DAY_OF_MONTH, 1);
		// The first of this month at the current time of day plus one hour, which stays inside
		// this month's range.
		String in = String.valueOf(month.getTimeInMillis() + 3600000L);
		month.add(java.util.Calendar.MONTH, -1);
		// The first of last month, which falls in the previous month's report only.
		String before = String.valueOf(month.getTimeInMillis());
		DBControl dbc = new DBControl(RuntimeEnvironment.getApplication());
		dbc.open("hours");
		// This month: 90 's' plus 30 untyped give "2:00", and 45 'r' give "0:45"; the 600 minutes
		// from last month give "10:00" after Prev.
		dbc.insert("hours", new String[] {null, "d", in, "90", "s"});
		dbc.insert("hours", new String[] {null, "d", in, "30", null});
		dbc.insert("hours", new String[] {null, "d", in, "45", "r"});
		dbc.insert("hours", new String[] {null, "d", before, "600", "s"});
		// Books count qty 2, the NULL-qty magazine counts 1, and the 5 tracts dated last month
		// appear only after Prev.
		dbc.insert("placements", new String[] {null, "-1", "Book", "", in, "B", "2", "-1"});
		dbc.insert("placements", new String[] {null, "4", "Mag", "", in, "M", null, "-1"});
		dbc.insert("placements", new String[] {null, "4", "Tract", "", before, "T", "5", "-1"});
		// Refid 5 twice and refid 6 give 3 return visits and 1 study; the NOTE row is left out.
		dbc.insert("returnvisits", new String[] {null, "5", "True", "n", in});
		dbc.insert("returnvisits", new String[] {null, "5", "True", "n", in});
		dbc.insert("returnvisits", new String[] {null, "6", "False", "n", in});
		dbc.insert("returnvisits", new String[] {null, "7", "NOTE", "n", in});
		dbc.close();
		// Opens on the Stats tab with the splash off, so no Splash intent gets in the way of the
		// started-activity checks below.
		prefs().edit().putInt("tabPref", 2).putBoolean("showSplashPref", false).commit();

		ServiceTime activity = launch();
		android.widget.TextView report = (android.widget.TextView) activity.findViewById(R.id.statsReport);
		String text = report.getText().toString();
		assertTrue(text, text.contains("Hours: 2:00\nRBC hours: 0:45\nBooks: 2\nBrochures: 0\nMagazines: 1\nTracts: 0\nVideos: 0\nReturn visits: 3\nStudies: 1"));
		activity.findViewById(R.id.statsPrevButton).performClick();
		assertTrue(report.getText().toString().contains("Hours: 10:00\nRBC hours: 0:00\nBooks: 0\nBrochures: 0\nMagazines: 0\nTracts: 5"));

		prefs().edit().putBoolean("rbcCombinePref", true).putBoolean("statsTimeFormatPref", true).commit();
		// Back to this month with both preferences on: 120 + 45 = 165 minutes print as "2.75", and
		// Books follows directly because the RBC line is gone.
		activity.findViewById(R.id.statsNextButton).performClick();
		text = report.getText().toString();
		assertTrue(text, text.contains("Hours: 2.75\nBooks: 2"));

		// SMS: a blank number sends nothing; a number sends the report
		activity.findViewById(R.id.statsSendButton).performClick();
		android.app.Dialog sms = ShadowDialog.getLatestDialog();
		sms.findViewById(R.id.statssmssendbutton).performClick();
		// A blank number starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.stats_nonumber_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.statsSendButton).performClick();
		sms = ShadowDialog.getLatestDialog();
		((android.widget.EditText) sms.findViewById(R.id.statssmsnumber)).setText("5551234");
		sms.findViewById(R.id.statssmssendbutton).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("smsto:5551234", sent.getDataString());
		// The SMS body equals the text on screen, because sendReport rebuilds the same month's
		// report.
		assertEquals(text, sent.getStringExtra("sms_body"));

		prefs().edit().putInt("reportSendChoicePref", 1).commit();
		activity.findViewById(R.id.statsSendButton).performClick();
		// The started intent is the chooser; the email intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
