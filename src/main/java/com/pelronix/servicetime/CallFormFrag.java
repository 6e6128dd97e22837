/*
 * Runs the form for creating or editing one call record and the placements listed under it.
 * onCreate opens one DBControl on "calls" and another on "placements". onActivityCreated inflates
 * the form as the list header, fills it from the intent's record or from default preferences, and
 * wires the buttons. saveCall writes the fields back as a row whose column order matches the
 * indexes read from fetchEditable. The GPS button's text colour doubles as the "position acquired"
 * flag: saveGPSLocation sets it, and saveCall and onSaveInstanceState read it. passedRecord and
 * the intent's record extra together tell whether a saved row exists yet, which the placement,
 * return-visit and date actions need before they run.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * A ListFragment whose list shows the call's placements, with the whole call form added as the
 * list's header view.
 */
public class CallFormFrag extends ListFragment {


	/**
	 * The hosting activity's intent; its "com.pelronix.servicetime.record" extra holds the row id
	 * being edited, and is set here once a new call is first saved.
	 */
	Intent myIntent;

	/**
	 * Date of the call; set to now for new calls, or to the stored date when editing, and changed
	 * by editDate.
	 */
	Calendar dnow;
	/**
	 * Raw columns of the edited calls row, indexed as in saveCall's arrays (13 is the date in
	 * milliseconds, 17 and 18 latitude and longitude, 19 the GPS flag).
	 */
	String[] fillData;
	/**
	 * Cursor behind fillData; onDestroy closes it.
	 */
	Cursor cursor;

	DBControl dbc;
	/**
	 * Row id of the call, or -1 while none is saved; after a failed save it holds saveCall's code,
	 * such as -3 for a blank name.
	 */
	int passedRecord = -1;

	// location stuff
	String[] latLong;
	/**
	 * Kept as a field so onDestroy can remove a listener that is still waiting.
	 */
	LocationManager lm;
	// the listener waiting for a fix, let go in onDestroy if none came
	LocationListener gpsListener;

	// Placement stuff
	DBControl pdbc;
	/**
	 * Placements of this call, newest first; the list adapter reads rows from it by position.
	 */
	Cursor plcCursor;
	
	Context ctx;

	/**
	 * Set only just before cleanUp, so cleanUp finishes the activity only on an explicit exit.
	 */
	boolean realExit = false;

