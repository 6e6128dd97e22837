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
		return RuntimeEnvironment.getApplication().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
	}

	private ServiceTime launch() {
		ServiceTime activity = Robolectric.buildActivity(ServiceTime.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launchShowsFourTabsStoresLocaleAndChangeNotesOnce() {
		prefs().edit().putInt("tabPref", 1).commit();
		ServiceTime activity = launch();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Hours", bar.getTabAt(0).getText().toString());
		assertEquals("Calls", bar.getTabAt(1).getText().toString());
		assertEquals("Stats", bar.getTabAt(2).getText().toString());
		assertEquals("Etc", bar.getTabAt(3).getText().toString());
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("2"));
		assertEquals(0, prefs().getInt("localePref", -1));
		// First run: the change notes show, and the database check passed (no error dialog)
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.versionnew_body_text), shadowOf(notes).getMessage().toString());
		assertEquals("4.0", prefs().getString("appVersion", ""));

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
			assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(new String[] {"1", "2", "4", "8"}[i]).getView());
		}
	}

	@Test
	public void splashShowsOncePerLaunchAndATapClosesIt() {
		ActivityController<ServiceTime> first = Robolectric.buildActivity(ServiceTime.class).setup();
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
		assertTrue(prefs().getBoolean("splashFlag", false));

		prefs().edit().putBoolean("showSplashPref", false).commit();
		ServiceTime off = Robolectric.buildActivity(ServiceTime.class).setup().get();
		assertNull(shadowOf(off).getNextStartedActivity());
	}
}
