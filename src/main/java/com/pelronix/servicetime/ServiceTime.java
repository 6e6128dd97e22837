/*
 * Main tabbed activity. On creation it shows change notes when the stored version differs, reminds
 * about an old backup, may launch Splash, records a locale index on first run and probes the calls
 * table before building four action-bar tabs. Each tab uses SupportFragmentTabListener, which adds
 * its fragment under a fixed tag once and afterwards only attaches or detaches it. The selected
 * tab survives recreation through the "selectedTab" saved-state key and otherwise starts at the
 * "tabPref" preference. Backups go through EtcFrag, either at once when storage write permission
 * is held or after the request with code 100 is answered.
 */
package com.pelronix.servicetime;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ServiceTime extends ActionBarActivity {
	SharedPreferences prefs;
	Intent splash;
	Context appCtx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Kept as a field so anonymous dialog listeners, where this is the listener, can still
		// pass the activity as a Context.
		appCtx = this;

		// Both checks run before prefs is assigned below, so each loads the servicetime
		// preferences into prefs itself.
		newVersionCheck();
		backupReminder();

		prefs = getSharedPreferences("servicetime", MODE_PRIVATE);

		// SHOW SPLASH SCREEN ON LOAD
		if ((savedInstanceState == null || prefs.getBoolean("splashFlag", true))
				&& prefs.getBoolean("showSplashPref", true)) {
			// splashFlag is cleared before the splash starts, so a recreation such as a rotation
			// doesn't show it again. onDestroy sets it back only when the activity is finishing;
			// a fresh start, with no saved state, shows it even when the process was killed first.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("splashFlag", false);
			edit.commit();
			splash = new Intent(this, Splash.class);
			startActivity(splash);
		}
		
		// ONLY RUN THIS SECTION ON APP's FIRST RUN!!!
		if (!prefs.contains("localePref")) {
			// localePref doubles as the first-run marker: once firstRun writes it, this branch is
			// skipped on later launches.
			firstRun();
		}
		// check for db integrity
		if (checkDB()) {
			// checkDB returns true on failure, so this dialog appears only when the probe query
			// threw; startup continues either way.
			AlertDialog.Builder dbErrorDialogBuilder = new AlertDialog.Builder(
					this);
			dbErrorDialogBuilder.setTitle("Error");
			dbErrorDialogBuilder.setMessage("Database Error!");
			dbErrorDialogBuilder.setPositiveButton("OK", null);
			dbErrorDialogBuilder.show();
		}

		// Force the overflow menu to show even on devices with a hardware menu key
		try {
			// Clearing this private flag on the configuration object makes the platform treat the
			// device as having no permanent menu key; any exception, such as the field being
			// absent, is swallowed so startup goes on.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		setupActionBar(savedInstanceState);
	}

	public void setupActionBar(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Each tab's tag ("1", "2", "4", "8") names its fragment in the fragment manager, so after
		// recreation the listener finds and reattaches the existing fragment instead of adding a
		// second copy; the tags must stay distinct.
		Tab tab1 = getSupportActionBar()
				.newTab()
				.setText(getText(R.string.hours_tab))
				.setTabListener(
						new SupportFragmentTabListener<HoursFrag>(this, "1",
								HoursFrag.class));
		Tab tab2 = getSupportActionBar()
				.newTab()
				.setText(getText(R.string.calls_tab))
				.setTabListener(
						new SupportFragmentTabListener<AddyView2Frag>(this,
								"2", AddyView2Frag.class));
		Tab tab4 = getSupportActionBar()
				.newTab()
				.setText(getText(R.string.stats_tab))
				.setTabListener(
						new SupportFragmentTabListener<StatsFrag>(this,
								"4",
								StatsFrag.class));
		Tab tab8 = getSupportActionBar().newTab().setText(getText(R.string.etc_tab))
				.setTabListener(new SupportFragmentTabListener<EtcFrag>(this, "8", EtcFrag.class));
		// Positions 0 to 3 are the indices that tabPref and the saved selectedTab refer to; the
		// tags are not positions.
		getSupportActionBar().addTab(tab1, 0);
		getSupportActionBar().addTab(tab2, 1);
		getSupportActionBar().addTab(tab4, 2);
		getSupportActionBar().addTab(tab8, 3);
		getSupportActionBar().show();
		getSupportActionBar().setTitle("ServiceTIME");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.appicon11);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// A fresh start opens the tab stored in tabPref, default 0 (hours); a recreation restores
		// the index saved by onSaveInstanceState, and without that key the selection is left as
		// addTab set it.
		if (savedInstanceState == null) {
			getSupportActionBar().setSelectedNavigationItem(
					prefs.getInt("tabPref", 0));
		} else if (savedInstanceState.containsKey("selectedTab")) {
			getSupportActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt("selectedTab", 0));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("splashFlag", true);
			edit.commit();
		}
	}


	/** CHECK DATABASE STATUS/INTEGRITY **/
	private boolean checkDB() {
		// Open database connection
		DBControl dbc = new DBControl(this);
		Cursor c;
		boolean isdbbad;
		// Opens the calls database and reads at most one row. Only an SQLiteException marks it
		// bad, so an empty table still counts as healthy because the query succeeds with no rows.
		try {
			dbc.open("calls");
			c = dbc.queryDb("calls", "SELECT * FROM calls LIMIT 1");
			c.close();
			isdbbad = false;
		} catch (SQLiteException e) {
			System.err.println(e);
			isdbbad = true;
		}
		dbc.close();
		return isdbbad;
	}

	/**
	 * Derives the default localePref index from the device locale string. Tests run in order with
	 * substring matching, so "en_GB" hits "_GB" and gets 2 before any language test, "fr_FR" gets
	 * 5, and a locale matching none, such as "en_US", falls to 0, the same index "es_" gets.
	 */
	private void firstRun() {
		String state = getResources().getConfiguration().locale.toString();
		SharedPreferences.Editor edit = prefs.edit();
		if (state.contains("_GB")) {
			edit.putInt("localePref", 2);
		} else if (state.contains("it_")) {
			edit.putInt("localePref", 3);
		} else if (state.contains("pt_")) {
			edit.putInt("localePref", 4);
		} else if (state.contains("fr_")) {
			edit.putInt("localePref", 5);
		} else if (state.contains("es_")) {
			edit.putInt("localePref", 0);
		} else if (state.contains("en_CA")) {
			edit.putInt("localePref", 1);
		} else if (state.contains("de_")) {
			edit.putInt("localePref", 7);
		} else if (state.contains("nl_")) {
			edit.putInt("localePref", 8);
		} else if (state.contains("sv_")) {
			edit.putInt("localePref", 9);
		} else if (state.contains("hu_")) {
			edit.putInt("localePref", 10);
		} else if (state.contains("da_")) {
			edit.putInt("localePref", 11);
		} else {
			edit.putInt("localePref", 0);
		}
		edit.commit();
	}

	private void expireCheck() {
		@SuppressWarnings("deprecation")
		final GregorianCalendar expire_date = new GregorianCalendar(2017, 3, 1);
		GregorianCalendar current_date = new GregorianCalendar();
		if (current_date.compareTo(expire_date) == 1) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setMessage("The Beta version of this software has a limited use period.  Please download the latest version.\n\nbeta-downloads.example");
			alertDialog
					.setTitle("Beta Expired")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							exitApp();
						}
					}).show();
		}
	}

	/**
	 * Shows the change notes once per installed version by comparing the stored appVersion, by
	 * substring, with the package versionName.
	 */
	private void newVersionCheck() {
	
			String APP_VERSION = getVersionName(ServiceTime.this,
					ServiceTime.class);
			prefs = getSharedPreferences("servicetime", MODE_PRIVATE);
			// CHECK FOR CURRENT VERSION AND DISPLAY CHANGE NOTES
			if (!prefs.getString("appVersion","").contains(APP_VERSION)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setMessage(getString(R.string.versionnew_body_text));
					alertDialog.setTitle(R.string.versionnew_header_text)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int arg1) {
										}

									}).show();

	
				// Saved right away whatever button is pressed, because show() returns without
				// waiting, so the next launch of this version skips the dialog.
				SharedPreferences.Editor edit = prefs.edit();
					edit.putString("appVersion", APP_VERSION);
					edit.commit();
				}
			}

		/**
		 * Warns when the backup file is older than backupReminderPref hours (default 168, one
		 * week); with no backup file no reminder appears.
		 */
		private void backupReminder() {
		EtcFrag tBackupobj = new EtcFrag();
		// Retrieve existing backup file
		File db_original = tBackupobj.backupObj(this, "backup");
		prefs = getSharedPreferences("servicetime", MODE_PRIVATE);

		// Get Reminder Setting From Prefs
		int prefsReminderTime = prefs.getInt("backupReminderPref", 168);

		if (db_original.exists()) {
			Calendar backupExpire = new GregorianCalendar();
			Calendar backupNow = new GregorianCalendar();
			backupExpire.setTimeInMillis(db_original.lastModified());
			// Whole days since the backup was last modified, truncated: 36 hours gives 1.
			long days_since_backup = (backupNow.getTimeInMillis() - backupExpire
					.getTimeInMillis()) / 1000 / 60 / 60 / 24;
			// The deadline is modification time plus the reminder hours; with 168 and a backup
			// written 10 days ago the deadline passed 3 days ago, so the alert appears and reports
			// 10 days.
			backupExpire.add(Calendar.HOUR_OF_DAY, prefsReminderTime);
			if (backupNow.after(backupExpire)) {
				AlertDialog.Builder backupAlert = new AlertDialog.Builder(
						this);
				backupAlert.setMessage(getString(R.string.backupreminder_part1_text)
						+ days_since_backup
						+ getString(R.string.backupreminder_part2_text));
				backupAlert
						.setTitle(R.string.backupreminder_reminder_text)
						.setPositiveButton(R.string.backupreminder_backup_text,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg,
											int arg1) {
										// Backing up first requires the live data file
										// ("original") to exist; only then is confirmation asked,
										// and confirming goes through SDPermsCheck.
										EtcFrag tBackupobj = new EtcFrag();
										// Retrieve original data file
										File db_original = tBackupobj
												.backupObj(getBaseContext(),
														"original");
										if (db_original.exists()) {
											AlertDialog.Builder backupDlg = new AlertDialog.Builder(appCtx);
											backupDlg.setTitle("Backup")
												.setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener(){
													public void onClick(DialogInterface dialog, 
															int id){
														SDPermsCheck();
													}
												})
												.setMessage(R.string.backup_dialog_message)
												.setNeutralButton(R.string.CANCEL_button,null)
												.show();
											
										} else {
											Toast.makeText(
													getBaseContext(),
													getText(R.string.nothing_to_backup),
													Toast.LENGTH_LONG)
													.show();
										}
									}
					
										
										
									});
				backupAlert.setNegativeButton(
						R.string.backupreminder_later_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
							}
						}).show();

			}
		}
	}
	
	/**
	 * Copies "original" to "backup" at once when storage write permission is held; otherwise it
	 * requests it with code 100, and onRequestPermissionsResult makes the same backup call once
	 * granted.
	 */
	private void SDPermsCheck() {
		if ((ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)) {
			EtcFrag backupHour = new EtcFrag();
			backupHour.backupDB(appCtx, backupHour.backupObj(getBaseContext(),"original"), backupHour.backupObj(getBaseContext(),"backup"), 0);
			// Pauses the calling thread, the UI thread when reached from the dialog, for two
			// seconds after the backup call returns.
			SystemClock.sleep(2000);

		} else {
			// Request the permission; the result arrives in onRequestPermissionsResult()
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							100);
		}		
	}

	// Remember the selected ActionBar tab
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by setupActionBar on recreation; the value is a tab position from 0 to 3.
		outState.putInt("selectedTab", getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	/**
	 * Returns the versionName of the package that contains cls, or null when the package manager
	 * cannot find it.
	 */
	public static String getVersionName(Context context, Class<?> cls) {
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			return pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100, issued by SDPermsCheck, is handled; other request codes do nothing here.
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, run the backup
                	EtcFrag backupHour = new EtcFrag();
					backupHour.backupDB(appCtx, backupHour.backupObj(getBaseContext(),"original"), backupHour.backupObj(getBaseContext(),"backup"), 0);
            		SystemClock.sleep(2000);
              } else {

                    // permission denied
					Toast.makeText(this, R.string.backup_not_accessible,
							Toast.LENGTH_LONG).show();
                }
                return;
            }
          }
    }
 
	/* creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/* handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return false;
	}

	private void exitApp() {
		finish();
	}

	/**
	 * Owns one fragment per tab, found by mTag. Selecting adds the fragment to the container on
	 * first use and attaches it afterwards; unselecting detaches it, which removes its view but
	 * leaves the instance in the manager. The constructor this activity uses targets
	 * android.R.id.content with empty arguments.
	 */
	public class SupportFragmentTabListener<T extends Fragment> implements
			ActionBar.TabListener {
		private Fragment mFragment;
		private final FragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final int mfragmentContainerId;

		/** Constructor used each time a new tab is created. **/
		public SupportFragmentTabListener(FragmentActivity activity, String tag,
				Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mfragmentContainerId = android.R.id.content;
			mfragmentArgs = new Bundle();
		}

		/**
		 * Final though declared after the first constructor; each constructor assigns it, and it
		 * becomes the new fragment's arguments in Fragment.instantiate.
		 */
		private final Bundle mfragmentArgs;

		// Sets up the fragment container id, String a fragment arguments

		public SupportFragmentTabListener(int fragmentContainerId,
				FragmentActivity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mfragmentContainerId = fragmentContainerId;
			mfragmentArgs = new Bundle();

		}

		public SupportFragmentTabListener(int fragmentContainerId,
				FragmentActivity activity, String tag, Class<T> clz,
				Bundle fragmentArgs) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mfragmentContainerId = fragmentContainerId;
			mfragmentArgs = fragmentArgs;

		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// check if the fragment is already initialized
			mFragment = mActivity.getSupportFragmentManager()
					.findFragmentByTag(mTag);
			if (mFragment == null) {
				// if not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName(),
						mfragmentArgs);
				ft.add(mfragmentContainerId, mFragment, mTag);
			} else {
				// if it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// detach the fragment, another tab is being shown
				ft.detach(mFragment);
			}
		}

	}
}