	/**
	 * The layout must supply android.R.id.list, since onActivityCreated looks it up there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.callform, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup action bar for contextual menu
		setHasOptionsMenu(true);

		// Captured before super.onCreate so the listeners set up later can use them without
		// calling getActivity again.
		ctx = getActivity();
		myIntent = getActivity().getIntent();

		super.onCreate(savedInstanceState);

		// Setup a persistent location array for saving GPS coordinates
		latLong = new String[2];
		latLong[0] = "";
		latLong[1] = "";
		

		// Two separate handles, one per table; onDestroy closes both.
		dbc = new DBControl(getActivity());
		pdbc = new DBControl(getActivity());
		dbc.open("calls");
		pdbc.open("placements");

	}

	/**
	 * Builds and fills the form, restores saved state, and wires every listener; it runs after the
	 * activity's views exist because all lookups go through getActivity().findViewById.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Install context menu for the list of placements
		registerForContextMenu(getActivity().findViewById(android.R.id.list));

		// Get system preferences to determine locale settings
		SharedPreferences sysPrefs = getActivity().getSharedPreferences(
				"servicetime", Context.MODE_PRIVATE);

		// Initialize persistent values to prevent crash
		Boolean gpsAcquired = false;

		// Load a form layout based on locale
		LinearLayout llform = new LinearLayout(getActivity());
		// Each listed localePref value picks its own translated form layout; any other value,
		// including the default 0, gets the base layout.
		if (sysPrefs.getInt("localePref", 0) == 6)
			View.inflate(getActivity(), R.layout.callform_form_es, llform);
		else if (sysPrefs.getInt("localePref", 0) == 7)
			View.inflate(getActivity(), R.layout.callform_form_de, llform);
		else if (sysPrefs.getInt("localePref", 0) == 3)
			View.inflate(getActivity(), R.layout.callform_form_it, llform);
		else if (sysPrefs.getInt("localePref", 0) == 4)
			View.inflate(getActivity(), R.layout.callform_form_pt, llform);
		else if (sysPrefs.getInt("localePref", 0) == 5)
			View.inflate(getActivity(), R.layout.callform_form_fr, llform);
		else if (sysPrefs.getInt("localePref", 0) == 8)
			View.inflate(getActivity(), R.layout.callform_form_nl, llform);
		else if (sysPrefs.getInt("localePref", 0) == 9)
			View.inflate(getActivity(), R.layout.callform_form_sv, llform);
		else if (sysPrefs.getInt("localePref", 0) == 10)
			View.inflate(getActivity(), R.layout.callform_form_hu, llform);
		else if (sysPrefs.getInt("localePref", 0) == 11)
			View.inflate(getActivity(), R.layout.callform_form_da, llform);
		else
			View.inflate(getActivity(), R.layout.callform_form, llform);

		// setup the header
		ListView ll = (ListView) getActivity().findViewById(android.R.id.list);
		// Adding the form as a header shifts every list position by one, so position 0 is the form
		// and position n is placement row n-1.
		ll.addHeaderView(llform);

		// Setup references to needed items:
		ImageButton doneButton = (ImageButton) getActivity().findViewById(
				R.id.doneButton);
		Button addPlacementButton = (Button) getActivity().findViewById(
				R.id.addPlacement);
		EditText fNameEntry = (EditText) getActivity().findViewById(
				R.id.entryName);
		AutoCompleteTextView fAddEntry = (AutoCompleteTextView) getActivity()
				.findViewById(R.id.entryAddress);
		// The address suggestions hold one entry, the last address saved for a new call; an empty
		// preference yields a single empty item, which the touch listener skips.
		fAddEntry.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, new String[] { getActivity()
						.getSharedPreferences("servicetime", Context.MODE_PRIVATE)
						.getString("lastAddressPref", "") }));
		EditText addyLine2Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress2);
		EditText addyLine3Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress3);
		AutoCompleteTextView a2Entry = (AutoCompleteTextView) getActivity()
				.findViewById(R.id.entryCity);
		// lastCityPref is a comma-separated list kept by addLastCity, so the split gives one
		// suggestion per city.
		ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, getActivity()
						.getSharedPreferences("servicetime", Context.MODE_PRIVATE)
						.getString("lastCityPref", "").split(","));
		// A threshold of 1 offers matching cities after the first typed character.
		a2Entry.setThreshold(1);
		a2Entry.setAdapter(ad);
		EditText a3Entry = (EditText) getActivity()
				.findViewById(R.id.entryState);
		EditText a4Entry = (EditText) getActivity().findViewById(
				R.id.entryZip);
		EditText ifEntry = (EditText) getActivity().findViewById(
				R.id.entryInfo);
		ImageButton moreFieldsButton = (ImageButton) getActivity()
				.findViewById(R.id.cfMoreFields);
		EditText phoneInfo = (EditText) getActivity().findViewById(
				R.id.cfPhoneInfo);
		EditText emailInfo = (EditText) getActivity().findViewById(
				R.id.cfEmailInfo);
		EditText territoryInfo = (EditText) getActivity().findViewById(
				R.id.cfTerritoryInfo);
		Button gpsButton = (Button) getActivity().findViewById(R.id.cfGPS);

		// With these two fields registered, a long press on the phone or email field opens the
		// dial or send-mail menu built in onCreateContextMenu.
		registerForContextMenu((EditText) getActivity().findViewById(R.id.cfPhoneInfo));
		registerForContextMenu((EditText) getActivity().findViewById(R.id.cfEmailInfo));
		
		// Set up country and state/provence hints
		if (sysPrefs.getInt("localePref", 0) == 3)
			a3Entry.setText("Italy");
		else if (sysPrefs.getInt("localePref", 0) == 2) {
			// localePref 2 uses the three-line address layout with hints for building number,
			// building name and locality, and hides the state field while still filling it with a
			// fixed country text.
			fAddEntry.setHint(R.string.callform_ukbldgnum_hint);
			addyLine2Entry.setHint(R.string.callform_ukbldgname_hint);
			addyLine3Entry.setHint(R.string.callform_uklocality_hint);
			addyLine2Entry.setVisibility(View.VISIBLE);
			addyLine3Entry.setVisibility(View.VISIBLE);
			a3Entry.setVisibility(View.GONE);
			a3Entry.setText("United Kingdom");
		} else if (sysPrefs.getInt("localePref", 0) == 1)
			a3Entry.setHint(R.string.callform_caprov_hint);

		// Restore field contents and GPS state after a configuration change
		if (savedInstanceState != null) {
			// The array order (name, address, city, state, zip, info, address 2, address 3, phone,
			// email, territory) must match the order built in onSaveInstanceState.
			Parcelable[] temp = savedInstanceState
					.getParcelableArray("fields");
			fNameEntry.onRestoreInstanceState(temp[0]);
			fAddEntry.onRestoreInstanceState(temp[1]);
			a2Entry.onRestoreInstanceState(temp[2]);
			a3Entry.onRestoreInstanceState(temp[3]);
			a4Entry.onRestoreInstanceState(temp[4]);
			ifEntry.onRestoreInstanceState(temp[5]);
			addyLine2Entry.onRestoreInstanceState(temp[6]);
			addyLine3Entry.onRestoreInstanceState(temp[7]);
			phoneInfo.onRestoreInstanceState(temp[8]);
			emailInfo.onRestoreInstanceState(temp[9]);
			territoryInfo.onRestoreInstanceState(temp[10]);
			latLong = savedInstanceState.getStringArray("latLong");
			gpsAcquired = savedInstanceState.getBoolean("gpsAcquired");

		}

		// Set the call date
		TextView tv = (TextView) getActivity().findViewById(R.id.dateNow);
		// The label is set to today first; an edited record overwrites it below with the stored
		// date.
		dnow = new GregorianCalendar();
		tv.setText(String.format("%tb %te, %tY", dnow, dnow, dnow));

		// this is the existing edit code, when a 'record' is passed in
		if (myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
			// Editing an existing call: the extra is the row id as text and must parse as an
			// integer.
			String rvRecord = myIntent.getStringExtra("com.pelronix.servicetime.record");
			passedRecord = Integer.parseInt(rvRecord);
			fillData = fetchEditable(rvRecord);
			// Stored values fill the fields only on a fresh start; after a rotation the restored
			// field states are kept instead.
			if (savedInstanceState == null) {
				fNameEntry.setText(fillData[1]);
				// parseAddress split the address into number and street; joining them with a space
				// and trimming rebuilds what was typed, for example "12" and "Main St" give "12
				// Main St", and "" with "Main St" gives "Main St".
				fAddEntry.setText(
						(fillData[2] + " " + fillData[3]).trim());
				addyLine2Entry.setText(fillData[4]);
				addyLine3Entry.setText(fillData[5]);
				a2Entry.setText(fillData[6]);
				a3Entry.setText(fillData[7]);
				a4Entry.setText(fillData[8]);
				ifEntry.setText(fillData[11]);
				phoneInfo.setText(fillData[9]);
				emailInfo.setText(fillData[10]);
				territoryInfo.setText(fillData[15]);
				if (fillData[17] != null) {
					latLong[0] = fillData[17];
					latLong[1] = fillData[18];
				}
				// A stored flag above 0 turns the GPS button green below; latLong was already
				// filled from columns 17 and 18.
				if (fillData[19] != null)
					if (Integer.valueOf(fillData[19]) > 0)
						gpsAcquired = true;
			}

			// Set the date of last visit
			BigDecimal tval = new BigDecimal(fillData[13]);
			// Going through BigDecimal lets the stored date parse even when written in exponent
			// form, for example "1.5E12" becomes "1500000000000" before Long parsing.
			dnow.setTimeInMillis(Long.valueOf(tval.toPlainString()));
			tv.setText(String.format("%tB", dnow).concat(
					" " + String.valueOf(dnow.get(Calendar.DAY_OF_MONTH))
							+ ", " + String.valueOf(dnow.get(Calendar.YEAR))));

		} else {
			// Set the current city and state fields if a new record
			PrefsFrag tempo = new PrefsFrag();
			// A new call starts with the default city, state and zip from the preferences.
			a2Entry.setText(tempo.requestPref(getActivity(),"defaultcity"));
			a3Entry.setText(tempo.requestPref(getActivity(),"defaultstate"));
			a4Entry.setText(tempo.requestPref(getActivity(),"defaultzip"));
			fNameEntry.requestFocus();
		}

		// Adds show list on touch functionality to the address fields
		fAddEntry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The suggestion list drops down on touch only for a new call, and only when its
				// first item is not the empty placeholder; returning false lets the touch still
				// place focus and the caret.
				if (!fAddEntry.getAdapter().isEmpty()
						&& !"".equals(fAddEntry.getAdapter().getItem(0))
						&& myIntent
								.getStringExtra("com.pelronix.servicetime.record") == null) {
					fAddEntry.showDropDown();
				}
				return false;
			}
		});

		a2Entry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!a2Entry.getAdapter().isEmpty()
						&& !"".equals(a2Entry.getAdapter().getItem(0))
						&& myIntent
								.getStringExtra("com.pelronix.servicetime.record") == null) {
					a2Entry.showDropDown();
				}
				return false;
			}
		});

		// Set up the actions
		// Set up action bar at footer
		doneButton.setOnClickListener(new View.OnClickListener() {
			// A blank name (code -3) keeps the form open with no message; any other result leaves.
			public void onClick(View v) {
				if (saveCall() != -3) {
					realExit = true;
					cleanUp();
				}
			}
		});

		// Update the gps button
		if (gpsAcquired) {
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setText(R.string.callform_gps2_button);
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setTextColor(Color.parseColor("#27ad39"));
		}

		// Set up a listener for the GPS button
		gpsButton.setOnClickListener(new View.OnClickListener() {
			// Toggles: clears a stored position when one is held, otherwise starts a new fix.
			public void onClick(View v) {
				saveGPSLocation();
			}
		});

		// Set up a listener for the more/less fields button. It just hides or
		// shows some fields
		moreFieldsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout moreFields = (RelativeLayout) getActivity()
						.findViewById(R.id.cfMoreFieldsGroup);
				ImageButton button = (ImageButton) getActivity().findViewById(
						R.id.cfMoreFields);
				// The button's icon follows the group's visibility, minus while shown and plus
				// while hidden.
				if (moreFields.getVisibility() == View.GONE) {
					button.setImageResource(R.drawable.minusico15);
					moreFields.setVisibility(View.VISIBLE);

				} else {
					button.setImageResource(R.drawable.plucico15);
					moreFields.setVisibility(View.GONE);
				}

			}
		});

		// Placements are stored against the call's row id, so a new call is saved first to get
		// one.
		addPlacementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
					// saveCall returns -3 for a blank name, -2 after an update, or the insert's
					// result for a new row; only values above -1 are kept as the record id.
					passedRecord = (int) saveCall();
					if (passedRecord > -1) {
						myIntent.putExtra("com.pelronix.servicetime.record",
								String.valueOf(passedRecord));
						fillData = fetchEditable(String.valueOf(passedRecord));
					} else
						Toast.makeText(getContext(),
								R.string.callform_nonamewarning_dialog,
								Toast.LENGTH_LONG).show();
				}

				// With a blank name (-3) nothing opens; the placement form gets the record id only
				// when one exists.
				if (passedRecord != -3) {
					Intent in = null;
					if (passedRecord != -1)
						in = new Intent(ctx, ServiceTimeNoTab.class)
								.putExtra("com.pelronix.servicetime.record", String.valueOf(passedRecord))
								.putExtra("com.pelronix.servicetime.notab", "placementform");
					else
						in = new Intent(ctx, ServiceTimeNoTab.class)
								.putExtra("com.pelronix.servicetime.notab", "placementform");

					startActivity(in);

					// Reloads right after starting the form; this call runs before the new
					// activity returns.
					fillPlacementData();

				}

			}
		});

		// Shows the placements of an edited call at once; for a new call there is no id yet and no
		// query runs.
		fillPlacementData();

	}

	/**
	 * Drives the GPS button through three labels: plain (no fix), waiting (gps3), and acquired
	 * (gps2, green). Tapping while acquired clears latLong and resets the button; otherwise it
	 * asks the GPS provider for a fix and waits with a dialog.
	 */
	public void saveGPSLocation() {

		// Clear (toggle) GPS fields
		if (((Button) getActivity().findViewById(R.id.cfGPS)).getText()
				.toString()
				.contains(getResources().getString(R.string.callform_gps2_button))) {
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setText(R.string.callform_gps_button);
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setTextColor(Color.parseColor("#000000"));
			// Clearing only resets latLong and the button colour; saveCall stores empty
			// coordinates because the button is no longer green.
			Toast.makeText(getActivity(), R.string.callform_gpscleared_toast,
					Toast.LENGTH_SHORT).show();
			latLong[0] = "";
			latLong[1] = "";
		}else{
		
		// Keep going on, nothing already in there
		// Check GPS settings
		lm = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// If the GPS provider is off, only a toast is shown and the button stays as it was.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setText(R.string.callform_gps3_button);
			((Button) getActivity().findViewById(R.id.cfGPS))
					.setTextColor(Color.parseColor("#000000"));
			
			
			// The listener is only registered when the fine-location permission check returns 0.
			if(getActivity().checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
				{
			
			// Put up dialog
			final ProgressDialog progressDialog = new ThreadProgressDlg(getContext());
			// This dialog cannot be dismissed with Back, so it stays until a fix arrives or the
			// provider is disabled.
			progressDialog.setTitle(R.string.etc_pleasewait_text);
			progressDialog.show();

			// Do GPS business here
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					gpsListener = new LocationListener() {
						// On the first fix: close the dialog, turn the button green, store the
						// coordinates as strings, and stop updates, since only one fix is needed.
						public void onLocationChanged(Location location) {

							// Make some changes here
							progressDialog.cancel();

							((Button) getActivity().findViewById(R.id.cfGPS))
									.setText(R.string.callform_gps2_button);
							((Button) getActivity().findViewById(R.id.cfGPS))
									.setTextColor(Color
											.parseColor("#27ad39"));
							latLong[0] = String.valueOf(location.getLatitude());
							latLong[1] = String
									.valueOf(location.getLongitude());

							try {
								// removeUpdates may throw a SecurityException; it is caught here
								// and shown as a toast.
								lm.removeUpdates(this);
							} catch (SecurityException securityEx) {
								Toast.makeText(getActivity(),
										securityEx.toString(), Toast.LENGTH_LONG)
										.show();
							}

						}

						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						public void onProviderEnabled(String provider) {
						}

						public void onProviderDisabled(String provider) {
							// Back to no position: the wait ends and the button is not the
							// acquired green
							progressDialog.cancel();
							// Updates stop and the button returns to its plain label, so saveCall
							// will clear latLong when the call is saved.
							lm.removeUpdates(this);
							((Button) getActivity().findViewById(R.id.cfGPS))
									.setText(R.string.callform_gps_button);
							((Button) getActivity().findViewById(R.id.cfGPS))
									.setTextColor(Color
											.parseColor("#000000"));
							Toast.makeText(
									getActivity().getBaseContext(),
									R.string.callform_gpsdisabled_toast,
									Toast.LENGTH_SHORT).show();
						}
					});
			} else {
				// Without location access no fix can come
				((Button) getActivity().findViewById(R.id.cfGPS))
						.setText(R.string.callform_gps_button);
				// Only the label is reset here; the colour stays as the waiting step set it.
				Toast.makeText(getActivity(), R.string.mapper_gpsdisabled_toast,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity().getBaseContext(),
					R.string.callform_gpsdisabled_toast, Toast.LENGTH_SHORT)
					.show();
		}

		// Finish GPS function
		}

	}

