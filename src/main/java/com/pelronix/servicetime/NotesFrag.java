/*
 * Shows notes from the etcnotes table, newest datecode first, and lets the user add, edit and
 * delete them. onCreate opens a DBControl kept until onDestroy, and refreshList replaces the
 * shared cursor c and builds a new adapter after each change. Adding and editing go through
 * showNoteDialog, which stores the note id as text in a MyCustomDialog. Its OK button passes that
 * id to saveNote, which inserts for ids below 1 and otherwise updates. A showing dialog's text and
 * id are saved under "notedlg" and re-shown in onActivityCreated.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A fragment representing a list of notes.
 */
public class NotesFrag extends ListFragment {

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Shared list cursor: column 0 is the id, 2 the subject, 3 the note, 4 a time in milliseconds.
     */
    Cursor c;
    DBControl dbc;
    /**
     * Latest note dialog; onSaveInstanceState reads its fields and id.
     */
    MyCustomDialog dlg;
    int cursorItem = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotesFrag() {
    }

    @SuppressWarnings("unused")
    public static NotesFrag newInstance(int columnCount) {
        NotesFrag fragment = new NotesFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // Arguments survive recreation by the fragment manager, unlike constructor parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        dbc = new DBControl(getActivity());
        dbc.open("etcnotes");
        // Fills the list before the view exists; runs again after every save or delete.
        refreshList(cursorItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.etcnotesmain, container, false);
        // Needed so onCreateOptionsMenu runs.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Empty texts make showNoteDialog load the stored subject and note for this id.
        c.moveToPosition(position);
        showNoteDialog(c.getInt(0),"","");
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        registerForContextMenu(getListView());
        // Reopen the note dialog that was showing before the state was saved.
        if (state != null  &&  state.containsKey("notedlg")) {
            // The saved array is subject, note, id text, as written in onSaveInstanceState; if
            // both texts are empty the stored note is reloaded instead.
            showNoteDialog(Integer.valueOf(state.getStringArray("notedlg")[2]),
                    state.getStringArray("notedlg")[0],
                    state.getStringArray("notedlg")[1]);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*
        Action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbarnav_notes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any item counts as handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;

            case R.id.ab_addetcnote:
                // -1 marks a new note; saveNote inserts for any id below 1.
                showNoteDialog(-1, "","");
                break;

        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a dialog still on screen is saved.
        if (dlg != null  &&  dlg.isShowing()) {
            String[] mydata = {((EditText) dlg.findViewById(R.id.etcnotesubjectedit)).getText().toString(),
                    ((EditText) dlg.findViewById(R.id.etcnoteedit)).getText().toString(),
                    dlg.dlgFlag.toString()};
            outState.putStringArray("notedlg", mydata);
        }
    }

    private void showNoteDialog(final int id, String subj, String detail){
        String[] resStrings;
        ViewGroup myDlg = new LinearLayout(getActivity());
        // The id is kept as text and parsed back with Integer.valueOf when OK is pressed.
        dlg = new MyCustomDialog(getActivity(), String.valueOf(id));
        LayoutInflater adbInflater = LayoutInflater.from(dlg.getContext());
        // Inflating with myDlg as parent attaches the layout to it.
        adbInflater.inflate(R.layout.etcnotesdlg, myDlg);

        dlg.setTitle("Add Note");
        // Given text wins, as when restoring; otherwise a note with id 0 or more is loaded from
        // the table, and -1 leaves both fields empty.
        if (subj.length() > 0 || detail.length() > 0) {
            ((EditText) myDlg.findViewById(R.id.etcnotesubjectedit)).setText(subj);
            ((EditText) myDlg.findViewById(R.id.etcnoteedit)).setText(detail);

        } else {
            if (id > -1) {
                resStrings = this.getItemData(id);
                ((EditText) myDlg.findViewById(R.id.etcnotesubjectedit)).setText(resStrings[0]);
                ((EditText) myDlg.findViewById(R.id.etcnoteedit)).setText(resStrings[1]);
            }
        }
        dlg.setView(myDlg);

        myDlg.findViewById(R.id.etcNoteCancelB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        myDlg.findViewById(R.id.etcNoteOKB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText subj = (EditText) dlg.findViewById(R.id.etcnotesubjectedit);
                EditText note = (EditText) dlg.findViewById(R.id.etcnoteedit);

                // A blank note shows a short toast and saves nothing.
                if (note.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.stats_cancel_button, Toast.LENGTH_SHORT).show();
                    dlg.cancel();
                } else if (subj.getText().toString().trim().length() == 0) {
                    // A blank subject is replaced by the etc_notes_notelabel text.
                    saveNote(getResources().getString(R.string.etc_notes_notelabel),
                            note.getText().toString(), Integer.valueOf(dlg.dlgFlag));
                } else {
                    saveNote(subj.getText().toString(), note.getText().toString(), Integer.valueOf(dlg.dlgFlag));
                }
                dlg.cancel();
            }
        });

