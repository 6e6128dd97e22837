package com.pelronix.servicetime;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app's screens the way Android does and reads back what they show and store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * A backup or restore runs on a copy thread that starts a progress dialog thread; the copy
	 * thread then stays in Looper.loop for a while, and the dialog thread loops until its dialog is
	 * dismissed. Robolectric's reset after a test waits on every Looper, so a test
	 * must not end while one of these threads is on its way there (a dialog thread cut off in
	 * show() never loops, and the reset hangs). Waits, bounded, until every such thread loops.
	 */
	@After
	public void awaitCopyThreadsLooping() throws InterruptedException {
		for (int i = 0; i < 100 && !copyThreadsLooping(); i++) Thread.sleep(50);
	}

	private static boolean copyThreadsLooping() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean copy = thread.getKey() instanceof EtcFrag.copyThread, looping = false;
			for (StackTraceElement frame : thread.getValue()) {
				copy |= frame.getClassName().equals(EtcFrag.class.getName() + "$copyThread$1");
				looping |= frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().equals("next");
			}
			Thread.State state = thread.getKey().getState();
			if (copy && !(looping && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING))) return false;
		}
		return true;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** ServiceTime from the launcher, opening on the given tab. */
	static ServiceTime launch(int tab) {
		prefs().edit().putInt("tabPref", tab).commit();
		return start(ServiceTime.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** ServiceTimeNoTab showing one screen, as the app starts it. */
	static ServiceTimeNoTab noTab(String screen, String... extras) {
		Intent intent = new Intent(app(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", screen);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return start(ServiceTimeNoTab.class, intent);
	}

	/** Starts the activity that the given one started last. */
	static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static View row(ListView list, int position) {
		idle();
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " is not shown: " + list.getChildCount() + " rows, height " + list.getHeight() + ", count " + list.getCount(), row);
		return row;
	}

	/** Long-presses a view (a list row too) and picks the context menu item with the given title. */
	static void contextMenu(View view, int titleRes) {
		view.showContextMenu();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = app().getString(titleRes);
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** The titles of the context menu that a long press on the view shows. */
	static List<String> contextTitles(View view) {
		view.showContextMenu();
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) titles.add(items.getItemAtPosition(i).toString());
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest AlertDialog, platform or support. */
	static void press(int which) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
		else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Every row of a query on servicetime.db, each column as text. */
	static List<String[]> rows(String sql) {
		DBControl dbc = new DBControl(app());
		dbc.open("calls");
		Cursor c = dbc.queryDb("", sql);
		List<String[]> rows = new ArrayList<String[]>();
		for (; !c.isAfterLast(); c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
			rows.add(row);
		}
		c.close();
		dbc.close();
		return rows;
	}

	static long insert(String table, String... values) {
		DBControl dbc = new DBControl(app());
		dbc.open("calls");
		long id = dbc.insert(table, values);
		dbc.close();
		return id;
	}
}