	/**
	 * Saves each field's own view state plus latLong and the GPS flag, which onActivityCreated
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Setup parcels to hold data on orientation changes
		EditText fNameEntry = (EditText) getActivity().findViewById(
				R.id.entryName);
		EditText fAddEntry = (EditText) getActivity().findViewById(
				R.id.entryAddress);
		EditText a2Entry = (EditText) getActivity().findViewById(
				R.id.entryCity);
		EditText a3Entry = (EditText) getActivity()
				.findViewById(R.id.entryState);
		EditText a4Entry = (EditText) getActivity().findViewById(
				R.id.entryZip);
		EditText ifEntry = (EditText) getActivity().findViewById(
				R.id.entryInfo);
		EditText addy2Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress2);
		EditText addy3Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress3);
		EditText phoneInfo = (EditText) getActivity().findViewById(
				R.id.cfPhoneInfo);
		EditText emailInfo = (EditText) getActivity().findViewById(
				R.id.cfEmailInfo);
		EditText territoryInfo = (EditText) getActivity().findViewById(
				R.id.cfTerritoryInfo);

		// The element order is the index contract with the restore block in onActivityCreated;
		// reordering either side puts text into the wrong field.
		Parcelable[] preferenceData = { fNameEntry.onSaveInstanceState(),
				fAddEntry.onSaveInstanceState(),
				a2Entry.onSaveInstanceState(), a3Entry.onSaveInstanceState(),
				a4Entry.onSaveInstanceState(), ifEntry.onSaveInstanceState(),
				addy2Entry.onSaveInstanceState(),
				addy3Entry.onSaveInstanceState(),
				phoneInfo.onSaveInstanceState(),
				emailInfo.onSaveInstanceState(),
				territoryInfo.onSaveInstanceState() };

		savedInstanceState.putParcelableArray("fields", preferenceData);
		savedInstanceState.putStringArray("latLong", latLong);
		// The green text colour is the only record of an acquired fix, so it is saved as a
		// boolean.
		if (((Button) getActivity().findViewById(R.id.cfGPS))
				.getCurrentTextColor() == Color.parseColor("#27ad39")) {
			savedInstanceState.putBoolean("gpsAcquired", true);
		} else
			savedInstanceState.putBoolean("gpsAcquired", false);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases both database handles and both cursors, and stops any GPS listener still waiting
	 * for a fix.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		dbc.close();
		pdbc.close();
		if (cursor != null)
			cursor.close();
		if (plcCursor != null)
			plcCursor.close();
		if (gpsListener != null)
			lm.removeUpdates(gpsListener);

	}

	/**
	 * Finishes the host activity only when realExit was set just before the call.
	 */
	public void cleanUp() {
		if (realExit)
			getActivity().finish();
	}

