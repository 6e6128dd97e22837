/*
 * Checks lower-level rules, directly or through the screen that uses them. These are
 * AddressConvert's part order per locale, the call form's street-number split and recent-city
 * list, and DBControl's positional writes. They also include the calls list cursor's extra first
 * row, backupObj's file names, when the backup reminder appears, the settings mapping of reminder
 * hours to spinner positions, and FileChooser's moves from the root. Several tests repeat one
 * action over a table of inputs and expected results.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules that the jobs rest on, each group through the classes that use it. */
public class RulesTest extends AppTest {

	@Test
	public void addressConvertOrdersThePartsForEachLocale() {
		// Indexes 2 to 8 hold number, street, unit, area, city, state and zip; the values at 0 and
		// 1 appear in no result.
		String[] parts = {"1", "Ann", "12", "Main St", "Flat 2", "Old Town", "Springfield", "IL", "62701"};
		String us = "12 Main St Springfield, IL 62701";
		// One expected string for each localePref from 0 to 11; 0, 1 and 8 to 11 share the US
		// order.
		String[] expected = {us, us, "12 Main St Flat 2, Old Town, Springfield, 62701", "12 Main St Flat 2 62701, Springfield IL",
				"12 Main St Old Town 62701, Springfield", "12 Main St Flat 2 Old Town 62701, Springfield",
				"12 Main St Flat 2 Old Town 62701, Springfield", "12 Main St Flat 2 Old Town 62701, Springfield", us, us, us, us};
		AddressConvert convert = new AddressConvert();
		for (int locale = 0; locale < expected.length; locale++) {
			assertEquals("localePref " + locale, expected[locale], convert.Convert(String.valueOf(locale), parts, true));
		}
		// With the flag false, a country name is appended; a non-numeric "ITALY" gives the
		// locale-3 order plus "Italy".
		assertEquals(us + " Canada", convert.Convert("1", parts, false));
		assertEquals("12 Main St Flat 2 62701, Springfield IL Italy", convert.Convert("ITALY", parts, false));
	}

	@Test
	public void callFormSplitsTheStreetNumberAndKeepsRecentCities() {
		// Recent cities are kept comma-separated, newest first.
		prefs().edit().putString("lastCityPref", "Rome,Milan").commit();
		String[][] saves = {{"12A Main", "Turin"}, {"Main St", "Milan"}, {"12", " "}};
		for (String[] save : saves) {
			Activity form = noTab("callform");
			((EditText) form.findViewById(R.id.entryName)).setText("Ann");
			((EditText) form.findViewById(R.id.entryAddress)).setText(save[0]);
			((EditText) form.findViewById(R.id.entryCity)).setText(save[1]);
			form.findViewById(R.id.doneButton).performClick();
		}
		List<String[]> rows = rows("SELECT address, streetname FROM calls ORDER BY _id");
		// "12A Main" splits into number 12A and street Main. "Main St" keeps an empty number, and
		// a lone "12" stays as the street name.
		assertEquals(Arrays.asList("12A", "Main"), Arrays.asList(rows.get(0)));
		assertEquals(Arrays.asList("", "Main St"), Arrays.asList(rows.get(1)));
		assertEquals(Arrays.asList("", "12"), Arrays.asList(rows.get(2)));
		// Turin goes to the front, then Milan moves to the front without a duplicate, and the
		// blank city is not added.
		assertEquals("Milan,Turin,Rome", prefs().getString("lastCityPref", ""));
	}

