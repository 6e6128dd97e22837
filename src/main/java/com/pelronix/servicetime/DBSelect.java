/*
 * Serves as the in-code schema catalog for the database: retrData maps a table key to a list
 * holding {database file, table name, create statement} followed by that table's column names, and
 * the short accessors each pick one piece of that result. The key "allTables" instead yields a
 * single entry listing every table key, which callers walk to create each table in turn. All
 * tables share one database file name.
 */
package com.pelronix.servicetime;

import java.util.ArrayList;

class DBSelect {
	
	public String dbs(String db) { 
		// Each accessor rebuilds the whole list through retrData on every call, so nothing is
		// cached between calls.
		return retrData(db).get(0)[0];
	}
	
	public String tlb(String db) { 
		return retrData(db).get(0)[1];
	}

	public String cst(String db) { 
		return retrData(db).get(0)[2];
	}

	public String[] fld(String db) { 
		// Entry 1 exists only for table keys; for "allTables" the list has one entry, so get(1)
		// throws IndexOutOfBoundsException.
		return retrData(db).get(1);
	}
	
	public String[] allTables() {
		// Same array retrData builds for "allTables": the seven table keys, in the order the
		// tables get created.
		return retrData("allTables").get(0);
	}
	
	// Returns {database, table, create statement} and the field names for a table; "allTables" returns only the table names
	public ArrayList<String[]> retrData(String xTbl) {
		// When xTbl matches no branch the list stays empty, so every accessor's get(0) throws
		// IndexOutOfBoundsException.
		ArrayList<String[]> tableinfo = new ArrayList<String[]>();
		String [] lvItems;

		String mDatabase;
		String mTable;
		String mCreateCalls;
				
		if (xTbl == "calls") {
			mDatabase  = "servicetime.db";
			mTable     = "calls";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, name VARCHAR, address VARCHAR, streetname VARCHAR, address2 VARCHAR, address3 VARCHAR, " +
					"city VARCHAR, state VARCHAR, zip VARCHAR, phone VARCHAR, email VARCHAR, detail VARCHAR, moredetail VARCHAR, datecode REAL, hflag INTEGER, territorynum VARCHAR, " +
					"lastactivitydate REAL, latitude BLOB, longitude BLOB, customlocflag INTEGER)";
			// Names follow the column order of the create statement above; callers map data arrays
			// and cursor columns onto these by index, so a new column must go in both places at
			// the same position.
			lvItems  = new String[]		{"_id","name","address","streetname","address2","address3","city","state","zip","phone","email","detail","moredetail","datecode","hflag","territorynum","lastactivitydate","latitude","longitude","customlocflag"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "placements") {
			mDatabase  = "servicetime.db";
			mTable     = "placements";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, refid INTEGER, publication VARCHAR, publicationdate VARCHAR, placedate REAL, pubtype VARCHAR, pubqty INTEGER, rvid INTEGER)";
			lvItems  = new String[]		{"_id", "refid", "publication", "publicationdate", "placedate", "pubtype", "pubqty", "rvid"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "hours") {
			mDatabase  = "servicetime.db";
			mTable     = "hours";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, datestring VARCHAR, datecode REAL, hours REAL, hourstype VARCHAR, hoursnotes VARCHAR, xferid INTEGER)";
			// hours keeps the same rule: seven names for the seven columns of the statement, with
			// hourstype and hoursnotes at positions 4 and 5.
			lvItems  = new String[]		{"_id", "datestring", "datecode", "hours", "hourstype", "hoursnotes", "xferid"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "returnvisits") {
			mDatabase  = "servicetime.db";
			mTable     = "returnvisits";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, refid INTEGER, studyflag VARCHAR, notes VARCHAR, datecode REAL)";
			lvItems  = new String[]		{"_id", "refid", "studyflag","notes", "datecode"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "preferences") {
			mDatabase  = "servicetime.db";
			mTable     = "preferences";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, preferencename VARCHAR, preferencedata VARCHAR)";
			lvItems  = new String[]		{"_id", "preferencename", "preferencedata"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "biblebookmarks") {
			mDatabase  = "servicetime.db";
			mTable     = "biblebookmarks";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, weburl VARCHAR, yscroll INTEGER, desc VARCHAR)";
			lvItems  = new String[]		{"_id", "weburl", "yscroll", "desc"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "etcnotes") {
			mDatabase  = "servicetime.db";
			mTable     = "etcnotes";
			mCreateCalls = "CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY, notetype TEXT, subject TEXT, note TEXT, datecode BLOB)";
			lvItems  = new String[]		{"_id", "notetype", "subject", "note", "datecode"};
			tableinfo.add(new String[] {mDatabase, mTable, mCreateCalls});
			tableinfo.add(lvItems);
		} else if (xTbl == "allTables") {
			// No database, table or create statement is stored for this key, only the list of
			// names.
			lvItems  = new String[] { "calls", "placements", "hours", "returnvisits", "preferences", "biblebookmarks", "etcnotes" };
			tableinfo.add(lvItems);
			}
		
		return tableinfo;
	}
}
