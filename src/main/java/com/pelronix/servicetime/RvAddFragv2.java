package com.pelronix.servicetime;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RvAddFragv2 extends Fragment{

	// Declare variables
	int passedRecord;
	Cursor plcCursor;
	DBControl dbc;
	DBControl pdbc;
	Intent myIntent;
	Activity listActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rvaddmainv2, container, false);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passedRecord = getRecord();
		
		// Open the DBControl object.
		dbc = new DBControl(getActivity());
		// Both DBControl objects stay open for the fragment's lifetime and are closed in
		// onDestroy.
		dbc.open("returnvisits");
		
		// Open the placements DB object.
		pdbc = new DBControl(getActivity());
		pdbc.open("placements");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for the home button to reach onOptionsItemSelected, even though no items are
		// added.
		setHasOptionsMenu(true);

		ScrollView sv = (ScrollView) getActivity().findViewById(R.id.rvsview);
		LinearLayout svchild = (LinearLayout) sv.findViewById(R.id.rvsviewchild);
		// android.R.id.list comes from the inflated rvaddlist layout. Registering it and filling
		// it in onStart both depend on this step running first. It is registered to this
		// fragment, whose onCreateContextMenu builds the menu.
		View.inflate(getActivity(), R.layout.rvaddlist, svchild);
		registerForContextMenu(getActivity().findViewById(android.R.id.list));
	}
		
	@Override
	public void onStart() {
		super.onStart();
		
		// GUI objects.
		ImageButton addButton = (ImageButton) getActivity().findViewById(R.id.rvAddButton);
		TextView rvName = (TextView) getActivity().findViewById(R.id.rvName);
		CheckBox rvStudyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		CheckBox rvNoteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		TextView rvAddTV = (TextView) getActivity().findViewById(R.id.rvheader2);
		Button rvAddPlacement = (Button) getActivity().findViewById(R.id.rvAddPlacement);
		LinearLayout rvAddPlacmentGroup = (LinearLayout) getActivity().findViewById(R.id.rvAddPlacmentGroup);
		
		// Set the name of the person we are working with.
		rvName.setText(loadName(passedRecord));
		
		// Set focus to the main EditText field.
		EditText et = (EditText) getActivity().findViewById(R.id.rvNotes);
		et.requestFocus();
		
		// If we were passed an EDIT key, fill the fields and the placements.
		if(getEdit() > 0) {
			fillFields(getEdit());
			fillPlacements((ListView) getActivity().findViewById(android.R.id.list));
		}
		
		// If this is a general note, hide the call back and placement fields.
		if(rvNoteBox.isChecked()) {
			rvStudyBox.setVisibility(View.INVISIBLE);
			rvAddTV.setText(R.string.rvadd_addnote_header);
			rvAddPlacmentGroup.setVisibility(View.GONE);
		}

		// Button click event listeners.
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Write all the data to the DB.
				writeDB();
				
				// Notify the user via a toast that the record was saved.
				Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.rvadd_recordsaved_toast, Toast.LENGTH_SHORT);
				toast.show();
				
				// Close the activity.
				exit();
			}

		});
		
		rvAddPlacement.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Initialize variables.
				long rvid;
				
				DatePicker dt = (DatePicker) getActivity().findViewById(R.id.rvDateSelect);
				// The same midnight timestamp writeDB stores, passed so the placement form can use
				// the visit date.
				Calendar c = new GregorianCalendar(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
				// Intent that generates a new tabbar with form for adding placements.
				Intent placementIntent = new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "placementform");
				// Attach the rvid of our newly created call or edited rvid to the intent.
				placementIntent.putExtra("com.pelronix.servicetime.record", String.valueOf(getRecord()));
				if(getEdit() == 0) {
					rvid = (int) writeDB();
					placementIntent.putExtra("com.pelronix.servicetime.rvdate", c.getTimeInMillis());
					placementIntent.putExtra("com.pelronix.servicetime.rvid", (int) rvid);
					// Save this new info we just got of the rvid to our intent so we can further user the EDIT tag of passedExtra.
					myIntent.putExtra("com.pelronix.servicetime.extra", myIntent.getStringExtra("com.pelronix.servicetime.extra") + " EDIT=" + String.valueOf(rvid));
				} else {
					// Saved first, so the edits are what onStart loads again on the way back
					writeDB();
					placementIntent.putExtra("com.pelronix.servicetime.rvdate", c.getTimeInMillis());
					placementIntent.putExtra("com.pelronix.servicetime.rvid", getEdit());
				}
				//Start the activity.
				startActivity(placementIntent);
			}
		});

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbc.close();
		pdbc.close();
		if (plcCursor != null) plcCursor.close();
	}

	@Override
	public void onResume() {
		// Placements may have been added in the placement activity, so the list is requeried each
		// time this fragment comes back.
		super.onResume();
		// Reload the placements list.
		fillPlacements((ListView) getActivity().findViewById(android.R.id.list));
	}
	// Method that calls finish on the activity.
	private void exit() {
		// Close this activity and return to parent.
		getActivity().finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Handle item selection.
	    switch (item.getItemId()) {
	    	case R.id.nav_cfAddrv:
	    		return true;
	    	case R.id.nav_cfChangecalldate:
	    		return true;
	    	// The home button saves and closes just like the add button, so leaving this way never
	    	// discards edits.
	    	case android.R.id.home:
				writeDB();
				Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.rvadd_recordsaved_toast, Toast.LENGTH_SHORT);
				toast.show();
				exit();
				return true;
			default:
	    		return false;
	    }	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Attach menu items to context menu.
		menu.add(R.string.rvadd_delete_menu);
		menu.add(R.string.rvadd_back_menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Declare variables.
		AdapterView.AdapterContextMenuInfo info;
		
		// Check to see if the user selected DELETE
		if(item.toString().equalsIgnoreCase(getText(R.string.rvadd_delete_menu).toString())) {
			// Get the cursor position of the item we need to delete.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Set the cursor to point to the correct placement record; the list has no header.
			plcCursor.moveToPosition(info.position);
			// Now delete the placement record with that rvid.
			pdbc.delete("placements", Integer.parseInt(plcCursor.getString(0)));
			// Reload the placements list view.
			fillPlacements((ListView) getActivity().findViewById(android.R.id.list));
		}
		return true;
	}

	//############# Private methods. #################
	
	// Fill out the fields from a passed EDIT=x key.
	private void fillFields(int keyval) {
		// Initialize variables.
		Cursor c;
		
		// GUI objects.
		DatePicker dt;
		CheckBox rvStudyBox;
		CheckBox rvNoteBox;
		EditText rvNotes;
		
		// Assign the objects to the GUI objects.
		dt = (DatePicker) getActivity().findViewById(R.id.rvDateSelect);
		rvStudyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		rvNoteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		rvNotes = (EditText) getActivity().findViewById(R.id.rvNotes);
	
		// Run a query to get the record specified by the key.
		c = dbc.queryDb("returnvisits", "SELECT * FROM returnvisits WHERE _id=" + String.valueOf(keyval));
		
		// Check and load rv from database if one exists.
		if(!c.isNull(0)) {
			// Check a study or note check box, if appropriate.
			if(c.getString(2).toUpperCase().contains("TRUE")) {
				rvStudyBox.setChecked(true);
			}
			// A row can carry only one flag because writeDB writes a single value. Both tests are
			// kept independent anyway.
			if(c.getString(2).toUpperCase().contains("NOTE")) {
				rvNoteBox.setChecked(true);
			}
		
			// Load the rv notes from the table.
			rvNotes.setText(c.getString(3));
			
			// Initialize a calendar item with the date from the datecode column.
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(c.getLong(4));
			
			// Load the rv date into the date picker.
			dt.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}

		c.close();
	}
	
	// Commit the changes to the DB.  Return the rvid of the successfully added record.
	private long writeDB() {

		// Initialize variables.
		long retId;
		String study = "False";
		String body;

		//Reset the passed record in case we went to the placement activity during this.
		passedRecord = getRecord();
				
		DatePicker dt = (DatePicker) getActivity().findViewById(R.id.rvDateSelect);
		CheckBox rvStudyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		CheckBox rvNoteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		EditText te = (EditText) getActivity().findViewById(R.id.rvNotes);
		
		// This is local midnight of the picked day. DatePicker months are zero-based, the same as
		// Calendar, so no offset is needed.
		GregorianCalendar gc = new GregorianCalendar(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
		
		if(rvStudyBox.isChecked()) {
			study = "True";
		}
		else if (rvNoteBox.isChecked()) {
			study = "NOTE";
		}
		// Now write the data in the call back fields to the DB.
		int month = dt.getMonth();
		body = te.getText().toString();
		if(getEdit() < 1) {
			String[] values = new String[5];
			values[0] = null;
			values[1] = String.valueOf(passedRecord);
			values[2] = study;
			values[3] = body;
			values[4] = String.valueOf(gc.getTimeInMillis());
			retId = dbc.insert("returnvisits", values);
		} else {
			String[] values = new String[5];
			values[0] = null;
			values[1] = String.valueOf(passedRecord);
			values[2] = study;
			values[3] = body;
			values[4] = String.valueOf(gc.getTimeInMillis());
			dbc.modify("returnvisits", getEdit(), values);
			// Make sure to correctly note the datecode row for the placement that corresponds to this rv.
			pdbc.generic_exec("placements", "UPDATE placements SET placedate=" + String.valueOf(gc.getTimeInMillis()) + " WHERE rvid=" + String.valueOf(getEdit()));
            // Only the insert branch reports a row id; callers get -1 after an edit.
            retId = -1;
		}
		
		return retId;
	}
	

	
	// Load the study name.
	private String loadName(int key) {
		// Create local variables
		String name;
		DBControl tdbc = new DBControl(getActivity());
		tdbc.open("calls");
		Cursor c = null;
		
		// Retrieve the study name.
		try
		{
			c = tdbc.queryDb("calls", "SELECT * FROM calls WHERE _id=" + String.valueOf(key));
			name = c.getString(1);
		} catch (Exception e) 
		{
			System.out.println(e.getMessage());
			// If the calls lookup fails, a placeholder name is shown instead of aborting the
			// screen.
			name = getString(R.string.rvlist_noname_text);
		}
		tdbc.close();
		if (c != null) c.close();
		return name;
	}
	// Retrieve the record passed as an intent.
	private int getRecord() {
		//Get passed intents from stringExtras.
		myIntent = getActivity().getIntent();
		if(myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
			passedRecord = Integer.parseInt(myIntent.getStringExtra("com.pelronix.servicetime.record"));
		}
		return passedRecord;
	}
	// Retrieve the EDIT key number. Return 0 if none.
	private int getEdit() {
		//Get passed intents from stringExtras.
		myIntent = getActivity().getIntent();
		if(myIntent.getStringExtra("com.pelronix.servicetime.extra") != null) {
			//Extract the key value defined in "EDIT=#"
			String passedExtra = myIntent.getStringExtra("com.pelronix.servicetime.extra") + " ";
			if(passedExtra.contains("EDIT=")) {
				int start = passedExtra.indexOf("EDIT=");
				int end = passedExtra.indexOf(" ", start + 6);
				// A space is appended to the extra so the last key still has a terminator. For
				// "EDIT=12" the string becomes "EDIT=12 ": start is 0, end is indexOf(" ", 6) = 7,
				// and the result is substring(5, 7) = "12". Searching from start + 6 assumes at
				// least one digit. EDIT= is tested before NOTE=TRUE, so "NOTE=TRUE EDIT=5" yields
				// 5.
				return Integer.parseInt(passedExtra.substring(start + 5, end));
			} else if(passedExtra.contains("NOTE=TRUE")) {
				// This is a general note for this person.
				CheckBox rvNoteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
				rvNoteBox.setChecked(true);
				return 0;
			}
		}
		return 0;
	}
	// Fill the fields of the placements list.
	private void fillPlacements(ListView lv) {
		// Without an EDIT key, getEdit() is 0 and this lists placements whose rvid is '0'. The
		// cursor is kept in plcCursor, which the adapter and the delete handler index into; the
		// previous one is closed first.
		if (plcCursor != null) plcCursor.close();
		plcCursor = pdbc.queryDb("placements", "SELECT * FROM placements WHERE rvid='" + String.valueOf(getEdit()) + "' ORDER BY placedate DESC");
		lv.setAdapter(new IconicAdapterv2(getActivity()));
	}
	
	//############# Adapters ###################
	class IconicAdapterv2 extends SimpleCursorAdapter {
		Activity context;
		
		IconicAdapterv2(Activity context) {
			super(context, R.layout.calldetail, plcCursor, 
					new String[] {"publication", "publicationdate"},
					new int[] {R.id.detailLabel1, R.id.detailLabel2});
			this.context = context;
		}
		/**
		 * The list is backed by plcCursor and bound by column index. Column 2 is the label, 3 the
		 * second label, 4 the placement date in milliseconds and 5 the publication type code.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//Make the inflater.
			LayoutInflater inflater = context.getLayoutInflater();
			
			//Make our view inflated from our xml layout file.
			View item = inflater.inflate(R.layout.calldetail, null);

			//Set the layout to display a single item from the cursor.
			ImageView pubIcon=(ImageView)item.findViewById(R.id.pubIcon);
			TextView detailLabel1=(TextView)item.findViewById(R.id.detailLabel1);
			TextView detailLabel2=(TextView)item.findViewById(R.id.detailLabel2);
			TextView detailPubDate=(TextView)item.findViewById(R.id.detailPubDate);
			
			plcCursor.moveToPosition(position);
			
			// Get the publication type and add the appropriate icon.
			String pubType = plcCursor.getString(5);
			String pubSelected = "";
			if(pubType != null) {
				// This keeps pubType up to the length of its trimmed form, so trailing spaces are
				// dropped: "Br  " becomes "Br". Any code not listed hides the icon.
				pubSelected = pubType.substring(0, pubType.trim().length());
			}
			pubIcon.setVisibility(View.VISIBLE);
			if(pubSelected.equals("M")) {
				pubIcon.setImageResource(R.drawable.mag_tiny);
			}
			else if(pubSelected.equals("B")) {
				pubIcon.setImageResource(R.drawable.book_tiny);
			}
			else if(pubSelected.equals("Br")) {
				pubIcon.setImageResource(R.drawable.broch_tiny);
			}
			else if(pubSelected.equals("T")) {
				pubIcon.setImageResource(R.drawable.tracts_tiny);
			}
			else if(pubSelected.equals("V")) {
				pubIcon.setImageResource(R.drawable.video_tiny);
			}
			else {
				pubIcon.setVisibility(View.INVISIBLE);
				pubIcon.setImageResource(R.drawable.bg);
			}
			
			detailLabel2.setText(plcCursor.getString(3));
			detailLabel1.setText(plcCursor.getString(2));
			
			// Format the pubdate into a more readable format.
	    	Calendar cal = new GregorianCalendar();
	    	cal.setTimeInMillis(plcCursor.getLong(4));
			// Formatted as abbreviated month, day without a leading zero, then four-digit year.
			detailPubDate.setText(String.format("%tb %te, %tY", cal, cal, cal));
			
			return (item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No menu items are added here.
	}	
}
