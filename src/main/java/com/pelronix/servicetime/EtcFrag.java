/*
 * Backs up and restores the app's SQLite database file from a tab, and links to the Bible viewer,
 * notes and preference screens. A backup starts at a permission check, goes through
 * selectBackupType (destination dialog) and confirmBackupDialog, and reaches backupDB, which
 * starts a copyThread copying the backupObj("original") file to backupObj("backup"). A restore
 * starts at closeDialog, which lets the user pick a folder through FileChooser (request 2, handled
 * in onActivityResult), then restoreDB runs copyThread the other way and finishes the activity on
 * success. The SharedPreferences file "servicetime" holds backupPath and backupEmail across these
 * steps, and restorePath, genericDialog and restartDlg carry state between dialogs and activity
 * results. The backup dialog's state is saved in onSaveInstanceState and rebuilt in
 * onActivityCreated, so the dialog survives activity recreation.
 */
package com.pelronix.servicetime;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

public class EtcFrag extends Fragment {

	/**
	 * Folder chosen for restore in this session; closeDialog treats the empty value as not chosen
	 * yet and fills it from the stored backupPath, and request 2 in onActivityResult overwrites it
	 * with the FileChooser result.
	 */
	String restorePath = "";
	/**
	 * Opened in onCreate on the same "servicetime" file that backupObj and closeDialog read, so
	 * backupPath and backupEmail written through it are seen there.
	 */
	SharedPreferences prefs;
	/**
	 * The host activity, captured in onCreate and used to build dialogs and FileChooser intents.
	 */
	Context ctx;
	/**
	 * Newest backup destination dialog built by selectBackupType; stays null until that method
	 * first runs, which onSaveInstanceState checks.
	 */
	Dialog genericDialog;
	/**
	 * Set when the backup dialog's path button launches FileChooser, so that request 1 in
	 * onActivityResult reopens the backup dialog after the choice.
	 */
	boolean restartDlg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Buttons are looked up later in onActivityCreated, once this inflated view is attached
		// and getView returns it.
		return inflater.inflate(R.layout.etcmain, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity();
		prefs = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Button translateButton = (Button) getView().findViewById(
				R.id.bibleButton);
		Button notesButton = (Button) getView().findViewById(R.id.notesButton);
		Button prefButton = (Button) getView().findViewById(R.id.prefsButton);
		Button aboutButton = (Button) getView().findViewById(R.id.aboutButton);
		Button backupButton = (Button) getView().findViewById(R.id.backupButton);
		Button restoreButton = (Button) getView().findViewById(R.id.restoreButton);
		
		restoreButton.setEnabled(true);
		
		// Makes the framework call onCreateOptionsMenu, which empties the menu while this tab
		// shows.
		setHasOptionsMenu(true);
		
		// Check the backup file modification time
		updateBackupGui();

		// After recreation, reopens the backup dialog only if it was showing when state was saved,
		// handing it the dialog's own saved bundle.
		if (savedInstanceState != null) {
			if (savedInstanceState
		    		.getBoolean("com.pelronix.servicetime.backupDlg")) {
				selectBackupType(savedInstanceState
			    		.getBundle("com.pelronix.servicetime.backupBundle"), getActivity());			
			}
		}	
		
		//
		// Set listeners
		//
		aboutButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutDialog();
			}
		});
		
		backupButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check permission
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					selectBackupType(null, getActivity());
				} else {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
				}
			}
		});
		

		restoreButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restore needs read access; request code 106 brings the user back to the restore
				// dialog once permission is granted.
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					closeDialog();
		        } else {
			        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 106);
		        }
			}
		});

		prefButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences and notes share one activity, and the "notab" extra tells it which
				// screen to show.
				Intent returnIntent = new Intent(getActivity(),
						ServiceTimeNoTab.class).putExtra(
						"com.pelronix.servicetime.notab", "prefs");
				startActivity(returnIntent);
			}
		});

		translateButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent(getActivity(),
						BibleViewer.class);
				startActivity(returnIntent);
			}
		});

		notesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent(getActivity(),
						ServiceTimeNoTab.class).putExtra(
						"com.pelronix.servicetime.notab", "notes");
				startActivity(returnIntent);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		// Records whether the dialog was showing together with its own state, then dismisses it so
		// no window stays attached to the activity being torn down.
		if (genericDialog != null) {
			savedState.putBoolean("com.pelronix.servicetime.backupDlg", 
					genericDialog.isShowing());
			savedState.putBundle("com.pelronix.servicetime.backupBundle", genericDialog.onSaveInstanceState());
			if (genericDialog.isShowing()) {
				genericDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 comes from the backup dialog's path button; the chosen folder is stored as
		// backupPath before the dialog is reopened.
		if (requestCode == 1) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("backupPath", data.getStringExtra("filePath"));
			e.commit();
			if (restartDlg) {
				restartDlg = false;
				selectBackupType(null, getActivity());
			}
		} else if (requestCode == 2) {
			if (data != null) {
				restorePath = data.getStringExtra("filePath");
			}
			closeDialog();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the menu leaves this tab with no option items, including any added earlier.
		menu.clear();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 100: // from the backup button
			// After permission is granted, the dialog opens only if the database file exists; with
			// no database there is nothing to copy, so a toast explains that instead.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				boolean exists = backupObj(
						getActivity().getBaseContext(), "original")
						.exists();
				if (exists) {
					selectBackupType(null, getActivity());
				} else {
					Toast.makeText(
							getActivity(),
							getText(R.string.nothing_to_backup),
							Toast.LENGTH_LONG).show();					
				}
		        
			} else {
				Toast.makeText(getActivity(), R.string.backup_not_accessible,
						Toast.LENGTH_LONG).show();
			}
			break;
		// Restore permission granted: show the restore dialog just as a direct tap would.
		case 106: // from the restore button
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				closeDialog();
			} else {
				Toast.makeText(getActivity(), R.string.backup_not_accessible,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
	/**
	 * Maps dType to a file: "backup" gives backupPath + "/servicetime/servicetime.bak",
	 * "upgrade_backup" gives storage root + "/servicetime/stimeupg.bak", "restore" gives a file
	 * under restorePath, and anything else, such as "original", gives the database file. The tests
	 * use ==, which matches the interned string literals passed by the callers in this class.
	 */
	public File backupObj(Context ctx, String dType) {

		String filePath = Environment.getExternalStorageDirectory().toString();
		// The database path is the default result, kept for "original" and for any dType not
		// matched below.
		filePath = ctx.getDatabasePath("servicetime.db").toString();
		File dbFile = new File(filePath);

		if (dType == "backup") {
			filePath = ctx
					.getSharedPreferences("servicetime", Context.MODE_PRIVATE).getString("backupPath",
							Environment.getExternalStorageDirectory().getPath());
			filePath += "/servicetime/servicetime.bak";
			dbFile = new File(filePath);			
		} else if (dType == "upgrade_backup") {
			filePath = Environment.getExternalStorageDirectory().getPath();
			filePath += "/servicetime/stimeupg.bak";
			dbFile = new File(filePath);
		} else if (dType == "restore") {
			filePath = restorePath + "/servicetime.bak";
			dbFile = new File(filePath);
			// Accepts either the backup folder itself or its parent: for restorePath "/sdcard" it
			// tries "/sdcard/servicetime.bak", then "/sdcard/servicetime/servicetime.bak". The
			// second File is returned even when it does not exist.
			if (!dbFile.exists()) {
				filePath = restorePath + "/servicetime/servicetime.bak";
				dbFile = new File(filePath);
			}
		}
		return dbFile;
	}

	/**
	 * Builds the destination dialog in code, from a type spinner, an email field, a path button, a
	 * backup button and a cancel button. savedState is non-null only when rebuilding after
	 * recreation.
	 */
	public void selectBackupType(final Bundle savedState, Context context) {
		
		final Context ctx = context;
		
		// A new Dialog is made on every call and stored in the field, so onSaveInstanceState and
		// the button listeners always act on the latest one.
		genericDialog = new Dialog(ctx);

		final LinearLayout ll = new LinearLayout(ctx);
		final ScrollView sv = new ScrollView(ctx);
		final Spinner backupMethod = new Spinner(ctx);
		final Button backupToMethod = new Button(ctx);
		final Button backupCancel = new Button(ctx);
		final EditText pathText = new EditText(ctx);
		final Button backupPath = new Button(ctx);

		if (savedState != null) {
			genericDialog.onRestoreInstanceState(savedState);			
		}
		
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		//
		// Backup type spinner
		//
		final String[] spinnerText = getResources().getStringArray(R.array.backup_type_spinner);
		backupMethod.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ArrayAdapter<String> backupMethodAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinnerwidget, spinnerText);
		backupMethodAdapter.setDropDownViewResource(R.layout.spinnercontent);
		backupMethod.setAdapter(backupMethodAdapter);
		backupMethod
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// ArrayAdapter item ids equal positions, so id 1 is the second spinner
						// entry (email), which shows the address field; INVISIBLE hides the others
						// but keeps the field's space in the layout.
						if (parent.getSelectedItemId() == 1) {
							pathText.setVisibility(View.VISIBLE);
						} else {
							pathText.setVisibility(View.INVISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		//
		// Backup button
		//
		backupToMethod.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		backupToMethod.setEms(20);
		backupToMethod.setText(R.string.etc_button_backup);

		backupToMethod.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				genericDialog.dismiss();

				// Position 0 runs a local backup with flags 0; any other position stores the typed
				// address and uses flags 4, so the copy thread emails the file once the copy ends.
				if (backupMethod.getSelectedItemId() == 0) {
					// to local file
					confirmBackupDialog(0);
				} else {
					SharedPreferences.Editor e = prefs.edit();
					e.putString("backupEmail", pathText.getText().toString());
					e.commit();
					confirmBackupDialog(4);
				}
			}
		});
						
		// Reset the backup path to the external storage directory
		prefs.edit().putString("backupPath", Environment.getExternalStorageDirectory().getPath()).commit();
		
		//
		// Backup path button
		//
		backupPath.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Created disabled, so the button shows the path but does not respond to taps.
		backupPath.setEnabled(false);
		backupPath.setEms(20);
		backupPath.setText(getString(R.string.etc_backuppath_text)
				+ prefs.getString("backupPath", 
						Environment.getExternalStorageDirectory().getPath()));
		backupPath.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Flag first, so onActivityResult for request 1 knows to rebuild this dialog.
				restartDlg = true;
				EtcFrag.this.startActivityForResult(new Intent(EtcFrag.this.ctx,
						FileChooser.class).putExtra("filePath",
								prefs.getString("backupPath",
										Environment.getExternalStorageDirectory().getPath())),
						1);
			}
		});

		//
		// Cancel button
		//
		backupCancel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		backupCancel.setEms(20);
		backupCancel.setText(R.string.etc_backupmethodcancel_button);
		backupCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Cancelling also refreshes the backup button's date label.
				genericDialog.dismiss();
				updateBackupGui();
			}
		});

		//
		// Text field, for email address
		//
		pathText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		pathText.setSingleLine();
		pathText.setVisibility(View.INVISIBLE);
		pathText.setHint(R.string.etc_backupemail_hint);
		// Prefilled with the last address saved by the backup button.
		pathText.setText(prefs.getString("backupEmail",""));
		

		//
		// Add controls and show dialog
		//
		ll.addView(backupMethod);
		ll.addView(pathText);
		ll.addView(backupPath);
		ll.addView(backupToMethod);
		ll.addView(backupCancel);
		sv.addView(ll);
		genericDialog.setTitle(R.string.etc_backupdestination_text);
		genericDialog.setContentView(sv);
		genericDialog.show();
	}

	/**
	 * Called from the copy thread with "" after an email backup, so the stored address is used.
	 * The backup file is shared as a FileProvider content URI with a read grant, through a
	 * chooser; any failure ends in the "E3:" toast.
	 */
	public void emailBackup(String emailTo) {
		// email is sent here.  if a value is not passed in, use the
		// stored backup email address.
		Uri u;
		if (emailTo == "") {
			emailTo = prefs.getString("backupEmail", "");
		}
		try {
			// getUriForFile throws IllegalArgumentException when the file lies outside the paths
			// set for this provider authority; the catch below turns that into the toast.
			u = FileProvider.getUriForFile(getActivity(), "com.pelronix.servicetime.provider", backupObj(getActivity(), "backup"));
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/stb");
			emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] {emailTo});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.etc_backupemail_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.etc_backupemail_body));
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, u);
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.etc_backupemailapp_text)));
		} catch (Exception e) {
			Toast.makeText(getActivity(), "E3:" + getString(R.string.stats_sendfailed_toast), Toast.LENGTH_SHORT).show();
			System.out.println("Error : " + e.toString());
		}
	}

	//
	// ***********************************************************************
	//
	// C O N F I R M   D I A L O G
	//
	// ***********************************************************************
	//
	public void confirmBackupDialog(final int backupFlags) {

		// OK copies the database into the backup file using the given flags (0 for local, 4 for
		// email from selectBackupType); cancel does nothing.
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.backup_dialog_title)
				.setPositiveButton(R.string.OK_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Context context = ctx;
								backupDB(context, backupObj(getActivity(), "original"),
										backupObj(getActivity(), "backup"),
										backupFlags);
								// The copy runs on its own thread; this sleep blocks the main
								// thread for two seconds before updateBackupGui reads the backup
								// file's modification time.
								SystemClock.sleep(2000);
								updateBackupGui();
							}
						}).setMessage(R.string.backup_dialog_message)
				.setNeutralButton(R.string.CANCEL_button, null).show();
	}

	// *************************************************************************
	//
	// B A C K U P
	//
	// backupFlags: 3=upgrade backup, 4=email backup, anything else=backup
	//
	// *************************************************************************
	//
	public void backupDB(Context ctx, File dbFile, File dbBakFile, int backupFlags) {

		// mkdir creates only the last folder, so the backupPath folder above it must already exist
		// for canWrite to pass.
		File backupDir = new File(dbBakFile.getParent());
		backupDir.mkdir();

		String threadName;
		// The flags map to the thread name, which copyThread reads to choose copy direction and
		// progress text: 3 gives "upgrade", 4 gives "email", and any other value, such as 0, gives
		// "backup".
		if (backupFlags == 3) {
			threadName = "upgrade";
		} else if (backupFlags == 4) {
			threadName = "email";
		} else {
			threadName = "backup";
		}

		if (backupDir.canWrite()) {
			copyThread kickoff = new copyThread(threadName, ctx, dbFile,
					dbBakFile);
			kickoff.start();
		} else {
			// An unwritable folder fails silently for upgrade backups and shows a toast for the
			// other kinds.
			if (threadName == "upgrade") {
				return;
			} else {
				Toast.makeText(ctx, R.string.backup_not_accessible,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	// *************************************************************************
	//
	// R E S T O R E
	//
	// *************************************************************************
	//
	private void restoreDB() {
		// The "restore" name makes copyThread copy the backup file over the database, and its
		// quit(true) then calls exitEtc.
		copyThread kickoff = new copyThread("restore", 
				getActivity(), backupObj(
						getActivity(), "original"), 
					backupObj(getActivity(),
							"restore"));
		kickoff.start();
	}

	//
	// ***********************************************************************
	//
	// E X I T E T C
	//
	// ***********************************************************************
	//
	private void exitEtc() {
		// Finishes the host activity; copyThread.quit calls this after a successful restore.
		getActivity().finish();
	}

	//
	// ***********************************************************************
	//
	// A B O U T D i a l o g
	//
	// ***********************************************************************
	//
	private void aboutDialog() {
		(new AlertDialog.Builder(getActivity()))
				.setTitle("About")
				.setNeutralButton(R.string.OK_button, null)
				.setMessage(
						"ServiceTime "
								+ getVersionName(getActivity(),
										ServiceTime.class)
								+ "\n"
								+ "\n"
								+ "Code : T.Example \n"
								+ "Various icons : icons.example" + "\n"
								+ "\n"
								+ "Translation Credits :" + "\n"
								+ "Portuguese -" + "\n"
								+ "   Rita Lopes" + "\n"
								+ "Italian -" + "\n"
								+ "   Marco" + "\n"
								+ "French -" + "\n"
								+ "   Paul Martin : translator.example" + "\n" 
								+ "Spanish -" + "\n"
								+ "   Luis Garcia" + "\n"
								+ "German -" + "\n"
								+ "   K. Weber" + "\n"
								+ "Dutch -" + "\n"
								+ "   Anna de Vries" + "\n"
								+ "Swedish -" + "\n" 
								+ "   Erik Lind" + "\n"
								+ "Hungarian -" + "\n" 
								+ "   Peter Nagy" + "\n"
								+ "Danish -" + "\n"
								+ "   Lars" + "\n"
								+ "\n"
								+ "servicetime.example" + "\n"
								+ "\n"
								+ getActivity().getResources()
										.getConfiguration().locale.toString())
				.show();
	}

	//
	// ***********************************************************************
	//
	// R E S T O R E D i a l o g
	//
	// ***********************************************************************
	//
	private void closeDialog() {

		// Builds the restore dialog from the restorebackup layout; its buttons are found through
		// the dialog's window after setContentView.
		final Dialog dialog = new Dialog(ctx);

		dialog.setContentView(R.layout.restorebackup);
		dialog.setTitle(R.string.restore_dialog_title);

		Button restoreCloseOK = (Button) dialog.getWindow().findViewById(
				R.id.restoredlgok);
		Button restoreClosecancel = (Button) dialog.getWindow().findViewById(
				R.id.restoredlgcancel);
		Button restoreOverridePath = (Button) dialog.getWindow().findViewById(
				R.id.restoredlgpath);
		// If the path hasn't been specified in this session, pull from persistence
		// then update file objects
		if (restorePath == "") {
			restorePath = ctx
					.getSharedPreferences("servicetime", Context.MODE_PRIVATE)
					.getString("backupPath",
							Environment.getExternalStorageDirectory().getPath());
		}

		// The path button's label shows the folder that OK will search.
		restoreOverridePath.setText(getString(R.string.etc_backuppath_text) + restorePath);

		// Show the dialog
		dialog.show();

		// Thing to happen when Cancel is clicked
		restoreClosecancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// OK button, displays the dialog asking if they are sure
		restoreCloseOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// The same two places backupObj checks for "restore": directly in the folder, or
				// in its servicetime subfolder.
				File file = new File(restorePath + "/servicetime.bak");
				File file2 = new File(restorePath
						+ "/servicetime/servicetime.bak");

				dialog.dismiss();

				// A second dialog confirms before restoreDB overwrites the database.
				if (file.exists() || file2.exists()) {
					// Backup exists

					(new AlertDialog.Builder(ctx))
							.setTitle(getText(R.string.restore_dialog_title))
							.setPositiveButton(R.string.OK_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											restoreDB();

										}
									})
							.setMessage(R.string.restore_dialog_message)
							.setNeutralButton(R.string.CANCEL_button, null)
							.show();
				} else {
					// No backup found
					(new AlertDialog.Builder(ctx))
							.setTitle(
									getText(R.string.backup_dialog_nobackup))
							.setNeutralButton(R.string.OK_button, null).show();
				}
			}
		});

		restoreOverridePath.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// The chooser starts at the stored backupPath; its result returns as request 2,
				// and onActivityResult reopens this dialog.
				Intent returnIntent = new Intent(ctx, FileChooser.class);
				returnIntent.putExtra("filePath",
						prefs.getString("backupPath", 
								Environment.getExternalStorageDirectory().getPath()));
				EtcFrag.this.startActivityForResult(returnIntent, 2);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	//
	// *************************************************************************
	//
	// R U N N A B L E c o p y D B
	//
	// *************************************************************************
	//
	public class copyThread extends Thread {

		File dbFile;
		File dbBakFile;
		Context oContext;
		/**
		 * Created on the progress thread and read by quit on the copy thread, hence volatile; null
		 * until that thread reaches its Handler.
		 */
		public volatile Handler mHandler;
		/** Set by quit, so a progress Handler made after the copy ended still dismisses the dialog. */
		volatile boolean copied;

		/**
		 * n becomes the thread name; f is the database file and g the backup file for every
		 * direction.
		 */
		public copyThread(String n, Context ctx, File f, File g) {
			super(n);
			oContext = ctx;
			dbFile = f;
			dbBakFile = g;
		}

		public void run() {
			new Thread(new Runnable() {
				ProgressDialog backProg;

				public void run() {
					// The progress dialog and its Handler live on their own thread. That thread
					// needs a Looper for them, and Looper.loop keeps it running until the Handler
					// receives the dismiss message.
					Looper.prepare();

					// Restore text by default, replaced for backup and email.
					String backupMessage = (String) oContext
							.getText(R.string.progress_restore1);
					backProg = new ProgressDialog(oContext, 0);

					if ((copyThread.this.getName() == "backup")
							|| (copyThread.this.getName() == "email")) {
						backupMessage = (String) oContext
								.getText(R.string.progress_backup1);
					}

					// Upgrade and email show a generic wait text; backup and restore show their
					// prefix plus a shared suffix.
					if ((copyThread.this.getName() == "upgrade")
							|| (copyThread.this.getName() == "email")) {
						backProg.setMessage(oContext
								.getText(R.string.etc_pleasewait_text));
					} else {
						backProg.setMessage(backupMessage
								+ oContext.getText(R.string.progress_backup_restore));
					}

					backProg.setTitle("ServiceTime");
					backProg.show();

					// Created after Looper.prepare, so it is bound to this thread's Looper and its
					// messages run here.
					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							// any message closes the progress dialog and ends this thread
							quit();
							Looper.myLooper().quit();
						}
					};
					// A copy that ended before this Handler existed had nothing to send to
					if (copied) mHandler.sendEmptyMessage(1);

					Looper.loop();
				}

				public void quit() {
					backProg.dismiss();
				}
			}).start();

			// The copy thread shows Toasts, which need a Looper on the calling thread. Looper.loop
			// below keeps the thread alive so queued Toasts can be shown and hidden.
			Looper.prepare();
			File f, g;
			FileInputStream src = null;
			FileOutputStream dst = null;
			try {
				// f is always the destination and g the source: backup, upgrade and email write
				// the backup file from the database, and restore does the reverse.
				if ((getName() == "backup") || (getName() == "upgrade")
						|| (getName() == "email")) {
					// To/From: copy the database into the backup file
					f = dbBakFile;
					g = dbFile;

					// Create backup directory if necessary
					try {
						// Folder is the text before the last '/', e.g.
						// "/sdcard/servicetime/servicetime.bak" gives "/sdcard/servicetime". mkdir
						// reports failure by returning false, so the toast shows only on
						// exceptions, such as a path with no '/' where substring(0, -1) throws.
						File backupDir = new File(f.toString().substring(0,
								f.toString().lastIndexOf("/")));
						backupDir.mkdir();
					} catch (Exception e) {
						Toast.makeText(oContext,
								R.string.cant_create_backup_file,
								Toast.LENGTH_LONG).show();
						System.err.println("Error: " + e.getMessage());
					}
				} else {
					// To/From: copy the backup file over the database
					f = dbFile;
					g = dbBakFile;
				}
				// Opening the output truncates the destination, so a failure after this point can
				// leave it partly written.
				src = new FileInputStream(g);
				dst = new FileOutputStream(f);

				// Copies one byte per read call until read returns -1; for a 3-byte file, three
				// bytes are written and the fourth read ends the loop.
				int c = 0;

				while (c > -1) {
					c = src.read();
					if (c > -1)
						dst.write(c);
				}
				src.close();
				dst.flush();
				dst.close();

				Toast.makeText(
						oContext,
						oContext.getText(R.string.backup_operation_complete)
								.toString(), Toast.LENGTH_LONG).show();
				// Emailing only after the streams close ensures the full file is attached.
				if (getName() == "email") {
					emailBackup("");
				}
				quit(true);
			} catch (Exception e) {
				System.err.println("Error 1: " + e.getMessage());
				Toast.makeText(
						oContext,
						oContext.getText(R.string.backup_restore_general_error)
								.toString(), Toast.LENGTH_LONG).show();
				// A failed copy still closes the progress dialog, and with success false a restore
				// does not finish the activity.
				quit(false);
			} finally {
				// A failed copy still lets go of both files
				try {
					if (src != null) src.close();
					if (dst != null) dst.close();
				} catch (Exception e) {
				}
			}
			// The Looper quits, ending the thread, once the Toasts above have come and gone
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Looper.myLooper().quitSafely();
				}
			}, 10000);
			Looper.loop();
		}

		/**
		 * Sets copied before checking mHandler, so if the progress thread creates its Handler
		 * later, it sees the flag and sends itself the dismiss message.
		 */
		public void quit(boolean success) {
			copied = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1);
			}
			// Only a successful restore closes the screen.
			if (this.getName() == "restore" && success) {
				exitEtc();
			}
		}
	}

	/**
	 * When a backup file exists, the backup button label gets the file's modification date as
	 * abbreviated month, day and four-digit year; otherwise the label is left unchanged.
	 */
	private void updateBackupGui() {
		
		// Check the backup file modification time
		if ( backupObj(getActivity(), "backup").exists()) {
			Button backupButton = (Button) getView().findViewById(R.id.backupButton);
			Button restoreButton = (Button) getView().findViewById(R.id.restoreButton);				
			GregorianCalendar d = new GregorianCalendar();
			d.setTimeInMillis(backupObj(getActivity(), "backup").lastModified());
			backupButton.setText(getText(R.string.backup_button_status) + String.format("%tb %te, %tY",d, d, d));
		}
	}
	
	/**
	 * Looks up the package that cls belongs to and returns its versionName, or null when the
	 * package manager cannot find that package.
	 */
	@SuppressWarnings("rawtypes")
	public static String getVersionName(Context context, Class cls)
	{
	  try
	  {
	    ComponentName comp = new ComponentName(context, cls);
	    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	    return pinfo.versionName;
	  }
	  catch (android.content.pm.PackageManager.NameNotFoundException e)
	  {
	    return null;
	  }
	}
}
