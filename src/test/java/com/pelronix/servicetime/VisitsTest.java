/*
 * Drives the return-visit, visit-placement, placement-form and misc-placement screens through
 * their buttons, menus and list rows, then checks the returnvisits, placements and calls tables
 * with SQL. Each test seeds rows with CallsTest.call or insert, opens screens through launch,
 * follow or noTab, and asserts on the stored rows rather than only on the views. A call's id
 * travels to the rvadd and placementform screens in the RECORD extra, and a visit's placements are
 * tied to it through the rvid column.
 */
package com.pelronix.servicetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VisitsTest extends AppTest {

	/**
	 * Intent extra name that carries a call's id; the placement intent built by rvadd is checked
	 * against it.
	 */
	static final String RECORD = "com.pelronix.servicetime.record";

	@Test
	public void returnVisitsAreListedAddedEditedDeletedAndDateTheCall() {
		long id = CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		// returnvisits values are _id, refid, studyflag, notes and datecode, and the placement's
		// last value links it to the second visit through rvid.
		insert("returnvisits", null, String.valueOf(id), "False", "first", "1600000000000");
		long second = insert("returnvisits", null, String.valueOf(id), "True", "second", "1650000000000");
		insert("placements", null, String.valueOf(id), "Book", "", "1650000000000", "B", "1", String.valueOf(second));
		ServiceTime calls = launch(1);
		contextMenu(row((ListView) calls.findViewById(android.R.id.list), 1), R.string.calllist_returnvisit_menu);
		Activity rvList = follow(calls);
		assertEquals("Bob", ((TextView) rvList.findViewById(R.id.rvListName)).getText().toString());
		ListView list = (ListView) rvList.findViewById(android.R.id.list);
		// Both seeded visits are listed, with the later-dated second visit in row 0.
		assertEquals(2, list.getCount());
		assertEquals("second", ((TextView) row(list, 0).findViewById(R.id.rvnoteslist)).getText().toString());

		// Add a visit and a note from the menu
		menu(rvList, R.id.nav_addrv);
		Activity add = follow(rvList);
		((EditText) add.findViewById(R.id.rvNotes)).setText("third");
		((CheckBox) add.findViewById(R.id.rvStudyBox)).setChecked(true);
		((DatePicker) add.findViewById(R.id.rvDateSelect)).updateDate(2030, 0, 15);
		add.findViewById(R.id.rvAddButton).performClick();
		assertTrue(add.isFinishing());
		menu(rvList, R.id.nav_addnote);
		Activity note = follow(rvList);
		assertEquals(note.getString(R.string.rvadd_addnote_header), ((TextView) note.findViewById(R.id.rvheader2)).getText().toString());
		((EditText) note.findViewById(R.id.rvNotes)).setText("a note");
		note.findViewById(R.id.rvAddButton).performClick();
		// and one of each with the screen's two buttons
		rvList.findViewById(R.id.RvEntryAddB).performClick();
		Activity visitByButton = follow(rvList);
		((EditText) visitByButton.findViewById(R.id.rvNotes)).setText("fourth");
		visitByButton.findViewById(R.id.rvAddButton).performClick();
		rvList.findViewById(R.id.rvAddNoteButton).performClick();
		Activity noteByButton = follow(rvList);
		assertEquals(note.getString(R.string.rvadd_addnote_header), ((TextView) noteByButton.findViewById(R.id.rvheader2)).getText().toString());
		((EditText) noteByButton.findViewById(R.id.rvNotes)).setText("another note");
		noteByButton.findViewById(R.id.rvAddButton).performClick();
		List<String> flags = new ArrayList<String>();
		// _id>2 skips the two seeded visits, leaving the four rows added from the menu and the
		// buttons in insert order.
		for (String[] row : rows("SELECT studyflag FROM returnvisits WHERE _id>2 ORDER BY _id")) flags.add(row[0]);
		// A visit stores True or False from the study box, and a note stores NOTE in the same
		// column.
		assertEquals(Arrays.asList("True", "NOTE", "False", "NOTE"), flags);

		// Edit a visit by tapping it
		clickRow(list, 0);
		Activity edit = follow(rvList);
		EditText notes = (EditText) edit.findViewById(R.id.rvNotes);
		// The edit form is loaded from the tapped row, so it shows the second visit's notes with
		// the study box checked because its flag was True.
		assertEquals("second", notes.getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.rvStudyBox)).isChecked());
		notes.setText("second, edited");
		edit.findViewById(R.id.rvAddButton).performClick();
		assertEquals("second, edited", rows("SELECT notes FROM returnvisits WHERE _id=" + second).get(0)[0]);

		// Delete takes the visit's placements with it
		contextMenu(row(list, 0), R.string.rvlist_delete_menu);
		// The only placement was linked to this visit by rvid, so the placements table ends up
		// empty.
		assertEquals(0, rows("SELECT * FROM returnvisits WHERE _id=" + second).size());
		assertEquals(0, rows("SELECT * FROM placements").size());

		// Leaving stores the newest visit date on the call
		rvList.findViewById(R.id.rvMainExit).performClick();
		assertTrue(rvList.isFinishing());
		java.util.Calendar newest = new java.util.GregorianCalendar(2030, 0, 15);
		// The expected value is midnight of 15 January 2030 in local time, the date picked for the
		// third visit.
		assertEquals(newest.getTimeInMillis(), Long.parseLong(rows("SELECT CAST(lastactivitydate AS INTEGER) FROM calls").get(0)[0]));
	}

	@Test
	public void visitPlacementsAreAddedAfterSavingTheVisitListedAndDeletable() {
		long id = CallsTest.call("Bob", "5", "Oak St", "Zeta", null, "");
		// An empty extra opens rvadd for a new visit; the EDIT= form used later reopens an
		// existing one.
		Activity add = noTab("rvadd", RECORD, String.valueOf(id), "com.pelronix.servicetime.extra", "");
		((DatePicker) add.findViewById(R.id.rvDateSelect)).updateDate(2029, 5, 1);
		add.findViewById(R.id.rvAddPlacement).performClick();
		// Adding a placement saves the unsaved visit first, so a returnvisits row exists and its
		// id is what the intent carries.
		String rvid = rows("SELECT _id FROM returnvisits").get(0)[0];
		Intent placement = shadowOf(add).getNextStartedActivity();
		assertEquals(Integer.parseInt(rvid), placement.getIntExtra("com.pelronix.servicetime.rvid", 0));
		// (2029, 5, 1) is 1 June 2029 because months are zero-based.
		assertEquals(new java.util.GregorianCalendar(2029, 5, 1).getTimeInMillis(), placement.getLongExtra("com.pelronix.servicetime.rvdate", 0));
		assertEquals(String.valueOf(id), placement.getStringExtra(RECORD));

		insert("placements", null, String.valueOf(id), "Book", "", "1", "B", "1", rvid);
		insert("placements", null, String.valueOf(id), "Mag", "", "2", "M", "1", rvid);
		Activity edit = noTab("rvadd", RECORD, String.valueOf(id), "com.pelronix.servicetime.extra", "EDIT=" + rvid);
		ListView list = (ListView) edit.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		contextMenu(row(list, 0), R.string.rvadd_delete_menu);
		// Row 0 was the Mag placement, so deleting it leaves Book.
		assertEquals(Arrays.asList("Book"), Arrays.asList(rows("SELECT publication FROM placements").get(0)));

		// Adding a placement to a visit being edited keeps the edits
		((EditText) edit.findViewById(R.id.rvNotes)).setText("left a book");
		edit.findViewById(R.id.rvAddPlacement).performClick();
		// The notes typed before adding a placement are saved to the visit, not lost.
		assertEquals("left a book", rows("SELECT notes FROM returnvisits WHERE _id=" + rvid).get(0)[0]);
	}

	@Test
	public void placementFormSavesThePickedPublicationWithItsQuantity() {
		Activity form = noTab("placementform", RECORD, "7");
		form.findViewById(R.id.magLayout).performClick();
		// Choosing the magazine section hides the book section.
		assertEquals(View.GONE, form.findViewById(R.id.bookLayout).getVisibility());
		Spinner type = (Spinner) form.findViewById(R.id.magTypeSpin);
		type.setSelection(2);
		menu(form, R.id.nav_addmp);
		assertTrue(form.isFinishing());
		List<String[]> rows = rows("SELECT refid, publication, pubtype, pubqty, rvid FROM placements ORDER BY _id");
		assertEquals(2, rows.size());
		String[] mags = form.getResources().getStringArray(R.array.magtypedata);
		// Position 2 of the type spinner saves two rows, one for each of the first two magtypedata
		// entries; the first has refid 7, type M, quantity 1 and rvid -1.
		assertEquals(Arrays.asList("7", mags[0], "M", "1", "-1"), Arrays.asList(rows.get(0)));
		assertEquals(mags[1], rows.get(1)[1]);

		// Without a RECORD extra the saved placement gets refid -1.
		Activity book = noTab("placementform");
		book.findViewById(R.id.bookLayout).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.placementQtyGroup).getVisibility());
		View up = book.findViewById(R.id.placementQtyUpButton);
		View down = book.findViewById(R.id.placementQtyDownButton);
		up.performClick();
		up.performClick();
		down.performClick();
		// From the starting quantity, up, up, down gives 2, and two more downs stop at 1 rather
		// than going below it.
		assertEquals("2", ((EditText) book.findViewById(R.id.placementQty)).getText().toString());
		down.performClick();
		down.performClick();
		assertEquals("1", ((EditText) book.findViewById(R.id.placementQty)).getText().toString());
		((EditText) book.findViewById(R.id.placementQty)).setText("");
		up.performClick();
		// With an empty field, up gives 1; one more up makes the saved quantity 2.
		assertEquals("1", ((EditText) book.findViewById(R.id.placementQty)).getText().toString());
		up.performClick();
		((Spinner) book.findViewById(R.id.bookSpin)).setSelection(1);
		menu(book, R.id.nav_addmp);
		// The stored title is bookdata entry 1 with its first character removed and then trimmed.
		String title = book.getResources().getStringArray(R.array.bookdata)[1].substring(1).trim();
		assertEquals(Arrays.asList("-1", title, "B", "2"), Arrays.asList(rows("SELECT refid, publication, pubtype, pubqty FROM placements WHERE pubtype='B'").get(0)));
	}

	@Test
	public void miscPlacementsAreListedAddedAndDeleted() {
		// Only the refid -1 row is a misc placement; the call's book has refid 4, so the list
		// shows one row.
		insert("placements", null, "-1", "Tract", "", "1700000000000", "T", "3", "-1");
		insert("placements", null, "4", "Call's book", "", "1700000000000", "B", "1", "-1");
		ServiceTime calls = launch(1);
		clickRow((ListView) calls.findViewById(android.R.id.list), 0);
		// Built with its own controller so the screen can be paused and resumed later, as it would
		// be when the form closes.
		org.robolectric.android.controller.ActivityController<ServiceTimeNoTab> shown =
				org.robolectric.Robolectric.buildActivity(ServiceTimeNoTab.class, shadowOf(calls).getNextStartedActivity()).setup();
		Activity misc = shown.get();
		ListView list = (ListView) misc.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		assertEquals("Qty : 3", ((TextView) row(list, 0).findViewById(R.id.mpQtyLabel)).getText().toString());

		menu(misc, R.id.nav_addmp);
		Activity form = follow(misc);
		form.findViewById(R.id.videoLayout).performClick();
		((EditText) form.findViewById(R.id.placementVideoDesc)).setText("A video");
		menu(form, R.id.nav_addmp);
		// Back on the list, as when the form closes; the list's earlier cursor is closed
		android.database.Cursor before = ((MiscPlacementsFrag) shown.get().getSupportFragmentManager().findFragmentById(R.id.mainView)).plcCursor;
		shown.pause().resume();
		assertTrue(before.isClosed());
		// Pending main-looper work runs before the list is read again, and the new video placement
		// makes two rows.
		idle();
		list = (ListView) misc.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());

		contextMenu(row(list, 0), R.string.miscplacements_delete_button);
		assertEquals(1, ((ListView) misc.findViewById(android.R.id.list)).getCount());
		// Deleting one misc row leaves two rows in the table, since the call's book was never
		// listed.
		assertEquals(2, rows("SELECT * FROM placements").size());

		menu(calls, R.id.nav_miscplacements);
		// The menu item starts the no-tab screen with miscplacements as its notab extra.
		assertEquals("miscplacements", shadowOf(calls).getNextStartedActivity().getStringExtra("com.pelronix.servicetime.notab"));
	}
}
