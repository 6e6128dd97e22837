/*
 * Edits one call record and lists the placements tied to it. onCreate opens one database handle on
 * calls and one on placements, and onActivityCreated builds the form: it picks a localized layout,
 * fills the fields from the stored row or from default preferences, and wires the buttons.
 * saveCall turns the fields back into a row, inserting a new call or modifying the one named by
 * the intent extra. Actions that need a call id first save a new call and put its id into the
 * activity's intent, so later actions treat it as an existing record. The GPS button's text colour
 * doubles as the stored flag that a location fix is held, and onDestroy closes the handles,
 * cursors and any pending location listener.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.support.v4.app.Fragment;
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
 * Form for one call. The intent extra com.pelronix.servicetime.record carries the id of an existing
 * call; without it, the form creates a new call.
 */
public class CallFormFragv2 extends Fragment {
	
	/**
	 * The hosting activity, captured in onCreate and used as the context for the placement form
	 * intent.
	 */
	Context ctx;
	/**
	 * Handle opened on the calls table; fetchEditable reads through it and saveCall inserts or
	 * modifies through it.
	 */
	DBControl dbc;
	/**
	 * Second handle, opened on the placements table, used to list and delete placements for this
	 * call.
	 */
	DBControl pdbc;
	/**
	 * Cursor from the latest fetchEditable query, replaced on each call and closed in onDestroy.
	 */
	Cursor cursor;
	/**
	 * Cursor over this call's placements, rebuilt by fillPlacementData; IconicAdapter and the
	 * delete menu read rows from it by position.
	 */
	Cursor plcCursor;
	/**
	 * Date of the call. It starts as now, is replaced by the stored date when editing, and
	 * editDate changes it.
	 */
	Calendar dnow;
	/**
	 * The activity's intent; whether it carries the record extra decides between new and existing
	 * call, and the extra is added once a new call is saved.
	 */
	Intent myIntent;
	/**
	 * Set just before cleanUp so that only deliberate exits finish the activity.
	 */
	boolean realExit = false;
	/**
	 * Latitude and longitude as strings, both empty when no fix is held; saveCall writes them into
	 * the row.
	 */
	String[] latLong;
	/**
	 * Column values of the call row, indexed as in saveCall's value array. Index 13 holds the date
	 * in milliseconds, 17 and 18 latitude and longitude, and 19 the GPS flag.
	 */
	String[] fillData;
	/**
	 * Location service, looked up when a fix is requested and used again in onDestroy to drop the
	 * listener.
	 */
	LocationManager lm;
	/** The listener waiting for a fix, let go in onDestroy if none came. */
	LocationListener gpsListener;
	/**
	 * Row id of the call, or -1 while none is saved. After a save attempt on a new call it holds
	 * saveCall's result, so -3 means no name was entered.
	 */
	int passedRecord = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		
		// The outer layout only; the form fields are inflated into it later, in onActivityCreated.
		return inflater.inflate(R.layout.callformv2, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets onCreateOptionsMenu and onOptionsItemSelected take part in the action bar.
		this.setHasOptionsMenu(true);
		ctx = getActivity();
		myIntent = getActivity().getIntent();
		super.onCreate(savedInstanceState);
		
		// Both coordinates start empty, meaning no fix held, until a saved state or stored row
		// supplies them.
		latLong = new String[2];
		latLong[0] = "";
		latLong[1] = "";
		// Two separate handles, because each open call binds a handle to one table.
		dbc = new DBControl(getActivity());
		pdbc = new DBControl(getActivity());
		dbc.open("calls");
		pdbc.open("placements");
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

			
		// Long presses on placement rows reach onCreateContextMenu with list position info.
		registerForContextMenu(getActivity().findViewById(android.R.id.list));
		SharedPreferences prefs = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
		// Becomes true when the saved state or the stored row shows a fix; it then turns the GPS
		// button green below.
		Boolean gpsAcquired = false;
		LinearLayout cfphone = new LinearLayout(getActivity());
		// The stored locale choice picks one of the localized form layouts. Any value not listed,
		// including the default 0, gets the base layout.
		if (prefs.getInt("localePref", 0) == 6) {
			View.inflate(getActivity(), R.layout.callform_form_es, cfphone);
		} else if (prefs.getInt("localePref", 0) == 7) {
			View.inflate(getActivity(), R.layout.callform_form_de, cfphone);
		} else if (prefs.getInt("localePref", 0) == 3) {
			View.inflate(getActivity(), R.layout.callform_form_it, cfphone);
		} else if (prefs.getInt("localePref", 0) == 4) {
			View.inflate(getActivity(), R.layout.callform_form_pt, cfphone);
		} else if (prefs.getInt("localePref", 0) == 5) {
			View.inflate(getActivity(), R.layout.callform_form_fr, cfphone);
		} else if (prefs.getInt("localePref", 0) == 8) {
			View.inflate(getActivity(), R.layout.callform_form_nl, cfphone);
		} else if (prefs.getInt("localePref", 0) == 9) {
			View.inflate(getActivity(), R.layout.callform_form_sv, cfphone);
		} else if (prefs.getInt("localePref", 0) == 10) {
			View.inflate(getActivity(), R.layout.callform_form_hu, cfphone);
		} else if (prefs.getInt("localePref", 0) == 11) {
			View.inflate(getActivity(), R.layout.callform_form_da, cfphone);
		} else {
			View.inflate(getActivity(), R.layout.callform_form, cfphone);
		}
		
		// The inflated form goes in at index 0 of this container, above whatever the layout
		// already holds there. Every field lookup below depends on this having happened.
		LinearLayout vchild = (LinearLayout) getActivity().findViewById(R.id.cfsviewchild);
		vchild.addView(cfphone, 0);
		
		ImageButton doneButton = (ImageButton)getActivity().findViewById(R.id.doneButton);
		Button addPlacementButton = (Button)getActivity().findViewById(R.id.addPlacement);
		final EditText entryName = (EditText)getActivity().findViewById(R.id.entryName);
		final AutoCompleteTextView entryAddr = (AutoCompleteTextView)getActivity().findViewById(R.id.entryAddress);
		// Offers the last address entered for a new call as the only suggestion.
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, 
				new String[] {getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE).getString("lastAddressPref", "")});
		entryAddr.setAdapter(adapter2);		
		final EditText entryAddr2 = (EditText)getActivity().findViewById(R.id.entryAddress2);
		final EditText entryAddr3 = (EditText)getActivity().findViewById(R.id.entryAddress3);
		final AutoCompleteTextView entryCity = (AutoCompleteTextView)getActivity().findViewById(R.id.entryCity);
		// The saved cities are one comma-joined preference, split into separate suggestions. For
		// example "Paris,Lyon" gives two entries, and an empty preference gives a single empty
		// entry.
		String[] cityList = new String[] {getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE).getString("lastCityPref", "")};
		cityList = cityList[0].split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, 
				cityList);
		// Suggestions appear after one typed character.
		entryCity.setThreshold(1);
		entryCity.setAdapter(adapter);
		EditText entryState = (EditText)getActivity().findViewById(R.id.entryState);
		EditText entryZip = (EditText)getActivity().findViewById(R.id.entryZip);
		EditText entryInfo = (EditText)getActivity().findViewById(R.id.entryInfo);
		final ImageButton moreFields = (ImageButton)getActivity().findViewById(R.id.cfMoreFields);
		EditText entryPhone = (EditText)getActivity().findViewById(R.id.cfPhoneInfo);
		EditText entryEmail = (EditText) getActivity().findViewById(R.id.cfEmailInfo);
		EditText territoryInfo = (EditText)getActivity().findViewById(R.id.cfTerritoryInfo);
		Button gpsButton = (Button) getActivity().findViewById(R.id.cfGPS);
		

		// Phone and email fields register for a context menu that carries no list info, which
		// onCreateContextMenu uses to tell them from list rows.
		registerForContextMenu(getActivity().findViewById(R.id.cfPhoneInfo));		
		registerForContextMenu(getActivity().findViewById(R.id.cfEmailInfo));	


		// Some locale values reshape the address fields. One prefills the state, one swaps the
		// address hints, shows both extra lines and hides a prefilled state field, and one only
		// changes the state hint.
		if(prefs.getInt("localePref", 0) == 3) {
			entryState.setText("Italy");
		} else if(prefs.getInt("localePref", 0) == 2) {
			entryAddr.setHint(R.string.callform_ukbldgnum_hint);
			entryAddr2.setHint(R.string.callform_ukbldgname_hint);
			entryAddr3.setHint(R.string.callform_uklocality_hint);
			entryAddr2.setVisibility(View.VISIBLE);
			entryAddr3.setVisibility(View.VISIBLE);
			entryState.setVisibility(View.GONE);
			entryState.setText("United Kingdom");
		} else if (prefs.getInt("localePref", 0) == 1) {
			entryState.setHint(R.string.callform_caprov_hint);
		}
		
		// Restores the fields by index, in the same order onSaveInstanceState stores them.
		// Restoring after the locale setup lets the saved text replace any prefilled state.
		if (savedInstanceState != null) {
			Parcelable[] cfFields = savedInstanceState.getParcelableArray("fields");
			entryName.onRestoreInstanceState(cfFields[0]);
			entryAddr.onRestoreInstanceState(cfFields[1]);
			entryCity.onRestoreInstanceState(cfFields[2]);
			entryState.onRestoreInstanceState(cfFields[3]);
			entryZip.onRestoreInstanceState(cfFields[4]);
			entryInfo.onRestoreInstanceState(cfFields[5]);
			entryAddr2.onRestoreInstanceState(cfFields[6]);
			entryAddr3.onRestoreInstanceState(cfFields[7]);
			entryPhone.onRestoreInstanceState(cfFields[8]);
			entryEmail.onRestoreInstanceState(cfFields[9]);
			territoryInfo.onRestoreInstanceState(cfFields[10]);
			// The restored pair replaces the empty array created in onCreate.
			latLong = savedInstanceState.getStringArray("latLong");
			gpsAcquired = savedInstanceState.getBoolean("gpsAcquired");
		}
		
		TextView dateView = (TextView)getActivity().findViewById(R.id.dateNow);
		dnow=new GregorianCalendar();
		// Short month form, for example "Mar 5, 2021", shown for a new call.
		dateView.setText(String.format("%tb %te, %tY", dnow, dnow, dnow));
		
		// An existing call: the extra is parsed to the row id and the whole row is read into
		// fillData.
		if (myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
			String idRefValue = myIntent.getStringExtra("com.pelronix.servicetime.record");
			passedRecord = Integer.parseInt(idRefValue);		
			fillData = fetchEditable(idRefValue);

			// Fields are loaded from the row only on first creation; after a rotation the restored
			// text, with the user's unsaved edits, is kept.
			if (savedInstanceState == null) {
				entryName.setText(fillData[1]);
				// The street number and street rest were stored apart by parseAddress and are
				// joined back here. For example "12" and "Elm St" give "12 Elm St", and an empty
				// number leaves just "Elm St".
				entryAddr.setText((fillData[2] + " " + fillData[3]).trim());
				entryAddr2.setText(fillData[4]);
				entryAddr3.setText(fillData[5]);
				entryCity.setText(fillData[6]);
				entryState.setText(fillData[7]);
				entryZip.setText(fillData[8]);
				entryInfo.setText(fillData[11]); //instructions
				entryPhone.setText(fillData[9]);
				entryEmail.setText(fillData[10]);
				territoryInfo.setText(fillData[15]);
				// Coordinates are copied only when the row has them, so a null column keeps the
				// empty pair.
				if (fillData[17] != null) {
					latLong[0] = fillData[17];
					latLong[1] = fillData[18];
				}
				// Any stored flag above 0 counts as acquired and turns the GPS button green
				// further down.
				if (fillData[19] != null) {
					if(Integer.valueOf(fillData[19]) > 0) {
						gpsAcquired = true;
					}
				}
			}
			// The stored date passes through BigDecimal so any number form reaches Long.valueOf
			// as plain digits. The value must still be a whole number, or Long.valueOf throws.
			BigDecimal dbig = new BigDecimal(fillData[13]);		
			dnow.setTimeInMillis(Long.valueOf(dbig.toPlainString()));
			// Existing calls show the full month name, for example "March 5, 2021".
			dateView.setText(String.format("%tB", dnow).concat(" " + dnow.get(Calendar.DATE) + ", " +  dnow.get(Calendar.YEAR)));
		} else {
			// A new call starts with the city, state and zip preferences, and the cursor goes to
			// the name field.
			PrefsFrag prefsFrag = new PrefsFrag();
			entryCity.setText(prefsFrag.requestPref(getActivity(), "defaultcity"));
			entryState.setText(prefsFrag.requestPref(getActivity(), "defaultstate"));
			entryZip.setText(prefsFrag.requestPref(getActivity(), "defaultzip"));
			entryName.requestFocus();
		}
		
	
		
		//GPS, More Fields & people placed on
		
		entryAddr.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dropdown opens on touch only for a new call and only when the one stored
				// suggestion is not empty. Returning false lets the field handle the touch as
				// usual.
				if(!(entryAddr.getAdapter().isEmpty()) && !"".equals(entryAddr.getAdapter().getItem(0))
						&& myIntent.getStringExtra("com.pelronix.servicetime.record") == null)
					entryAddr.showDropDown();
				return false;
			}
	    });
		
		entryCity.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same rule as the address field: only new calls, and only when the first saved
				// city is not empty.
				if(!(entryCity.getAdapter().isEmpty()) && !"".equals(entryCity.getAdapter().getItem(0))
						&& myIntent.getStringExtra("com.pelronix.servicetime.record") == null)
					entryCity.showDropDown();
				return false;
			}
	    });
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				 // saveCall returns -3 when the name is blank; the form then stays open and
				 // nothing is written.
				 if (saveCall() != -3L ) {//no name entered
					realExit = true;
					cleanUp();
				 }
			  	}
		  });
		
		// The green colour set here is the flag that saveCall and onSaveInstanceState read back.
		if(gpsAcquired) {
			((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps2_button);
			((Button)getActivity().findViewById(R.id.cfGPS)).setTextColor(Color.parseColor("#27ad39"));
		}
		gpsButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  saveGPSLocation();
			  }
		  });

		// Toggles the group of extra fields and swaps the plus and minus icon to match.
		moreFields.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  RelativeLayout moreRel = (RelativeLayout) getActivity().findViewById(R.id.cfMoreFieldsGroup);
				  ImageButton mfb = (ImageButton) getActivity().findViewById(R.id.cfMoreFields);
				  if(moreRel.getVisibility() == View.GONE) { //currently closed if true
					  mfb.setImageResource(R.drawable.minusico15);
					  moreRel.setVisibility(View.VISIBLE);
				  } else {
					  mfb.setImageResource(R.drawable.plucico15);
					  moreRel.setVisibility(View.GONE);
				  }
			  }
		  });
		
		addPlacementButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				
				  //makes sure there is a call recorded so the placements can reference it by number:
					if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
						passedRecord = (int) saveCall();
						if (passedRecord > -1) {
							myIntent.putExtra("com.pelronix.servicetime.record", String.valueOf(passedRecord));
							fillData = fetchEditable(String.valueOf(passedRecord));
						} else {
							Toast temp = Toast.makeText(getContext(), R.string.callform_nonamewarning_dialog, Toast.LENGTH_LONG);
							temp.show();
						}
					} 
					
					// A blank name leaves passedRecord at -3 and opens nothing. Otherwise the
					// placement form is opened, with the call id whenever one is known.
					if (passedRecord != -3) {
						Intent addPlacement;
						if (passedRecord != -1)
							addPlacement = new Intent(ctx, ServiceTimeNoTab.class)
							.putExtra("com.pelronix.servicetime.record", String.valueOf(passedRecord))
							.putExtra("com.pelronix.servicetime.notab", "placementform");
						else
							addPlacement = new Intent(ctx, ServiceTimeNoTab.class)
							.putExtra("com.pelronix.servicetime.notab", "placementform");
						startActivity(addPlacement);
						fillPlacementData((ListView) getActivity().findViewById(android.R.id.list));
					}
				  
			  }
		  });
		
		// Shows placements for an existing call. For a new call plcCursor is still null, so the
		// list starts empty.
		fillPlacementData((ListView) getActivity().findViewById(android.R.id.list));

		
		
	}		
	
	
	
	
	
	/**
	 * Toggles the fix. When the button shows the acquired text, the coordinates are cleared and
	 * the button goes back to black; otherwise a GPS fix is requested. Text and colour are the
	 * state that saveCall and onSaveInstanceState read.
	 */
	public void saveGPSLocation() {
		if (((Button)getActivity().findViewById(R.id.cfGPS)).getText().toString().contains(getResources().getString
				(R.string.callform_gps2_button))) {
			((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps_button);
			((Button)getActivity().findViewById(R.id.cfGPS)).setTextColor(Color.BLACK);
			Toast.makeText(getActivity(), R.string.callform_gpscleared_toast, 
					Toast.LENGTH_SHORT).show();
			latLong[0] = "";
			latLong[1] = "";
		} else {
			lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			// Nothing is requested when the GPS provider is off; only a toast is shown.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER )) {
				((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps3_button);
				((Button)getActivity().findViewById(R.id.cfGPS)).setTextColor(Color.BLACK);

				
				//PERMISSION CHECK
				if (getActivity().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			
					// The dialog is cancelled in onLocationChanged or onProviderDisabled.
					final ThreadProgressDlg progDlg = new ThreadProgressDlg(getContext());
					progDlg.setTitle(R.string.etc_pleasewait_text);
					progDlg.show();
				// With a zero minimum time and distance the first fix arrives as soon as it can,
				// and the listener then removes itself. It is also kept in gpsListener so
				// onDestroy can remove it if no fix came.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						0,
						0, gpsListener = new LocationListener(){
					
					@Override
					public void onLocationChanged(Location loc) {
						// Called when a new location is found by the GPS provider.
						progDlg.cancel();
						((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps2_button);
						((Button)getActivity().findViewById(R.id.cfGPS)).setTextColor(Color.parseColor("#27ad39"));							
					    // Stored as strings because saveCall writes them straight into the row's
					    // values.
					    latLong[0] = String.valueOf(loc.getLatitude());
						latLong[1] = String.valueOf(loc.getLongitude());	
						// removeUpdates may throw SecurityException when location permission is
						// missing; the exception text is shown instead of crashing.
						try {
							(CallFormFragv2.this.lm).removeUpdates(this);
						} catch (SecurityException ex) {
							Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
						}

					}

					@Override
					public void onProviderDisabled(String provider) {
						// Back to no position: the wait ends and the button is not the acquired green
						progDlg.cancel();
						// The listener is dropped at once so it gets no further callbacks after
						// the provider is off.
						lm.removeUpdates(this);
						((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps_button);
						((Button)getActivity().findViewById(R.id.cfGPS)).setTextColor(Color.BLACK);
						Toast.makeText(getActivity().getBaseContext(),
							    R.string.callform_gpsdisabled_toast, 
							    Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}
					
				});
					} else {
						// Without location access no fix can come
						((Button)getActivity().findViewById(R.id.cfGPS)).setText(R.string.callform_gps_button);
						Toast.makeText(getActivity(), R.string.mapper_gpsdisabled_toast, Toast.LENGTH_SHORT).show();
					}
			} else {
			    Toast.makeText(getActivity().getBaseContext(),
					    R.string.callform_gpsdisabled_toast, 
					    Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The eleven field states are stored in the order onActivityCreated restores them; adding
		// a field means changing both lists at the same index.
		super.onSaveInstanceState(savedInstanceState);
		
		EditText entryName = (EditText)getActivity().findViewById(R.id.entryName);
		EditText entryAddr = (EditText)getActivity().findViewById(R.id.entryAddress);
		EditText entryCity = (EditText)getActivity().findViewById(R.id.entryCity);
		EditText entryState = (EditText)getActivity().findViewById(R.id.entryState);
		EditText entryZip = (EditText)getActivity().findViewById(R.id.entryZip);
		EditText entryInfo = (EditText)getActivity().findViewById(R.id.entryInfo);
		EditText entryAddr2 = (EditText)getActivity().findViewById(R.id.entryAddress2);
		EditText entryAddr3 = (EditText)getActivity().findViewById(R.id.entryAddress3);
		EditText entryPhone = (EditText)getActivity().findViewById(R.id.cfPhoneInfo);
		EditText entryEmail = (EditText) getActivity().findViewById(R.id.cfEmailInfo);
		EditText territoryInfo = (EditText)getActivity().findViewById(R.id.cfTerritoryInfo);
		Parcelable fields[] = {entryName.onSaveInstanceState(),entryAddr.onSaveInstanceState(), 
				entryCity.onSaveInstanceState(),entryState.onSaveInstanceState(), 
				entryZip.onSaveInstanceState(),entryInfo.onSaveInstanceState(),
				entryAddr2.onSaveInstanceState(), entryAddr3.onSaveInstanceState(), 
				entryPhone.onSaveInstanceState(), entryEmail.onSaveInstanceState(), 
				territoryInfo.onSaveInstanceState()};
		savedInstanceState.putParcelableArray("fields", fields);
		savedInstanceState.putStringArray("latLong", latLong);
		// Only the green text colour records that a fix is held, so a rotation keeps the
		// coordinates marked as acquired.
		if(((Button)getActivity().findViewById(R.id.cfGPS)).getCurrentTextColor() == 
				Color.parseColor("#27ad39")) {
			savedInstanceState.putBoolean("gpsAcquired", true);
		} else {
			savedInstanceState.putBoolean("gpsAcquired", false);
		}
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
 
    @Override
	public void onDestroy() {
		// Releasing the database handles here means nothing in this fragment may touch dbc or pdbc
		// afterwards.
		super.onDestroy();
		// Both database handles and any open cursors are closed here, and a fix still awaited is
		// no longer.
		dbc.close();
		pdbc.close();
		if (cursor != null) cursor.close();
		if (plcCursor != null) plcCursor.close();
		// Stops any pending fix request; the listener field is set only when a request was made.
		if (gpsListener != null) lm.removeUpdates(gpsListener);
	}
	
	public void cleanUp () {
		// Finishes the activity only once realExit is set, so an earlier call does nothing.
		if (realExit) getActivity().finish();
	}
	

	
	/**
	 * Returns -3 when the name is blank and nothing is written, -2 after modifying an existing
	 * call, or the result of inserting a new row. Both value arrays follow the table's column
	 * order, with a null id first.
	 */
	public long saveCall() 
  	{
		
		EditText entryName = (EditText)getActivity().findViewById(R.id.entryName);
		EditText entryAddr = (EditText)getActivity().findViewById(R.id.entryAddress);
		EditText entryCity = (EditText)getActivity().findViewById(R.id.entryCity);
		EditText entryState = (EditText)getActivity().findViewById(R.id.entryState);
		EditText entryZip = (EditText)getActivity().findViewById(R.id.entryZip);
		EditText entryInfo = (EditText)getActivity().findViewById(R.id.entryInfo);
		EditText entryAddr2 = (EditText)getActivity().findViewById(R.id.entryAddress2);
		EditText entryAddr3 = (EditText)getActivity().findViewById(R.id.entryAddress3);
		EditText entryPhone = (EditText)getActivity().findViewById(R.id.cfPhoneInfo);
		EditText entryEmail = (EditText) getActivity().findViewById(R.id.cfEmailInfo);
		EditText territoryInfo = (EditText)getActivity().findViewById(R.id.cfTerritoryInfo);
		String edit_entryAddr = entryAddr.getText().toString();
		String edit_entryCity = entryCity.getText().toString();
		String edit_entryState = entryState.getText().toString();
		String edit_entryZip = entryZip.getText().toString();
		String edit_entryAddr2 = entryAddr2.getText().toString();
		String edit_entryAddr3 = entryAddr3.getText().toString();
		
		
		
		// Stays -3 unless the name has some non-space text.
		long returnValue = -3;
		Integer gpsAcquired = 0;
		if(entryName.getText().toString().trim().length() != 0) {
			
			String[] streetAndNum = parseAddress(edit_entryAddr);
			
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE).edit();
			// Each save with a name puts the city at the front of the recent-cities preference.
			editor.putString("lastCityPref", addLastCity(entryCity.getText().toString())).commit();
	
			// Without the green flag the coordinates are blanked, so a fix that was cleared or
			// never finished is not stored.
			if(((Button)getActivity().findViewById(R.id.cfGPS)).getCurrentTextColor() == 
					Color.parseColor("#27ad39")) {
				gpsAcquired = 1;
			} else {
				latLong[0] = "";
				latLong[1] = "";
			}
			
			
			if(myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
				
		        	// Fields the form does not edit, at indexes 13, 14 and 16, are copied back
		        	// from fillData. Index 13 is the date editDate may have changed, so a new date
		        	// is written only on this save.
		        	returnValue = -2; //was record modification
		        	dbc.modify("calls", passedRecord,
		        			new String[] {null,
		        			entryName.getText().toString(),
		        			streetAndNum[0],
		        			streetAndNum[1],
		        			edit_entryAddr2.trim(),
		        			edit_entryAddr3.trim(),
		        			edit_entryCity.trim(),
		        			edit_entryState.trim(),
		        			edit_entryZip.trim(),
		        			entryPhone.getText().toString(),
		        			entryEmail.getText().toString(),
		        			entryInfo.getText().toString(), 
		        			"", fillData[13], fillData[14], territoryInfo.getText().toString(),
		        			fillData[16], String.valueOf(latLong[0]), String.valueOf(latLong[1]), String.valueOf(gpsAcquired)});
		        } else {
		
		        	// Only new calls update the last-address suggestion.
		        	editor.putString("lastAddressPref", edit_entryAddr).commit();
		        	// A new row takes the current form date in milliseconds and nulls for the
		        	// columns the form does not set.
		        	returnValue = dbc.insert("calls", new String[] {null,
		        			entryName.getText().toString(),
		        			streetAndNum[0],
		        			streetAndNum[1],
		        			edit_entryAddr2.trim(),
		        			edit_entryAddr3.trim(),
		        			edit_entryCity.trim(),
		        			edit_entryState.trim(),
		        			edit_entryZip.trim(),
		        			entryPhone.getText().toString(),
		        			entryEmail.getText().toString(),
		        			entryInfo.getText().toString(), 
		        			"", Long.toString(dnow.getTimeInMillis()), null, territoryInfo.getText().toString(), null, latLong[0], latLong[1], String.valueOf(gpsAcquired)});
		        }
		}
        return returnValue;
		}
	
	/**
	 * Puts the city first in the comma-joined recent list, drops blanks and repeats, and keeps at
	 * most five entries before repeats are removed. For example "Paris,Lyon" plus "Nice" gives
	 * "Nice,Paris,Lyon", and "Nice,Paris" plus "Paris" gives "Paris,Nice". A blank city returns
	 * the stored list unchanged.
	 */
	private String addLastCity(String targetCity) {
		String returnValue = "";
		String sharedPrefValue = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE).getString("lastCityPref", "");
		String[] tempStrings = sharedPrefValue.split(",");
		
		
		if(targetCity.trim().length() != 0) {
			
			ArrayList<String> newStrings = new ArrayList<String>(Arrays.asList(tempStrings));
			newStrings.add(0, targetCity);
			// The cap comes before the repeat check, so a repeated city can push out a distinct
			// one and leave fewer than five.
			if (newStrings.size()> 5) newStrings.remove(5);
			for (int k=0; k < newStrings.size(); k++) {
				String nextItem = newStrings.get(k).trim();
				// Wrapping both sides in commas matches whole names only, so "Lyon" is not taken
				// as a repeat of "Lyons".
				if (!(("," + returnValue).contains("," + nextItem + ","))&& (nextItem.length() > 0)) 
					returnValue += nextItem + ",";
			}
		}
		

		// Drops the trailing comma left by the loop.
		if (returnValue.trim().length() != 0) returnValue = returnValue.substring(0, returnValue.length()-1);
		else returnValue = sharedPrefValue;
		
		return returnValue;
	}
	
	/**
	 * Splits an address into a street number and the rest. The first word counts as the number
	 * when it holds any digit. For example "123 Main St" gives {"123", "Main St"}, "12B Elm" gives
	 * {"12B", "Elm"}, "Main St" gives {"", "Main St"}, and "123" with no space gives {"", "123"}.
	 */
	private String[] parseAddress(String sText) {
		//returns string as array: street number, and the remainder of the street.
		String inputText = sText;
		String streetN = "";
		String streetP = "";
		String backPortion = "";
		
		inputText = inputText.trim();
		int spaceLocat = inputText.indexOf(" ");
		// With no space, or a leading one removed by trim, the candidate number stays empty and
		// the whole text becomes the street.
		if(spaceLocat > 0) streetP = inputText.substring(0, spaceLocat);

		backPortion = streetP.replaceAll("[^0-9]", "");
		if(backPortion.trim().equals("")) {
			streetN = inputText.trim();
			streetP = "";
		} else {
			streetN = inputText.substring(spaceLocat +1).trim();
		}
		
		String[] parsedAddr = {streetP, streetN};
		return parsedAddr;	
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Items are added without ids, so onContextItemSelected tells them apart by their title
		// text.
		menu.setHeaderTitle(R.string.callform_itemoptions_title);
		AdapterView.AdapterContextMenuInfo itemInfo=(AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// The phone and email fields pass no menu info. List rows, from position 0 on, carry it
		// and take the second branch.
		if (itemInfo == null) {
			if (view.getId() == R.id.cfPhoneInfo) {
				menu.add(R.string.callform_dialnumber_menu);
				menu.add(R.string.callform_back_menu);
			} else if (view.getId() == R.id.cfEmailInfo) {
				menu.add(R.string.callform_sendemailto_menu);
				menu.add(R.string.callform_back_menu);
			}	
		} else {
			if(view.getId() == android.R.id.list) {
				// Items are added only while the menu is still empty.
				if (menu.size()==0) {
				menu.add(R.string.callform_delete_menu);
				menu.add(R.string.callform_back_menu);
				}
			}
		}
	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		


		// Matches the chosen item by title, ignoring case, against the same string resources used
		// to build the menus.
		if(item.toString().equalsIgnoreCase(getText(R.string.callform_delete_menu).toString())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The list has no header, so list position n is cursor row n. Column 0 is the
			// placement id.
			plcCursor.moveToPosition(info.position);
			// Deletes the placement by its id and rebuilds the list so the row disappears at once.
			pdbc.delete("placements", Integer.parseInt(plcCursor.getString(0)));
			fillPlacementData((ListView) getActivity().findViewById(android.R.id.list));
			
		} else if (item.toString().equalsIgnoreCase(getText(R.string.callform_dialnumber_menu).toString())) {
			EditText eText = (EditText)getActivity().findViewById(R.id.cfPhoneInfo);
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, 
					Uri.parse("tel:"+eText.getText().toString()));
			startActivity(phoneIntent);
		} else if (item.toString().equalsIgnoreCase(getText(R.string.callform_sendemailto_menu).toString())) {
			EditText eText = (EditText)getActivity().findViewById(R.id.cfEmailInfo);
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
			        Uri.parse("mailto:"+eText.getText()));
			startActivity(emailIntent);
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Clears items the activity may already have added, so only this form's actions show.
	    menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_callform, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (cursor != null) {
			cursor.moveToFirst();
		}
		
		switch (item.getItemId()) {
		// Home always leaves the form: it saves when a name is present and otherwise only shows
		// the cancel toast.
		case android.R.id.home:
        	if (saveCall() != -3L) 
				Toast.makeText(getActivity(), R.string.rvadd_recordsaved_toast, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), R.string.CANCEL_button, Toast.LENGTH_LONG).show();
			realExit = true;
			cleanUp();
			return true;
		case R.id.nav_cfChangecalldate:
			// A new call is saved first so that fillData exists for editDate to write the date
			// into.
			if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
				passedRecord = (int) saveCall();
				if (passedRecord > -1) {
					myIntent.putExtra("com.pelronix.servicetime.record", String.valueOf(passedRecord));
					fillData = fetchEditable(String.valueOf(passedRecord));
				} else {
					Toast temp = Toast.makeText(getContext(), R.string.callform_nonamewarning_dialog, Toast.LENGTH_LONG);
					temp.show();
				}
			} 
			
			// A blank name leaves passedRecord at -3 and the date picker is not opened.
			if (passedRecord != -3) {
				editDate(getActivity());
			}
			return true;
		case R.id.nav_cfAddrv:
			// As with the date, a new call is saved first so the list opened next has a record id.
			if (myIntent.getStringExtra("com.pelronix.servicetime.record") == null) {
				passedRecord = (int) saveCall();
				if (passedRecord > -1) {
					myIntent.putExtra("com.pelronix.servicetime.record", String.valueOf(passedRecord));
					fillData = fetchEditable(String.valueOf(passedRecord));
				} else {
					Toast temp = Toast.makeText(getContext(), R.string.callform_nonamewarning_dialog, Toast.LENGTH_LONG);
					temp.show();
				}
			} 
			
			if (passedRecord != -3) {
				// Opens the list screen for this call's id, taken from the intent, which now
				// carries it.
				Intent callRV = new Intent(getActivity().getBaseContext(),ServiceTimeNoTab.class).putExtra(
						"com.pelronix.servicetime.record", myIntent.getStringExtra("com.pelronix.servicetime.record"))
						.putExtra("com.pelronix.servicetime.notab", 
								"rvlist");
				startActivity(callRV);
			}
			
			return true;
		default:
	      return false;
		}
	}
	
	private void editDate_old(Context ctx) { 
		DatePicker adp = new DatePicker(ctx);
		adp.init(dnow.get(Calendar.YEAR), dnow.get(Calendar.MONTH), 
				dnow.get(Calendar.DATE), null);
		ViewGroup clp=new LinearLayout(ctx);
		Button previewButton = new Button(ctx);
		previewButton.setWidth(120);
		clp.addView(adp);
		MyCustomDialog datePicker = new MyCustomDialog(ctx, "");
		datePicker.setView(clp);
		datePicker.setButton(0, 
				getText(R.string.callform_CONFIRM_button), Message.obtain(new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				DatePicker adp = (DatePicker)msg.obj;
				dnow.set(adp.getYear(), adp.getMonth(), adp.getDayOfMonth());			
				((TextView)getActivity().findViewById(R.id.dateNow)).setText(String.format(
						"%tb %te, %tY", dnow, dnow, dnow));
				fillData[13] = Long.toString(dnow.getTimeInMillis());
			}						
		}, 0, adp));
		datePicker.show();
		
	}
	
	/**
	 * Opens a date picker on the current call date. A picked date changes dnow, the shown date and
	 * fillData[13]; the row changes only when saveCall runs next.
	 */
	private void editDate(Context ctx) { 
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Only year, month and day change; the time of day in dnow is kept.
				dnow.set(year, monthOfYear, dayOfMonth);			
				((TextView)getActivity().findViewById(R.id.dateNow)).setText(String.format(
						"%tb %te, %tY", dnow, dnow, dnow));
				fillData[13] = Long.toString(dnow.getTimeInMillis());
			}
			
		}, dnow.get(Calendar.YEAR), dnow.get(Calendar.MONTH), 
		dnow.get(Calendar.DATE)).show(); 
	}
	
	/**
	 * Progress dialog shown while waiting for a fix. It holds the screen orientation while visible
	 * and ignores Back, so it closes only through the listener's cancel.
	 */
	private class ThreadProgressDlg extends ProgressDialog {
		int screenOrientation;
		
		public ThreadProgressDlg(Context context) {
			super(context);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Remembers the requested orientation so onStop can put it back after the lock.
			screenOrientation = getActivity().getRequestedOrientation();
			// Locking keeps a rotation from rebuilding the activity while the dialog and location
			// listener are still open.
			getActivity().setRequestedOrientation(
	                ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			getActivity().setRequestedOrientation(screenOrientation);
		}
		
		//allows the backbutton to be disabled:
		@Override
		public void onBackPressed(){
			return;
		}
		
	}
	
	/**
	 * Reads the call row with the given id into an array with one entry per column. When no row
	 * matches, every entry stays null.
	 */
	private String[] fetchEditable(String idRefValue) {
		cursor = dbc.queryDb("calls", "SELECT * FROM calls WHERE _id=" + "\'" + idRefValue + "\'");
		// The activity manages the cursor's lifecycle along with its own.
		getActivity().startManagingCursor(cursor);
		String[] fillValues = new String[cursor.getColumnCount()];
		if (cursor.getCount()!=0) {
	    	cursor.moveToFirst();
	    	for (int k=0; k < cursor.getColumnCount(); k++) {	    				    		
	    		// Each column is turned into text by DBControl.columnText, so later code reads all
	    		// values as strings.
	    		fillValues[k] = DBControl.columnText(cursor, k);
	    	}
		}
		return fillValues;	
	}
	
	private void fillPlacementData(ListView placementList) {
		// Placements are queried only once the call has a saved id; they are selected by the
		// call's id and sorted newest first.
		if (passedRecord > -1) {	
				plcCursor = pdbc.queryDb("placements", "SELECT * FROM placements WHERE refid="
					+ String.valueOf(passedRecord) + " ORDER BY placedate DESC");	
				if(plcCursor==null) System.out.println("The cursor is empty");
				getActivity().startManagingCursor(plcCursor);
		} 
	
		// A new adapter is bound on each call so the list shows the current plcCursor.
		placementList.setAdapter(new IconicAdapter(getActivity()));
	  	
	}
	
	/**
	 * Binds placement rows to the calldetail layout, choosing an icon from the publication type.
	 */
	class IconicAdapter extends SimpleCursorAdapter {
		Activity context;
		
		IconicAdapter(Activity context) {
			
			// The cursor in plcCursor at construction becomes the adapter's data, so
			// fillPlacementData must set it before creating the adapter.
			super(context, R.layout.calldetail, plcCursor, 
					new String[] {"publication", "publicationdate"}, new int[] 
							{R.id.detailLabel1, R.id.detailLabel2});
			
			this.context=context;
		}
		
		

		/**
		 * Each row is inflated fresh and filled by moving plcCursor to the position. Column 5 is
		 * the type, 2 and 3 the labels, and 4 the placement date in milliseconds.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=context.getLayoutInflater().inflate(R.layout.calldetail, null);

			ImageView icon=(ImageView)row.findViewById(R.id.pubIcon);
			TextView label1=((TextView)row.findViewById(R.id.detailLabel1));
			TextView label2=((TextView)row.findViewById(R.id.detailLabel2));
			TextView pubDate=((TextView)row.findViewById(R.id.detailPubDate));
			plcCursor.moveToPosition(position);
			
			
			String publicationType = plcCursor.getString(5);
			// Trailing spaces are cut from the type, so "Br " matches "Br". A null type becomes
			// empty and gets no icon.
			if (publicationType != null)
				publicationType = publicationType.substring(0, publicationType.trim().length());
			else
				publicationType = "";
			
			icon.setVisibility(View.VISIBLE);
			
			if(publicationType.equals("M")) {
				icon.setImageResource(R.drawable.mag_tiny);
			} else if(publicationType.equals("B")) {
				icon.setImageResource(R.drawable.book_tiny); 
			} else if(publicationType.equals("Br")) {
				icon.setImageResource(R.drawable.broch_tiny);
			} else if(publicationType.equals("T")) {
				icon.setImageResource(R.drawable.tracts_tiny);
			} else if(publicationType.equals("V")) {
				icon.setImageResource(R.drawable.video_tiny);
			} else {
				// Unknown types hide the icon but keep its space, so the labels stay aligned with
				// rows that have one.
				icon.setVisibility(View.INVISIBLE);
				icon.setImageResource(R.drawable.bg);
			}
			


			
			label2.setText(plcCursor.getString(3));
		  	label1.setText(plcCursor.getString(2));
		  	
		  	Calendar temp = new GregorianCalendar();
		  	temp.setTimeInMillis(plcCursor.getLong(4));	    		  	
		  	pubDate.setText(String.format(
		  			"%tb %te, %tY", temp, temp, temp));
		  	
			return(row);
		}
	}
	
	private class GetAddyRunnable implements Runnable{
		double myLat;
		double myLong;
		
		public GetAddyRunnable(double[] location){
			myLat = location[0];
			myLong = location[1];
		}
		
		public void run() {
		
			try {
				Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
				List<Address> addyList = geocoder.getFromLocation(myLat, myLong, 1);
				System.out.println("______________________________" + addyList.get(0).getAddressLine(0));
				((AutoCompleteTextView)getActivity().findViewById(R.id.entryAddress)).
				setText(addyList.get(0).getAddressLine(0));
				
			} catch (Exception ex) {
				Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG);
			}
	}
		
	}

}
