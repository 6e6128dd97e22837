package com.pelronix.servicetime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class DBControl {
	private final Context context;
	public static String createString, tableString;
	private DbHelper	mDbHelper;
	private SQLiteDatabase dbase;

	/**
	 * Opens the database and migrates it in place. Every table definition comes from DBSelect, so
	 * a new install is built straight at the latest layout.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		String dbName		=	"";
		Context ctx;

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			dbName = name;
			ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			DBSelect dbselect = new DBSelect();
			ArrayList<String[]> a1 = dbselect.retrData("allTables");
			// a1.get(0) is the list of table names. Each statement uses IF NOT EXISTS, so running
			// this on a database that already has some tables only adds the missing ones.
			for ( int i=0; i < a1.get(0).length; i++ ) {
				String createtable = dbselect.retrData(a1.get(0)[i]).get(0)[2];
				db.execSQL(createtable);
            }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This runs on every upgrade, before any schema change. The steps below are
			// cumulative: a version 6 database passes through every block in order, so each block
			// may rely on columns added by earlier blocks.
			backupB4Upgrade(db);
			
			// Version 7 add pubtype column to placements table
			if (oldVersion < 7) {
				db.execSQL("ALTER TABLE placements ADD COLUMN pubtype VARCHAR");
			}

			// Version 8 upgrades calls table to split street number from street name
			if (oldVersion < 8) {
				db.execSQL("ALTER TABLE calls ADD COLUMN streetname VARCHAR");

				// get address line and split on first space into two pieces
				Cursor cursor = db.rawQuery("SELECT * FROM calls", null);
				
				if(cursor != null ) {

			         for(int i=0; i<cursor.getCount(); i++){
						cursor.moveToPosition(i);
						String xStreetnum = "";
						
						String xAddr = cursor.getString(1).trim();
						
						// After trim, a line with no space gives j = -1, so the number stays empty
						// and substring(0) keeps the whole line as the street name. For example,
						// "12 Main St" becomes address "12" and streetname "Main St".
						int j = xAddr.indexOf(" ");
						if (j > 0) {
							xStreetnum = xAddr.substring(0, j);
							}
						String xStreet = xAddr.substring(j+1).trim();
						
						// update using streetnum and street fields
						db.execSQL("UPDATE calls SET address=?,streetname=? WHERE _id=?;",
								new Object[] {xStreetnum, xStreet, cursor.getString(0)});
					}

					cursor.close();
				}
				}
			
			// Version 9  add columns to calls and placements tables
			if (oldVersion < 9) {
				db.execSQL("ALTER TABLE calls ADD COLUMN hflag INTEGER");
				db.execSQL("ALTER TABLE placements ADD COLUMN pubqty INTEGER");
				db.execSQL("ALTER TABLE placements ADD COLUMN rvid INTEGER");
			}
			
			// Version 10 rebuild calls table with reordered columns and an integer hflag
			if (oldVersion < 10) {
				String mCreateCalls = "CREATE TABLE IF NOT EXISTS temp (_id INTEGER PRIMARY KEY, name VARCHAR, address VARCHAR, streetname VARCHAR, address2 VARCHAR, address3 VARCHAR, " +
				"city VARCHAR, state VARCHAR, zip VARCHAR, phone VARCHAR, email VARCHAR, detail VARCHAR, moredetail VARCHAR, datecode REAL, hflag INTEGER, territorynum VARCHAR)";
				db.execSQL(mCreateCalls);
				// pos relies on the layout left by steps 8 and 9, whose ALTERs appended streetname
				// as old index 8 and hflag as old index 9. Columns marked -1 get "", and
				// territorynum, which is not in newS, stays NULL.
				String[] newS    = {"_id","name","address","streetname","address2","address3","city","state","zip","phone","email","detail","moredetail","datecode","hflag"};
				// old column index for each new column, -1 means no old value
				int[] pos        = {0,5,1,8,-1,-1,2,3,4,-1,-1,6,-1,7,9};
				ContentValues values = new ContentValues();
				Cursor cursor = db.query("calls", null, null, null, null, null, null);
				// Rows are walked with moveToNext up to getCount. values is cleared after each
				// insert so that no field carries into the next row.
				cursor.moveToFirst();
		         for(int i=0; i<cursor.getCount(); i++){
			         for(int j=0; j<newS.length; j++){
			        	 if ( pos[j] != -1 ) {
			        		 values.put(newS[j], columnText(cursor, pos[j])); 
			        	 } else {
			        		 values.put(newS[j], "");
			        	 }
			         }
		             db.insertOrThrow("temp", null, values );
		             cursor.moveToNext();
		             values.clear();
		         }
		         // calls is dropped only after every row has been copied, and temp then takes its
		         // name.
		         db.execSQL("DROP TABLE calls");
		         db.execSQL("ALTER TABLE temp RENAME TO calls");
		         
				cursor.close();
			}

			// Version 11 add lastactivitydate column to calls table
			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE calls ADD COLUMN lastactivitydate REAL");	
			}

			// Version 12 add hourstype column to hours table
			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE hours ADD COLUMN hourstype VARCHAR");	
			}

			// Version 13 add biblebookmarks table
			if (oldVersion < 13) {
				db.execSQL("CREATE TABLE IF NOT EXISTS biblebookmarks (_id INTEGER PRIMARY KEY, weburl VARCHAR, yscroll INTEGER, desc VARCHAR)");	
			}

			// Version 14 add latitude/longitude columns to calls table & hours notes to hours table
			if (oldVersion < 14) {
				// If one ALTER fails, for example because the column already exists, the rest of
				// this block is skipped and the upgrade carries on.
				try {
					db.execSQL("ALTER TABLE calls ADD COLUMN latitude REAL");	
					db.execSQL("ALTER TABLE calls ADD COLUMN longitude REAL");	
					db.execSQL("ALTER TABLE hours ADD COLUMN hoursnotes VARCHAR");	
				} catch (SQLiteException e) {
				      System.out.println("Error : " + e);
				}
			}

			// Version 15 rebuild calls and hours tables with all current columns
			if (oldVersion < 15) {
				// Rebuilds each table from its full current definition in DBSelect, copying the
				// old columns by position.
				tableColAdd(db, "calls");
				tableColAdd(db, "hours");
			}
			
			// Version 16 rebuild hours table with all current columns
			if (oldVersion < 16) {
				tableColAdd(db, "hours");
			}
			
			// Version 17 rebuild calls table with latitude/longitude as BLOB columns
			if (oldVersion < 17) {
				String mCreateCalls = "CREATE TABLE IF NOT EXISTS temp (_id INTEGER PRIMARY KEY, name VARCHAR, address VARCHAR, streetname VARCHAR, address2 VARCHAR, " +
				"address3 VARCHAR, city VARCHAR, state VARCHAR, zip VARCHAR, phone VARCHAR, email VARCHAR, detail VARCHAR, moredetail VARCHAR, datecode REAL, hflag INTEGER," +
				" territorynum VARCHAR, lastactivitydate REAL, latitude BLOB, longitude BLOB)";
				db.execSQL(mCreateCalls);
				String[] newS    = {"_id","name","address","streetname","address2","address3","city","state","zip",
											"phone","email","detail","moredetail","datecode","hflag","territorynum","lastactivitydate","latitude","longitude"};
				// This identity mapping needs calls to start with these 19 columns in this order,
				// as step 15 leaves it. Values are read as text (columnText), so latitude and
				// longitude are written back as text. The customlocflag column that step 15 created
				// is left out of this rebuild.
				int[] pos        = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18};
				ContentValues values = new ContentValues();
				Cursor cursor = db.query("calls", null, null, null, null, null, null);
				cursor.moveToFirst();
		         for(int i=0; i<cursor.getCount(); i++){
			         for(int j=0; j<newS.length; j++){
			        	 if ( pos[j] != -1 ) {
			        		 values.put(newS[j], columnText(cursor, pos[j])); 
			        	 } else {
			        		 values.put(newS[j], "");
			        	 }
			         }
		             db.insertOrThrow("temp", null, values );
		             cursor.moveToNext();
		             values.clear();
		         }
		         db.execSQL("DROP TABLE calls");
		         db.execSQL("ALTER TABLE temp RENAME TO calls");
		         
				cursor.close();
			}

			// Version 18 add etcnotes table
			if (oldVersion < 18) {
				db.execSQL("CREATE TABLE IF NOT EXISTS etcnotes (_id INTEGER PRIMARY KEY, notetype TEXT, subject TEXT, note TEXT, datecode BLOB)");
			}
			
			// Version 19 add flag for custom location to calls table
			if (oldVersion < 19) {
				// Step 17 rebuilds calls without customlocflag, so the column is absent here
				// whichever earlier steps ran.
				db.execSQL("ALTER TABLE calls ADD COLUMN customlocflag INTEGER");
			}

		}
		
		// Rebuild a table from its current definition, copying over the existing columns by position
		public void tableColAdd(SQLiteDatabase db, String xTbl) {
			DBSelect dbselect = new DBSelect();
			String[] newS = dbselect.retrData(xTbl).get(1);
			// The replace only works while the stored statement begins "CREATE TABLE IF NOT EXISTS
			// " followed by the table name.
			String createTblcmd = dbselect.retrData(xTbl).get(0)[2].replace("IF NOT EXISTS " + xTbl, "IF NOT EXISTS temp");
			db.execSQL(createTblcmd);
			ContentValues values = new ContentValues();
			
			Cursor cursor = db.query(xTbl, null, null, null, null, null, null);
			cursor.moveToFirst();
			int	cols2add = newS.length;
			int cols_old = cursor.getColumnCount();
			for (int i=0; i < cursor.getCount(); i++) {
				for (int j=0; j<cols2add; j++) {
					// Old column j goes into new column j, so the old columns must be a prefix of
					// the new list, in the same order. New columns beyond the old count stay NULL;
					// an hours table with six old columns gets a NULL xferid.
					if (j < cols_old ) {
						values.put(newS[j],  columnText(cursor, j)); 
					}
				}
	             db.insertOrThrow("temp", null, values );
	             cursor.moveToNext();
	             values.clear();
			}
	         db.execSQL("DROP TABLE " + xTbl);
	         db.execSQL("ALTER TABLE temp RENAME TO " + xTbl);
			cursor.close();
		}

		/**
		 * After the backup call, this blocks the upgrading thread for two seconds before any
		 * migration step runs.
		 */
		public void backupB4Upgrade(SQLiteDatabase db) {
			
			EtcFrag etc = new EtcFrag();
			
			File outputdbname = etc.backupObj(ctx, "original");
			File inputdbname  = etc.backupObj(ctx, "upgrade_backup");
			etc.backupDB(ctx, outputdbname, inputdbname, 3);
		
			SystemClock.sleep(2000);
		}

		
	};
	
	/** A column as text, a REAL value with all its digits (Cursor.getString keeps only six). */
	static String columnText(Cursor cursor, int column) {
		return cursor.getType(column) == Cursor.FIELD_TYPE_FLOAT
				? BigDecimal.valueOf(cursor.getDouble(column)).toPlainString() : cursor.getString(column);
	}

	public DBControl(Context context) {
		this.context = context;
	}

	public DBControl open(String dbn) throws SQLException {
		DBSelect dbselect = new DBSelect();
		createString = dbselect.cst(dbn);
		tableString = dbselect.tlb(dbn);
		// 19 must equal the highest step in onUpgrade; adding a step means changing both.
		mDbHelper = new DbHelper(context, dbselect.dbs(dbn), null, 19);
		dbase = mDbHelper.getWritableDatabase();
					
		// A database already at the current version can still lack this table. In that case
		// onCreate adds every missing table and leaves the existing ones as they are.
		String tblquery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableString + "';"; 
		Cursor cursor = queryDb("", tblquery);
		if ( cursor.getCount() == 0 ) {
			mDbHelper.onCreate(dbase);
		}
		cursor.close();

		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}

	/**
	 * data[k] is written to field k, and data[0], the _id position, is skipped. Returns the number
	 * of rows updated, or 0 when anything throws, such as data being longer than the field list.
	 */
	public long modify(String dbname, int curID, String[] data) {
		long rtrn_val=0;
		try {

			ContentValues cvalue = new ContentValues();
			DBSelect dbselect = new DBSelect();
			String[] fldA = dbselect.fld(dbname);
			
			// fields go in incrementally skipping 0 position within data array to allow initial populating of cvalue
									
			for (int fldcnt = 1; fldcnt < data.length; fldcnt++) {
				cvalue.put(fldA[fldcnt], data[fldcnt]);
			}
		 
			// _id is compared with a quoted number. SQLite applies the INTEGER affinity of _id to
			// the text, so '5' matches row 5.
			rtrn_val = dbase.update(dbname, cvalue, "_id='" + String.valueOf(curID) + "'" , null);
		  } catch (Exception e) {
		      System.out.println("Error:" + e);
		  }
		return rtrn_val;	
		}

	/**
	 * ati[k] is the field index for data[k]. Unlike modify, exceptions reach the caller.
	 */
	public long modifyNew(String dbname, int curID, int[] ati, String[] data) {
		ContentValues cvalue = new ContentValues();
		DBSelect dbselect = new DBSelect();
		String[] fldA = dbselect.fld(dbname);
		
		// ati holds the field index for each entry of data
		for (int atcnt = 0; atcnt < data.length; atcnt++) {
			cvalue.put(fldA[ati[atcnt]], data[atcnt]);
		}
		
	    return dbase.update(dbname, cvalue, "_id='" + String.valueOf(curID) + "'" , null);
		}

	/**
	 * edt[k] goes to field k, starting at _id. Returns the new row id, -1 when SQLite rejects the
	 * insert, or 0 when an exception is caught here.
	 */
	public long insert(String sn, String[] edt) {
		long rtrn_val=0;
		try {
			
			ContentValues cvalue = new ContentValues();
			DBSelect dbselect = new DBSelect();
			String[] fldA =  dbselect.fld(sn);
			
			for (int fldcnt = 0; fldcnt < edt.length; fldcnt++) {
				cvalue.put(fldA[fldcnt],  edt[fldcnt]);
			}
			rtrn_val =  dbase.insert(dbselect.tlb(sn), null, cvalue);
		  } catch (Exception e) {
		      System.out.println("Error:" + e);
		  }
		return rtrn_val;
	}

	public void delete(String sn, int delID) { 
		DBSelect dbselect = new DBSelect();
		String tableName = dbselect.tlb(sn);
		dbase.execSQL("DELETE FROM " + tableName + " WHERE _id='" + delID + "';");
	}
	
	/**
	 * sn is not used.
	 */
	public void generic_exec(String sn,  String qString) {
		dbase.execSQL(qString);
	}
	
	public Cursor getAllcalls(String sn) {
		Cursor cursor;
		String selection = null;
		String[] columns = null;
		String[] selectionArgs = null;
		String groupBy   = null;
		String having    = null;
		String orderBy   = null;
		
		DBSelect dbselect = new DBSelect();
		
		String table = dbselect.tlb(sn);
		 // Null columns select every column. The cursor starts on the first row, or past the end
		 // when the table is empty.
		 cursor = dbase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		cursor.moveToFirst();
		return cursor;
		}
	
	/**
	 * dbname is not used.
	 */
	public Cursor queryDb(String dbname, String querystring) {
		String[] selectionArgs = null;
		Cursor cursor = dbase.rawQuery(querystring, selectionArgs);
						
		if(cursor != null ){
			cursor.moveToFirst();  
		}
		
		return cursor;
	}

	/**
	 * Like queryDb, with the values of the statement's ? placeholders.
	 */
	public Cursor queryDb(String dbname, String querystring, String[] selectionArgs) {
		Cursor cursor = dbase.rawQuery(querystring, selectionArgs);
		cursor.moveToFirst();
		return cursor;
	}

	public void closeCursor() {
	}
}
