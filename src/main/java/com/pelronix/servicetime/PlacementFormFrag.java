/*
 * Lets the user record one placed item (magazine, book, brochure, video or tract) and writes it as
 * a row to the "placements" table through DBControl. onCreate keeps the launching Intent and opens
 * the database. onActivityCreated then loads the item lists, finds the views, sets the placement
 * date and wires the listeners. Tapping a category hides the other four, fills that category's
 * spinner and rebuilds the action bar menu. savePub later works out the chosen category from which
 * layouts are GONE, inserts the row and closes the screen through onDestroy; the Calendar cal and
 * the Intent extras are shared by all of these steps.
 */
package com.pelronix.servicetime;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PlacementFormFrag extends Fragment {
	
	// Instance Variables
	Intent myIntent;
	/**
	 * Opened on the "placements" table in onCreate and closed in onDestroy; every insert in
	 * savePub goes through it.
	 */
	DBControl dbc;
	
	/**
	 * Item lists read from string-array resources in onActivityCreated and handed to the spinner
	 * adapters; the order of magTypeData matters because savePub treats type position 2 specially.
	 */
	String [] bookData,magTypeData,magMonthData,brochData,tractData;
	/**
	 * Filled by fillMagSpinners with five or six year strings, newest first.
	 */
	ArrayList<String> magYearData = new ArrayList<String>();
	Spinner magTypeSpin, magMonthSpin, magYearSpin, bookSpin, brochSpin, tractSpin;
	/**
	 * Set by savePub so that onDestroy finishes the activity even when it is not already
	 * finishing.
	 */
	boolean realExit = false;
	
	/**
	 * Holds the placement date: it starts at the current time, may be replaced by the Intent's
	 * date extra and by the date picker, and its millisecond value is what savePub stores.
	 */
	Calendar cal = new GregorianCalendar();

	EditText videoDesc;
	LinearLayout magContainer,video,tract,books,mags,broch;
	TextView dateLabel,placeText,dateButton,divider;
	ImageButton doneButton;

	TableLayout move;
	TableRow pubPics,pubPics2,pubPics3,typeLabels,brochLabels,typeLabels3;

	int passedRecord;

	Context myContext = getActivity();

	/**
	 * Only inflates the layout; the views are looked up in onActivityCreated through
	 * getActivity(), which can find them only once this layout is part of the activity's view
	 * hierarchy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.placementform, container, false);
	}

	/**
	 * Depends on myIntent and dbc from onCreate, which runs earlier in the fragment lifecycle.
	 * Each category listener below follows one pattern: show the divider, done button and date
	 * button, hide the other four categories and the label rows, shrink the table, fill the chosen
	 * spinner, show the quantity group only for a new record, and rebuild the menu.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);	
		
		//Initialize Arrays for Spinners
        magTypeData = getActivity().getResources().getStringArray(R.array.magtypedata);
        magMonthData = getActivity().getResources().getStringArray(R.array.magmonthdata);
        bookData = getActivity().getResources().getStringArray(R.array.bookdata);
        brochData = getActivity().getResources().getStringArray(R.array.brochdata);
        tractData = getActivity().getResources().getStringArray(R.array.tractdata);
        
        //Find Content Views
        video = (LinearLayout) getActivity().findViewById(R.id.videoLayout);
        videoDesc = (EditText) getActivity().findViewById(R.id.placementVideoDesc);
        tract = (LinearLayout) getActivity().findViewById(R.id.tractLayout);
        tractSpin = (Spinner) getActivity().findViewById(R.id.tractSpin);
        
        books = (LinearLayout) getActivity().findViewById(R.id.bookLayout);
        mags = (LinearLayout) getActivity().findViewById(R.id.magLayout);
        broch = (LinearLayout) getActivity().findViewById(R.id.brochLayout);
        doneButton = (ImageButton) getActivity().findViewById(R.id.pubDoneButton);
        placeText = (TextView) getActivity().findViewById(R.id.typeText);
        move = (TableLayout) getActivity().findViewById(R.id.slideTable);
        typeLabels = (TableRow) getActivity().findViewById(R.id.typeLabels);
        brochLabels = (TableRow) getActivity().findViewById(R.id.typeLabels2);
        typeLabels3 = (TableRow) getActivity().findViewById(R.id.typeLabels3);
        dateLabel = (TextView) getActivity().findViewById(R.id.placementDateText);
        dateButton = (Button) getActivity().findViewById(R.id.placementDateButton);
        
        
        magTypeSpin = (Spinner) getActivity().findViewById(R.id.magTypeSpin);
        magMonthSpin = (Spinner) getActivity().findViewById(R.id.magMonthSpin);
        magYearSpin = (Spinner) getActivity().findViewById(R.id.magYearSpin);
        magContainer = (LinearLayout) getActivity().findViewById(R.id.magSpinners);
        
        bookSpin = (Spinner) getActivity().findViewById(R.id.bookSpin);
        brochSpin = (Spinner) getActivity().findViewById(R.id.brochSpin);
        
        divider = (TextView) getActivity().findViewById(R.id.pubDivider);
        pubPics = (TableRow) getActivity().findViewById(R.id.pubPics);
        pubPics2 = (TableRow) getActivity().findViewById(R.id.pubpics2);
        pubPics3 = (TableRow) getActivity().findViewById(R.id.pubpics3);
        
        //Set Date Button
        long returnedDate = myIntent.getLongExtra("com.pelronix.servicetime.rvdate", 0);
        
        if(returnedDate != 0){
        	cal.setTimeInMillis(returnedDate);
        }
        
        // The label is the placed-on text followed by the date as abbreviated month, day without a
        // leading zero and four-digit year; MyDateSelected rebuilds it in the same format.
        dateButton.setText(getText(R.string.placementform_placedon_text) + String.format("%tb %te, %tY", cal, cal, cal));
        
        setHasOptionsMenu(true); //Enable the Action Bar for this Fragment
        
		// Set the Quantity Selectors
        Button placementUp = (Button) getActivity().findViewById(R.id.placementQtyUpButton);
        Button placementDown = (Button) getActivity().findViewById(R.id.placementQtyDownButton);
        // Declared final so the anonymous listeners below can read these views.
        final EditText mpQty = (EditText) getActivity().findViewById(R.id.placementQty);
        final RelativeLayout mpQtyGrp = (RelativeLayout) getActivity().findViewById(R.id.placementQtyGroup);  
        
        // Set Click Listeners for Quantity buttons
        placementUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cleared or unreadable quantity starts again at 1
				try {
					mpQty.setText(String.valueOf((Integer.parseInt(mpQty.getText().toString())+1)));
				} catch (NumberFormatException e) {
					mpQty.setText("1");
				}
			}
        });
        
        // Decrements only while the value is above 1, so 1 is the floor and pressing at 1 changes
        // nothing; blank text or a number outside int range throws and resets the field to 1.
        placementDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(Integer.parseInt(mpQty.getText().toString()) > 1){mpQty.setText(String.valueOf((Integer.parseInt(mpQty.getText().toString())-1)));}
				} catch (NumberFormatException e) {
					mpQty.setText("1");
				}
				
			}
        });
        
        // Magazine mode; the three magazine spinners become usable and fillMagSpinners picks their
        // defaults from today's month.
        mags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				divider.setVisibility(View.VISIBLE); // Show the Divider between the Action Bar and Placement Form
				doneButton.setVisibility(View.VISIBLE);

				//Toggle views to give the appearance of focusing only on Magazines
				mags.setEnabled(false);
				video.setVisibility(View.GONE);
				broch.setVisibility(View.GONE);
				books.setVisibility(View.GONE);
				tract.setVisibility(View.GONE);
				placeText.setVisibility(View.GONE);
				brochLabels.setVisibility(View.GONE);
				typeLabels.setVisibility(View.GONE);
				typeLabels3.setVisibility(View.GONE); 
				// New params with WRAP_CONTENT height replace the table's current ones, so the
				// table shrinks to the single category row left showing.
				move.setLayoutParams(new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				move.requestLayout(); // Move the Table to reflect the new object count
				dateButton.setVisibility(View.VISIBLE);
				magTypeSpin.setVisibility(View.VISIBLE);
				magContainer.setVisibility(View.VISIBLE);
				
				pubPics.setBackgroundColor(Color.rgb(221, 221, 221)); // Highlight the Magazine Layout
				
				fillMagSpinners(); //Populate the Magazine Spinners
				
				if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){ // Show Quantity if we are not editing
					mpQtyGrp.setVisibility(View.VISIBLE);
				}

				// Rebuilding the menu reruns onCreateOptionsMenu, which now finds the date button
				// visible and inflates the first menu resource.
				ActivityCompat.invalidateOptionsMenu(getActivity());
				// Show the save button when the options menu could not be refreshed
				if(!ActivityCompat.invalidateOptionsMenu(getActivity())){
					((Button) getActivity().findViewById(R.id.placedonebut)).setVisibility(View.VISIBLE);
				}
				
			}
        });
        
        // Book mode; the same steps as for magazines, but only the book spinner is filled and the
        // row pubPics2 is highlighted.
        books.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				divider.setVisibility(View.VISIBLE); // Show the Divider between the Action Bar and Placement Form
				doneButton.setVisibility(View.VISIBLE);

				books.setEnabled(false);
				tract.setVisibility(View.GONE);
				mags.setVisibility(View.GONE);
				video.setVisibility(View.GONE);
				broch.setVisibility(View.GONE);
				placeText.setVisibility(View.GONE);
				brochLabels.setVisibility(View.GONE);
				typeLabels.setVisibility(View.GONE);
				typeLabels3.setVisibility(View.GONE); 
				move.setLayoutParams(new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				move.requestLayout(); // Move the Table to reflect the new object count
				dateButton.setVisibility(View.VISIBLE);
				pubPics2.setBackgroundColor(Color.rgb(221, 221, 221)); // Highlight the Book Layout
				
				fillBookSpinner();
				if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){ // Show Quantity if we are not editing
					mpQtyGrp.setVisibility(View.VISIBLE);
				}
				
				ActivityCompat.invalidateOptionsMenu(getActivity());
				if(!ActivityCompat.invalidateOptionsMenu(getActivity())){
					((Button) getActivity().findViewById(R.id.placedonebut)).setVisibility(View.VISIBLE);
				}
				
			}
        });
        
        // Brochure mode; fills the brochure spinner, whose choice savePub stores with type code
        // Br.
        broch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				divider.setVisibility(View.VISIBLE); // Show the Divider between the Action Bar and Placement Form
				doneButton.setVisibility(View.VISIBLE);

				broch.setEnabled(false);
				mags.setVisibility(View.GONE);
				video.setVisibility(View.GONE);
				books.setVisibility(View.GONE);
				tract.setVisibility(View.GONE);
				placeText.setVisibility(View.GONE);
				brochLabels.setVisibility(View.GONE);
				typeLabels.setVisibility(View.GONE);
				typeLabels3.setVisibility(View.GONE); 
				move.setLayoutParams(new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				move.requestLayout(); // Move the Table to reflect the new object count
				dateButton.setVisibility(View.VISIBLE);
				pubPics.setBackgroundColor(Color.rgb(221, 221, 221)); // Highlight the Broch Layout
				
				fillBrochSpinner();
				if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){ // Show Quantity if we are not editing
					mpQtyGrp.setVisibility(View.VISIBLE);
				}
				ActivityCompat.invalidateOptionsMenu(getActivity());
				if(!ActivityCompat.invalidateOptionsMenu(getActivity())){
					((Button) getActivity().findViewById(R.id.placedonebut)).setVisibility(View.VISIBLE);
				}
				
				
			}
        });
        
        // Video mode fills no spinner: the media text comes from videoDesc, which this listener
        // makes visible.
        video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				divider.setVisibility(View.VISIBLE); // Show the Divider between the Action Bar and Placement Form
				doneButton.setVisibility(View.VISIBLE);

				video.setEnabled(false);
				videoDesc.setVisibility(View.VISIBLE);
				mags.setVisibility(View.GONE);
				broch.setVisibility(View.GONE);
				books.setVisibility(View.GONE);
				tract.setVisibility(View.GONE);
				placeText.setVisibility(View.GONE);
				brochLabels.setVisibility(View.GONE);
				typeLabels.setVisibility(View.GONE);
				typeLabels3.setVisibility(View.GONE); 
				move.setLayoutParams(new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				move.requestLayout(); // Move the Table to reflect the new object count
				dateButton.setVisibility(View.VISIBLE); // Show the Date Button
				pubPics.setBackgroundColor(Color.rgb(221, 221, 221)); // Highlight the Video Layout
				
				if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){
					mpQtyGrp.setVisibility(View.VISIBLE);
				}
				
				ActivityCompat.invalidateOptionsMenu(getActivity());
				if(!ActivityCompat.invalidateOptionsMenu(getActivity())){
					((Button) getActivity().findViewById(R.id.placedonebut)).setVisibility(View.VISIBLE);
				}
				
				
			}
        });
        
        // Tract mode; invalidateOptionsMenu is called once here, and a false result shows the
        // fallback save button.
        tract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				divider.setVisibility(View.VISIBLE); // Show the Divider between the Action Bar and Placement Form
				doneButton.setVisibility(View.VISIBLE);

				tract.setEnabled(false);
				tractSpin.setVisibility(View.VISIBLE);
				mags.setVisibility(View.GONE);
				broch.setVisibility(View.GONE);
				books.setVisibility(View.GONE);
				video.setVisibility(View.GONE);
				placeText.setVisibility(View.GONE);
				brochLabels.setVisibility(View.GONE);
				typeLabels.setVisibility(View.GONE);
				typeLabels3.setVisibility(View.GONE); 
				move.setLayoutParams(new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				move.requestLayout(); // Move the Table to reflect the new object count
				dateButton.setVisibility(View.VISIBLE); // Show the Date Button
				pubPics.setBackgroundColor(Color.rgb(221, 221, 221)); // Highlight the Tract Layout
				
				fillTractSpinner();
				
				if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){ // Show Quantity if we are not editing
					mpQtyGrp.setVisibility(View.VISIBLE);
				}
				
				if(!ActivityCompat.invalidateOptionsMenu(getActivity())){
					((Button) getActivity().findViewById(R.id.placedonebut)).setVisibility(View.VISIBLE);
				}
				
			}
        });

        //Set Button for saving data
        Button placeButton = (Button) getActivity().findViewById(R.id.placedonebut);
        
        // The fallback save button, shown when the menu cannot be refreshed, saves the same way as
        // the menu's add item.
        placeButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view){
        		savePub();
        	}
        });

        // Opens the date picker seeded from cal; the chosen date comes back through
        // MyDateSelected.
        dateButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			editDate(getActivity());
    		}
        });
        
	}
    
    /**
     * Runs before onActivityCreated, so myIntent and dbc are ready for the setup and listeners
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // savePub later writes into this same Intent object when no record id was passed.
        myIntent = getActivity().getIntent(); //Get Placement details passed with Intent
        
        //Open Placement Database
        dbc = new DBControl(getActivity());
        dbc.open("placements");
    }
    
	/**
	 * Finishes the activity when it is already finishing or when savePub has set realExit;
	 * otherwise only the database connection is closed.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// The connection closes with the fragment, also when only a rotation recreates it
		dbc.close();
		// Check to see if Activity has been completed and if we should close
		if(getActivity().isFinishing() || realExit){
			getActivity().finish();
		}
			
	}

	/**
	 * Each category listener makes the date button visible, so once a category is picked the menu
	 * comes from actionbarnav_placements; before that, it comes from actionbarnav_placements2.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
    	//Inflate different menu items depending on view
		if(dateButton.getVisibility() == View.VISIBLE){
			inflater.inflate(R.menu.actionbarnav_placements, menu);
		}else{
			inflater.inflate(R.menu.actionbarnav_placements2, menu);
		}
	}
	
	/**
	 * Home leaves without saving, and nav_addmp saves and closes. Returning false for any other
	 * item lets the normal menu handling continue.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int idHome = android.R.id.home;
    	
    	switch(item.getItemId()){
	    	case idHome:
	    		getActivity().finish();
	    		return true;
	    	case R.id.nav_addmp:
	    		savePub();
	    		return true;
    	}
    	return false;
    }
    
    /**
     * Reads the chosen category, inserts one row (two for the combined magazine type) and then
     * closes the screen. Every row holds, in order, a null id, the service record id, the media
     * name, the details, the date in milliseconds, a type code, the quantity text and the revisit
     * id, which defaults to -1 when that extra is absent.
     */
    private void savePub(){
		EditText placementQty = (EditText) getActivity().findViewById(R.id.placementQty);
		
    	// Writing "-1" back into the Intent means every later read of the record extra in this
    	// method sees the same value.
    	if(myIntent.getStringExtra("com.pelronix.servicetime.record") == null){ //No record passed, so store -1
			myIntent.putExtra("com.pelronix.servicetime.record", "-1");
		}
    	
    	try{
    		
    	
	    	// The chosen category is the only layout left visible, so each branch tests that the
	    	// other four are GONE. If no category was picked, none is GONE, nothing is inserted,
	    	// and the screen still closes.
	    	if(books.getVisibility() == View.GONE && broch.getVisibility() == View.GONE && video.getVisibility() == View.GONE && tract.getVisibility() == View.GONE){
	    		// Magazine selected; position 2 saves both of the first two types
	    		if(magTypeSpin.getSelectedItemPosition() == 2){
	    			// Example: with type position 2 picked, two rows are inserted using the type
	    			// names at positions 0 and 1, both with the same month, year, date and
	    			// quantity.
	    			for(int i=0;i<2;i++){
	    				dbc.insert("placements", new String[] { 
	    						null,												//_id
	    						myIntent.getStringExtra("com.pelronix.servicetime.record"), //serviceID
	    						magTypeSpin.getItemAtPosition(i).toString(),			//media
	    						magMonthSpin.getSelectedItem().toString() + " " +
	    						magYearSpin.getSelectedItem().toString(),				//details
	    						String.valueOf(cal.getTimeInMillis()),					//date_given
	    						"M",													//placement_type
	    						placementQty.getText().toString(),						//quantity
	    						String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});//revisitID
	    			}
	    		}else{
	    			// Details combine the selected month and year with one space between them.
	    			dbc.insert("placements", new String[] { 
	        			null,																		//_id
	        			myIntent.getStringExtra("com.pelronix.servicetime.record"),					//serviceID
	        			magTypeSpin.getSelectedItem().toString(),									//media
	        			magMonthSpin.getSelectedItem().toString() + " " +
	        			magYearSpin.getSelectedItem().toString(),									//details
	        			String.valueOf(cal.getTimeInMillis()),										//dategiven
	        			"M",																		//placementType
	        			placementQty.getText().toString(),											//quantity
	        			String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});	//revisitID
	    		}
	    		// The toast comes after the insert, so if an insert throws, the catch below shows
	    		// the error message in its place.
	    		Toast.makeText(getActivity().getBaseContext(), R.string.placementform_placementsaved_toast, Toast.LENGTH_SHORT).show();
   		
	    	}else if(mags.getVisibility() == View.GONE && broch.getVisibility() == View.GONE && video.getVisibility() == View.GONE && tract.getVisibility() == View.GONE){
	    		// Book selected
	    		dbc.insert("placements", new String[] { 
	        			null,																				//_id
	        			myIntent.getStringExtra("com.pelronix.servicetime.record"),							//serviceID
	        			spinnerParser(bookSpin.getSelectedItem().toString()),								//media
	        			"",																					//details
	        			String.valueOf(cal.getTimeInMillis()),												//date Given
	        			"B",																				//placement type
	        			placementQty.getText().toString(),													//quantity
	        			String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});			//revisitID
	    		// Book and brochure names pass through spinnerParser to drop a leading asterisk
	    		// marker; their details column is empty.
	    		Toast.makeText(getActivity().getBaseContext(), R.string.placementform_placementsaved_toast, Toast.LENGTH_SHORT).show();
	    	}else if(mags.getVisibility() == View.GONE && books.getVisibility() == View.GONE && video.getVisibility() == View.GONE && tract.getVisibility() == View.GONE){
	    		// Brochure selected
	    			dbc.insert("placements", new String[] { 
	        			null,																				//_id
	        			myIntent.getStringExtra("com.pelronix.servicetime.record"),							//serviceID
	        			spinnerParser(brochSpin.getSelectedItem().toString()),								//media	
	        			"",																					//details
	        			String.valueOf(cal.getTimeInMillis()),												//date Given
	        			"Br",																				//placement type
	        			placementQty.getText().toString(),													//quantity
	        			String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});			//revisitID
	    			Toast.makeText(getActivity().getBaseContext(), R.string.placementform_placementsaved_toast, Toast.LENGTH_SHORT).show();
	    	}else if(mags.getVisibility() == View.GONE && books.getVisibility() == View.GONE && broch.getVisibility() == View.GONE && tract.getVisibility() == View.GONE){
	    		// Video selected
    			dbc.insert("placements", new String[] { 
            			null,																				//_id
            			myIntent.getStringExtra("com.pelronix.servicetime.record"),							//serviceID
            			videoDesc.getText().toString(),														//media	
            			"",																					//details
            			String.valueOf(cal.getTimeInMillis()),												//date Given
            			"V",																				//placement type
            			placementQty.getText().toString(),													//quantity
            			String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});			//revisitID
    			// The video name is taken from videoDesc as typed, without spinnerParser.
    			Toast.makeText(getActivity().getBaseContext(), R.string.placementform_placementsaved_toast, Toast.LENGTH_SHORT).show();
	    	}else if(mags.getVisibility() == View.GONE && books.getVisibility() == View.GONE && broch.getVisibility() == View.GONE && video.getVisibility() == View.GONE){
	    		// Tract selected
    			dbc.insert("placements", new String[] { 
            			null,																				//_id
            			myIntent.getStringExtra("com.pelronix.servicetime.record"),							//serviceID
            			spinnerParser(tractSpin.getSelectedItem().toString()),								//media	
            			"",																					//details
            			String.valueOf(cal.getTimeInMillis()),												//date Given
            			"T",																				//placement type
            			placementQty.getText().toString(),													//quantity
            			String.valueOf(myIntent.getIntExtra("com.pelronix.servicetime.rvid", -1))});			//revisitID
    			// Type codes written by the branches: M for magazine, B for book, Br for brochure,
    			// V for video and T for tract.
    			Toast.makeText(getActivity().getBaseContext(), R.string.placementform_placementsaved_toast, Toast.LENGTH_SHORT).show();
	    	}
	    	
    	}catch(Exception e){
    		// Any failure, such as a spinner with no selection or a failed insert, lands here; the
    		// method still goes on to close the screen.
    		Toast.makeText(getActivity().getBaseContext(), "Error :" + e.getMessage(), Toast.LENGTH_LONG).show();
    	}
    	realExit = true;
    	
    	//Close Placement Activity or return to list
    	onDestroy();
	}
    
    /**
     * Strips one leading asterisk and trims what remains, so "* Title " becomes "Title" and "**X"
     * becomes "*X"; values without the asterisk are returned untrimmed.
     */
    private String spinnerParser(String value){
    	String finalString;
    	if(value.startsWith("*")){
    		finalString = value.substring(1).trim();
    	}else{
    		finalString = value;
    	}
    	
    	return finalString;
    }
    
    /**
     * Builds the year list, then binds all three magazine spinners and preselects the type, issue
     * period and year from today's date.
     */
    private void fillMagSpinners(){
    	//Find the current month

    	
    	Calendar thisMonth = new GregorianCalendar();
    	int thisYear = thisMonth.get(Calendar.YEAR);
    	// Calendar months are zero-based (January is 0), so the test thisMo > 8 below matches
    	// October to December.
    	int thisMo = thisMonth.get(Calendar.MONTH);
    	
    	// Adds the current year and the four before it, newest first.
    	for(int i=0;i<5;i++){
    		magYearData.add(String.valueOf(thisYear-i));
    	}
    	
    	if(thisMo > 8){ //October-December also offers next year
        	magYearData.add(0, String.valueOf(thisYear+1));
        }

    	//TYPE
    	ArrayAdapter<String> typeadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,magTypeData);
    	Spinner typespin = (Spinner) getActivity().findViewById(R.id.magTypeSpin);
    	typespin.setPrompt(getString(R.string.placementform_selectpublication_title));
    	typeadapter.setDropDownViewResource(R.layout.spinnercontent);
    	typespin.setAdapter(typeadapter);
    	
    	//Defaults to the first type if period=Jan,Mar,May,Jul
    	if(thisMo == Calendar.JANUARY || thisMo == Calendar.MARCH || thisMo == Calendar.MAY || thisMo == Calendar.JULY){
    		typespin.setSelection(0);
    	}else{
    		// Every other month defaults to the second type.
    		typespin.setSelection(1);
    	}
    	//MONTH
    	ArrayAdapter<String> monthadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,magMonthData);
    	// Month period selection: January to April select position 0, May to August select 1, and
    	// September to December select 2.
    	Spinner monthspin = (Spinner) getActivity().findViewById(R.id.magMonthSpin);
    	monthspin.setPrompt(getString(R.string.placementform_magazinemonth_text));
    	monthspin.setAdapter(monthadapter);
    	monthadapter.setDropDownViewResource(R.layout.spinnercontent);
    	
        //Set Spinner Position to current month/period
        if(thisMo == Calendar.JANUARY || thisMo == Calendar.FEBRUARY) {
        	monthspin.setSelection(0);
        }else if(thisMo == Calendar.MARCH || thisMo == Calendar.APRIL) {
        	monthspin.setSelection(0);
        }else if(thisMo == Calendar.MAY || thisMo == Calendar.JUNE){
        	monthspin.setSelection(1);
        }else if(thisMo == Calendar.JULY || thisMo == Calendar.AUGUST) {
        	monthspin.setSelection(1);
        }else if(thisMo == Calendar.SEPTEMBER || thisMo == Calendar.OCTOBER) {
        	monthspin.setSelection(2);
        }else if(thisMo == Calendar.NOVEMBER || thisMo == Calendar.DECEMBER) {
        	monthspin.setSelection(2);
        }  
        
        //YEAR
        ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,magYearData);
		Spinner yearspinner= (Spinner) getActivity().findViewById(R.id.magYearSpin);
    	yearspinner.setPrompt(getString(R.string.placementform_magazineyear_text));
        yearadapter.setDropDownViewResource(R.layout.spinnercontent);
        yearspinner.setAdapter(yearadapter);
        
        // Example: in October of year Y the list is Y+1, Y, Y-1, Y-2, Y-3, Y-4, so position 1
        // keeps the current year selected. In other months the list starts at Y, and the default
        // first position already is Y.
        if(thisMo > 8){
        	yearspinner.setSelection(1);
        }          
    }
    
    /**
     * Binds bookData to the book spinner and makes it visible; fillBrochSpinner and
     * fillTractSpinner do the same for their own lists.
     */
    private void fillBookSpinner(){
    	ArrayAdapter<String> bookadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,bookData);
    	Spinner spin = (Spinner) getActivity().findViewById(R.id.bookSpin);
    	spin.setPrompt(getString(R.string.placementform_selectpublication_title));
    	bookadapter.setDropDownViewResource(R.layout.spinnercontent);
    	spin.setAdapter(bookadapter);
    	spin.setVisibility(View.VISIBLE);
    }
    
    private void fillBrochSpinner(){
    	ArrayAdapter<String> brochadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,brochData);
    	Spinner spin = (Spinner) getActivity().findViewById(R.id.brochSpin);
    	spin.setPrompt(getString(R.string.placementform_selectpublication_title));
    	brochadapter.setDropDownViewResource(R.layout.spinnercontent);
    	spin.setAdapter(brochadapter);
    	spin.setVisibility(View.VISIBLE);
    }
    
    private void fillTractSpinner(){
    	ArrayAdapter<String> tractadapter = new ArrayAdapter<String>(getActivity(),R.layout.spinnerwidget,tractData);
    	Spinner spin = (Spinner) getActivity().findViewById(R.id.tractSpin);
    	spin.setPrompt(getString(R.string.placementform_selectpublication_title));
    	tractadapter.setDropDownViewResource(R.layout.spinnercontent);
    	spin.setAdapter(tractadapter);
    	spin.setVisibility(View.VISIBLE);
    }
    
    private void editDate_old(Context context){
    	//Show a date picker in a custom dialog
    	DatePicker dp = new DatePicker(context);
    	dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
    	LinearLayout ll = new LinearLayout(context);
    	Button b = new Button(context);
    	b.setWidth(120);
    	ll.addView(dp);
    	
    	final MyCustomDialog mpDate = new MyCustomDialog(context,"");
    	mpDate.setView(ll);
    	mpDate.setTitle(R.string.placementform_setdate_title);
    	mpDate.show();
    }
    
    /**
     * DatePickerDialog takes a zero-based month, the same as Calendar.MONTH, so cal's fields pass
     * straight through.
     */
    private void editDate(Context context){
    	new DatePickerDialog(context,new MyDateSelected(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
    }
    
    /**
     * Writes the picked day into the shared cal and refreshes the date button, so the next save
     * stores the new date.
     */
    class MyDateSelected implements DatePickerDialog.OnDateSetListener{
		@Override
		public void onDateSet(DatePicker dp, int year, int monthOfYear,int dayOfMonth) {
			// Only the year, month and day change; cal keeps its hour, minute and second, which
			// stay in the stored milliseconds.
			cal.set(year, monthOfYear, dayOfMonth);
			Button dateButton = (Button) getActivity().findViewById(R.id.placementDateButton);
    		dateButton.setText(getString(R.string.placementform_placedon_text) + String.format("%tb %te, %tY", cal, cal, cal));
	    	
		}
    }

	private void activateVideoEntry(){
		
	}

}