	/**
	 * Validates and stores the form as a calls row. It returns -3 without saving when the name is
	 * blank, -2 after updating the edited row, and for a new call whatever dbc.insert returns.
	 */
	public long saveCall() {

		long newID = -9;

		EditText fNameEntry = (EditText) getActivity().findViewById(
				R.id.entryName);
		EditText fAddEntry = (EditText) getActivity().findViewById(
				R.id.entryAddress);
		EditText a2Entry = (EditText) getActivity().findViewById(
				R.id.entryCity);
		EditText a3Entry = (EditText) getActivity()
				.findViewById(R.id.entryState);
		EditText a4Entry = (EditText) getActivity().findViewById(
				R.id.entryZip);
		EditText ifEntry = (EditText) getActivity().findViewById(
				R.id.entryInfo);
		EditText addy2Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress2);
		EditText addy3Entry = (EditText) getActivity().findViewById(
				R.id.entryAddress3);
		EditText phoneInfo = (EditText) getActivity().findViewById(
				R.id.cfPhoneInfo);
		EditText emailInfo = (EditText) getActivity().findViewById(
				R.id.cfEmailInfo);
		EditText territoryInfo = (EditText) getActivity().findViewById(
				R.id.cfTerritoryInfo);

		String address, a2, a3, a4, a2p, a3p;
		address = fAddEntry.getText().toString();
		a2 = a2Entry.getText().toString();
		a3 = a3Entry.getText().toString();
		a4 = a4Entry.getText().toString();
		a2p = addy2Entry.getText().toString();
		a3p = addy3Entry.getText().toString();