	@Test
	public void dbControlWritesEachValueToTheFieldAtItsPosition() {
		DBControl dbc = new DBControl(app());
		dbc.open("hours");
		// Values go to fields by position, the leading null standing at _id; the first row gets id
		// 1.
		long id = dbc.insert("hours", new String[] {null, "May 1", "5", "60", "s", "n"});
		assertEquals(1, id);
		// modify returns the number of rows changed. Its first value does not alter _id, which
		// stays 1, while "6" lands in datecode and "70" in hours.
		assertEquals(1, dbc.modify("hours", 1, new String[] {"99", "May 2", "6", "70"}));
		assertEquals(Arrays.asList("1", "May 2", "70", "s", "n"), Arrays.asList(rows("SELECT _id, datestring, CAST(hours AS INTEGER), hourstype, hoursnotes FROM hours").get(0)));
		// modifyNew pairs field indexes with values: 5 is hoursnotes and 4 is hourstype.
		assertEquals(1, dbc.modifyNew("hours", 1, new int[] {5, 4}, new String[] {"note", "r"}));
		assertEquals(Arrays.asList("r", "note"), Arrays.asList(rows("SELECT hourstype, hoursnotes FROM hours").get(0)));
		// A missing row, or more values than fields, changes nothing
		assertEquals(0, dbc.modify("hours", 7, new String[] {null, "x"}));
		// Eight values for fewer fields make both modify and insert return 0 and write nothing.
		assertEquals(0, dbc.modify("hours", 1, new String[] {null, "a", "1", "2", "s", "n", "0", "extra"}));
		assertEquals(0, dbc.insert("hours", new String[] {null, "a", "1", "2", "s", "n", "0", "extra"}));
		assertEquals("May 2", rows("SELECT datestring FROM hours").get(0)[0]);
		dbc.delete("hours", 1);
		assertEquals(0, rows("SELECT * FROM hours").size());
		dbc.close();
	}

	@Test
	public void callsListCursorShiftsRowsByOneForTheMiscRow() {
		CallsTest.call("Al", "1", "A St", "X", null, "");
		CallsTest.call("Bo", "2", "B St", "Y", null, "");
		prefs().edit().putInt("sortPref", 2).commit();
		AddyView2Frag calls = (AddyView2Frag) launch(1).getSupportFragmentManager().findFragmentByTag("2");
		AddyView2Frag.InjectCursor c = calls.cursor;
		// Two calls plus the extra row make 3. The extra row at position 0 has _id 0, a null
		// column 1 and the add-placement text in column 2.
		assertEquals(3, c.getCount());
		c.moveToPosition(0);
		assertEquals(app().getString(R.string.calllist_addplacement_text), c.getString(2));
		assertEquals(0, c.getInt(0));
		assertTrue(c.isNull(1));
		c.moveToPosition(1);
		assertEquals("Al", c.getString(1));
		// Calls shift down by one, so _id 1 is at position 1, and its columns still read through
		// to the call.
		assertEquals(1, c.getInt(0));
		c.moveToPosition(2);
		assertEquals("Bo", c.getString(1));
		assertEquals(1700000000000L, c.getLong(13));
		assertFalse(c.isNull(1));

		// With miscPlaceListShowPref off, the cursor holds only the calls, the first at position
		// 0.
		prefs().edit().putBoolean("miscPlaceListShowPref", false).commit();
		c = ((AddyView2Frag) launch(1).getSupportFragmentManager().findFragmentByTag("2")).cursor;
		assertEquals(2, c.getCount());
		c.moveToPosition(0);
		assertEquals("Al", c.getString(1));
	}

	@Test
	public void backupObjNamesEachFile() throws Exception {
		EtcFrag etc = new EtcFrag();
		String external = Environment.getExternalStorageDirectory().getPath();
		// Each name maps to its file: backup and upgrade_backup under servicetime on external
		// storage, and original to the live database.
		assertEquals(new File(external + "/servicetime/servicetime.bak"), etc.backupObj(app(), "backup"));
		assertEquals(new File(external + "/servicetime/stimeupg.bak"), etc.backupObj(app(), "upgrade_backup"));
		assertEquals(app().getDatabasePath("servicetime.db"), etc.backupObj(app(), "original"));
		// A saved backupPath replaces the external storage root.
		prefs().edit().putString("backupPath", "/card").commit();
		assertEquals(new File("/card/servicetime/servicetime.bak"), etc.backupObj(app(), "backup"));

		File folder = new File(external, "restore");
		new File(folder, "servicetime").mkdirs();
		etc.restorePath = folder.getPath();
		// With only the subfolder present, restore names servicetime/servicetime.bak; once
		// restorePath itself holds servicetime.bak, that file is chosen.
		assertEquals(new File(folder, "servicetime/servicetime.bak"), etc.backupObj(app(), "restore"));
		new File(folder, "servicetime.bak").createNewFile();
		assertEquals(new File(folder, "servicetime.bak"), etc.backupObj(app(), "restore"));
	}

