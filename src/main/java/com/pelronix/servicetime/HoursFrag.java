/*
 * Lists rows of the "hours" table for one of two record kinds, runs a start/stop timer for each
 * kind, and lets the user add, edit or delete entries. The kind shown is tracked by TIMEFILE:
 * time.dat selects rows of type 's' or with no type, rbctime.dat selects type 'r', and the header
 * text is switched along with it. A timer is running while its stamp file exists; the file holds
 * the start time in milliseconds, and stopping turns the elapsed whole minutes into a new row. The
 * shared hoursCursor, requeried by refreshList, is read by position from the list adapter, the
 * context menu and the edit dialog. The dialog keeps its date and duration in the fragment's
 * addTimeCal.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HoursFrag extends ListFragment {
	private static String RBCTIMEFILE ="rbctime.dat";
	private static String SVCTIMEFILE ="time.dat";
	
	
	/**
	 * TIMEFILE is only ever assigned one of the two constants above, so the == comparisons
	 * elsewhere reliably tell the modes apart.
	 */
	private String TIMEFILE = SVCTIMEFILE;
	private Context topCtx;
	DBControl dbc;
	/**
	 * Result of the last refreshList query; column 0 is _id, 1 the date string, 2 the date in
	 * milliseconds, 3 the minutes worked, 4 the type letter and 5 the note, as the reads, inserts
	 * and updates below use them.
	 */
	Cursor hoursCursor;
	/**
	 * Date of the entry being added or edited; its HOUR_OF_DAY and MINUTE fields hold the duration
	 * worked, not a clock time. It lives on the fragment, so every dialog instance shares it.
	 */
	Calendar addTimeCal; 
	myDialog editDialog;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.hoursmain, container, false);
    }
	
	
	/**
	 * Opens the database before refreshList queries it; it stays open until onDestroy. A restored
	 * dialog is reopened with index -1, so the transfer check is skipped and the dialog reads its
	 * list position back from the bundle.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true); // enable icon menu in action bar
		dbc = new DBControl(this.getActivity().getBaseContext());
		dbc.open("hours");
		refreshList();
		
		// check if editdialog was shown, and reopen it.
		if(savedInstanceState != null){ // check if we have data
			if(savedInstanceState.getBoolean("com.pelronix.servicetime.teditdlg")){
				showEditDialog(savedInstanceState.getBundle("com.pelronix.servicetime.editBundle"), -1);
			}
		}
	
	}
	
	/**
	 * editIndex is a list position in hoursCursor, or -1 for a new entry. Rows whose xferid is
	 * positive are linked to a transfer record, so they get a toast instead of the dialog.
	 */
	public void showEditDialog(Bundle bundle, int editIndex){
		boolean didNotDisplay = false;
		// check if editing and make sure no xfertag is set
		if(editIndex != -1){
			hoursCursor.moveToPosition(editIndex);
			Cursor sqlCursor = dbc.queryDb("hours", "SELECT xferid FROM hours WHERE _id=" + hoursCursor.getString(0));
			if(sqlCursor != null){
				if(sqlCursor.getInt(0)>0) {
					Toast.makeText(getActivity(), R.string.hours_cantedit_toast, Toast.LENGTH_LONG).show();
					didNotDisplay=true;
				}
				sqlCursor.close();
				
			}
		}
		// show the dialog
		if(!didNotDisplay){
			editDialog = new myDialog(getActivity(), editIndex);
			if(bundle != null) editDialog.onRestoreInstanceState(bundle);
			editDialog.show();}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(editDialog!=null){
			editDialog.isShowing();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// load sharedpreferences to see if hours view needs to be refreshed
		SharedPreferences mPrefs = this.getActivity().getBaseContext().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
		// The flag is set outside this fragment; clearing it after the refresh means the list is
		// requeried once per change.
		boolean boolval = mPrefs.getBoolean("hoursViewRefresh", false);
		if(boolval){ // true means views need refresh
			refreshList();
			// unset the sharedpreference
			SharedPreferences.Editor pedit = mPrefs.edit();
			pedit.putBoolean("hoursViewRefresh", false); 
			pedit.commit();
		}
	}
	public void onDestroy(){
		super.onDestroy();
		dbc.close(); // close database
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clearing first leaves only the actionbarnav entries in the menu.
		menu.clear();

		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.actionbarnav, menu);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// menu buttons
		case R.id.nav_timeradd:
			showEditDialog(null, -1);
			return true;
		case R.id.nav_hourswitch:
			hoursTypeToggle();

			return true;
		case R.id.nav_timertoggle:
			toggleTimer();
			return true;
		default:
			return false;

		}
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		String hourstype = ((TextView)getView().findViewById(R.id.hourType)).getText().toString();
		hourstype.contains(getText(R.string.hours_rbc_ident));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (editDialog !=null){
			//store isShowing into bundle
			boolean dlgViewState = editDialog.isShowing();
			outState.putBoolean("com.pelronix.servicetime.teditdlg", dlgViewState);
			// store state into bundle
			outState.putBundle("com.pelronix.servicetime.editBundle", editDialog.onSaveInstanceState());
			//store state of timepiece
			outState.putBoolean("com.pelronix.servicetime.timerStat", checkFileStat(TIMEFILE));
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(R.string.EDIT_button);
		menu.add(R.string.DELETE_button);
		menu.add(R.string.BACK_button);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// DELETE SELECTED
		if (item.toString()
				.equalsIgnoreCase(getText(R.string.DELETE_button).toString())) {
			// Removes the chosen row and, when its xferid is positive, the row with that id as
			// well, then requeries the list.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			hoursCursor.moveToPosition(menuInfo.position);
			String timeStamp = hoursCursor.getString(0);
			
			// also delete the linked transfer record, if any
			Cursor sqlCursor = dbc.queryDb("hours", "SELECT xferid FROM hours WHERE _id=" + hoursCursor.getString(0));
			int _rbctimeid = 0;
			if(sqlCursor != null) _rbctimeid = sqlCursor.getInt(0);
			if( _rbctimeid > 0){
				dbc.delete("hours", _rbctimeid);
			}
			
			sqlCursor.close();
			

			dbc.delete("hours", Integer.parseInt(timeStamp));

			refreshList();
		}

		// EDIT SELECTED
		else if (item.toString().equalsIgnoreCase(
				getText(R.string.EDIT_button).toString())) {

				showEditDialog(null, ((AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo()).position);
		}
		
		// Returns false for every item, including the handled ones.
		return false;
	}
	
	/**
	 * Stops the current mode's timer if its stamp file exists, otherwise starts it. Example: a
	 * stamp 5,400,000 ms before now gives 90 minutes, stored as a row dated today with hours 90,
	 * the mode's type letter and no note. Under one minute, only a toast is shown. In both cases
	 * the stamp file is deleted.
	 */
	private void toggleTimer(){
		if(checkFileStat(TIMEFILE)){
			((NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
			String hourstype = "s";
			if(TIMEFILE == RBCTIMEFILE) hourstype = "r";
			TextView timeStat = (TextView) getView().findViewById(R.id.timeStat);
			timeStat.setText(R.string.hours_not_running);
			timeStat.setVisibility(View.GONE);
			Calendar curTime = new GregorianCalendar(); // cur time
			String dateStamp =readStampFile(TIMEFILE);
			// Date string is the full month name, the day and the year, the same shape the
			// dialog's accept button writes.
			String dString = String.format("%tB", curTime);
			dString=dString.concat(" "+curTime.get(Calendar.DAY_OF_MONTH)+", "+curTime.get(Calendar.YEAR));
			long elapsedMillis=curTime.getTimeInMillis() - Long.parseLong(dateStamp);

			// Integer division drops partial minutes, so 59 seconds gives 0 and takes the toast
			// branch.
			long timeElapsedMinutes = elapsedMillis/1000/60;
			if(timeElapsedMinutes<1){
				Toast.makeText(getActivity().getBaseContext(), R.string.hours_less_than_minute, Toast.LENGTH_LONG).show();
			}
			// write to db
			else  dbc.insert("hours", new String[]{ null, dString, Long.toString(curTime.getTimeInMillis()), Long.toString(timeElapsedMinutes), hourstype });
			getActivity().deleteFile(TIMEFILE);
			refreshList();
		}else{
			Calendar curTime = new GregorianCalendar();
			// write file
			writeStampFile(TIMEFILE,String.valueOf(curTime.getTimeInMillis()));
			final TextView timeStat = (TextView)getView().findViewById(R.id.timeStat);
			// Green marks the service timer; yellow marks the other mode.
			timeStat.setBackgroundColor(Color.GREEN);
			if(TIMEFILE== RBCTIMEFILE) timeStat.setBackgroundColor(Color.YELLOW);
			timeStat.setText(getText(R.string.hours_timer_running_stat)+" "+String.format("%tb %te ", curTime,curTime)+getString(R.string.hours_timer_running_at_text)+String.format(" %tl:%tM %tp", curTime,curTime,curTime));
			timeStat.setVisibility(View.VISIBLE);
			// make notification
			PendingIntent contentIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, new Intent(getActivity().getBaseContext(), ServiceTime.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0);
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(getActivity());
			mBuilder.addAction(R.drawable.notify3232bw, getString(R.string.hours_timerisactive_text), contentIntent);
			mBuilder.setSmallIcon(R.drawable.notify3232bw);
			mBuilder.setContentTitle(getString(R.string.hours_timerisactive_text));
			// Ongoing, so it stays while the timer runs; the chronometer counts up from the
			// setWhen time.
			mBuilder.setOngoing(true);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setTicker(getString(R.string.hours_timerisactive_text));
			mBuilder.setContentText(getText(R.string.hours_timer_running_stat)+" "+String.format("%tb %te", curTime, curTime,curTime,curTime,curTime));
			mBuilder.setShowWhen(true);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setUsesChronometer(true);
			// notify
			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mBuilder.build());
			
			
		}
	}
	
	/**
	 * Switches between the two record kinds behind a flip animation. The first half hides the
	 * list, and fillAfter keeps it hidden. Only when it ends are the header text and TIMEFILE
	 * swapped, the list requeried, the second half played and the timer button re-evaluated.
	 */
	@SuppressWarnings("deprecation")
	private void hoursTypeToggle(){

		final LinearLayout vw = (LinearLayout) getView().findViewById(
				R.id.hoursView);
		// hide
		Animation anim = AnimationUtils.loadAnimation(this.getActivity().getBaseContext(), R.anim.flipviewdown);
		anim.setFillAfter(true);
		vw.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			TextView headerView = (TextView) HoursFrag.this
					.getView().findViewById(R.id.hourType);

			@Override
			public void onAnimationEnd(Animation a) {
				// check type of header.
				if (headerView.getText().toString()
						.contains(getText(R.string.hours_rbc_ident))) {
					// The mode is read from the header text: if it contains hours_rbc_ident, the
					// rbc view is showing, so switch to service.
					headerView.setText(R.string.service_hours_title);
					TIMEFILE = SVCTIMEFILE; // set text file name to time.dat (service)
				} else {
					headerView.setText(R.string.rbc_hours_menu);
					TIMEFILE = RBCTIMEFILE; // set text file name to rbctime.dat (rbc)
				}
				
				refreshList();

				// flip back from opacity
				Animation anim2 = AnimationUtils.loadAnimation(HoursFrag.this.getActivity().getBaseContext(), R.anim.flipviewup);
				LinearLayout vw = (LinearLayout) getView().findViewById(
						R.id.hoursView);
				vw.startAnimation(anim2);

				setTimerButtonStatus();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});

	}
	/**
	 * Disables the timer button while the other mode's timer is running. Because && binds tighter
	 * than ||, each header check is paired with the opposite mode's stamp file.
	 */
	private void setTimerButtonStatus() {
		ImageButton btn = (ImageButton)getView().findViewById(R.id.toggleTimeB);
		TextView typeview = (TextView)getView().findViewById(R.id.hourType);
		if(typeview.getText().toString().contains(getText(R.string.hours_rbc_ident)) && checkFileStat(SVCTIMEFILE) || typeview.getText().toString().contains(getText(R.string.hours_service_ident)) && checkFileStat(RBCTIMEFILE ) )
			btn.setEnabled(false);
		else btn.setEnabled(true);
			
	}
	
	/**
	 * Builds, for example, SELECT * FROM hours WHERE hourstype='r' ORDER BY datecode DESC, newest
	 * first; the service view also takes untyped rows. A new adapter is set each time because
	 * IconicAdapter takes hoursCursor when it is constructed.
	 */
	private void refreshList(){
		String addQuery="WHERE ", order = "ORDER BY datecode DESC";
		
		if(TIMEFILE == RBCTIMEFILE) addQuery+="hourstype='r' ";
		else addQuery+="hourstype='s' OR hourstype IS NULL ";
				hoursCursor = dbc.queryDb("hours", "SELECT * FROM hours "+addQuery+order);
		
		// Ties the cursor's lifecycle to the activity.
		this.getActivity().startManagingCursor(hoursCursor);
		setListAdapter(new IconicAdapter(this.getActivity()));
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that long presses on list rows reach onCreateContextMenu.
		registerForContextMenu(getListView());
		getView().findViewById(R.id.toggleTimeB).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleTimer();
			}
		});
		// Reflects a timer left running earlier. If both stamp files exist, the rbc one wins and
		// the view switches to that mode.
		if(checkFileStat(SVCTIMEFILE)||checkFileStat(RBCTIMEFILE)){

			TextView timeStat = (TextView)getView().findViewById(R.id.timeStat); // Get the textview which displays current status
			timeStat.setVisibility(View.VISIBLE); // set view visible
			timeStat.setBackgroundColor(Color.GREEN);

			// check which file exists
			if(checkFileStat(RBCTIMEFILE)){ 
				TIMEFILE = RBCTIMEFILE;  // set file to rbctime
				// the header and the list show rbc hours, as the switch would
				((TextView)getView().findViewById(R.id.hourType)).setText(R.string.rbc_hours_menu);
				refreshList();
				timeStat.setBackgroundColor(Color.YELLOW);}
			
			// read the stamp file
			Calendar curTime = new GregorianCalendar();
			// The stamp is parsed as milliseconds; readStampFile returns "0" if reading fails.
			curTime.setTimeInMillis(Long.parseLong(readStampFile(TIMEFILE)));
			
			String dString = String.format("%tb %te ", curTime,curTime)+getString(R.string.hours_timer_running_at_text);
			timeStat.setText(getText(R.string.hours_timer_running_stat)+" "+dString+String.format(" %tl:%tM %tp", curTime,curTime,curTime));
			
			setTimerButtonStatus();
			
		}

	}

	/**
	 * A timer counts as running exactly when its stamp file exists among the app's private files.
	 */
	private boolean checkFileStat(String file){
		return getActivity().getFileStreamPath(file).exists();
	}

	/**
	 * Overwrites the file with the stamp text; errors are only printed to standard error.
	 */
	private void writeStampFile(String file, String timeStamp){
		try {
			      FileOutputStream fOut = getActivity().openFileOutput(file, Context.MODE_PRIVATE);
				OutputStreamWriter os = new OutputStreamWriter(fOut); 
				os.write(timeStamp);
				os.flush();
				os.close();
		    } catch (Exception e) { 
				System.err.println( "Error: " + e.getMessage());
		    } 
		}

	/**
	 * Reads at most 30 characters and keeps the text before the first NUL in the buffer; a
	 * 13-digit millisecond stamp leaves the rest of the buffer as NUL. Any failure, including a
	 * missing file or a buffer with no NUL, shows a toast, deletes the file and returns "0".
	 */
	private String readStampFile(String file){
		
		  char[]	 inputBuffer= new char[30]; 
		  String data="0"; 
		    try{

		    	FileInputStream fIn = getActivity().openFileInput(file); 
				InputStreamReader isr = new InputStreamReader(fIn);
			    isr.read(inputBuffer); 
			    String readString = new String(inputBuffer);
			    isr.close();
		    	data=readString.substring(0, readString.indexOf(0));}
		    catch(Exception e){ //	file doesnot exist or problem of reading file, delete file.
		    	Toast.makeText(getActivity().getBaseContext(), R.string.hours_timer_error, Toast.LENGTH_LONG).show(); 
		    	getActivity().deleteFile(file);
		    } 
		   return data;
		 }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showEditDialog(null, position);
	}


    /**
     * Binds rows of hoursCursor to the hourslist layout, adding a weekday and showing the minutes
     * as hours.
     */
    class IconicAdapter extends SimpleCursorAdapter {
    	Activity context;
	    
		IconicAdapter(Activity context){
			super(context, R.layout.hourslist, hoursCursor, new String[] {"datestring", "hours", "hoursnotes"}, new int[] {R.id.date, R.id.hours, R.id.hrnotes});
			this.context=context;
			}
				
	    /**
	     * Inflates a new row on each call and reads the fragment's hoursCursor at the given
	     * position. The weekday is filled in only if the stored date string parses with the
	     * locale's medium date format; otherwise that view keeps its layout state.
	     */
	    public View getView(int position, View convertView, ViewGroup parent){
	    	
	    	View row=context.getLayoutInflater().inflate(R.layout.hourslist, null);
	 
	    	TextView d = (TextView)row.findViewById(R.id.date);
	    	TextView t = (TextView)row.findViewById(R.id.hours);
	    	TextView n = (TextView)row.findViewById(R.id.hrnotes);
	    	TextView day = (TextView)row.findViewById(R.id.hrdayweek);
	    	
    		hoursCursor.moveToPosition(position);
    		
    		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()); 
    		// get gregorian calendar and parse into format
    		try{
    			GregorianCalendar greg =  new GregorianCalendar();
    			greg.setTime(format.parse(hoursCursor.getString(1)));
    			day.setVisibility(View.VISIBLE);
    			day.setText(String.format("%tA", greg));
    		}
    		catch(ParseException e ){
    			
    		}
    		
    		d.setText(hoursCursor.getString(1));
    		// convert minutes into hours and minutes if > 59
    		String hrval=null;
    		long minutes = hoursCursor.getLong(3);
    		// Example: 135 minutes gives hours 2 and the text "2 hr 15"; 59 or fewer show just the
    		// number.
    		if(minutes > 59 ){
    			long hours= minutes / 60;
    			hrval = String.valueOf(hours)+" hr "+String.valueOf(minutes-(hours*60));
    		} else
    			hrval=String.valueOf(minutes);
    		t.setText(hrval);
    		
    			// The note view is shown only for a non-null, non-empty note in column 5.
    			if(hoursCursor.getString(5)!=null){
    				if(hoursCursor.getString(5).length()>0){
    					n.setVisibility(View.VISIBLE);
    					n.setText(hoursCursor.getString(5));
    				}
    			}
	    	
	        return(row);
	    }
	}
    
	/**
	 * Add/edit dialog. savedEditIndex keeps the original list position so saved state can find the
	 * row again after obj2Edit becomes a row id.
	 */
	private class myDialog extends Dialog{
    	TimePicker time;
    	DatePickerDialog date;
    	AlertDialog myContainer;
    	boolean dlgState;
    	Context mainContext;
    	// request edit of the following list position (replaced by the row id in onStart)
    	int obj2Edit,savedEditIndex;
    	public myDialog(Context ctx, int editIdx) {
    		super(ctx);
    		obj2Edit=editIdx;
    		mainContext=ctx;
    		}
    	
    public void onCreate(Bundle savedMyInstanceState){
    		super.onCreate(savedMyInstanceState);
   			requestWindowFeature(Window.FEATURE_NO_TITLE);
   			LinearLayout ll = new LinearLayout(mainContext);
   			ViewGroup.inflate(mainContext, R.layout.hoursedit, ll);
   			// 80% of the screen width; for example, 1080 px gives 864.
   			int dialogWidth = (int)(HoursFrag.this.getActivity().getWindowManager().getDefaultDisplay().getWidth() -HoursFrag.this.getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.2);
   			setContentView(ll, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
   			// Starts from today at 00:00, a zero duration. A saved bundle then overrides the date,
   			// the list position and the note.
   			initGlobalCal();
   			if(savedMyInstanceState!=null){
   				obj2Edit=savedMyInstanceState.getInt("com.pelronix.servicetime.obj2Edit");
   				addTimeCal.setTimeInMillis(savedMyInstanceState.getLong("com.pelronix.servicetime.editDate"));
   				((EditText)findViewById(R.id.hreditNote)).setText(savedMyInstanceState.getString("com.pelronix.servicetime.hreditNote"));
   				}
   			// Captured here, before onStart replaces obj2Edit with a row id, so the saved state
   			// holds a position that onStart can resolve again.
   			savedEditIndex = obj2Edit;
   	}
   	
    public void onStop(){
    	super.onStop();
    	this.dismiss();
    }
    
   @Override
public Bundle onSaveInstanceState() {
	// Saves the date and duration, the list position and the note, then dismisses any open picker
	// and this dialog.
	Bundle dlgBundle = super.onSaveInstanceState();
	dlgBundle.putLong("com.pelronix.servicetime.editDate", addTimeCal.getTimeInMillis());
	dlgBundle.putInt("com.pelronix.servicetime.obj2Edit", savedEditIndex);
	dlgBundle.putString("com.pelronix.servicetime.hreditNote", ((EditText)findViewById(R.id.hreditNote)).getText().toString());
	if(myContainer != null)
	// dismiss other open dialogs
	if(myContainer.isShowing()) myContainer.dismiss();
	if(date != null)
	if(date.isShowing()) date.dismiss();
	this.dismiss();
	return dlgBundle;
}
   
   @Override
public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}
   
	   /**
	    * For an edit, loads the row's date and rebuilds the duration. The hour is zeroed and the
	    * stored minutes go into MINUTE, which the lenient calendar rolls over, so 135 becomes
	    * 2:15. Any failure is only shown as a toast.
	    */
	   public void onStart(){
   			super.onStart();
			if(obj2Edit>-1){
				try{
				// Set the addTimeCal to the date of the event in the cursor
				hoursCursor.moveToPosition(obj2Edit);
				addTimeCal.setTimeInMillis(hoursCursor.getLong(2));
				addTimeCal.set(Calendar.HOUR_OF_DAY, 0);
				addTimeCal.clear(Calendar.MINUTE);
				addTimeCal.set(Calendar.MINUTE, hoursCursor.getInt(3));

				// set value of note field
				((EditText)findViewById(R.id.hreditNote)).setText(hoursCursor.getString(5));
				// From here on, obj2Edit is a row id, which the accept button passes to modifyNew.
				obj2Edit=(int) hoursCursor.getLong(0); // grab row id
					
				
				}catch (Exception e){Toast.makeText(HoursFrag.this.getActivity().getBaseContext(), "Error: "+e.toString(), Toast.LENGTH_LONG).show(); }
			}
	   			// Button texts are set from addTimeCal only after any edit data has been loaded.
	   			initGui();
   	}
   	
/**
 * Shows the duration as H:MM and the date on the buttons, then wires them up; accept saves only
 * when the duration is over zero.
 */
@SuppressWarnings("deprecation")
private void initGui() {
   		final Button eTime = (Button)findViewById(R.id.hreditTime);
   	 final Button eDate = (Button)findViewById(R.id.hreditDate);
   	
   	Button okButton= (Button)findViewById(R.id.hreditDismiss);
   	final Button acceptButton= (Button)findViewById(R.id.hreditAccept);
   	eTime.setText(String.valueOf(addTimeCal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", addTimeCal.get(Calendar.MINUTE)));
   	String dString = String.format("%tb %te, %tY", addTimeCal,addTimeCal,addTimeCal);
   	eDate.setText(dString);
   	
   	
   	// Define listeners
   	// dismiss button listener
	 View.OnClickListener dismissDialogBoxOCL = new View.OnClickListener () {
		 public void onClick (View v ) {
			 	 removeDialog();
			} };
	eTime.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			editTime(mainContext);
		}
	});
	eDate.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			editDate2(mainContext);
		}});
	acceptButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			String dString = String.format("%tB", addTimeCal);
			dString=dString.concat(" "+addTimeCal.get(Calendar.DAY_OF_MONTH)+", "+addTimeCal.get(Calendar.YEAR));
			// Example: 2:15 gives 60*2+15 = 135 minutes; 0:00 saves nothing and leaves the dialog
			// open.
			long minutesWorked = (60 * addTimeCal.get(Calendar.HOUR_OF_DAY))+addTimeCal.get(Calendar.MINUTE);
			if(minutesWorked > 0){
			// update the existing record
			if(obj2Edit > -1)
				dbc.modifyNew("hours", obj2Edit, new int[]{1, 2, 3, 5}, new String[]{dString, Long.toString(addTimeCal.getTimeInMillis()), Long.toString(minutesWorked), ((EditText)findViewById(R.id.hreditNote)).getText().toString()});
			else{ 
				
				// A new record takes the type letter of the mode currently shown, plus the note as
				// the sixth value.
				String recType="s";
				if(TIMEFILE == RBCTIMEFILE) recType="r";
				// write to hours Table
				dbc.insert("hours", new String[]{ null, dString, Long.toString(addTimeCal.getTimeInMillis()), Long.toString(minutesWorked), recType, ((EditText)findViewById(R.id.hreditNote)).getText().toString() });
			}
			
			
			refreshList();
			removeDialog();
			}
		}});
	   okButton.setOnClickListener(dismissDialogBoxOCL); 
}
   	   	 