		// The GPS flag stored in column 19: 1 only when the button shows the acquired green.
		Integer gpsSet = 0;

		// First do some checking / system cleanup
		// If name is blank
		if (fNameEntry.getText().toString().trim().length() == 0) {
			// A blank name saves nothing and skips the city, address and GPS preference updates
			// below.
			newID = -3;

		} else {

			String[] lstAddr = parseAddress(address);

			// Save last city.
			SharedPreferences sysPrefs2 = getActivity().getSharedPreferences(
					"servicetime", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sysPrefs2.edit();
			// Every successful save moves the current city to the front of the recent-city list.
			editor.putString("lastCityPref",
					addLastCity(a2Entry.getText().toString())).commit();

			// Save GPS status
			if (((Button) getActivity().findViewById(R.id.cfGPS))
					.getCurrentTextColor() == Color.parseColor("#27ad39")) {
				// Any other colour (plain or still waiting) drops the coordinates so a partial
				// attempt is never stored.
				gpsSet = 1;
			} else {
				latLong[0] = "";
				latLong[1] = "";
			}

			// Update path: the date (13) and columns 14 and 16 come from the loaded row, so a date
			// picked in editDate is written here through fillData[13].
			if (myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
				dbc.modify(
						"calls",
						passedRecord,
						new String[] {
								null,
								fNameEntry.getText().toString(),
								lstAddr[0],
								lstAddr[1],
								a2p.trim(),
								a3p.trim(),
								a2.trim(),
								a3.trim(),
								a4.trim(),
								phoneInfo.getText().toString(),
								emailInfo.getText()
										.toString(),
								ifEntry.getText()
										.toString(),
								"", fillData[13],
								fillData[14],
								territoryInfo.getText()
										.toString(),
								fillData[16],
								String.valueOf(latLong[0]),
								String.valueOf(latLong[1]),
								String.valueOf(gpsSet) });
				// -2 marks "updated" to callers; it is not a row id, so passedRecord keeps its
				// earlier value only where the callers skip this result.
				newID = -2;
			} else {
				// Save last address.
				editor.putString("lastAddressPref",
						fAddEntry.getText().toString()).commit();
				// Insert path: the array mirrors the update array, with the date from dnow, null
				// for columns 14 and 16, and index 0 left null for the id.
				newID = dbc.insert(
						"calls",
						new String[] { null, fNameEntry.getText().toString(),
								lstAddr[0], lstAddr[1], a2p.trim(),
								a3p.trim(), a2.trim(),
								a3.trim(), a4.trim(),
								phoneInfo.getText().toString(),
								emailInfo.getText().toString(),
								ifEntry.getText().toString(), "",
								Long.toString(dnow.getTimeInMillis()), null,
								territoryInfo.getText().toString(),
								null, latLong[0],
								latLong[1], String.valueOf(gpsSet) });
			}
		} // End of Else double checking

		return newID;

	}

