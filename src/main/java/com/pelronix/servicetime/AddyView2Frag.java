/*
 * Lists the rows of the calls table in a ListFragment, in one of several sort orders, and routes
 * row clicks, context menu picks and action bar items to edit, return-visit, hide, delete, map and
 * navigation actions. The sort comes from the sortPref preference or from saved state;
 * fillCallData then turns the sort and the show-hidden filter into a SELECT and wraps the result
 * in InjectCursor. When the miscPlaceListShowPref preference is not false, InjectCursor shifts
 * every row down one place so row 0 becomes a placements entry; the click handlers treat position
 * 0 as that entry. IconicAdapter draws each row by reading the fragment's cursor field, not its
 * own cursor.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddyView2Frag extends ListFragment{
		
	DBControl dbc;
	Intent fillData;
	/**
	 * The raw query result. It is the cursor that gets closed, managed by the activity and
	 * requeried.
	 */
	Cursor realcursor;
	/**
	 * Wrapper over realcursor that every row lookup goes through, so list positions match what the
	 * adapter shows.
	 */
	InjectCursor cursor;
	/**
	 * Holds the ORDER BY text. It is also matched by substring to pick the sort label and to
	 * choose the fourth line of each row.
	 */
	String sortOrder = "";
	/**
	 * Row position kept for actions that finish later, such as dialog buttons and the map launch
	 * after a permission grant.
	 */
	int lastSelected = 0;
	MyCustomDialog myContainer;
	Context ctx = getActivity();
	/**
	 * Only bit 1 is read. When it is set, the query includes hidden calls.
	 */
	int filterBits = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.addresses, container, false);
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbc = new DBControl(getActivity());
		dbc.open("calls");

		// The field starts as the empty literal, so this branch runs when the fragment is first
		// created. Any sortPref value outside 0 to 5 leaves sortOrder empty.
		if (sortOrder == ""){
			SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
			int sort = sharedPref.getInt("sortPref", 1);
			
				switch(sort){
					case 0:
						sortOrder = "streetname, address";
						break;
					case 1:
						sortOrder = "datecode DESC";
						break;
					case 2:
						sortOrder = "name";
						break;
					case 3:
						sortOrder = "city";
						break;
					case 4:
						sortOrder = "territorynum";
						break;
					case 5:
						sortOrder = "lastactivitydate ASC";
				}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Closes the connection opened in onCreate. fillCallData and the dialog callbacks need it
		// open until this point.
		dbc.close();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		//checks for a list refresh call
		if (queryPrefs("addyViewRefresh") == "true"){
			// queryPrefs treats a missing addyViewRefresh key as true, so the first resume also
			// reloads. After the reload the flag is written back as false, so a later resume skips
			// the reload until some other code sets the flag again.
			fillCallData(false);
			
			//reset flag
			SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = sharedPref.edit();
			preferencesEditor.putBoolean("addyViewRefresh", false);
			preferencesEditor.commit();
		}
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onActivityCreated, so a rotation keeps a sort the user picked from the menu
		// instead of falling back to sortPref.
		savedInstanceState.putString("sortOrder", sortOrder);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        
		View view = getView();
		// Long presses on rows then reach onCreateContextMenu.
		registerForContextMenu(getListView());

		//get sort from previous use
		TextView sort = (TextView) view.findViewById(R.id.sortType);	
		
		//if orientation changes, pass back the last sort
		if((savedInstanceState != null) && (savedInstanceState.containsKey("sortOrder"))){
			sortOrder = savedInstanceState.getString("sortOrder");
		} 
			
		// Order matters here. "streetname, address" also contains "name", so the street check must
		// come before the name check or street order would show the name title.
		if (sortOrder.contains("streetname")){
			sort.setText(R.string.calllist_streetorder_title);
		}else if (sortOrder.contains("datecode")){
			sort.setText(R.string.calllist_dateorder_title);
		}else if (sortOrder.contains("name")){
			sort.setText(R.string.calllist_nameorder_title);
		}else if (sortOrder.contains("city")){
			sort.setText(R.string.calllist_cityorder_title);
		}else if (sortOrder.contains("territorynum")){
			sort.setText(R.string.calllist_territoryorder_title);
		}else if (sortOrder.contains("lastactivitydate")){
			sort.setText(R.string.calllist_activityorder_title);
		}
		
		// Passes false because no adapter exists yet. Later requery calls cast the current adapter
		// and need this one to be installed.
		fillCallData(false);
	}
	
	public void refreshContent() {
		// Passes true, which reuses the existing IconicAdapter and swaps in a fresh wrapper. It
		// must not run before onActivityCreated has installed the adapter.
		fillCallData(true);
	}
	
	public void insertCall(String name, String address, String streetname) {
		// Reloads the list in place like refreshContent.
		fillCallData(true);
	}

	/**
	 * For the two boolean keys it returns one of the literals "true" or "false". Callers compare
	 * the result with ==, so those branches must keep returning the literals. Other keys return
	 * the stored string or "none". Any exception, for example with no activity attached, yields
	 * "".
	 */
	public String queryPrefs(String setting){
			String retVal = "";
			
			try{
				SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
				// Keys are matched by identity, which works for the literal key strings callers
				// pass.
				if (setting == "miscPlaceListShowPref"){
					retVal = (sharedPref.getBoolean("miscPlaceListShowPref", true) == false) ? "false" : "true"; 
				}else if (setting == "addyViewRefresh"){
					retVal = (sharedPref.getBoolean("addyViewRefresh", true) == false) ? "false" : "true";
				}else{
					retVal = sharedPref.getString(setting, "none");				
				}                
				
			}catch(Exception e){
				System.out.println("=============Error retrieving preference - Addyview============");
			}
			
			return retVal;		
	}
	
	private void fillCallData(boolean requery) {

		//hidden calls are left out unless the show-hidden filter is on
		String sort = " ";
		// The default sort part is one space, so the pieces join as "... IS NULL) ORDER BY x". For
		// the territory sort the extra clause also drops calls with an empty territory number. For
		// example, with territory sort and filterBits 0 the query is "SELECT * FROM calls WHERE
		// (hflag <> 1 OR hflag IS NULL) AND territorynum != '' ORDER BY territorynum".
		if (sortOrder.contains("territorynum")){
			sort = " AND territorynum != '' ";
		}
		String query = "SELECT * FROM calls WHERE (hflag <> 1 OR hflag IS NULL)"  + sort + "ORDER BY " + sortOrder;
		if ((filterBits & 1) > 0){
			// With the show-hidden bit set, the hflag test is replaced by a name-not-null test, so
			// rows with hflag 1 are listed too.
			query = "SELECT * FROM calls WHERE name IS NOT NULL" + sort + "ORDER BY " + sortOrder;
		}
		
		// The cursor being replaced is let go, so only the listed one stays open
		if (realcursor != null) {
			getActivity().stopManagingCursor(realcursor);
			realcursor.close();
		}
		realcursor = dbc.queryDb("calls", query);
		
		// The wrapper reads miscPlaceListShowPref once here, so a change to that preference takes
		// effect on the next fillCallData.
		cursor = new InjectCursor(realcursor);
		
		getActivity().startManagingCursor(realcursor);
        
        if (realcursor == null){
        	System.out.println("The cursor is empty");
        }
        
		// A call with requery false installs a new adapter over the new wrapper; a requery hands
		// the wrapper to the adapter already shown.
		if (requery == false) {
	        setListAdapter(new IconicAdapter(getActivity(), cursor));
		} else {
			((IconicAdapter) getListAdapter()).changeCursor(cursor);
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    // Position 0 is the injected placements row only when the preference is on. Otherwise
	    // position 0 is a real call and gets the full menu.
	    if ((info.position == 0) && (queryPrefs("miscPlaceListShowPref") == "true")){
	    	//no context menu for the placements row
	    	getActivity().closeContextMenu();
		}else{
			menu.setHeaderTitle(R.string.calllist_calloptions_title);
			
			// The map and navigation items are offered only when the navigation activity is
			// installed.
			if (checkForNavigation()){
				menu.add(R.string.calllist_mapit_menu);
				menu.add(R.string.calllist_navigation_menu);
			}
		    menu.add(R.string.calllist_viewedit_menu);
		    menu.add(R.string.calllist_returnvisit_menu);
		    
		    cursor.moveToPosition(info.position);
		    
		    // Column 14 is read as the hidden flag. A hidden row offers unhide where others offer
		    // delete, and onContextItemSelected tells the two apart by title.
		    if (cursor.getInt(14) == 1){
		    	menu.add(R.string.calllist_unhide_menu);
		    }else{
		    	menu.add(R.string.calllist_delete_menu);
		    }
		    
		    menu.add(R.string.calllist_back_menu);
	    }
	}
	
	public boolean checkForNavigation(){
		boolean status = false;
		
		try {
			// Asks only whether this component exists in the maps package. A missing package or
			// activity throws NameNotFoundException, which becomes false.
			getActivity().getPackageManager().getActivityInfo(new ComponentName("com.google.android.apps.maps",
				"com.google.android.maps.driveabout.app.NavigationActivity"), 0);
			status = true;
		}catch(PackageManager.NameNotFoundException ne){
			status = false;
		}
		return status;
	}
		
    public Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(getActivity());

        return dialog;
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  	
		  	// Items are added without ids, so each one is matched by comparing its title with the
		  	// same string resource. Titles map to contextActions codes 1 to 6.
		  	if(item.toString().equalsIgnoreCase(getText(R.string.calllist_delete_menu).toString())) {
		  		contextActions(4, info.position);
		  	}else if(item.toString().equalsIgnoreCase(getText(R.string.calllist_unhide_menu).toString()))  {	
		  		contextActions(5, info.position);
		    }else if(item.toString().equalsIgnoreCase(getText(R.string.calllist_mapit_menu).toString()))  {	
		    	contextActions(1, info.position);
		    }else if(item.toString().equalsIgnoreCase(getText(R.string.calllist_navigation_menu).toString()))  {	
			    contextActions(6, info.position);
		    }else if(item.toString().equalsIgnoreCase(getText(R.string.calllist_viewedit_menu).toString())) {
		        contextActions(2, info.position);
		    } else if(item.toString().equalsIgnoreCase(getText(R.string.calllist_returnvisit_menu).toString()))  {
		        contextActions(3, info.position);
		    }
		    // Always false, even when an item was handled.
		    return false;

	}
	
	private void contextActions(final int function, int position){
		// Stored before the switch because the dialog buttons and mapOne run after this method
		// returns and read lastSelected, not the position argument.
		lastSelected = position;
		
		switch(function){
			case 1:
				//setup and launch map view
    			if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    				      != PackageManager.PERMISSION_GRANTED) {
    				  	// Request code 108 brings control back through onRequestPermissionsResult,
    				  	// which calls mapOne for the stored row.
    				  	requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 108);
    				}else{
    					mapOne(); 
    				}
				break;
			case 2:
				//launch entry activity for the selected record
		    	cursor.moveToPosition(position);
		    	
		    	// Column 0 is used as the record id throughout. The hide, unhide and delete
		    	// statements match it against _id.
		    	fillData = new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.record", cursor.getString(0)).putExtra("com.pelronix.servicetime.notab", "callform");						
		        startActivity(fillData);
		    	break;
			case 3:
				//return visit call
		    	cursor.moveToPosition(position);
		    	
		    	startActivity(new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.record", cursor.getString(0)).putExtra("com.pelronix.servicetime.notab", "rvlist"));
		    	
		    	break;
			case 4:
				//hide or delete from database
				AlertDialog.Builder updateNotice = new AlertDialog.Builder(getActivity());
		    	
             	updateNotice.setMessage(R.string.calllist_deleteconfirm1_dialog);

              	// Three-button dialog: the positive button hides the call, the negative button
              	// asks a second confirmation before deleting, and the neutral button cancels.
              	updateNotice.setPositiveButton(R.string.calllist_hidetext_dialog, new DialogInterface.OnClickListener() {
              		public void onClick(DialogInterface dialog, int id) {	
              			// The wrapper is moved again because the cursor position may have changed
              			// while the dialog was open.
              			cursor.moveToPosition(lastSelected);
              			dbc.generic_exec("calls", "UPDATE calls SET hflag = '1' WHERE _id == " + cursor.getString(0));    
              			// Both the raw cursor and the wrapper are requeried so the list reflects
              			// the new hflag. With hidden rows filtered out, the row disappears; with
              			// the filter off, it turns gray.
              			realcursor.requery();
              			cursor.requery();
              		}
              	}).setTitle(R.string.calllist_deleteconfirm1_title);
 	
              	updateNotice.setNegativeButton(R.string.calllist_deletetext_dialog, new DialogInterface.OnClickListener() {
              		public void onClick(DialogInterface dialog, int id) {	
              			AlertDialog.Builder validCheck = new AlertDialog.Builder(getActivity());//dialog within a dialog  

                      	validCheck.setMessage(R.string.calllist_deleteconfirm2_dialog);

                      	validCheck.setPositiveButton(R.string.calllist_yes_button, new DialogInterface.OnClickListener() {
		              		public void onClick(DialogInterface dialog, int id) {	 		              				
		              			cursor.moveToPosition(lastSelected);
		              			// The id string is parsed to an int for DBControl.delete. The
		              			// later statements use the same row's id to remove child rows
		              			// whose refid matches.
		              			dbc.delete("calls", Integer.parseInt(cursor.getString(0)));
			              		    
		                    	//remove any associated placements/rvlist
		              			DBControl dbx = new DBControl(getActivity());
		              			dbx.open("placements");
		              			// Each child table gets its own short-lived DBControl, which is
		              			// opened and closed around the statement.
		              			dbx.queryDb("placements", "DELETE FROM placements WHERE refid="+cursor.getString(0));
		              			dbx.close();
		              			
		              			DBControl dby = new DBControl(getActivity());
		              			dby.open("returnvisits");
		              			dby.queryDb("returnvisits", "DELETE FROM returnvisits WHERE refid="+cursor.getString(0));
		              			dby.close();
		              			
		              			realcursor.requery();
		              			
		              			cursor.requery();
		              		}
		              	}).setTitle(R.string.calllist_confirmdelete_title);
 		
                  		validCheck.setNegativeButton(R.string.calllist_no_button, null).show();
              		}
              	});
 	
              	// show() is called on the builder after the neutral button is attached, so all
              	// three buttons are set when the dialog appears.
              	updateNotice.setNeutralButton(R.string.calllist_cancel_button, null).show();
              	break;
			case 5:
		  		cursor.moveToPosition(position);
		  		
		  		// Clearing hflag returns the row to normal display. It stays in view whether or
		  		// not hidden rows are shown.
		  		dbc.generic_exec("calls", "UPDATE calls SET hflag = 0 WHERE _id == " + cursor.getString(0));     
		  		realcursor.requery();
	  			cursor.requery();
	  			break;
			case 6:
			    Toast toast = Toast.makeText(getActivity(), R.string.calllist_mapping_toast, Toast.LENGTH_SHORT);
	  			toast.show();
	  			cursor.moveToPosition(position);
	  			
	  			SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
	  			// The locale preference is passed to AddressConvert as its number in text form,
	  			// "0" when unset.
	  			String abbv = String.valueOf(sharedPref.getInt("localePref", 0));
	  	        AddressConvert ac = new AddressConvert();	  
	  	        
	  	        // Columns 0 through 8 are handed over in order. AddressConvert builds the single
	  	        // address string from them.
	  	        String[] addyComponent = new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2),
	  					cursor.getString(3), cursor.getString(4), cursor.getString(5),
	  					cursor.getString(6), cursor.getString(7), cursor.getString(8)};
	  	        
	  	        String address = ac.Convert(abbv, addyComponent, true);
			
			    Intent intent = new Intent(Intent.ACTION_VIEW, 
			    Uri.parse("google.navigation:q="+address));
			    startActivity(intent);
	  			break;
		}	
	}
	
	private void mapOne(){
		Toast toast = Toast.makeText(getActivity(), R.string.calllist_mapping_toast, Toast.LENGTH_SHORT);
		toast.show();
		// Uses lastSelected because this also runs from the permission callback, where no position
		// is passed.
		cursor.moveToPosition(lastSelected);
		
		SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
		String abbv = String.valueOf(sharedPref.getInt("localePref", 0));

        AddressConvert ac = new AddressConvert();	  
        String[] addyComponent = new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getString(7), cursor.getString(8)};	  	        
        String address = ac.Convert(abbv, addyComponent, true);
		  			
		Intent insertIntent = new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "map");

		// Latitude and longitude are looked up by column name and read through the wrapper, so
		// they follow the same one-row shift as the fixed column indices.
		String[] pointIntent = new String[] {cursor.getString(16), address, cursor.getString(1), String.valueOf(cursor.getDouble(cursor.getColumnIndex("latitude"))), String.valueOf(cursor.getDouble(cursor.getColumnIndex("longitude")))};
				
	    insertIntent.putExtra("com.pelronix.servicetime.mappoints", pointIntent);				        	
				
		startActivity(insertIntent);
	}
	
	private void mapAll(){
		// Opens the map screen with no mappoints extra, unlike mapOne.
		Intent insertIntent = new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "map");
		startActivity(insertIntent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 108 comes from the single-row map action and 109 from the map-all menu item. Both go
		// through the same grant check.
		switch (requestCode) {
	    	case 108: 
	    	case 109: {
	    		//grant was passed or failed
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			//user gave permission, launch the map
	    			if (requestCode == 108){
	    				mapOne();
	    			}else{
	    				mapAll();
	    			}
	    		} else {
	    			//user denied authorization, show a toast
	    			Toast toast = Toast.makeText(getActivity(), R.string.calllist_cancel_button, Toast.LENGTH_LONG);
	    			// The denial toast reuses the cancel button string.
	    			toast.show();
	    		}
	    		return;
	    	}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Clearing first stops the activity's own items from showing alongside this fragment's
		// items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbarnav_calls, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		View view = getView();
		TextView sort = (TextView) view.findViewById(R.id.sortType);
		  	
	  	//Handle item selection
	    switch (item.getItemId()) {
		    case R.id.nav_calladd:
	              //launch data entry activity
	              fillData = new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "callform");              
		      	  startActivity(fillData);

	    		  return true;
		    case R.id.nav_mapall:
	    		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				      != PackageManager.PERMISSION_GRANTED) {
				  	requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 109);
				}else{
				  mapAll();
				}
	    		return true;
	    	case R.id.nav_streetsort:
	    		sortOrder = "streetname, address";
	    		sort.setText(R.string.calllist_streetorder_title);
				// Each sort item rebuilds the list with a new adapter and does not write sortPref,
				// so the choice lasts only through saved state.
				fillCallData(false);
	    		return true;
	    	case R.id.nav_namesort:
	    		sortOrder = "name";
	    		sort.setText(R.string.calllist_nameorder_title);
				fillCallData(false);
	    		return true;
	    	case R.id.nav_citysort:
	    		sortOrder = "city";
	    		sort.setText(R.string.calllist_cityorder_title);
				fillCallData(false); 
	    		return true;
	    	case R.id.nav_territorysort:
	    		sortOrder = "territorynum";
	    		sort.setText(R.string.calllist_territoryorder_title);
				fillCallData(false); 
	    		return true;
	    	case R.id.nav_datesort:
	    		sortOrder = "datecode DESC";
	    		sort.setText(R.string.calllist_dateorder_title);
				fillCallData(false);
	    		return true;
	    	case R.id.nav_activitysort:
	    		sortOrder = "lastactivitydate ASC";
	    		sort.setText(R.string.calllist_activityorder_title);
				fillCallData(false); 
	    		return true;
	    	case R.id.nav_showhidden:
	    		// Toggles bit 1 and swaps the item title so it always offers the opposite of the
	    		// current state.
	    		if (filterBits == 0){
	    			filterBits = 1;
			    	item.setTitle(R.string.calllist_hidehidden_menu);

	    		}else{
	    			filterBits = 0;
			    	item.setTitle(R.string.calllist_showhidden_menu);
	    		}
	    		fillCallData(false); 
	    		return true;
	    	case R.id.nav_miscplacements:
	    		startActivity(new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "miscplacements"));
	    		return true;
	    	// Forces the filter back to not showing hidden rows, the same as the off branch of the
	    	// toggle.
	    	case 765757:
	    		item.setTitle(R.string.calllist_showhidden_menu);
	    		filterBits = 0;
	    		fillCallData(false); 
	    		return true;
	    	default:
            return false;
		}
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu){
		super.onOptionsMenuClosed(menu);
		
		if (filterBits == 0){
		}else{
		}
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long index){
		//if miscplacements line selected, allow launch with click
		if ((position == 0) && (queryPrefs("miscPlaceListShowPref") == "true")){
			Intent insertIntent = new Intent(getActivity(), ServiceTimeNoTab.class).putExtra("com.pelronix.servicetime.notab", "miscplacements");
			startActivity(insertIntent);
		}else{
			SharedPreferences sharedPref = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
			// callSelectActionPref picks what a tap does. 0, the default, opens the same context
			// menu as a long press. 1 to 4 run contextActions directly, and 4 opens the hide or
			// delete dialog. Any other value does nothing.
			int sort = sharedPref.getInt("callSelectActionPref", 0);
			
				switch(sort){
					case 0:
						//show the options menu for the row
				    	getActivity().openContextMenu(view);
						break;
					case 1:
						//launch map view
						contextActions(1, position);
						break;
					case 2:
						//launch form
						contextActions(2, position);
						break;
					case 3:
						//launch rvnotes section
						contextActions(3, position);
						break;
					case 4:
						//delete call record
						contextActions(4, position);
						break;
				}
		}
	}
	
	public void onItemLongClick(AdapterView<?> l, View v, int position, long id) {
	}
	
	//set up custom adapter for handling new rows
	class IconicAdapter extends SimpleCursorAdapter {
		
		Activity	context;
		
		IconicAdapter(Activity context, Cursor cursor) {
			// The column-to-view mapping is given to the base class, but getView below fills every
			// label itself.
			super(context, R.layout.addyrow, cursor, new String[] {"address", "name", "detail", "lastactivitydate"}, new int[] {R.id.label1, R.id.label2, R.id.label3, R.id.label4});
		 
			this.context = context;
		}
		
		//set up view for each row object
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call, so colors and visibility set for one row never
			// carry over to another.
			View row = context.getLayoutInflater().inflate(R.layout.addyrow, null);
			
			LinearLayout ll = (LinearLayout) row.findViewById(R.id.addyblock);
			
			//set sorting variable based on the sort
			String realsort = "";
			if (sortOrder.contains("address")){
				realsort = "address";
			}else if (sortOrder.contains("city")){
				realsort = "city";
			}

			TextView label1 = (TextView) row.findViewById(R.id.label1);
			TextView label2 = (TextView) row.findViewById(R.id.label2);
			TextView label3 = (TextView) row.findViewById(R.id.label3);
			TextView label4 = (TextView) row.findViewById(R.id.label4);
			
			// Positions through the fragment's cursor field. fillCallData updates that field
			// before it installs or swaps the adapter, so it matches the adapter's data.
			cursor.moveToPosition(position);
			
			// The fourth line is hidden for date, name and street sorts. City, territory and
			// activity sorts fill it from the matching column when it is not null.
			if ((sortOrder.contains("datecode")) || (sortOrder == "name") || (sortOrder == "streetname, address")){
				label4.setVisibility(View.GONE);
			}else{
				String data = "";
				if ((sortOrder.contains("city")) && (cursor.isNull(6) == false)){
					data = activateRow(getText(R.string.calllist_city_label) + " : ", cursor.getString(6));
				}else if ((sortOrder.contains("zip")) && (cursor.isNull(4) == false)){
					data = activateRow(getText(R.string.calllist_postcode_label) + " : ", cursor.getString(4));
				}else if ((sortOrder.contains("territorynum")) && (cursor.isNull(15) == false)){
					data = activateRow(getText(R.string.calllist_territory_label) + " : ", cursor.getString(15));
				}
				
				// The activity check runs after the others, so for that sort it sets the text on
				// its own.
				if ((sortOrder.contains("lastactivitydate")) && (cursor.isNull(16) == false)){
					Calendar c = new GregorianCalendar();
					c.setTimeInMillis(cursor.getLong(16));
					// Column 16 is read as epoch milliseconds and shown as the short month name,
					// day of month and four-digit year.
					data = activateRow(getText(R.string.calllist_activity_label) + " : ", String.format("%tb %te, %tY", c, c, c));
				}
				
				if (data.trim() != ""){
					label4.setText(data);
					label4.setVisibility(View.VISIBLE);
				}
			}
			
			// Rows whose column 14 is 1 are grayed out. At position 0 of the shifted list getInt
			// returns 0, so the placements row is never grayed.
			if (cursor.getInt(14) == 1){
				ll.setBackgroundColor(Color.LTGRAY);
				label1.setTextColor(Color.GRAY);
				label2.setTextColor(Color.GRAY);
				label3.setTextColor(Color.GRAY);
			}
			
			// With the placements row at position 0, column 2 is the add-placement text and column
			// 3 is "", so trim removes the trailing space.
			String anum = cursor.getString(2) + " " + cursor.getString(3);
			
			label1.setText(anum.trim());
			
			label2.setText(cursor.getString(1));
			
			label3.setText(cursor.getString(11));
			
			return(row);
		}
		
		private String activateRow(String realsort, String content){
			String output = "";
			// Returns the label plus the content only when the content has visible characters.
			// Otherwise it returns "" and the caller leaves the line hidden. Callers check isNull
			// first.
			if ((content.trim().length() > 0) && (content != null)){
				output = realsort + content;
			}
			
			return output;
		}
	}
	
	//wrapper for corner case when placements are included in the matrix
	class InjectCursor extends CursorWrapper{
		/**
		 * When true, getCount reports one extra row and every getter at wrapper position p reads
		 * raw row p-1.
		 */
		boolean modList;
		
		public InjectCursor(Cursor childCursor) {
	        super(childCursor);
	        modList = true;
	        // Anything other than the exact "false" literal, including "" after a preference
	        // error, keeps the shift on.
	        if(queryPrefs("miscPlaceListShowPref") == "false"){
	        	modList = false;
	        }
		}
		
		@Override
		public String getString(int row){
			String output = "";
			if (modList == true){
				// Moving the wrapper to position p moves the raw cursor to p. For p equal to the
				// raw count that is one past the last row. Stepping back then reads the last raw
				// row, which is how the extra row fits. For example, with 3 raw rows getCount is 4
				// and position 3 reads raw row 2.
				int targetPos = super.getPosition();
			    
			    // At position 0, columns 1 and 2 return the placements hint and title. Every other
			    // column returns "".
			    if (targetPos == 0){
				    switch (row){
					    case 1:
						    output = (String) getText(R.string.calllist_addplacementhint_text);
					        break;
					    case 2:
					    	output = (String) getText(R.string.calllist_addplacement_text);
					    	break;
				    }
			    }else{
					// Guarded by the raw count so an empty table yields "" instead of reading
					// before the first row.
					if (super.getCount() > 0){
						super.moveToPrevious();
					    output = super.getString(row);
					    super.moveToNext();
					}
			    }
			}else{
				output = super.getString(row);
			}
				
		    return output;
		}
		
		@Override
		public int getInt(int row){
			int output = 0;
			if (modList == true){
			    // isFirst marks the injected row, which yields 0. The getLong and getDouble
			    // overrides follow the same pattern.
			    if (super.isFirst() == false){
					if (super.getCount() > 0){
						super.moveToPrevious();
					    output = super.getInt(row);
					    super.moveToNext();
					}
			    }
			}else{
				output = super.getInt(row);
			}
				
		    return output;
		}
		
		@Override
		public long getLong(int row){
			long output = 0;
			if (modList == true){
			    if (super.isFirst() == false){
					if (super.getCount() > 0){
						super.moveToPrevious();
					    output = super.getLong(row);
					    super.moveToNext();
					}
			    }
			}else{
				output = super.getLong(row);
			}
				
		    return output;
		}
		
		@Override
		public double getDouble(int row){
			double output = 0;
			if (modList == true){
			    if (super.isFirst() == false){
					if (super.getCount() > 0){
						super.moveToPrevious();
					    output = super.getDouble(row);
					    super.moveToNext();
					}
			    }
			}else{
				output = super.getDouble(row);
			}
				
		    return output;
		}
		
		@Override
		public int getCount(){
			int output;
			if (modList == true){
				// Adds the injected placements row to the raw row count.
				output = super.getCount() + 1;
			}else{
				output = super.getCount();
			}
			
			return output;
		}
		
		@Override
		public boolean isNull(int row){
			// Defaults to true, so the injected row and an empty table both count as null. The row
			// views then skip the fourth line for them.
			boolean output = true;
			if (modList == true){
			    if (super.isFirst() == false){
					if (super.getCount() >= 1){
						super.moveToPrevious();
					    output = super.isNull(row);
					    super.moveToNext();
					}
			    }
			}else{
				output = super.isNull(row);
			}

		    return output;
		}
	}	
}
