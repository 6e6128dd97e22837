/*
 * Shows a preferences form, fills it from two stores and writes both back when the user leaves.
 * The city, state and zip defaults are rows of a "preferences" database table reached through
 * DBControl. The checkboxes and spinner choices are kept in the private "servicetime"
 * SharedPreferences file. onActivityCreated gives the six spinners string-array adapters before
 * readPrefs sets their selections, so each stored index is a position in its resource array. The
 * save button and the action-bar home item both run savePrefs and then finish the activity.
 */
package com.pelronix.servicetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class PrefsFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment machinery attaches the returned
		// view itself.
		View myPrefView = inflater.inflate(R.layout.prefsmain, container, false);
		return myPrefView;
	}	
	
	/**
	 * Widgets are found through getActivity().findViewById, which needs the fragment's view
	 * already in the activity, so the wiring happens here rather than in onCreateView.
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get needed string arrays
		String[] tabs = getResources().getStringArray(R.array.tabs);
		String[] sorts = getResources().getStringArray(R.array.sorts);
		String[] reportMethods = getResources().getStringArray(R.array.reportsendmethods);
		String[] callSelects = getResources().getStringArray(R.array.callselectactions);
		String[] backupIntervals = getResources().getStringArray(R.array.backupreminderintervals);
		String[] locales = getResources().getStringArray(R.array.locales); 
		
		// Layout objects
		Button saveButton = (Button) getActivity().findViewById(R.id.prefsSaveButton);
		
		// Spinners
		Spinner tabSpinner = (Spinner) getActivity().findViewById(R.id.tabPref);
		Spinner sortSpinner = (Spinner) getActivity().findViewById(R.id.sortPref);
		Spinner reportSelect = (Spinner) getActivity().findViewById(R.id.reportsendPref);
		Spinner callSelectAction = (Spinner) getActivity().findViewById(R.id.callselectactionPref);
		Spinner backupIntervalSpinner = (Spinner) getActivity().findViewById(R.id.backupreminderPref);
		Spinner localeSpinner = (Spinner) getActivity().findViewById(R.id.localePref);

		// Arrays
		ArrayAdapter<String> tabSpinnerArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, tabs);
		ArrayAdapter<String> sortSpinnerArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, sorts);
		ArrayAdapter<String> reportSelectArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, reportMethods);
		ArrayAdapter<String> callSelectActionArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, callSelects);
		ArrayAdapter<String> backupIntervalArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, backupIntervals);
		ArrayAdapter<String> localeArray = new ArrayAdapter<String>(getActivity(), 
				R.layout.spinnerwidget, locales);
		
		// Fill Spinners
		tabSpinner.setPrompt(getText(R.string.prefs_tabspref_label));
		tabSpinnerArray.setDropDownViewResource(R.layout.spinnercontent);
		tabSpinner.setAdapter(tabSpinnerArray);
		sortSpinner.setPrompt(getText(R.string.prefs_sortpref_label));
		sortSpinnerArray.setDropDownViewResource(R.layout.spinnercontent);
		sortSpinner.setAdapter(sortSpinnerArray);
		reportSelect.setPrompt(getText(R.string.prefs_defaultreportsender_label));
		reportSelectArray.setDropDownViewResource(R.layout.spinnercontent);
		reportSelect.setAdapter(reportSelectArray);
		callSelectAction.setPrompt(getText(R.string.prefs_defaultcallselectaction_label));
		callSelectActionArray.setDropDownViewResource(R.layout.spinnercontent);
		callSelectAction.setAdapter(callSelectActionArray);
		backupIntervalSpinner.setPrompt(getText(R.string.prefs_backupreminder_label));
		backupIntervalArray.setDropDownViewResource(R.layout.spinnercontent);
		backupIntervalSpinner.setAdapter(backupIntervalArray);
		localeSpinner.setPrompt(getText(R.string.prefs_localepref_label));
		localeArray.setDropDownViewResource(R.layout.spinnercontent);
		localeSpinner.setAdapter(localeArray);
		
		// Must follow the setAdapter calls: setSelection picks a position among the adapter's
		// items, so the spinners need their items before stored positions are applied.
		readPrefs();
		// Listeners
		saveButton.setOnClickListener(new View.OnClickListener() {
			// Saving comes before finishing, so both stores are written while the form's views
			// still exist.
			public void onClick(View v) {
				savePrefs();
				exitPrefs();
			}
		});

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
		// this fragment.
		setHasOptionsMenu(true);
		
	}
	
	private void exitPrefs() {
		getActivity().finish();
	}

	/**
	 * Copies both stores into the form. Checkboxes are only ever set checked here and never
	 * cleared, so a box whose stored value is off keeps the state the layout gave it.
	 */
	private void readPrefs() {
		// Layout objects
		EditText pulldefaultcity = (EditText) getActivity().findViewById(R.id.prefCity);
		EditText pulldefaultstate = (EditText) getActivity().findViewById(R.id.prefState);
		EditText pulldefaultzip = (EditText) getActivity().findViewById(R.id.prefZip);
		CheckBox killGPS = (CheckBox) getActivity().findViewById(R.id.gpsKill);
		CheckBox killSplashScreen = (CheckBox) getActivity().findViewById(R.id.splashKill);
		CheckBox rbcCombine = (CheckBox) getActivity().findViewById(R.id.rbcCombine);
		CheckBox miscPlaceList = (CheckBox) getActivity().findViewById(R.id.miscPlaceListShow);
		CheckBox statsTimeFormat = (CheckBox) getActivity().findViewById(R.id.statsTimeFormat);
		Spinner tabSpinner = (Spinner) getActivity().findViewById(R.id.tabPref);
		Spinner sortSpinner = (Spinner) getActivity().findViewById(R.id.sortPref);
		Spinner reportSelect = (Spinner) getActivity().findViewById(R.id.reportsendPref);
		Spinner callSelectAction = (Spinner) getActivity().findViewById(R.id.callselectactionPref);
		Spinner backupIntervalSpinner = (Spinner) getActivity().findViewById(R.id.backupreminderPref);
		Spinner localeSpinner = (Spinner) getActivity().findViewById(R.id.localePref);
		
		// Get city/state/zip default
		pulldefaultcity.setText(requestPref(getActivity().getBaseContext(), "defaultcity"));
		pulldefaultstate.setText(requestPref(getActivity().getBaseContext(), "defaultstate"));
		pulldefaultzip.setText(requestPref(getActivity().getBaseContext(), "defaultzip"));
		// Get rest of prefs
		SharedPreferences p = getActivity().getBaseContext().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
		if (p.getBoolean("killGpsPref", false)) {
			killGPS.setChecked(true);
		}
		// Inverted: the box means "hide splash", so a stored showSplashPref of true (also the
		// default) leaves it unchecked.
		if (!p.getBoolean("showSplashPref", true)) {
			killSplashScreen.setChecked(true);
		}
		if (p.getBoolean("rbcCombinePref", false)) {
			rbcCombine.setChecked(true);
		}
		// Defaults to true, so with nothing stored this box starts checked, unlike the other
		// boxes.
		if (p.getBoolean("miscPlaceListShowPref", true)) {
			miscPlaceList.setChecked(true);
		}
		if (p.getBoolean("statsTimeFormatPref", false)) {
			statsTimeFormat.setChecked(true);
		}
		tabSpinner.setSelection(p.getInt("tabPref", 0)); 
		// Sort falls back to position 1 when nothing is stored; the other spinners fall back to 0.
		sortSpinner.setSelection(p.getInt("sortPref", 1));
		reportSelect.setSelection(p.getInt("reportSendChoicePref", 0));
		callSelectAction.setSelection(p.getInt("callSelectActionPref", 0));
		// The backup interval is stored as hours, not as a spinner position, so this maps it back.
		// For example, 72 selects position 2. A missing value defaults to 168 and selects 4. Any
		// hour count not listed, including 0, selects 0. The mapping must stay the reverse of the
		// one in savePrefs.
		switch (p.getInt("backupReminderPref", 168)) {
			case 24:
				backupIntervalSpinner.setSelection(1);
				break;
			case 72:
				backupIntervalSpinner.setSelection(2);
				break;
			case 120:
				backupIntervalSpinner.setSelection(3);
				break;
			case 168:
				backupIntervalSpinner.setSelection(4);
				break;
			case 336:
				backupIntervalSpinner.setSelection(5);
				break;
			case 720:
				backupIntervalSpinner.setSelection(6);
				break;
			default:
				backupIntervalSpinner.setSelection(0);
				break;
		}
		localeSpinner.setSelection(p.getInt("localePref", 0));
	}
	
	/**
	 * Returns the third column (index 2) of the preferences row whose preferencename matches, or
	 * "" when no row does. Each call opens and closes its own DBControl, so readPrefs opens the
	 * table three times. The name is placed between single quotes in the SQL text.
	 */
	public String requestPref(Context currentContext, String preferenceName) {
		DBControl dbc = new DBControl(currentContext);
		dbc.open("preferences");
		Cursor currentCursor = dbc.queryDb("preferences", "SELECT * FROM preferences WHERE preferencename='" + preferenceName + "'");
		String result = "";
		if (currentCursor.getCount() > 0) {
			result = currentCursor.getString(2);
		} else {
			result = "";
		}
		dbc.close();
		currentCursor.close();
		return result;
	}
	
	/**
	 * Writes the form into both stores. The database part runs first, and the SharedPreferences
	 * part runs even if the database calls throw.
	 */
	private void savePrefs() {
		// Layout objects
		EditText pusdefaultcity = (EditText) getActivity().findViewById(R.id.prefCity);
		EditText pusdefaultstate = (EditText) getActivity().findViewById(R.id.prefState);
		EditText pusdefaultzip = (EditText) getActivity().findViewById(R.id.prefZip);
		CheckBox killGPS = (CheckBox) getActivity().findViewById(R.id.gpsKill);
		CheckBox killSplashScreen = (CheckBox) getActivity().findViewById(R.id.splashKill);
		CheckBox rbcCombine = (CheckBox) getActivity().findViewById(R.id.rbcCombine);
		CheckBox miscPlaceList = (CheckBox) getActivity().findViewById(R.id.miscPlaceListShow);
		CheckBox statsTimeFormat = (CheckBox) getActivity().findViewById(R.id.statsTimeFormat);
		Spinner tabSpinner = (Spinner) getActivity().findViewById(R.id.tabPref);
		Spinner sortSpinner = (Spinner) getActivity().findViewById(R.id.sortPref);
		Spinner reportSelect = (Spinner) getActivity().findViewById(R.id.reportsendPref);
		Spinner callSelectAction = (Spinner) getActivity().findViewById(R.id.callselectactionPref);
		Spinner backupIntervalSpinner = (Spinner) getActivity().findViewById(R.id.backupreminderPref);
		Spinner localeSpinner = (Spinner) getActivity().findViewById(R.id.localePref);
		
		// Save defaults to database
		DBControl dbc = new DBControl(getActivity().getBaseContext());
		dbc.open("preferences");
		try {
			// Try to update. If no rows match, will return 0
			dbc.modify("preferences", 1, new String[] {null, "defaultcity", pusdefaultcity.getText().toString()});
			dbc.modify("preferences", 2, new String[] {null, "defaultstate", pusdefaultstate.getText().toString()});
			if (dbc.modify("preferences", 3, new String[] {null, "defaultzip", pusdefaultzip.getText().toString()}) == 0) {
				// Was 0, so no preferences exist. Add all of them
				dbc.insert("preferences", new String[] {null, "defaultcity", pusdefaultcity.getText().toString()});
				dbc.insert("preferences", new String[] {null, "defaultstate", pusdefaultstate.getText().toString()});
				dbc.insert("preferences", new String[] {null, "defaultzip", pusdefaultzip.getText().toString()});
			}
		} catch (Exception e) {
			
		}
		// Reached even when a database call throws, because the exception is caught and dropped
		// above.
		dbc.close();
		
		
		// Save preferences

		SharedPreferences p = getActivity().getBaseContext().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		if (killGPS.isChecked()) {
			e.putBoolean("killGpsPref", true);
		} else {
			e.putBoolean("killGpsPref", false);
		}
		if (killSplashScreen.isChecked()) {
			// Stored inverted to match readPrefs: a checked box means showSplashPref is false.
			e.putBoolean("showSplashPref", false);
		} else {
			e.putBoolean("showSplashPref", true);
		}
		if (rbcCombine.isChecked()) {
			e.putBoolean("rbcCombinePref", true);
		} else {
			e.putBoolean("rbcCombinePref", false);
		}
		if (statsTimeFormat.isChecked()) {
			e.putBoolean("statsTimeFormatPref", true);
		} else {
			e.putBoolean("statsTimeFormatPref", false);
		}
		if (miscPlaceList.isChecked()) {
			e.putBoolean("miscPlaceListShowPref", true);
		} else {
			e.putBoolean("miscPlaceListShowPref", false);
		}
		// The spinner positions are stored as raw indexes, so reordering a resource array changes
		// the meaning of values already saved.
		e.putInt("tabPref", tabSpinner.getSelectedItemPosition());
		e.putInt("sortPref", sortSpinner.getSelectedItemPosition());
		e.putInt("reportSendChoicePref", reportSelect.getSelectedItemPosition());
		e.putInt("callSelectActionPref", callSelectAction.getSelectedItemPosition());

		int backupInt;
		// Set number of hours between backup
		switch (backupIntervalSpinner.getSelectedItemPosition()) {
			case 0:
				backupInt = 0;
				break;
			case 1:					// Daily
				backupInt = 24;
				break;
			case 2:					// Every 3 days
				backupInt = 72;
				break;
			case 3:					// Every 5 days
				backupInt = 120;
				break;
			case 4:					// Every week
				backupInt = 168;
				break;
			case 5:					// Every 2 weeks
				backupInt = 336;
				break;
			case 6:					// Every Month
				backupInt = 720;
				break;
			default:				// No reminders are set
				backupInt = 0;
				break;
		}
		e.putInt("backupReminderPref", backupInt);
		e.putInt("localePref", localeSpinner.getSelectedItemPosition());
		
		// Set to true on every save, whatever changed; nothing in this class reads it.
		e.putBoolean("addyViewRefresh", true);
		// commit writes synchronously and returns whether it succeeded; that result is not checked
		// here.
		e.commit();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items other menus contributed, so only the prefs action-bar menu shows.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_prefs, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home behaves like the save button. Other items return false so other handlers can
			// still take them.
			case android.R.id.home:
				savePrefs();
				exitPrefs();
				return true;
			default:
				return false;
		}
	}
	
}