	/**
	 * Builds the new recent-city list: mCity first, then the stored cities, cut to five entries,
	 * then duplicates and blanks dropped. Example: stored "Rome,Paris" and mCity "Paris" give
	 * [Paris, Rome, Paris], which becomes "Paris,Rome".
	 */
	private String addLastCity(String mCity) {

		String retStr = "";
		SharedPreferences sysPrefs = getActivity().getSharedPreferences(
				"servicetime", Context.MODE_PRIVATE);
		String strCities = sysPrefs.getString("lastCityPref", "");
		// An empty preference splits into one empty string, which the blank check in the loop
		// skips.
		String[] myCities = strCities.split(",");

		// A blank city leaves retStr empty, so the stored list comes back unchanged.
		if (mCity.trim().length() != 0) {
			ArrayList<String> addCity = new ArrayList<String>(
					Arrays.asList(myCities));
			addCity.add(0, mCity);
			// Only one item is added per call, so removing index 5 keeps the list at no more than
			// five entries.
			if (addCity.size() > 5)
				addCity.remove(5);

			for (int i = 0; i < addCity.size(); i++) {
				String temp = addCity.get(i).trim();
				// Wrapping both sides in commas matches whole names only, so "Rome" is not treated
				// as a duplicate of "Romeo".
				if (!("," + retStr).contains("," + temp + ",") && temp.length() > 0)
					retStr += temp + ",";
			}

		}

		// The trailing comma is cut off before returning.
		if (retStr.trim().length() == 0)// Couldn't find details
			return strCities;
		else
			return retStr.substring(0, retStr.length() - 1);

	}

	/**
	 * Splits an address into [house number, street] based on the first word. "12 Main St" gives
	 * ["12", "Main St"]; "Main St" gives ["", "Main St"] because "Main" has no digit; "12B" alone
	 * has no space, so it gives ["", "12B"].
	 */
	private String[] parseAddress(String fAddEntry) {

		// break up address field
		String[] lstAddr = new String[2];
		String citystate, street, men;
		int space;
		citystate = fAddEntry.trim();
		space = citystate.indexOf(" ");
		// When there is no space (index -1) or the text starts with one, the first word is empty
		// and the whole text becomes the street.
		if (space > 0) {
			men = citystate.substring(0, space);
		} else
			men = "";

		// A first word without digits is not a house number
		if (men.replaceAll("[^0-9]", "").trim().isEmpty()) {
			street = citystate.trim();
			men = "";
		} else
			street = citystate.substring(space + 1).trim();

		lstAddr[0] = men;
		lstAddr[1] = street;

		return lstAddr;
	}

	
	