/**
 * Resets the shared addTimeCal to today at 0:00, shows that on the buttons, then dismisses.
 */
public void removeDialog(){
	// re-init the global addTimeCal
	initGlobalCal();
	 final Button eTime = (Button)findViewById(R.id.hreditTime);
	 final Button eDate = (Button)findViewById(R.id.hreditDate);
	 // set the edit button text
	 eTime.setText(String.valueOf(addTimeCal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", addTimeCal.get(Calendar.MINUTE)));
	 String dString = String.format("%tb %te, %tY", addTimeCal,addTimeCal,addTimeCal);
	 eDate.setText(dString);
		dismiss(); 
}

/**
 * Reassigns the fragment-level calendar; zero hour and minute mean a zero duration on the current
 * date.
 */
public void initGlobalCal() {
addTimeCal = new GregorianCalendar();
addTimeCal.set(Calendar.HOUR_OF_DAY, 0);
addTimeCal.set(Calendar.MINUTE, 0);
}
   	
/**
 * Opens a 24-hour TimePicker inside a dialog held in myContainer, so onSaveInstanceState can
 * dismiss it. The picked hour and minute become the duration, not a clock time.
 */
public void editTime(Context ctx){

	dlgState = false;
	// create time edit dialog
	time = new TimePicker(ctx);
	time.setIs24HourView(true);
	time.setCurrentHour(addTimeCal.get(Calendar.HOUR_OF_DAY));
	time.setCurrentMinute(addTimeCal.get(Calendar.MINUTE));
	
	final LinearLayout container = new LinearLayout(ctx);
	container.setOrientation(LinearLayout.VERTICAL);
	
	Button btn = new Button(ctx);
	LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	pr.gravity = Gravity.CENTER_HORIZONTAL;
	time.setLayoutParams(pr);
	container.addView(time);
	btn.setText(R.string.CONFIRM_button);
	btn.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
	container.addView(btn);
	
	myContainer = new MyCustomDialog(ctx, "");
	myContainer.setView(container);
	myContainer.setTitle(R.string.hours_edit_time_title);
	myContainer.show();
	
	
	btn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			container.clearFocus();
			
			// save current time
			
			addTimeCal.set(Calendar.MINUTE, time.getCurrentMinute());
			addTimeCal.set(Calendar.HOUR_OF_DAY, time.getCurrentHour()); // set hours worked
			
			// change text on editbutton /time
			((Button)findViewById(R.id.hreditTime)).setText(String.valueOf(time.getCurrentHour())+":"+String.format("%02d", time.getCurrentMinute()));
			
			// close time editor dialog
			myContainer.cancel();
		}
	});

}


/**
 * Opens a DatePickerDialog at addTimeCal's date. set(year, month, day) leaves the hour and minute
 * alone, so the duration survives a date change; the month is zero-based on both sides.
 */
@SuppressWarnings("deprecation")
private void editDate2(Context ctx){
	dlgState = true;
	 date = new DatePickerDialog(ctx,
	    new DatePickerDialog.OnDateSetListener() {
	         public void onDateSet(DatePicker dp, int year, int month, int day) {
	        	 addTimeCal.set(year,month,day);
				 // update button text
				 ((Button)findViewById(R.id.hreditDate)).setText(String.format("%tb %te, %tY", addTimeCal,addTimeCal, addTimeCal));
	    
	         }
	         }, addTimeCal.get(Calendar.YEAR), addTimeCal.get(Calendar.MONTH), addTimeCal.get(Calendar.DATE));
	         date.show();

}
    	
    }
   

}
