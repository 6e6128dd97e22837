/*
 * Lists placement rows whose refid is '-1', newest placedate first, each with a publication-type
 * icon, two text fields, a date and a quantity. onCreate opens a DBControl on "placements" and
 * keeps it until onDestroy. getPlacementData runs the query on create, on resume and after each
 * delete. Each run replaces the shared plcCursor and builds a new adapter on it, and the adapter
 * reads that cursor by column index. A long press offers delete by the row's id, and the action
 * bar's add item starts ServiceTimeNoTab.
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
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MiscPlacementsFrag extends ListFragment {

	/**
	 * Opened in onCreate and closed in onDestroy; every list query goes through it.
	 */
	DBControl dbc;
	/**
	 * Current result set for the list; the adapter's getView and the delete handler both move it
	 * to a row position before reading columns.
	 */
	Cursor plcCursor;

	public MiscPlacementsFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.miscplacementslistmain, container, false);
	    return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called.
		setHasOptionsMenu(true);
		dbc = new DBControl(getActivity().getBaseContext());
		dbc.open("placements");
		getPlacementData();
	}

	@Override 
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
	   	// Makes a long press on a row call onCreateContextMenu below.
	   	registerForContextMenu(getListView());
	 }

	@Override
	public void onDestroy() {
		dbc.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here brings in rows added while the form activity was in front; on first
		// display this repeats the query made in onCreate.
		getPlacementData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added elsewhere, so only this fragment's menu shows.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_miscplacements, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				quit();
				return true;
			case R.id.nav_addmp:
				// Opens ServiceTimeNoTab with the extra value "placementform"; new rows appear on
				// return through onResume.
				startActivity(new Intent(getActivity().getBaseContext(), ServiceTimeNoTab.class)
						.putExtra("com.pelronix.servicetime.notab", "placementform"));
				return true;
			default:
				// Returning false leaves unknown items to other handlers.
				return false;
		}
	}

	/**
	 * Items get only a title, so onContextItemSelected tells them apart by that text.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(R.string.miscplacements_delete_button);
		menu.add(R.string.miscplacements_back_button);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matched by displayed title, ignoring case; the back entry matches nothing and the method
		// just returns true.
		if (item.toString().equalsIgnoreCase(getText(R.string.miscplacements_delete_button).toString())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Puts the cursor on the pressed row so column 0 gives its id.
			plcCursor.moveToPosition(info.position);
			DBControl dbc = new DBControl(getActivity().getBaseContext());
			dbc.open("placements");
			// The id is read as text and parsed, so a non-numeric value would throw
			// NumberFormatException.
			dbc.delete("placements", Integer.parseInt(plcCursor.getString(0)));
			dbc.close();
			getPlacementData();
		}
		return true;
	}

	private void quit() {
		getActivity().finish();
	}

	private void getPlacementData() {
		// Only rows with refid '-1' are listed, newest placedate first.
		String strQ = "SELECT * FROM placements WHERE refid='-1' ORDER BY placedate DESC";
		// The cursor being replaced is let go, so only the listed one stays managed and open
		if (plcCursor != null) {
			getActivity().stopManagingCursor(plcCursor);
			plcCursor.close();
		}
		plcCursor = dbc.queryDb("placements", strQ);
		getActivity().startManagingCursor(plcCursor);
		// A new adapter is needed because the constructor captures plcCursor as it is now.
		setListAdapter(new IconicAdapter(getActivity()));
	}

	/**
	 * Maps publication and publicationdate to the two labels, but getView fills each row itself
	 * from column indexes.
	 */
	class IconicAdapter extends SimpleCursorAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.miscplacementslist, plcCursor, 
					new String[] {"publication", "publicationdate"}, 
					new int[] {R.id.mpDetailLabel1, R.id.mpDetailLabel2});

			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.miscplacementslist, null);
			
			ImageView pubicon = (ImageView) row.findViewById(R.id.mpPubIcon);
			TextView lbl1 = (TextView) row.findViewById(R.id.mpDetailLabel1);
			TextView lbl2 = (TextView) row.findViewById(R.id.mpDetailLabel2);
			TextView lblDate = (TextView) row.findViewById(R.id.mpDetailPubDate);
			TextView lblQty = (TextView) row.findViewById(R.id.mpQtyLabel);
			String ptype = "";
			
			plcCursor.moveToPosition(position);
		    // Column 5 holds the publication type code.
		    ptype = plcCursor.getString(5);
		    if( ptype != null ) {
		    	// Cutting to the trimmed length drops trailing spaces: "Br " has length 3, trims
		    	// to 2, and becomes "Br".
		    	ptype = ptype.substring(0, ptype.trim().length());
		    } else {
		    	ptype = "";
		    }
		    
			pubicon.setVisibility(View.VISIBLE);
			// A type outside these five codes, or an empty one, hides the icon.
			if (ptype.equals("M")) {
				pubicon.setImageResource(R.drawable.mag_tiny);
			} else if (ptype.equals("B")) {
				pubicon.setImageResource(R.drawable.book_tiny);
			} else if (ptype.equals("Br")) {
				pubicon.setImageResource(R.drawable.broch_tiny);
			} else if (ptype.equals("T")) {
				pubicon.setImageResource(R.drawable.tracts_tiny);
			} else if (ptype.equals("V")) {
				pubicon.setImageResource(R.drawable.video_tiny);
			} else {
				pubicon.setVisibility(View.INVISIBLE);
				pubicon.setImageResource(R.drawable.bg);
			}
				
			// Columns 3 and 2 fill the two detail labels; column 4 is a time in milliseconds and
			// column 6 the quantity.
			lbl2.setText(plcCursor.getString(3));
			lbl1.setText(plcCursor.getString(2));
			Calendar mydt = new GregorianCalendar();
			mydt.setTimeInMillis(plcCursor.getLong(4));
			// Each %t conversion consumes one argument, hence mydt three times: short month name,
			// day without padding, four-digit year.
			lblDate.setText(String.format("%tb %te, %tY", mydt, mydt, mydt));
			lblQty.setText("Qty : " + plcCursor.getString(6));
			
		    return(row);
		}
	}

}