	/**
	 * Builds a menu for the phone or email field, or for a placement row. Those fields have no
	 * adapter menu info, so elVal is 0 for them, and list position 0 is the form header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle(R.string.callform_itemoptions_title);

		// Get the index to see what was clicked
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int elVal = info != null ? info.position : 0;

		// Position 0 is either one of the two fields or the header row itself; the header gets no
		// menu items.
		if (elVal == 0) {
			if (v.getId() == R.id.cfPhoneInfo){
				menu.add(R.string.callform_dialnumber_menu);
				menu.add(R.string.callform_back_menu);
			}else if (v.getId() == R.id.cfEmailInfo){
				 menu.add(R.string.callform_sendemailto_menu);
				 menu.add(R.string.callform_back_menu);
			}
		
		} else if (v.getId() == android.R.id.list) {
			if (menu.size() == 0) // prevent items from being displayed
									// multiple times
			{
				menu.add(R.string.callform_delete_menu);
				menu.add(R.string.callform_back_menu);
			}
		}

	}

	/**
	 * Items are matched by their title text rather than by id, so each branch compares against the
	 * same string resource used in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get info on which thing may have been clicked
		if (item.toString().equalsIgnoreCase(
				getText(R.string.callform_delete_menu).toString())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The list position counts the form header, so position - 1 is the matching cursor
			// row; column 0 holds the placement's id.
			plcCursor.moveToPosition(info.position - 1);

			pdbc.delete("placements",
					Integer.parseInt(plcCursor.getString(0)));

			// Refresh the placement list
			fillPlacementData();
			
		} else if (item
				.toString()
				.equalsIgnoreCase(
						getText(R.string.callform_dialnumber_menu)
								.toString())) {

			EditText phoneNumber = (EditText) getActivity().findViewById(R.id.cfPhoneInfo);
             	
            // Opens the dialer with the number prefilled rather than placing the call.
            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNumber.getText().toString()));
            startActivity(intent); 
			
        } else if (item
				.toString()
				.equalsIgnoreCase(
						getText(R.string.callform_sendemailto_menu)
								.toString())) {
			EditText emailAddress = (EditText) getActivity().findViewById(R.id.cfEmailInfo);
              	
              // Opens a mail app with the typed address as the recipient.
              Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" +emailAddress.getText()));
              startActivity(intent); 
			
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's action bar items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_callform,
				menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		 // Handle item selection
		
		// make sure call lands back at the first position.
		if (cursor != null)
			cursor.moveToFirst();

		switch (item.getItemId()) {
		// Home always leaves; it saves unless the name is blank, and the toast says which
		// happened.
		case android.R.id.home:
			if (saveCall() != -3) {
				// Always save before exiting as well.
				Toast.makeText(getActivity(),
						R.string.rvadd_recordsaved_toast, Toast.LENGTH_LONG)
						.show();
			} else
				Toast.makeText(getActivity(), R.string.CANCEL_button,
						Toast.LENGTH_LONG).show();

			realExit = true;
			cleanUp();
			return true;

		// Opens the return-visit list for this call, saving a new call first so a record id can be
		// passed.
		case R.id.nav_cfAddrv:
			// Save call information first if new entry
			if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
				passedRecord = (int) saveCall();
				if (passedRecord > -1) {
					myIntent.putExtra("com.pelronix.servicetime.record",
							String.valueOf(passedRecord));
					fillData = fetchEditable(String.valueOf(passedRecord));
				} else
					Toast.makeText(getContext(),
							R.string.callform_nonamewarning_dialog,
							Toast.LENGTH_LONG).show();
			}
			// For an existing call, the record id passed on comes straight from the intent extra.
			if (passedRecord != -3)
				startActivity(new Intent(getActivity().getBaseContext(),
						ServiceTimeNoTab.class)
						.putExtra(
								"com.pelronix.servicetime.record",
								myIntent.getStringExtra("com.pelronix.servicetime.record"))
						.putExtra("com.pelronix.servicetime.notab", "rvlist"));

			return true;

		// The date can only be changed once a row exists, since editDate writes into fillData[13].
		case R.id.nav_cfChangecalldate:

			if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
				passedRecord = (int) saveCall();
				if (passedRecord > -1) {
					myIntent.putExtra("com.pelronix.servicetime.record",
							String.valueOf(passedRecord));
					fillData = fetchEditable(String.valueOf(passedRecord));
				} else
					Toast.makeText(getContext(),
							R.string.callform_nonamewarning_dialog,
							Toast.LENGTH_LONG).show();

			}
			if (passedRecord != -3)
				editDate(getActivity());

			return true;

		default:
			return false;
		}

	}

	/**
	 * Builds a DatePicker dialog whose confirm message carries the picker as msg.obj; the handler
	 * applies the picked date to dnow, the label and fillData[13].
	 */
	private void editDate_old(Context context) {

		// Setup dialog box
		final DatePicker dpPicker = new DatePicker(context);
		dpPicker.init(dnow.get(Calendar.YEAR), dnow.get(Calendar.MONTH),
				dnow.get(Calendar.DAY_OF_MONTH), null);
		LinearLayout newView = new LinearLayout(context);
		Button yesButton = new Button(context);
		yesButton.setWidth(120);
		newView.addView(dpPicker);

		// Add the calendar view
		MyCustomDialog calDialog = new MyCustomDialog(context, "");
		calDialog.setView(newView);
		calDialog.setTitle(R.string.callform_setdate_title);
		calDialog.setButton(0, getText(R.string.callform_CONFIRM_button),
				Message.obtain(new Handler() {
					public void handleMessage(Message msg) {
						DatePicker tDP = (DatePicker) msg.obj;
						dnow.set(tDP.getYear(), tDP.getMonth(),
								tDP.getDayOfMonth());
						TextView tv = (TextView) getActivity().findViewById(
								R.id.dateNow);
						tv.setText(String.format("%tb %te, %tY", dnow, dnow,
								dnow));
						fillData[13] = Long.toString(dnow.getTimeInMillis());

					}
				}, 0, dpPicker));

		calDialog.show();

	}
	
