/*
 * Lets the user browse the device's directories and hands the chosen directory back to the caller
 * as the "filePath" extra of the activity result. The start path comes from the launching intent's
 * "filePath" extra. If that path does not exist, the external storage root is used when storage is
 * mounted, otherwise "/". fileChooser refills the shared fileNames list behind the adapter with
 * ".." and the readable subdirectories, each shown in brackets. Tapping an entry rewrites fpath
 * and calls fileChooser again, and a directory holding a file whose path contains
 * "SERVICETIME.BAK" (any case) turns the path header green. The button, the back key and onDestroy
 * all end in saveQuit, which returns fpath.
 */
package com.pelronix.servicetime;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {

	SharedPreferences prefs;
	TextView filePathText;
	ArrayAdapter<String> fileList;

	/**
	 * Backing list of the adapter. fileChooser clears and refills it in place, so the adapter only
	 * shows the change after notifyDataSetChanged.
	 */
	List<String> fileNames = new ArrayList<>();
	/**
	 * Current directory, shared by the click handler, fileChooser and saveQuit.
	 */
	String fpath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.filechooserlist);
		prefs = getSharedPreferences("servicetime", MODE_PRIVATE);
		filePathText = (TextView) findViewById(R.id.filechooselistpath);
		((Button) findViewById(R.id.filechooselistbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveQuit();
			}
		});
		fileList = new ArrayAdapter<String>( FileChooser.this,R.layout.filechooserlayout,R.id.testtext, fileNames );

		setListAdapter(fileList);
		if( getIntent().getStringExtra( "filePath" ) != null )
		{
			fpath = getIntent().getStringExtra( "filePath" );
		}
		if( !new File( fpath ).exists() )
		{
			if (Environment.getExternalStorageState().contains( "mounted" ))
			{
				fpath = Environment.getExternalStorageDirectory().getPath();
			}
			else {
				fpath = "/";
			}
		}
		fileChooser( fpath );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.file_chooser, menu);
		return true;
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//Clicked on item
		if( l.getItemAtPosition(position).toString() == ".." ) {
			// Going up drops the last segment, e.g. "/sdcard/Download" becomes "/sdcard", and
			// "/sdcard" becomes "", which the check below turns into "/".
			fpath = fpath.substring( 0, fpath.lastIndexOf( "/" ) );
		}
		else
		{
			// At the root "/", the path is emptied first so that appending "/" + name gives
			// "/name" rather than "//name".
			if( fpath.length() == 1 )
			{
				fpath = "";
			}
			// Strip the surrounding brackets from the directory entry
			fpath = fpath + "/" + l.getItemAtPosition( position ).toString().substring( 1, l.getItemAtPosition( position ).toString().length() - 1 );
		}
		if( fpath.length() == 0 )
		{
			fpath = "/";
		}
		fileChooser( fpath );
	}

	@Override
	public void onBackPressed() {
		// The result is set before the back key finishes the activity, which is when it is sent
		saveQuit();
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		saveQuit();
	}

	public void saveQuit()
	{
		// The result is the launching intent with filePath overwritten, so any other extras it
		// carried are returned too.
		setResult(RESULT_OK, getIntent().putExtra( "filePath", fpath ));
		finish();
	}

	public void fileChooser(String fpath)
	{
		((TextView)findViewById(R.id.filechooselistpath)).setBackgroundColor( Color.BLACK);
		((TextView)findViewById(R.id.filechooselistpath)).setTextColor( Color.WHITE);
		filePathText.setText( fpath );
		File initialPath = new File( fpath );
		// For a missing path only the header text changes, and the previous listing stays on
		// screen.
		if( !initialPath.exists() ){
			return;
		}
		fileNames.clear();
		fileList.notifyDataSetChanged();
		File fList[] = initialPath.listFiles();
		boolean hasBackupFile = false;
		if( this.fpath != "/" )
		{
			fileNames.add( ".." );
		}
		// listFiles gives null for a path it cannot list, and then at most the ".." entry is
		// shown.
		if(fList != null && fList.length!=0 && initialPath.canRead())
		{
			((TextView)findViewById(R.id.filechooselistpath)).setBackgroundColor( Color.BLACK);
			((TextView)findViewById(R.id.filechooselistpath)).setTextColor( Color.WHITE);
			for (int i=0; i<fList.length; i++)
			{
				// Plain files are never listed. They only count toward the backup-file check.
				if(fList[i].isDirectory() && fList[i].canRead())
				{
					fileNames.add( "[" + fList[i].getName() + "]" );
				}
				else if(fList[i].toString().toUpperCase().contains( "SERVICETIME.BAK" ))
				{
					hasBackupFile = true;
				}

			}

			// Highlight the path when it contains a backup file
			if( hasBackupFile )
			{
				((TextView) findViewById( R.id.filechooselistpath )).setBackgroundColor( Color.rgb(36, 159, 36));
				((TextView) findViewById( R.id.filechooselistpath )).setTextColor( Color.BLACK );
				((TextView) findViewById( R.id.filechooselistpath )).setSelected( true );
			}
			// ".." stays first after sorting because '.' orders before '['.
			Collections.sort( fileNames );
		}
		fileList.notifyDataSetChanged();

	}

}
