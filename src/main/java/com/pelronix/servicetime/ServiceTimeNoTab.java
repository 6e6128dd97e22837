/*
 * Single-fragment screen with an up arrow and no tabs. On a fresh start the string extra picks
 * both the fragment placed in R.id.mainView and the action-bar title; on recreation the manager
 * restores the fragment and only the title is put back from saved state. Back presses are
 * swallowed, so leaving depends on the fragments or the up arrow.
 */
package com.pelronix.servicetime;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts a single fragment without tabs, chosen by the string extra
 * "com.pelronix.servicetime.notab".
 */
public class ServiceTimeNoTab extends ActionBarActivity {
	
		Context ctx = this; 
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        getSupportActionBar().setDisplayShowTitleEnabled(true);
	        getSupportActionBar().show();
	        // The fragment is added only when there is no saved state; the fragment manager
	        // restores it after recreation, and adding it again would stack a second copy in
	        // mainView.
	        if (savedInstanceState == null) {
		        getSupportActionBar().setTitle("ServiceTIME");
		        Bundle extras = getIntent().getExtras();
	        	String entryFrag = extras.getString("com.pelronix.servicetime.notab");
	        	// Tests run in order and the first substring match wins, so an extra like
	        	// "rvadd_x" opens RvAddFragv2 while one matching no test leaves mainView empty
	        	// under the default title.
	        	if(entryFrag.contains("callform")){
	        		getSupportActionBar().setTitle(R.string.callform_callentry_header);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new CallFormFragv2() ).commit();
	        	} else if (entryFrag.contains("rvlist")){
	        		getSupportActionBar().setTitle(R.string.rvlist_returnvisit_header);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new RvListFrag() ).commit();	
	        	} else if (entryFrag.contains("rvadd")){
	        		getSupportActionBar().setTitle(R.string.rvlist_addreturnvisit_menu);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new RvAddFragv2() ).commit();	
	        	} else if (entryFrag.contains("miscplacements")){
	        		getSupportActionBar().setTitle(R.string.miscplacements_miscplacements_header);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new MiscPlacementsFrag() ).commit();	
	        	} else if (entryFrag.contains("placementform")){
	        		getSupportActionBar().setTitle(R.string.placementform_placemententry_header);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new PlacementFormFrag() ).commit();		
	        	} else if (entryFrag.contains("prefs")){
	        		getSupportActionBar().setTitle(R.string.prefs_preferences_title);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new PrefsFrag() ).commit();		
	        	} else if (entryFrag.contains("notes")){
		        	getSupportActionBar().setTitle(R.string.etc_notes_noteslabel);
		        	getSupportFragmentManager().beginTransaction().add(R.id.mainView, new NotesFrag() ).commit();	
	        	} else if (entryFrag.contains("map")){
	        		getSupportActionBar().setTitle(R.string.mapper_title_text);
	        		getSupportFragmentManager().beginTransaction().add(R.id.mainView, new MapperFrag() ).commit();	
	        	}
	  		  } else if(savedInstanceState.containsKey("titleBar")){
	  			getSupportActionBar().setTitle(savedInstanceState.getString("titleBar"));  
	  		  }
		  }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        return true;
	    }
		  	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        int id = item.getItemId();
	        // The settings item is consumed without any action; every other item, including home,
	        // goes to the default handling.
	        if (id == R.id.action_settings) {
	            return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
	    @Override
		  public void onSaveInstanceState(Bundle outState) {	      
	        super.onSaveInstanceState(outState);
	        // Saved so a recreation, which skips choosing the fragment, can restore the title
	        // picked from the extra.
	        outState.putString("titleBar", getSupportActionBar().getTitle().toString());
		  }
	    
	    /**
	     * Not calling super means the back key does nothing on this screen.
	     */
	    @Override
		  public void onBackPressed() {	      
	    	//disable back button/s
	  }
	}