	/**
	 * Opens a date picker set to dnow. The picked date updates dnow, the label and fillData[13],
	 * and is written to the database on the next saveCall. fillData must already be loaded, which
	 * the calling case makes sure of.
	 */
	private void editDate(Context context) {

		DatePickerDialog startDatePickerDialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Only year, month and day change; the time of day in dnow stays as it
						// was.
						dnow.set(year, monthOfYear,
								dayOfMonth);
						TextView tv = (TextView) getActivity().findViewById(
								R.id.dateNow);
						tv.setText(String.format("%tb %te, %tY", dnow, dnow,
								dnow));
						fillData[13] = Long.toString(dnow.getTimeInMillis());
					}

				}, dnow.get(Calendar.YEAR), dnow.get(Calendar.MONTH),
				dnow.get(Calendar.DAY_OF_MONTH));
		
		startDatePickerDialog.show();

	}

	/**
	 * Reverse-geocodes a coordinate pair into the address field.
	 */
	private class GetAddyRunnable implements Runnable {

		double myLat, myLong;

		/**
		 * Expects latitude at index 0 and longitude at index 1.
		 */
		public GetAddyRunnable(double[] latlong) {
			myLat = latlong[0];
			myLong = latlong[1];

		}

		public void run() {

			try {
				Geocoder geo = new Geocoder(getActivity(),
						Locale.getDefault());
				// Asks for at most one result; the first address line is what goes into the field.
				List<Address> aList = geo.getFromLocation(myLat, myLong, 1);
				System.out
						.println("______________________________"
								+ aList.get(0).getAddressLine(0));
				AutoCompleteTextView fAddEntry = (AutoCompleteTextView) getActivity()
						.findViewById(R.id.entryAddress);
				fAddEntry.setText(aList.get(0).getAddressLine(0));
			} catch (Exception e) {
				Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Loads the calls row whose _id equals the given text and returns all its columns as strings.
	 * If no row matches, the array keeps the right length but every element is null.
	 */
	private String[] fetchEditable(String sqlCommand) {

		cursor = dbc.queryDb("calls", "SELECT * FROM calls WHERE _id='"
				+ sqlCommand + "'");
		// The activity manages the cursor's lifecycle from here on.
		getActivity().startManagingCursor(cursor);

		String[] retArray = new String[cursor.getColumnCount()];
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			for (int k = 0; k < cursor.getColumnCount(); k++) {
				retArray[k] = cursor.getString(k);
			}
		}

		return retArray;
	}

	/**
	 * Points the list at this call's placements, newest by placedate first. Without a saved record
	 * no query runs, and the adapter is built with whatever plcCursor already holds.
	 */
	private void fillPlacementData() {

		if (passedRecord > -1) {
			String sql = "SELECT * FROM placements WHERE refid="
					+ String.valueOf(passedRecord) + " ORDER BY placedate DESC";
			plcCursor = pdbc.queryDb("placements", sql);
			if (plcCursor == null)
				System.out.println("The cursor is empty");
			getActivity().startManagingCursor(plcCursor);
		}

		// A new adapter is built each time so the list picks up the fresh cursor.
		setListAdapter(new IconicAdapter(getActivity()));

	}

	 /**
	  * Draws one placement row: an icon for the media type in column 5, the texts from columns 2
	  * and 3, and the date from the milliseconds in column 4.
	  */
	 class IconicAdapter extends SimpleCursorAdapter {
		Activity context;

		IconicAdapter(Activity context) {

			super(context, R.layout.calldetail, plcCursor, new String[] {
					"publication", "publicationdate" }, new int[] {
					R.id.detailLabel1, R.id.detailLabel2,  });

			this.context = context;
		}

		/**
		 * Inflates a new row on each call and reads the cursor row at the same position; the
		 * header offset is already handled by the list's header wrapper.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.calldetail, null);
			ImageView iconImage = (ImageView) row.findViewById(R.id.pubIcon);
			TextView label1 = (TextView) row.findViewById(R.id.detailLabel1);
			TextView label2 = (TextView) row.findViewById(R.id.detailLabel2);
			TextView label3 = (TextView) row.findViewById(R.id.detailPubDate);
			String mediaType;
			plcCursor.moveToPosition(position);
			String mediaData = plcCursor.getString(5);
			// Cutting to the trimmed length drops trailing spaces, so "M " becomes "M" before the
			// match.
			if (mediaData != null) {
				mediaType = mediaData.substring(0, mediaData
						.trim().length());
			} else
				mediaType = "";

			iconImage.setVisibility(View.VISIBLE);
			// Types M, B, Br, T and V each get their own icon; any other value, or null, hides the
			// icon while keeping its space in the row.
			if (mediaType.equals("M")) {
				iconImage.setImageResource(R.drawable.mag_tiny);
			} else if (mediaType.equals("B")) {
				iconImage.setImageResource(R.drawable.book_tiny);
			} else if (mediaType.equals("Br")) {
				iconImage.setImageResource(R.drawable.broch_tiny);
			} else if (mediaType.equals("T")) {
				iconImage.setImageResource(R.drawable.tracts_tiny);
			} else if (mediaType.equals("V")) {
				iconImage.setImageResource(R.drawable.video_tiny);
			}

			else {
				iconImage.setVisibility(View.INVISIBLE);
				iconImage.setImageResource(R.drawable.bg);
			}

			// Format the subject information
			// Set details, from:
			label2.setText(plcCursor.getString(3));

			// Set label text, from:
			label1.setText(plcCursor.getString(2));

			Calendar c = new GregorianCalendar();
			long tstamp = plcCursor.getLong(4);
			c.setTimeInMillis(tstamp);

			label3.setText(String.format("%tb %te, %tY", c, c, c));

			return (row);
		}

	}
	 
	 /**
	  * The waiting dialog used during GPS acquisition; it holds the activity's orientation steady
	  * while shown.
	  */
	 private class ThreadProgressDlg extends ProgressDialog{
		    
		 /**
		  * Orientation requested before the dialog appeared, restored in onStop.
		  */
		 int screenOrientation ;
		 
		 
		    public ThreadProgressDlg(Context context) {
		        super(context);
		       
		    }
		    
		    // Lock the screen orientation while the dialog is showing
		    public void onStart() {
		        super.onStart();
		        // Saves the current request first so onStop can put it back afterwards.
		        screenOrientation = getActivity().getRequestedOrientation();
		        getActivity().setRequestedOrientation(14);       
		 
		    }
		    
		    protected void onStop() {
		        super.onStop();
		       
		        
		        getActivity().setRequestedOrientation(screenOrientation);
		    }
		    
		    /**
		     * Left empty so Back cannot close the dialog; only the GPS listener's cancel calls end
		     * it.
		     */
		    public void onBackPressed() {
		    	// do nothing

			}

		}

}
