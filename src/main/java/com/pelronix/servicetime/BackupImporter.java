package com.pelronix.servicetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BackupImporter extends Activity {
	InputStream inputStream;
	Context ctx=this; 
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		//----- Setup confirmation dialog box
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.importer_confirmdialog_title);
		dialog.setMessage(R.string.importer_restorewarn_text);
		dialog.setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				importBackup(inputStream);	}});
		dialog.setNegativeButton(R.string.CANCEL_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quit(true);	}});
		dialog.show();			
	}
	
	
	public void quit(boolean success) {
		// A failed import says so; quit runs on the import thread, so the toast goes to the UI thread
		if (!success) runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ctx, R.string.backup_restore_general_error, Toast.LENGTH_LONG).show();	}});
		finish();
	}
	
	
	/**
	 * Arranges importing of a backed-up database file.
	 * @param inputdata An InputStream pointing to the backup file to import
	 */
	public void importBackup(final InputStream inputdata) {
		final ProgressDialog progress= new ProgressDialog(this, 0);
		progress.setTitle(R.string.app_name);
		progress.setMessage(this.getString(R.string.progress_restore1));
		progress.show();
		final InputStream inpstream=inputdata;
		Thread thread= new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	File outputFile = new File(ctx.getDatabasePath("servicetime.db").toString());
	        	boolean success=beginRestore(inpstream,outputFile);
	        	progress.dismiss();
	        	quit(success);
	        }
	    });
		thread.start();
	}	
	
	/**
	 * Conducts the file data copy from the backup file (read from the intent's data URI) to the database file
	 * @param backupStream InputStream pointing to the backup file
	 * @param dbFile File pointing to the database file
	 * @return Boolean indicating whether or not the operation was successful
	 */
	public boolean beginRestore(InputStream backupStream, File dbFile) {
		boolean success=false;
		DataInputStream vfile=null;
		FileOutputStream gfile=null;

	  try {
		  	  ContentResolver vfs=getContentResolver();
		  	  vfile=new DataInputStream(vfs.openInputStream(this.getIntent().getData()));
	        
	        byte dbCheck[] = new byte[6];
	      	int count=0;
	        		
	        vfile.read(dbCheck,0,6);
	        // A valid backup starts with the SQLite file header; only then is the database opened
	        // for writing, so any other file leaves it as it was
	        if (new String(dbCheck).contains("SQLite")) { 
	        	gfile = new FileOutputStream(dbFile);
	 	        	gfile.write(dbCheck,0,6);
	 	        	while (count>-1) {
	 	        		count=vfile.read(); 
	 	        		if (count>-1) {
	 	        			gfile.write(count); } }
				gfile.flush();
				gfile.close();
				success=true; }
	        else {
	        	System.out.println("ServiceTIME: Error, corrupt backup file."); }
			vfile.close();
	      } 
	  catch (Exception e) {
			e.printStackTrace();
	     	} 
	  finally {
		  // A failed copy still lets go of both files
		  try {
			  if (vfile != null) vfile.close();
			  if (gfile != null) gfile.close();
		  } catch (Exception e) {
		  }
	  }
    return success;
	}
}
