/*
 * Drives the backup, restore, about, settings, notes and file-chooser screens of the ServiceTime
 * activity under Robolectric, then checks files, preferences and database rows. Backup and restore
 * copy on another thread, so tests wait with awaitCopy, which compares whole file contents, and
 * with awaitProgressClosed. Each wait is bounded at 100 tries of 50 ms, about 5 seconds.
 * database() and backup() name the two ends of each copy, and the @Before step grants external
 * storage and creates its root so the backup folder can be written. Dialogs are answered in the
 * order the app raises them: the destination or restore dialog first, then its confirmation.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EtcTest extends AppTest {

	/**
	 * The app's live database file: backup copies from it and restore copies into it. RulesTest
	 * expects backupObj(..., "original") to return this same path.
	 */
	static File database() {
		return app().getDatabasePath("servicetime.db");
	}

	/**
	 * Default backup file on external storage, used while no backupPath preference is set;
	 * RulesTest checks that backupObj(..., "backup") returns it, and its reminder test reuses it.
	 */
	static File backup() {
		return new File(Environment.getExternalStorageDirectory(), "servicetime/servicetime.bak");
	}

	/** The copy runs on its own thread: waits, bounded, until the file holds the expected bytes. */
	static void awaitCopy(File copy, File of) throws Exception {
		// 100 tries of 50 ms bound the wait to about 5 seconds before the test fails.
		for (int i = 0; i < 100; i++) {
			// The exists check comes first, so readAllBytes is never called on a missing file; a
			// copy still being written differs in bytes and keeps the loop going.
			if (copy.exists() && Arrays.equals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(of.toPath()))) return;
			Thread.sleep(50);
		}
		throw new AssertionError(copy + " is no copy of " + of);
	}

	/** Waits, bounded, for the copy's progress dialog to be shown and closed. */
	static void awaitProgressClosed() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Loops over a copy of the shown-dialog list, so a dialog shown by the copy thread
			// during the loop cannot disturb the iteration; the first dismissed ProgressDialog
			// ends the wait.
			for (Dialog shown : new java.util.ArrayList<Dialog>(ShadowDialog.getShownDialogs()))
				if (shown instanceof android.app.ProgressDialog && shadowOf(shown).hasBeenDismissed()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("the progress dialog stays");
	}

	/**
	 * Casts dialog()'s result; if that is not an AlertDialog, the test fails with a
	 * ClassCastException.
	 */
	static AlertDialog alert() {
		return (AlertDialog) dialog();
	}

	/**
	 * Runs before every test: backup writes to external storage and restore reads it, and mkdirs
	 * makes sure the root exists; a false return for an existing root is ignored.
	 */
	@Before
	public void storage() {
		shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@Test
	public void backupCopiesTheDatabaseToTheBackupPath() throws Exception {
		CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.backupButton).performClick();
		// The destination dialog from the Backup button. Its own Backup button starts the copy,
		// and the positive button then confirms it.
		Dialog choose = dialog();
		backupButtonOf(choose).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		awaitCopy(backup(), database());
		awaitProgressClosed();
		// With no path chosen, the backup path saved afterwards is the external storage root.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), prefs().getString("backupPath", ""));
	}

	@Test
	public void backupByEmailSharesTheCopyThroughTheFileProvider() throws Exception {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.backupButton).performClick();
		Dialog choose = dialog();
		// Position 1 of the method spinner is the choice that ends in the e-mail chooser checked
		// below; idle() lets pending main-thread work, such as the selection callback, run before
		// the address field is read.
		find(choose.getWindow().getDecorView(), Spinner.class).setSelection(1);
		idle();
		EditText address = find(choose.getWindow().getDecorView(), EditText.class);
		address.setText("me@example.com");
		backupButtonOf(choose).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		awaitCopy(backup(), database());
		Intent chooser = null;
		// Polls up to 100 times, 50 ms apart, for the chooser; getNextStartedActivity hands out
		// each started intent once, so any intent started before the chooser is passed over.
		for (int i = 0; i < 100 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
			Thread.sleep(50);
			chooser = shadowOf(etc).getNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/stb", email.getType());
		assertArrayEquals(new String[] {"me@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri shared = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content URI under the app's FileProvider authority rather than a
		// file path, and reading it through the resolver must give the database's bytes.
		assertEquals("content", shared.getScheme());
		assertEquals("com.pelronix.servicetime.provider", shared.getAuthority());
		assertArrayEquals(Files.readAllBytes(database().toPath()),
				readAll(app().getContentResolver().openInputStream(shared)));
	}

	/**
	 * Reads a stream to its end and closes it. Each chunk grows the array by its length n and is
	 * copied to the new tail: after reads of 8192 and then 100 bytes, the array holds 8292 bytes,
	 * with the second chunk at offsets 8192 to 8291.
	 */
	static byte[] readAll(java.io.InputStream in) throws Exception {
		byte[] bytes = new byte[0];
		byte[] buffer = new byte[8192];
		// Stops when read returns -1 at end of stream, or 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes = Arrays.copyOf(bytes, bytes.length + n);
			System.arraycopy(buffer, 0, bytes, bytes.length - n, n);
		}
		in.close();
		return bytes;
	}

	/** The backup destination dialog's own Backup button, below its method, address and path. */
	static android.view.View backupButtonOf(Dialog choose) {
		android.view.View method = find(choose.getWindow().getDecorView(), Spinner.class);
		// Index 3 of the spinner's parent relies on the layout keeping this child order; a view
		// added earlier in that layout would shift which child is clicked.
		return ((android.view.ViewGroup) method.getParent()).getChildAt(3);
	}

	@Test
	public void restoreCopiesAFoundBackupOverTheDatabaseOrSaysNoneWasFound() throws Exception {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.restoreButton).performClick();
		// No backup file exists yet, so OK brings an alert titled with the no-backup text.
		dialog().findViewById(R.id.restoredlgok).performClick();
		assertEquals(etc.getString(R.string.backup_dialog_nobackup), shadowOf(alert()).getTitle().toString());

		// Snapshot of the database before the next call is added. Written out as the backup, it
		// holds no rows of the calls table.
		byte[] saved = Files.readAllBytes(database().toPath());
		CallsTest.call("Later", "1", "A St", "B", null, "");
		backup().getParentFile().mkdirs();
		Files.write(backup().toPath(), saved);
		etc.findViewById(R.id.restoreButton).performClick();
		dialog().findViewById(R.id.restoredlgok).performClick();
		// Confirms the restore alert; the copy then runs off the main thread, hence awaitCopy with
		// the database as the copy.
		press(DialogInterface.BUTTON_POSITIVE);
		awaitCopy(database(), backup());
		// The call added after the snapshot is gone, so the database was replaced rather than
		// merged.
		assertEquals(0, rows("SELECT * FROM calls").size());
	}

	@Test
	public void aboutShowsTheVersion() {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.aboutButton).performClick();
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith("ServiceTime 4.0\n"));
	}

	@Test
	public void settingsAreReadAndSaved() {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.prefsButton).performClick();
		Activity settings = follow(etc);
		// Defaults on a fresh start: the place row is shown, the reminder is at position 4 and
		// sort is at position 1.
		assertTrue(((CheckBox) settings.findViewById(R.id.miscPlaceListShow)).isChecked());
		assertEquals(4, ((Spinner) settings.findViewById(R.id.backupreminderPref)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) settings.findViewById(R.id.sortPref)).getSelectedItemPosition());
		((EditText) settings.findViewById(R.id.prefCity)).setText("Springfield");
		((EditText) settings.findViewById(R.id.prefState)).setText("IL");
		((EditText) settings.findViewById(R.id.prefZip)).setText("62701");
		((CheckBox) settings.findViewById(R.id.splashKill)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.rbcCombine)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.statsTimeFormat)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.gpsKill)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.miscPlaceListShow)).setChecked(false);
		((Spinner) settings.findViewById(R.id.tabPref)).setSelection(2);
		((Spinner) settings.findViewById(R.id.sortPref)).setSelection(3);
		((Spinner) settings.findViewById(R.id.reportsendPref)).setSelection(1);
		((Spinner) settings.findViewById(R.id.callselectactionPref)).setSelection(4);
		((Spinner) settings.findViewById(R.id.backupreminderPref)).setSelection(6);
		((Spinner) settings.findViewById(R.id.localePref)).setSelection(7);
		settings.findViewById(R.id.prefsSaveButton).performClick();
		assertTrue(settings.isFinishing());

		// splashKill is stored inverted as showSplashPref, while gpsKill is stored unchanged as
		// killGpsPref.
		assertFalse(prefs().getBoolean("showSplashPref", true));
		assertTrue(prefs().getBoolean("rbcCombinePref", false));
		assertTrue(prefs().getBoolean("statsTimeFormatPref", false));
		assertTrue(prefs().getBoolean("killGpsPref", false));
		assertFalse(prefs().getBoolean("miscPlaceListShowPref", true));
		assertEquals(2, prefs().getInt("tabPref", 0));
		assertEquals(3, prefs().getInt("sortPref", 0));
		assertEquals(1, prefs().getInt("reportSendChoicePref", 0));
		assertEquals(4, prefs().getInt("callSelectActionPref", 0));
		// The reminder spinner saves hours rather than its position: position 6 is 720 hours, per
		// the table in RulesTest.
		assertEquals(720, prefs().getInt("backupReminderPref", 0));
		assertEquals(7, prefs().getInt("localePref", 0));
		// City, state and zip go into the preferences table as name and value rows, in that _id
		// order, not into shared preferences.
		List<String[]> defaults = rows("SELECT preferencename, preferencedata FROM preferences ORDER BY _id");
		assertEquals(Arrays.asList("defaultcity", "Springfield", "defaultstate", "IL", "defaultzip", "62701"),
				Arrays.asList(defaults.get(0)[0], defaults.get(0)[1], defaults.get(1)[0], defaults.get(1)[1], defaults.get(2)[0], defaults.get(2)[1]));

		// Reopening the settings reads each kind of value back into its view.
		Activity again = noTab("prefs");
		assertEquals("Springfield", ((EditText) again.findViewById(R.id.prefCity)).getText().toString());
		assertEquals(6, ((Spinner) again.findViewById(R.id.backupreminderPref)).getSelectedItemPosition());
		assertTrue(((CheckBox) again.findViewById(R.id.splashKill)).isChecked());
		((EditText) again.findViewById(R.id.prefCity)).setText("Shelbyville");
		again.findViewById(R.id.prefsSaveButton).performClick();
		// Saving again updates the three rows in place rather than adding more.
		assertEquals(3, rows("SELECT * FROM preferences").size());
		assertEquals("Shelbyville", rows("SELECT preferencedata FROM preferences WHERE preferencename='defaultcity'").get(0)[0]);
	}

	@Test
	public void notesAreAddedEditedAndDeleted() {
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.notesButton).performClick();
		Activity notes = follow(etc);

		menu(notes, R.id.ab_addetcnote);
		// OK with an empty note saves nothing and shows the toast with the stats_cancel_button
		// text.
		dialog().findViewById(R.id.etcNoteOKB).performClick();
		assertEquals(notes.getString(R.string.stats_cancel_button), toast());
		assertEquals(0, rows("SELECT * FROM etcnotes").size());

		menu(notes, R.id.ab_addetcnote);
		((EditText) dialog().findViewById(R.id.etcnoteedit)).setText("Bring maps");
		dialog().findViewById(R.id.etcNoteOKB).performClick();
		menu(notes, R.id.ab_addetcnote);
		((EditText) dialog().findViewById(R.id.etcnotesubjectedit)).setText("Group");
		((EditText) dialog().findViewById(R.id.etcnoteedit)).setText("Saturday 9:30");
		dialog().findViewById(R.id.etcNoteOKB).performClick();
		idle();
		// A note saved without a subject gets "Note" as its subject.
		assertEquals(Arrays.asList("Note", "Bring maps"), Arrays.asList(rows("SELECT subject, note FROM etcnotes WHERE _id=1").get(0)));

		ListView list = (ListView) notes.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// Row order is not assumed: this finds which of the two rows shows "Group".
		int group = "Group".equals(((TextView) row(list, 0).findViewById(R.id.etcnotesubjitem)).getText().toString()) ? 0 : 1;
		clickRow(list, group);
		EditText text = (EditText) dialog().findViewById(R.id.etcnoteedit);
		assertEquals("Saturday 9:30", text.getText().toString());
		text.setText("Saturday 10:00");
		dialog().findViewById(R.id.etcNoteOKB).performClick();
		assertEquals("Saturday 10:00", rows("SELECT note FROM etcnotes WHERE subject='Group'").get(0)[0]);

		// The trash deletes its own row, even when the list redraws before the answer
		list = (ListView) notes.findViewById(android.R.id.list);
		String second = ((TextView) row(list, 1).findViewById(R.id.etcnotesubjitem)).getText().toString();
		// Row 0's trash asks for confirmation. The list then builds row 1's view before the
		// answer, and the surviving subject shows the deletion still hit row 0.
		row(list, 0).findViewById(R.id.etcnotetrash).performClick();
		list.getAdapter().getView(1, null, list);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(second, rows("SELECT subject FROM etcnotes").get(0)[0]);
		contextMenu(row((ListView) notes.findViewById(android.R.id.list), 0), R.string.DELETE_button);
		assertEquals(0, rows("SELECT * FROM etcnotes").size());
	}

	@Test
	public void fileChooserWalksFoldersMarksABackupAndReturnsThePathToRestore() throws Exception {
		// Builds docs/a and docs/b. docs/b holds a one-byte servicetime.bak of its own, plus a
		// servicetime subfolder holding a copy of the database.
		File top = new File(Environment.getExternalStorageDirectory(), "docs");
		new File(top, "a").mkdirs();
		new File(top, "b/servicetime").mkdirs();
		CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		Files.write(new File(top, "b/servicetime/servicetime.bak").toPath(), Files.readAllBytes(database().toPath()));
		Files.write(new File(top, "b/servicetime.bak").toPath(), new byte[] {1});
		// The saved backup path is where the chooser is asked to start.
		prefs().edit().putString("backupPath", top.getPath()).commit();
		ServiceTime etc = launch(3);
		etc.findViewById(R.id.restoreButton).performClick();
		dialog().findViewById(R.id.restoredlgpath).performClick();
		// The restore dialog's path row starts the chooser for a result, passing the current
		// folder as filePath.
		Intent request = shadowOf(etc).getNextStartedActivityForResult().intent;
		assertEquals(top.getPath(), request.getStringExtra("filePath"));

		Activity chooser = start(FileChooser.class, request);
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// The parent entry comes first, and folders are shown in brackets.
		assertEquals(Arrays.asList("..", "[a]", "[b]"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(2, list.getCount()); // the list knows its new rows before it is laid out again
		TextView path = (TextView) chooser.findViewById(R.id.filechooselistpath);
		assertEquals(new File(top, "b").getPath(), path.getText().toString());
		// In docs/b, which holds servicetime.bak, the path label's background has this colour.
		assertEquals(android.graphics.Color.rgb(36, 159, 36), ((android.graphics.drawable.ColorDrawable) path.getBackground()).getColor());
		// Row 0, "..", goes back up to docs; row 2 is [b] again, so the button returns docs/b.
		clickRow(list, 0);
		assertEquals(top.getPath(), path.getText().toString());
		clickRow(list, 2);
		chooser.findViewById(R.id.filechooselistbutton).performClick();
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(new File(top, "b").getPath(), result.getStringExtra("filePath"));

		shadowOf(etc).receiveResult(request, Activity.RESULT_OK, result);
		idle();
		Dialog restore = dialog();
		// The restore dialog now shows the chosen folder after its label text.
		assertEquals(etc.getString(R.string.etc_backuppath_text) + new File(top, "b").getPath(),
				((TextView) restore.findViewById(R.id.restoredlgpath)).getText().toString());
		restore.findViewById(R.id.restoredlgok).performClick();
		// OK now brings the restore alert instead of the no-backup alert, since docs/b holds a
		// backup.
		assertEquals(etc.getString(R.string.restore_dialog_title), shadowOf(alert()).getTitle().toString());
	}

	@Test
	public void oldBackupBringsTheReminderAndBackupNowCopiesTheDatabase() throws Exception {
		CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		backup().getParentFile().mkdirs();
		Files.write(backup().toPath(), new byte[] {1, 2, 3});
		// Ten days is 240 hours, beyond the default interval, which the settings test shows at
		// position 4, that is 168 hours.
		backup().setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		launch(0);
		AlertDialog reminder = alert();
		assertEquals(app().getString(R.string.backupreminder_reminder_text), shadowOf(reminder).getTitle().toString());
		assertTrue(shadowOf(reminder).getMessage().toString().contains("10"));
		// The first answer takes the reminder's offer to back up; the second confirms the backup,
		// as in the backup test.
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		awaitCopy(backup(), database());
	}
}
