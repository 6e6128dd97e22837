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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;

public class RvListFrag extends ListFragment {
	
	DBControl dbc;
	// Declare global variables.
	Cursor c;
	Intent myIntent;
	// passedRecord is an integer to store the "real" person id in the database.
	int passedRecord = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rvviewmain, container, false);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retrieve the passed id from 'myIntent'.
		passedRecord = getRecord();
		
		dbc = new DBControl(getActivity());
		dbc.open("returnvisits");
		refreshList(passedRecord);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Now modify the XML elements with the data passed to this activity.
		TextView rvListName = (TextView) getActivity().findViewById(R.id.rvListName);
		rvListName.setText(loadName(passedRecord));
		
		// Final Buttons.
		ImageButton rvAddButton = (ImageButton) getActivity().findViewById(R.id.RvEntryAddB);
		Button rvAddNoteButton = (Button) getActivity().findViewById(R.id.rvAddNoteButton);
		ImageButton rvExit = (ImageButton) getActivity().findViewById(R.id.rvMainExit);

		// Sets event listeners to the buttons.
		registerForContextMenu(getListView());
		rvAddButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				addEntry("");
			} 
		});
		
		// Button for adding a note.
		rvAddNoteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				addEntry("NOTE=TRUE");
			}
		});
		
		//  Button for ending this activity.
		rvExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Update the contacted field.
				updateLastActivity(getRecord());
				// Close this activity and return to parent.
				rvQuit();
			}
		});
	}
		
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Open the selected rv for editing.
		c.moveToPosition(position);
		// Column 1 is the person's refid and column 0 is the visit _id. RvAddFragv2 reads these as
		// the record extra and the EDIT=<id> key.
		startActivity(new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "rvadd")
				.putExtra("com.pelronix.servicetime.record", c.getString(1))
				.putExtra("com.pelronix.servicetime.extra", "EDIT=" + c.getString(0)));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the person's last activity stays current however this screen is
		// left. The exit button calls it directly as well.
		updateLastActivity(getRecord());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbc.close();
	}

	/** Opens the form for a new visit, or a new note with extra "NOTE=TRUE". */
	private void addEntry(String extra) {
		startActivity(new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class)
		.putExtra("com.pelronix.servicetime.record", String.valueOf(getRecord()))
		.putExtra("com.pelronix.servicetime.extra", extra)
		.putExtra("com.pelronix.servicetime.notab", "rvadd"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items from another fragment in the same activity do not
		// pile up with this one's.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_rvlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
	    switch (item.getItemId()) {
	    	case R.id.nav_addrv:
	    		addEntry("");
	    		return true;
	    	case R.id.nav_addnote:
	    		addEntry("NOTE=TRUE");
	    		return true;
	    	case android.R.id.home:
	    		getActivity().finish();
	    		return true;
			default:
	    		return false;
	    }	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Attach menu items to context menu.
		
		menu.add(R.string.rvlist_edit_menu);
		menu.add(R.string.rvlist_delete_menu);
		menu.add(R.string.rvlist_back_menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Declare variables.
		AdapterView.AdapterContextMenuInfo info;
		
		// Check to see if the user selected DELETE
		if(item.toString().equalsIgnoreCase(getText(R.string.rvlist_delete_menu).toString())) {
			// Get the cursor position of the item we need to delete.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Set the cursor to point to the correct record.
			c.moveToPosition(info.position);
			// First delete the corresponding placement, if it exists.
			DBControl dbc2 = new DBControl(getActivity().getBaseContext());
			dbc2.open("placements");
			// Placements for this visit are removed before the visit itself, keyed by the visit's
			// _id (column 0).
			dbc2.generic_exec("placements", "DELETE FROM placements WHERE rvid=" + Integer.parseInt(c.getString(0)));
			dbc2.close();
			// Now delete the actual rv.
			dbc.delete("returnvisits", Integer.parseInt(c.getString(0)));
			// Reload the main list view.
			refreshList(passedRecord);
		}
		
		// Check to see if the user selected EDIT.
		else if(item.toString().equalsIgnoreCase(getText(R.string.rvlist_edit_menu).toString())) {
			// Get the cursor position of the item we need to edit.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Set the cursor to point to the correct rv record.
			c.moveToPosition(info.position);
			// Make a new intent and pass it an EDIT key.
			startActivity(new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class)
							.putExtra("com.pelronix.servicetime.record", c.getString(1))
							.putExtra("com.pelronix.servicetime.extra","EDIT=" + c.getString(0))
							.putExtra("com.pelronix.servicetime.notab", "rvadd"));
		}
		
		return true;
	}
	
	//############# Private methods. #################
	
	// Load a new cursor into the list view.
	private void refreshList(int pid) {
		// Newest visits come first. The cursor is shared with the adapter and the click and
		// context handlers, which position it by list index.
		c = dbc.queryDb("returnvisits", "SELECT * FROM returnvisits WHERE refid=" + String.valueOf(pid) + " ORDER BY datecode DESC");
		// The activity manages this cursor's lifecycle, so it is not closed here when the list is
		// replaced.
		getActivity().startManagingCursor(c);
		setListAdapter(new IconicAdapter(getActivity()));
	}
	
	// Do this when this activity is ready to finish.
	private void rvQuit() {
		// Close the activity.
		getActivity().finish();
	}
	
	// Load the study name.
	public String loadName(int key) {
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
			// If the calls lookup fails, a placeholder name is shown instead.
			name = getString(R.string.rvlist_noname_text);
		}
		tdbc.close();
		if (c != null) c.close();
		return name;
	}
	
	public int getRecord() {
		//Get passed intents from stringExtras.
		myIntent = getActivity().getIntent();
		if(myIntent.getStringExtra("com.pelronix.servicetime.record") != null) {
			// If the record extra is missing, the previous value is kept, which starts at 0.
			passedRecord = Integer.parseInt(myIntent.getStringExtra("com.pelronix.servicetime.record"));
		}
		return passedRecord;
	}
	// A local method to format millisecond date into a readable format.
	public String milli2date(long milliDate) {
		// Create a full date string candidate from millisecond date.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(milliDate);
		Formatter date = new Formatter();
		date.format("%tB", cal);
		// Builds the full month name, the day without padding, a comma, then the year.
		String checkString = date.toString() + " " + String.valueOf(cal.get(Calendar.DATE)) + ", " + 
				String.valueOf(cal.get(Calendar.YEAR));
		return checkString;
	}
	
	//Retrieve the most recent rv date from the rv table, updating the lastactivitydate field.
	private void updateLastActivity(int recordId) {
		// Column 4 of returnvisits (datecode) is a millisecond timestamp. The newest one becomes
		// the person's last activity. With no visits the literal SQL NULL is written, which clears
		// the field.
		Cursor c2 = dbc.queryDb("returnvisits","SELECT datecode FROM returnvisits WHERE refid=" + String.valueOf(recordId) + " ORDER BY datecode DESC LIMIT 1");
		String lastContact;
		if(c2.getCount() == 0) {
			lastContact ="NULL";
		} else {
			lastContact = String.valueOf(c2.getLong(0));
		}
		
		//Open the DB to write the changes.
		DBControl dbc3 = new DBControl(getActivity());
		dbc3.open("calls");
		
		// Run the generic SQL statement.
		try {
			dbc3.generic_exec("calls", "UPDATE calls SET lastactivitydate=" + lastContact + " WHERE _id=" + String.valueOf(recordId));
		} catch (Exception e) 
		{
			System.out.println(e.getMessage());
		}
		dbc3.close();
		c2.close();

	}

    //####################### Class adapter for the list.
    class IconicAdapter extends SimpleCursorAdapter {
    	Activity context;
    	
    	IconicAdapter(Activity context) {
    		super(context, R.layout.rvviewlist, c, 
    				new String[] {"datecode", "notes"},
    				new int[] {R.id.rvdatelist, R.id.rvnoteslist});
    		this.context = context;
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		//Make the inflater.
    		LayoutInflater inflater = context.getLayoutInflater();
    		
    		//Make our view inflated from our xml layout file.
    		View item = inflater.inflate(R.layout.rvviewlist, null);

    		//Set the layout to display a single item from the cursor.
    		TextView rvdatelist = (TextView) item.findViewById(R.id.rvdatelist);
    		TextView rvnoteslist = (TextView) item.findViewById(R.id.rvnoteslist);
    		ImageView rvbookicon = (ImageView) item.findViewById(R.id.rvbookicon);
    		
    		c.moveToPosition(position);
    		//Format the date for display.
    		rvdatelist.setText(milli2date(c.getLong(4)));
    		// Column 3 holds the visit notes, trimmed for display.
    		rvnoteslist.setText(c.getString(3).trim());
    		// Set the icon to either an open book or a pencil and paper.
    		if(c.getString(2).trim().toUpperCase().contains("TRUE")) {
        		rvbookicon.setImageResource(R.drawable.openbook);
    		} 
    		else if(c.getString(2).trim().toUpperCase().contains("NOTE")) {
        		rvbookicon.setImageResource(R.drawable.pencilpaper);
    		}
    		return (item);
    	}
    }
}