	@Test
	public void reminderComesOnlyOnceTheBackupIsOlderThanTheInterval() throws Exception {
		prefs().edit().putString("appVersion", "4.0").commit();
		launch(0);
		// There is no backup file yet, so there is no reminder.
		assertNull(dialog()); // no backup yet
		File backup = EtcTest.backup();
		backup.getParentFile().mkdirs();
		backup.createNewFile();
		// The backup is 100 hours old: 168 hours is not yet due, 72 is due, and 0 also shows the
		// reminder.
		backup.setLastModified(System.currentTimeMillis() - 100L * 3600 * 1000);
		int[] hours = {168, 72, 0};
		boolean[] reminds = {false, true, true};
		for (int i = 0; i < hours.length; i++) {
			// Clears the shown dialogs so each launch is checked on its own.
			ShadowDialog.reset();
			prefs().edit().putInt("backupReminderPref", hours[i]).commit();
			launch(0);
			assertEquals("every " + hours[i] + " hours", reminds[i], dialog() != null);
		}
	}

	@Test
	public void settingsMapEachReminderIntervalToItsPositionAndBack() {
		int[] hours = {0, 24, 72, 120, 168, 336, 720};
		// Position i stands for hours[i]; each pass selects the mirrored position, e.g. i = 0
		// selects 6 and saves 720.
		for (int i = 0; i < hours.length; i++) {
			prefs().edit().putInt("backupReminderPref", hours[i]).commit();
			Activity settings = noTab("prefs");
			Spinner interval = (Spinner) settings.findViewById(R.id.backupreminderPref);
			assertEquals(i, interval.getSelectedItemPosition());
			interval.setSelection(hours.length - 1 - i);
			settings.findViewById(R.id.prefsSaveButton).performClick();
			assertEquals(hours[hours.length - 1 - i], prefs().getInt("backupReminderPref", -1));
		}
		// An hours value not in the table, such as 5, shows position 0.
		prefs().edit().putInt("backupReminderPref", 5).commit();
		assertEquals(0, ((Spinner) noTab("prefs").findViewById(R.id.backupreminderPref)).getSelectedItemPosition());
	}

	@Test
	public void fileChooserStepsFromTheRootAndBack() {
		// Makes sure /tmp exists so the root lists [tmp].
		new File("/tmp").mkdirs();
		Activity chooser = start(FileChooser.class, new android.content.Intent(app(), FileChooser.class).putExtra("filePath", "/"));
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		int tmp = 0;
		while (!"[tmp]".equals(list.getItemAtPosition(tmp))) tmp++;
		clickRow(list, tmp);
		android.widget.TextView path = (android.widget.TextView) chooser.findViewById(R.id.filechooselistpath);
		assertEquals("/tmp", path.getText().toString());
		// Inside a folder, the parent entry ".." is row 0, and it leads back to the root.
		assertEquals("..", list.getItemAtPosition(0));
		clickRow(list, 0);
		assertEquals("/", path.getText().toString());

		// With storage mounted, a start folder that does not exist falls back to the external
		// storage root.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity missing = start(FileChooser.class, new android.content.Intent(app(), FileChooser.class).putExtra("filePath", "/no/such/folder"));
		assertEquals(Environment.getExternalStorageDirectory().getPath(),
				((android.widget.TextView) missing.findViewById(R.id.filechooselistpath)).getText().toString());
	}
}