        dlg.show();
    }


    private String[] getItemData(int id) {
    	Cursor c;
    	String[] dbData = new String[2];
    	// The id is an int, so the query holds a plain number.
    	String strQ = "SELECT * FROM etcnotes WHERE _id="+String.valueOf(id);
    	c = dbc.queryDb("etcnotes", strQ);
    	if (c != null) {
    		// Subject and note, in the order showNoteDialog fills its two fields.
    		dbData[0] = c.getString(2); //subject
    		dbData[1] = c.getString(3); //note
    	}
    	c.close();
		
    	return dbData;
    }
    
	/**
	 * x is the subject, y the note, idx the note id.
	 */
	private void saveNote(String x, String y, int idx) {
    	GregorianCalendar date = new GregorianCalendar(Locale.getDefault());
    	
    	if (idx < 1 ) {
	    	// Values in column order: null id, empty column 1, subject, note, current time in
	    	// milliseconds.
	    	String[] tmp = { null, "", x, y, String.valueOf(date.getTimeInMillis())};
	    	dbc.insert("etcnotes", tmp);
    	} else {
    		int[] cols = {2,3,4};
    		String[] vals = {x, y, String.valueOf(date.getTimeInMillis())};
	    	// Updates subject, note and time of the existing row.
	    	dbc.modifyNew("etcnotes", idx, cols, vals);
    	}
    	
    	//Refresh the list
    	refreshList(0);
    
	}

	private void refreshList(int listIdx) {
		// The cursor being replaced is let go, so only the listed one stays managed and open
		if (c != null) {
			getActivity().stopManagingCursor(c);
			c.close();
		}
		// Newest first by datecode.
		c = dbc.queryDb("etcnotes", "SELECT * FROM etcnotes ORDER BY datecode DESC");
		getActivity().startManagingCursor(c);
		// A new adapter binds the cursor just assigned to c.
		setListAdapter(new IconicAdapter(getActivity()));
	}


	/**
	 * Column mapping is given, but getView fills each row itself by column index.
	 */
	class IconicAdapter extends SimpleCursorAdapter{
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.etcnoteslist, c, 
					new String[] {"subject", "note"}, 
					new int[] {R.id.etcnotesubjitem, R.id.etcnotedateitem});

			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.etcnoteslist, null);
			
			TextView lbl2 = (TextView) row.findViewById(R.id.etcnotedateitem);
			TextView lbl1 = (TextView) row.findViewById(R.id.etcnotesubjitem);
			ImageView imgDelete = (ImageView) row.findViewById(R.id.etcnotetrash);
			// Lets the click handler know which row it belongs to.
			imgDelete.setTag(position);    // Tag so we can get the dataposition
			imgDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					c.moveToPosition(Integer.valueOf(v.getTag().toString()));
					// Read now: the list may redraw, and move the cursor, before the answer
					final int noteId = c.getInt(0);
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setTitle(R.string.calllist_deleteconfirm1_title);
					adb.setMessage(R.string.DELETE_button);
					adb.setPositiveButton(R.string.calllist_yes_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the id read when the icon was tapped.
							dbc.delete("etcnotes", noteId);
							refreshList(0);
						}
					});
					adb.setNegativeButton(R.string.calllist_no_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					adb.show();
				}
			});
			
			// Positioned after the listener is set; the listener moves the cursor itself on click.
			c.moveToPosition(position);
			// Column 4 milliseconds shown as full month, day and year through milli2date.
			lbl2.setText(milli2date(c.getLong(4)));
			lbl1.setText(c.getString(2).trim());
			
		    return(row);
		}

	}

	/**
	 * Full month name from %tB, then day and year as plain numbers, so day 5 prints "5".
	 */
	public String milli2date(long l) {
		Calendar mydt = new GregorianCalendar();
		Formatter f = new Formatter();

		mydt.setTimeInMillis(l);
		return f.format("%tB", mydt) + " " + String.valueOf(mydt.get(Calendar.DATE)) + ", " + String.valueOf(mydt.get(Calendar.YEAR));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbc.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Titles are compared in onContextItemSelected; the back entry has no action.
		menu.add(R.string.EDIT_button);
		menu.add(R.string.DELETE_button);
		menu.add(R.string.BACK_button);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matched by displayed title, ignoring case.
		if (item.toString().equalsIgnoreCase(getText(R.string.DELETE_button).toString())) {
			AdapterView.AdapterContextMenuInfo infor = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			c.moveToPosition(infor.position);
			dbc.delete("etcnotes", c.getInt(0));
			refreshList(0);
		} else if (item.toString().equalsIgnoreCase(getText(R.string.EDIT_button).toString())) {
			AdapterView.AdapterContextMenuInfo infor = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			c.moveToPosition(infor.position);
	    	// Empty texts make showNoteDialog load the stored values for editing.
	    	showNoteDialog(c.getInt(0), "", "");
		}
		// Returns false even after handling, so the event still goes on to other handlers.
		return false;
	}

}
