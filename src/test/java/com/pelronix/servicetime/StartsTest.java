/*
 * Tests features reached from the running app: the Bible viewer's start page, jump bar and
 * bookmarks, restoring a backup through a view intent, the home-screen widget, and opening
 * databases written by old schema versions. url reads what the viewer's WebView was told to load,
 * so navigation is checked without network access. backupFile and importFile write a backup file
 * and push it through BackupImporter. upgrade builds an old-version database file from raw SQL and
 * then opens it through DBControl, so each migration test only supplies the old schema and checks
 * the resulting rows.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

public class StartsTest extends AppTest {

	/**
	 * Returns the URL Robolectric recorded as last loaded by the WebView found inside the Bible
	 * layout; nothing is fetched.
	 */
	static String url(Activity bible) {
		return shadowOf(find(bible.findViewById(R.id.biblelayout), WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void bibleOpensByLocaleJumpsAndKeepsBookmarks() {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.bibleButton).performClick();
		Activity bible = follow(etc);
		// The viewer opens on Genesis chapter 1 under the en path.
		assertEquals("http://www.jw.org/en/publications/bible/genesis/1#secondaryNav", url(bible));

		// The jump button must reveal the jump bar before its book spinner and chapter and verse
		// fields are used.
		bible.findViewById(R.id.biblejumptobut).performClick();
		assertEquals(View.VISIBLE, bible.findViewById(R.id.biblejumpbar).getVisibility());
		((Spinner) bible.findViewById(R.id.bibleviewerbooks)).setSelection(42);
		((EditText) bible.findViewById(R.id.bibleviewchapter)).setText("3");
		((EditText) bible.findViewById(R.id.bibleviewverse)).setText("16");
		bible.findViewById(R.id.bibleviewergobut).performClick();
		// Spinner position 42 (zero-based) gives the joh book path; chapter 3 is padded to
		// chapter_003 and verse 16 becomes the bk16 anchor.
		String john = "http://www.jw.org/en/publications/bible/joh/chapter_003.htm#bk16";
		assertEquals(john, url(bible));

		menu(bible, 3); // save bookmark
		// The save dialog takes a slot button, then reuses the statssmsnumber field for the
		// description and statssmssendbutton to store it.
		dialog().findViewById(R.id.bkmslot2).performClick();
		((EditText) dialog().findViewById(R.id.statssmsnumber)).setText("John 3");
		dialog().findViewById(R.id.statssmssendbutton).performClick();
		// The slot number becomes the row's _id, so slot 2 is stored as _id "2" together with the
		// URL and the typed description.
		assertEquals(Arrays.asList("2", john, "John 3"), Arrays.asList(rows("SELECT _id, weburl, desc FROM biblebookmarks").get(0)));

		menu(bible, 1); // back to Genesis 1
		menu(bible, 4); // load bookmark
		Button slot = (Button) dialog().findViewById(R.id.bkmslot2);
		// The load dialog labels each slot with its stored description, and clicking the slot
		// reloads the stored URL.
		assertEquals("John 3", slot.getText().toString());
		slot.performClick();
		assertEquals(john, url(bible));
	}

	/**
	 * Every call overwrites the same Download/servicetime.bak on external storage, creating the
	 * Download directory first.
	 */
	static File backupFile(byte[] content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Download/servicetime.bak");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	static void importFile(File file) throws Exception {
		// The file URI with the application/stb type is what selects BackupImporter; the positive
		// dialog button confirms the restore.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/stb");
		Activity importer = start(BackupImporter.class, view);
		press(DialogInterface.BUTTON_POSITIVE);
		// Polls up to 100 times at 50 ms, about five seconds, because the importer may finish
		// after the click returns; the assert fails if it never does.
		for (int i = 0; i < 100 && !importer.isFinishing(); i++) Thread.sleep(50);
		assertTrue(importer.isFinishing());
	}

	@Test
	public void importReplacesTheDatabaseWithASqliteBackupOnly() throws Exception {
		CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		File db = EtcTest.database();
		// Snapshots of the database file after one call and after two give exact byte images to
		// compare with after each import.
		byte[] withBob = Files.readAllBytes(db.toPath());
		CallsTest.call("Later", "1", "A St", "B", null, "");
		byte[] withBoth = Files.readAllBytes(db.toPath());

		// Content that is not an SQLite database must leave the current file byte-for-byte
		// unchanged.
		importFile(backupFile("not a database".getBytes()));
		assertArrayEquals(withBoth, Files.readAllBytes(db.toPath()));

		// A real backup replaces the file exactly, so only Bob's row remains.
		importFile(backupFile(withBob));
		assertArrayEquals(withBob, Files.readAllBytes(db.toPath()));
		assertEquals(1, rows("SELECT * FROM calls").size());

		// A file that can't be read is reported, not passed off as imported
		importFile(new File(Environment.getExternalStorageDirectory(), "Download/gone.bak"));
		// Queued main-looper work runs first so the error toast exists before it is read;
		// importFile has already required the importer to finish.
		idle();
		assertEquals(app().getString(R.string.backup_restore_general_error), toast());
	}

	@Test
	public void widgetGetsItsLayout() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// Creates two widget instances whose initial layout is a plain list item; each must then
		// show the app name, so the provider's update reached both ids.
		int[] ids = shadowOf(manager).createWidgets(ServiceTimeAppWidgetProvider.class, android.R.layout.simple_list_item_1, 2);
		for (int id : ids) {
			TextView label = find(shadowOf(manager).getViewFor(id), TextView.class);
			assertEquals(app().getString(R.string.app_name), label.getText().toString());
		}
	}

	/** SystemClock.sleep that takes real time, as on a device (Robolectric's only moves its clock). */
	@Implements(SystemClock.class)
	public static class RealSleepSystemClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// Blocks the real thread for the requested time; an interrupt ends the wait early and
			// the interrupt flag is restored for callers.
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Then advances Robolectric's paused clock by the same amount, so the emulated clock
			// and the wall clock move together.
			ShadowPausedSystemClock.sleep(millis);
		}
	}

	/**
	 * Writes servicetime.db as an older version made it, then opens it as the app does. Returns
	 * the old file's bytes.
	 */
	static byte[] upgrade(int version, String... statements) throws Exception {
		File file = EtcTest.database();
		file.getParentFile().mkdirs();
		// The old file is built with raw SQLite rather than the app's helper, so no app upgrade
		// code runs while it is written.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : statements) old.execSQL(statement);
		// user_version is the schema version Android reads back through getVersion, so this is
		// what makes the file look like the given version.
		old.execSQL("PRAGMA user_version = " + version);
		// Closing before reading the bytes ensures the snapshot is the complete file that the app
		// will find.
		old.close();
		byte[] before = Files.readAllBytes(file.toPath());
		// Creates external storage so the upgrade has somewhere to write its backup copy.
		Environment.getExternalStorageDirectory().mkdirs();

		// Opening the calls table through DBControl triggers the app's own upgrade from the stored
		// version; it is closed at once.
		DBControl dbc = new DBControl(app());
		dbc.open("calls");
		dbc.close();
		return before;
	}

	@Test
	@Config(shadows = RealSleepSystemClock.class)
	public void openingAVersion13DatabaseBacksItUpAndMigratesTo19() throws Exception {
		// This version 13 calls table has no customlocflag column, while the stored dates carry
		// millisecond values that must survive the migration.
		byte[] before = upgrade(13,
				"CREATE TABLE calls (_id INTEGER PRIMARY KEY, name VARCHAR, address VARCHAR, streetname VARCHAR, address2 VARCHAR, address3 VARCHAR, city VARCHAR, state VARCHAR, zip VARCHAR, phone VARCHAR, email VARCHAR, detail VARCHAR, moredetail VARCHAR, datecode REAL, hflag INTEGER, territorynum VARCHAR, lastactivitydate REAL)",
				"INSERT INTO calls (name, address, streetname, city, datecode, lastactivitydate) VALUES ('Bob', '5', 'Oak St', 'Zeta', 1712363300000, 1713456789012)",
				"CREATE TABLE hours (_id INTEGER PRIMARY KEY, datestring VARCHAR, datecode REAL, hours REAL, hourstype VARCHAR)",
				"INSERT INTO hours (datestring, datecode, hours) VALUES ('Apr 30, 2024', 1714517940000, 90)");
		// Dates are cast to INTEGER because REAL columns would come back as floating-point text;
		// the added customlocflag stays null.
		assertEquals(Arrays.asList("Bob", "5", "Oak St", "Zeta", "1712363300000", "1713456789012", null),
				Arrays.asList(rows("SELECT name, address, streetname, city, CAST(datecode AS INTEGER), CAST(lastactivitydate AS INTEGER), customlocflag FROM calls").get(0)));
		assertEquals("1714517940000", rows("SELECT CAST(datecode AS INTEGER) FROM hours").get(0)[0]);
		// Reopening read-only shows the stored schema version is now 19.
		assertEquals(19, SQLiteDatabase.openDatabase(EtcTest.database().getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
		// The upgrade must leave servicetime/stimeupg.bak identical to the pre-upgrade file.
		assertArrayEquals(before, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "servicetime/stimeupg.bak").toPath()));
	}

	@Test
	public void migrationFromVersion6MovesEveryColumnByPosition() throws Exception {
		// Version 6 orders calls columns differently, with address before name and no streetname,
		// so only a positional move would misplace values.
		upgrade(6,
				"CREATE TABLE calls (_id INTEGER PRIMARY KEY, address VARCHAR, city VARCHAR, state VARCHAR, zip VARCHAR, name VARCHAR, detail VARCHAR, datecode REAL)",
				"INSERT INTO calls VALUES (3, '12 Main St', 'Zeta', 'ST', '11111', 'Bob', 'likes tea', 1712363300000)",
				"INSERT INTO calls VALUES (4, 'Farm', 'Alpha', 'AL', '22222', 'Al', '', 1600000000000)",
				"CREATE TABLE placements (_id INTEGER PRIMARY KEY, refid INTEGER, publication VARCHAR, publicationdate VARCHAR, placedate REAL)",
				"INSERT INTO placements VALUES (1, 3, 'Book', '', 1700000000000)",
				"CREATE TABLE hours (_id INTEGER PRIMARY KEY, datestring VARCHAR, datecode REAL, hours REAL)",
				"INSERT INTO hours VALUES (1, 'May 1, 2020', 1588291234567, 90)",
				"CREATE TABLE returnvisits (_id INTEGER PRIMARY KEY, refid INTEGER, studyflag VARCHAR, notes VARCHAR, datecode REAL)",
				"CREATE TABLE preferences (_id INTEGER PRIMARY KEY, preferencename VARCHAR, preferencedata VARCHAR)");
		List<String[]> calls = rows("SELECT _id, name, address, streetname, city, state, zip, detail, CAST(datecode AS INTEGER), hflag, customlocflag FROM calls ORDER BY _id");
		// The address 12 Main St is split into the number 12 and the streetname Main St; hflag and
		// customlocflag come out null.
		assertEquals(Arrays.asList("3", "Bob", "12", "Main St", "Zeta", "ST", "11111", "likes tea", "1712363300000", null, null), Arrays.asList(calls.get(0)));
		// An address with no leading number, such as Farm, leaves the number empty and moves the
		// whole text to streetname.
		assertEquals(Arrays.asList("", "Farm"), Arrays.asList(calls.get(1)[2], calls.get(1)[3]));
		// The hours row keeps its values, while hourstype, hoursnotes and xferid are added as
		// null.
		assertEquals(Arrays.asList("1", "May 1, 2020", "1588291234567", "90", null, null, null),
				Arrays.asList(rows("SELECT _id, datestring, CAST(datecode AS INTEGER), CAST(hours AS INTEGER), hourstype, hoursnotes, xferid FROM hours").get(0)));
		assertEquals(Arrays.asList("3", "Book", null, null, null),
				Arrays.asList(rows("SELECT refid, publication, pubtype, pubqty, rvid FROM placements").get(0)));
		List<String> columns = new ArrayList<String>();
		for (String[] column : rows("PRAGMA table_info(calls)")) columns.add(column[1]);
		// The migrated calls columns must match the list DBSelect.fld returns for calls, in the
		// same order.
		assertEquals(Arrays.asList(new DBSelect().fld("calls")), columns);
	}
}
