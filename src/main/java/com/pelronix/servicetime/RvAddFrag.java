/*
 * Form for adding or editing one dated entry in the returnvisits table (a flag string, notes and a
 * date) under the calls record whose id comes in the "record" intent extra. Beneath the form is a
 * list of placements linked to that entry. The form is a list header, and the list body is a
 * cursor over placements whose rvid equals the edit id parsed from the "EDIT=n" token of the
 * "extra" string. Two DBControl handles opened in onCreate stay open until onDestroy and serve
 * writeDB, fillFields and fillPlacements. Adding a placement saves the entry first; for a new
 * entry it also writes EDIT=id into the activity's intent, so later saves and reloads treat the
 * entry as an edit.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.GregorianCalendar;

public class RvAddFrag extends ListFragment {

	/**
	 * The activity's intent, refreshed by getRecord and getEdit; the add-placement handler appends
	 * an EDIT token to it.
	 */
	Intent myIntent;
	Activity listActivity;
	/**
	 * Handle on the returnvisits table; opened in onCreate and closed in onDestroy.
	 */
	DBControl dbc;
	/**
	 * Handle on the placements table, with the same lifetime as dbc.
	 */
	DBControl pdbc;
	/**
	 * Id of the parent calls row. It keeps its previous value, initially 0, when the intent has no
	 * record extra.
	 */
	int passedRecord;
	/**
	 * Cursor owned by this fragment. fillPlacements closes and replaces it, the adapter and the
	 * delete handler read from it, and onDestroy closes it.
	 */
	Cursor plcCursor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.rvaddlist, container, false);
		return myView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passedRecord = getRecord();
		dbc = new DBControl(getActivity());
		dbc.open("returnvisits");
		pdbc = new DBControl(getActivity());
		pdbc.open("placements");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The header is added here, before fillPlacements sets the adapter in onStart or onResume;
		// older platform versions reject a header added after the adapter.
		setHasOptionsMenu(true);
		LinearLayout linearView = new LinearLayout(getActivity());
		View.inflate(getActivity(), R.layout.rvaddmain, linearView);
		getListView().addHeaderView(linearView);
		// Long-pressing a row now reaches onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	/**
	 * Runs every time the fragment becomes visible, including the return from the placement form,
	 * so the name and the stored fields are reloaded then and the listeners are set again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		ImageButton okButton = (ImageButton) getActivity().findViewById(R.id.rvAddButton);
		TextView partnerName = (TextView) getActivity().findViewById(R.id.rvName);
		CheckBox studyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		CheckBox noteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		TextView addRvLabel = (TextView) getActivity().findViewById(R.id.rvheader2);
		Button addPlacementButton = (Button) getActivity().findViewById(R.id.rvAddPlacement);
		LinearLayout addPlacementGroup = (LinearLayout) getActivity().findViewById(R.id.rvAddPlacmentGroup);
		
		partnerName.setText(loadName(passedRecord));
		
		getActivity().findViewById(R.id.rvNotes).requestFocus();
		
		// getEdit returns 0 unless the extra holds EDIT=n. When there is no EDIT token and the
		// extra holds NOTE=TRUE, getEdit also ticks the note box.
		if (getEdit() > 0) {			// Editing an existing rv.
			fillFields(getEdit());		// Insert date/notes/study 
			fillPlacements();			// Fill in any placements
		}
		
		// Note mode, set either by a stored "NOTE" flag or by NOTE=TRUE, hides the study box and
		// the placement controls and relabels the header.
		if (noteBox.isChecked()) {
			studyBox.setVisibility(View.INVISIBLE);
			addRvLabel.setText(R.string.rvadd_addnote_header);
			addPlacementGroup.setVisibility(View.GONE);
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeDB();
				Toast.makeText(getActivity().getBaseContext(), R.string.rvadd_recordsaved_toast, Toast.LENGTH_SHORT).show();
				exit();
			}
		});
		
		addPlacementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Get selected date and convert to GregorianCalendar
				DatePicker rvDate = (DatePicker) getActivity().findViewById(R.id.rvDateSelect); 	// Layout object for date
				// DatePicker months are zero-based, like GregorianCalendar's, so they pass
				// straight through; the time of day is midnight.
				GregorianCalendar pulledDate = new GregorianCalendar(rvDate.getYear(), 
						rvDate.getMonth(), rvDate.getDayOfMonth());
				
				Intent addPlacementIntent = new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "placementform");
				addPlacementIntent.putExtra("com.pelronix.servicetime.record", String.valueOf(getRecord()));					// Add record to call up field
				int rvID = 0;
				if (getEdit() == 0) {
					// New rv: save it first so placements can reference it
					rvID = (int) writeDB();
					addPlacementIntent.putExtra("com.pelronix.servicetime.rvdate", pulledDate.getTimeInMillis());	// Add rv date to be used in query if editing
					addPlacementIntent.putExtra("com.pelronix.servicetime.rvid", rvID);
					// Turns this screen into an edit of the new row, so a later save updates it
					// instead of inserting a duplicate, and fillPlacements lists its placements.
					// For example, "NOTE=TRUE" becomes "NOTE=TRUE EDIT=42". A missing extra
					// becomes "null EDIT=42", which getEdit still parses as 42.
					myIntent.putExtra("com.pelronix.servicetime.extra", myIntent.getStringExtra("com.pelronix.servicetime.extra") + " EDIT=" + String.valueOf(rvID));
				} else {
					// Saved first, so the edits are what onStart loads again on the way back
					writeDB();
					addPlacementIntent.putExtra("com.pelronix.servicetime.rvdate", pulledDate.getTimeInMillis());	// Add rv date to be used in query if editing
					addPlacementIntent.putExtra("com.pelronix.servicetime.rvid", getEdit());
				}
				startActivity(addPlacementIntent);
			}
		});
		
	}
	
	/**
	 * Releases the two handles from onCreate and the last cursor from fillPlacements.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbc.close();
		pdbc.close();
		if (plcCursor != null) plcCursor.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list on every return, so placements added in the placement form appear.
		// When editing, onStart has just built it once already.
		fillPlacements();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no items; the home button still reaches onOptionsItemSelected.
		return;
	}
	
	private void exit() {
		getActivity().finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home saves and leaves like the OK button. The two nav items are consumed but do
			// nothing.
			case android.R.id.home:
				writeDB();
				Toast.makeText(getActivity().getBaseContext(), R.string.rvadd_recordsaved_toast, Toast.LENGTH_SHORT).show();
				exit();
				return true;
			case R.id.nav_cfAddrv:
				return true;
			case R.id.nav_cfChangecalldate:
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
		// Items have no ids; onContextItemSelected matches them by title text. The form header,
		// position 0, holds no placement.
		if (((AdapterView.AdapterContextMenuInfo) menuinfo).position == 0) return;
		menu.add(R.string.rvadd_delete_menu);
		menu.add(R.string.rvadd_back_menu);
	}
	
	/**
	 * The clicked item is matched by its title text. The list position is one ahead of the cursor
	 * because of the header, so position 3 reads cursor row 2. Column 0 of that row is the
	 * placement id passed to delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.toString().equalsIgnoreCase(getText(R.string.rvadd_delete_menu).toString())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Position is offset by the list header
			plcCursor.moveToPosition(info.position - 1);
			pdbc.delete("placements", Integer.parseInt(plcCursor.getString(0)));
			fillPlacements();
		}
		return true;
	}
	
	/**
	 * Loads one returnvisits row: column 2 is the flag string, 3 the notes and 4 the date in
	 * milliseconds. The flag is compared in upper case, so "True" ticks the study box, "NOTE"
	 * ticks the note box and "False" ticks neither. Boxes are only set, never cleared.
	 */
	private void fillFields(int record) {
		// Layout object
		DatePicker rvDate = (DatePicker) getActivity().findViewById(R.id.rvDateSelect); 	// Layout object for date
		CheckBox studyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		CheckBox noteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		EditText rvNotes = (EditText) getActivity().findViewById(R.id.rvNotes);
		Cursor portCursor = dbc.queryDb("returnvisits", "SELECT * FROM returnvisits WHERE _id=" + String.valueOf(record));
		if (!portCursor.isNull(0)) {
			if (portCursor.getString(2).toUpperCase().contains("TRUE")) {
				studyBox.setChecked(true);
			}
			if (portCursor.getString(2).toUpperCase().contains("NOTE")) {
				noteBox.setChecked(true);
			}
			rvNotes.setText(portCursor.getString(3));
			GregorianCalendar temp_date = new GregorianCalendar();
			temp_date.setTimeInMillis(portCursor.getLong(4));
			rvDate.updateDate(temp_date.get(GregorianCalendar.YEAR), temp_date.get(GregorianCalendar.MONTH), 
					temp_date.get(GregorianCalendar.DAY_OF_MONTH));							// Set date
		}
		portCursor.close();
	}
	
	/**
	 * Returns the new row id after an insert and -1 after an update. Columns are written in the
	 * order: id (null), parent record, flag, notes, date in milliseconds. A checked study box wins
	 * over a checked note box, saving "True".
	 */
	private long writeDB() {
		long dbResult = -1;
		passedRecord = getRecord();					// Call up record passed
		String saveStudyString = "False";						// Studied string default to false
		DatePicker rvDate = (DatePicker) getActivity().findViewById(R.id.rvDateSelect); 	// Layout object for date
		CheckBox rvStudyBox = (CheckBox) getActivity().findViewById(R.id.rvStudyBox);
		CheckBox rvNoteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
		EditText rvNotes = (EditText) getActivity().findViewById(R.id.rvNotes);
		
		// Convert the selected date range into a GregorianCalendar
		GregorianCalendar pulledDate = new GregorianCalendar(rvDate.getYear(), 
				rvDate.getMonth(), rvDate.getDayOfMonth());
		
		if (rvStudyBox.isChecked()) {
			saveStudyString = "True";
		} else if (rvNoteBox.isChecked()) {
			saveStudyString = "NOTE";
		}
		rvDate.getMonth();
		
		if (getEdit() < 1) {
			// Not a record to edit, add to db
			dbResult = dbc.insert("returnvisits", new String[] {null, String.valueOf(passedRecord), 
				saveStudyString, rvNotes.getText().toString(), String.valueOf(pulledDate.getTimeInMillis())} );
		} else {
			// This is a record to edit, let's do so
			dbc.modify("returnvisits", getEdit(), new String[] {null, String.valueOf(passedRecord), 
					saveStudyString, rvNotes.getText().toString(), String.valueOf(pulledDate.getTimeInMillis())} );
			
			// Update placement records, if any
			pdbc.generic_exec("placements", "UPDATE placements SET placedate=" + pulledDate.getTimeInMillis() + " WHERE rvid=" + String.valueOf(getEdit()));
		}
		return dbResult;
	}
	
	/**
	 * Returns column 1 of the calls row with this id. Any exception while querying or reading
	 * falls back to the "no name" string. Opens and closes its own handle.
	 */
	private String loadName(int recordID) {
		String name = "";
		DBControl dbc = new DBControl(getActivity());
		dbc.open("calls");
		Cursor portCursor = null;
		
		try {
			portCursor = dbc.queryDb("calls", "SELECT * FROM calls WHERE _id=" + String.valueOf(recordID));
			name = portCursor.getString(1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			name = getString(R.string.rvlist_noname_text);
		}
		dbc.close();
		if (portCursor != null) portCursor.close();
		return name;
	}
	
	/**
	 * Reads the record extra as an int. Without the extra it returns the previous passedRecord; a
	 * non-numeric value throws NumberFormatException.
	 */
	private int getRecord() {
		int result = 0;
		myIntent = getActivity().getIntent();
		if (myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
			passedRecord = Integer.parseInt(myIntent.getStringExtra("com.pelronix.servicetime.record"));
		}
		result = passedRecord;
		return result;
	}
	
	/**
	 * Parses the number after "EDIT=" up to the next space. The appended space gives a stopping
	 * point when the token is last: from "NOTE=TRUE EDIT=15" it cuts "15". The search for the
	 * space starts one character past the first digit.
	 */
	private int getEdit() {
		int result = 0;
		myIntent = getActivity().getIntent();
		if (myIntent.getStringExtra("com.pelronix.servicetime.extra") != null) {
			String valueHolder = myIntent.getStringExtra("com.pelronix.servicetime.extra") + " ";
			String editRecord;
			if (valueHolder.contains("EDIT=")) {
				editRecord = valueHolder.substring(valueHolder.indexOf("EDIT=") + 5, valueHolder.indexOf(" ", valueHolder.indexOf("EDIT=") + 6));
				result = Integer.parseInt(editRecord);
			} else if (valueHolder.contains("NOTE=TRUE")) {
				CheckBox noteBox = (CheckBox) getActivity().findViewById(R.id.rvNoteBox);
				noteBox.setChecked(true);
			}
		}
		return result;
	}
	
	private void fillPlacements() {
		// Create placement list; the list's previous cursor is closed first
		if (plcCursor != null) plcCursor.close();
		// rvid is compared as quoted text, and the newest placement date comes first. With no edit
		// id, rows with rvid 0 are listed.
		plcCursor = pdbc.queryDb("placements", "SELECT * FROM placements WHERE rvid='" + String.valueOf(getEdit()) + "' ORDER BY placedate DESC");
		IconicAdapter loadPlacements = new IconicAdapter(getActivity());
		setListAdapter(loadPlacements);
	}
	
	/**
	 * The column-to-view mapping given to super is not what draws the rows. getView inflates a
	 * fresh row for every position, ignores convertView, and reads plcCursor directly.
	 */
	class IconicAdapter extends SimpleCursorAdapter {
		
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.calldetail, plcCursor,
					new String[] {"publication", "publicationdate"},
					new int[] {R.id.detailLabel1, R.id.detailLabel2});
			this.context = context;
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.calldetail, null);
			ImageView image = (ImageView) row.findViewById(R.id.pubIcon);
			TextView detailLabel1 = (TextView) row.findViewById(R.id.detailLabel1);
			TextView detailLabel2 = (TextView) row.findViewById(R.id.detailLabel2);
			TextView detailPubDate = (TextView) row.findViewById(R.id.detailPubDate);
			
			plcCursor.moveToPosition(position);
			String substring = plcCursor.getString(5);
			if(substring != null) {
				// Keeps the first trim().length() characters, so a code stored as "Br " compares
				// as "Br".
				substring = substring.substring(0, substring.trim().length());
			} else {
				substring = "";
			}

			// Pick the icon for the publication type
			image.setVisibility(View.VISIBLE);
			// Codes M, B, Br, T and V each get an icon. Anything else, including a null code,
			// makes the icon INVISIBLE, which keeps its space so rows stay aligned.
			if(substring.equals("M")) {
				image.setImageResource(R.drawable.mag_tiny);
			} else if(substring.equals("B")) {
				image.setImageResource(R.drawable.book_tiny);
			} else if(substring.equals("Br")) {
				image.setImageResource(R.drawable.broch_tiny);
			} else if(substring.equals("T")) {
				image.setImageResource(R.drawable.tracts_tiny);
			} else if(substring.equals("V")) {
				image.setImageResource(R.drawable.video_tiny);
			} else {
				image.setVisibility(View.INVISIBLE);
				image.setImageResource(R.drawable.bg);
			}
			
			
			detailLabel2.setText(plcCursor.getString(3));
			detailLabel1.setText(plcCursor.getString(2));
			
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTimeInMillis(plcCursor.getLong(4));
			// Abbreviated month name, day without padding, then the full year, formatted in the
			// default locale.
			detailPubDate.setText(String.format("%tb %te, %tY", gcal, gcal, gcal));
			
			return row;
		}
		
	}
	
}
