/*
 * Stores crowdsourcing entries in one SQLite table and implements the GoFlowPersistency operations
 * on it, with each entry's timestamp kept in the ID column. A CSSQLite helper creates or upgrades
 * the schema. open() must run before any query or write, because those methods all use the bdd
 * handle it sets, and close() releases it. Read queries are built from the string constants:
 * selectQuery lists all rows newest first, selectQueryTS1 and selectQueryTS2 wrap a timestamp to
 * pick older rows, and selectQueryID1 with a bound placeholder looks up one UID. Single-row reads
 * go through cursorToEntry, which maps fixed column positions back into a CSEntry.
 */
package com.dalrebex.crowdsource.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowPersistency;

import java.util.Vector;

public class CSDatabase implements GoFlowPersistency{
	
	private static final int VERSION_DB = 7;
	private static final String NAME_DB = "csdata.db";

	public static final String TABLE_CSDATA = "table_csdata";
	
	private static final String COL_ID = "ID";
	/**
	 * The NUM_COL_ positions must follow the column order in createDBQuery, because every read
	 * uses SELECT * and cursorToEntry reads columns by index.
	 */
	private static final int NUM_COL_ID = 0;
	
	private static final String COL_UID = "UID";
	private static final int NUM_COL_UID = 1;
	
	private static final String COL_CHANNEL = "CH";
	private static final int NUM_COL_CHANNEL = 2;
	
	private static final String COL_TOPIC = "TP";
	private static final int NUM_COL_TOPIC = 3;
	
	private static final String COL_CONTENT = "CT";
	private static final int NUM_COL_CONTENT = 4;
	
	/**
	 * ID holds the entry timestamp as BIGINT with no uniqueness constraint, so two entries with
	 * the same timestamp can both be stored.
	 */
	public static final String createDBQuery = "CREATE TABLE " + TABLE_CSDATA+ " ("
			+ COL_ID + " BIGINT, "
			+ COL_UID + " TEXT NOT NULL, "
			+ COL_CHANNEL + " TEXT NOT NULL, "
			+ COL_TOPIC + " TEXT NOT NULL, "
			+ COL_CONTENT + " TEXT NOT NULL);";
			
	    public static final String selectQuery = "SELECT * FROM "
				+ TABLE_CSDATA + " ORDER BY " + COL_ID + " DESC";
	    
	    /**
	     * TS1 ends with "< " and TS2 starts with " ORDER BY", so a timestamp placed between them
	     * gives, for 1000, "... WHERE ID < 1000 ORDER BY ID DESC".
	     */
	    public static final String selectQueryTS1 = "SELECT * FROM "
				+ TABLE_CSDATA + " WHERE " + COL_ID + " " + "< ";
		
		public static final String selectQueryTS2 = " ORDER BY " + COL_ID + " DESC";
		
		/**
		 * Ends with "= ", so the caller appends a "?" placeholder and binds the UID as an
		 * argument, as getEntry does.
		 */
		public static final String selectQueryID1 = "SELECT * FROM "
				+ TABLE_CSDATA + " WHERE " + COL_UID + " = "; 
		
		private SQLiteDatabase bdd;

		private CSSQLite mySqlLite;
		
		/**
		 * The helper only records the file name and version here, and nothing is opened until
		 * open() is called.
		 */
		public CSDatabase(Context context){
			// We create and manage the DB
			mySqlLite = new CSSQLite(context, NAME_DB, null, VERSION_DB);
		}

	    @Override
	    public void open(){
	    	
	    	bdd = mySqlLite.getWritableDatabase();	
	    }

	    @Override
	    public void close(){
	    	bdd.close();
	    }

	    public SQLiteDatabase getBDD(){
	    	return bdd;
	    }
	    
	    public int count(){
	    	// Counts rows by running the full ordered select and reading the cursor's row count.
	    	Cursor c = bdd.rawQuery(CSDatabase.selectQuery, null);
	    	return c.getCount();
	    }
	    
	    public int countOlder(long ts){
	    	// Counts only rows whose ID is strictly less than ts, so a row stamped exactly ts is
	    	// excluded.
	    	Cursor c = bdd.rawQuery(selectQueryTS1 + ts + selectQueryTS2, null);
	    	return c.getCount();
	    }
	    
	    /**
	     * The timestamp goes into the ID column. The result is the row id from
	     * SQLiteDatabase.insert, which is -1 when the insert fails.
	     */
	    public long insertEntryLast(CSEntry entry) {
	     
	    	ContentValues values = new ContentValues();
	     
	    	values.put(COL_UID, entry.getUid());
	    	values.put(COL_CHANNEL, entry.getChannel());
	    	values.put(COL_TOPIC, entry.getTopic());
	    	values.put(COL_CONTENT, entry.getContent());
	    	values.put(COL_ID, entry.getTimestamp());
	     
	    	return bdd.insert(TABLE_CSDATA, null, values);
	    }

	    public boolean removeEntry(String sUI) {
	    
	    	try {
	    		// Deletes every row with that UID, not just one. The deleted count is ignored, so
	    		// true is returned even when nothing matched.
	    		bdd.delete(TABLE_CSDATA, COL_UID + " = ?", new String[] { String.valueOf(sUI) });
	    		return true;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
	    }
	    
	    private CSEntry cursorToEntry(Cursor c){
	    	// An empty cursor maps to null. Otherwise the caller must already have moved the
	    	// cursor to a row before the column reads.
	    	if (c.getCount() == 0)
	    		return null;
	     
	    	CSEntry entry = new CSEntry();
	    	entry.setUid(c.getString(NUM_COL_UID));
	    	entry.setTopic(c.getString(NUM_COL_TOPIC));
	    	entry.setChannel(c.getString(NUM_COL_CHANNEL));
	    	entry.setContent(c.getString(NUM_COL_CONTENT));
	    	entry.setTimestamp(c.getLong(NUM_COL_ID));
	     	     
	    	return entry;
	    }
	    
	    @Override
	    public CSEntry getFirst(){
	    	// Returns the entry with the highest ID, or null when the table is empty.
	    	Cursor c = bdd.rawQuery(CSDatabase.selectQuery, null);
	    	c.moveToFirst();
	    	CSEntry entry = cursorToEntry(c);
	    	c.close();
	     
	    	return entry;
	    }
	    
	    @Override
	    public CSEntry getFirstOlder(long ts){
	    	// Returns the newest entry strictly older than ts, or null if there is none.
	    	Cursor c = bdd.rawQuery(selectQueryTS1 + ts + selectQueryTS2, null);
	    	c.moveToFirst();
	    	CSEntry entry = cursorToEntry(c);
	    	c.close();     
	    	return entry;
	    }
	    
	    @Override
	    public boolean addEntry(String sUI, String sChannel, String sTopic,
				String sContent){
	    	
	    	// No timestamp is set here, so the ID column gets whatever getTimestamp returns for a
	    	// fresh CSEntry.
	    	try{
	    		CSEntry entry = new CSEntry();
	    		entry.setUid(sUI);
	    		entry.setChannel(sChannel);
	    		entry.setTopic(sTopic);
	    		entry.setContent(sContent);
	    	
	    		// The row id returned is not checked, so true only means that no exception was
	    		// thrown.
	    		insertEntryLast(entry);
	     
	    		return true;
	    	}
			catch(Exception e){
				 return false;
			}
	    }
	    
	    @Override
	    public boolean delEntry(String sID){
	    	return removeEntry(sID);
	    }
	    
	    @Override
	    public String[] getOlderIDs(long ts){
	    	// Collects the UIDs of all rows older than ts, newest first. The result is an empty
	    	// array when none match.
	    	Vector<String> vToDelete = new Vector<String>();
	     
	    	Cursor c = bdd.rawQuery(selectQueryTS1 + ts + selectQueryTS2, null);
	     
	    	if (c.moveToFirst()) {
	    		do {
	    			vToDelete.add(c.getString(NUM_COL_UID));
	    		} while(c.moveToNext());
	    	}
	    	c.close();
	    	return(vToDelete.toArray(new String[0]));
	    }
		
	    @Override
	    public CSEntry getEntry(String uid) {
	        // A null UID never matches a row
	        if (uid == null)
	            return null;
	        // The UID is bound as a query argument rather than pasted into the SQL text.
	        Cursor c = bdd.rawQuery(selectQueryID1 + "?", new String[] { uid });
	        c.moveToFirst();
	        CSEntry entry = cursorToEntry(c);
	        c.close();

	        return entry;
	    }
	    
	    /**
	     * Prints every stored entry to standard output, newest first, as a debug dump.
	     */
	    public void showContent(){
	    	System.out.println();
	    	System.out.println(">All entries");
	    	System.out.println();
	    	Cursor c = bdd.rawQuery(CSDatabase.selectQuery, null);
	    	CSDatabase.printRecords(c);
	    }
	    
	    private static void printRecords(Cursor c){
			// An empty cursor prints nothing after the header.
			if (!c.moveToFirst())
				return;
			do{
				System.out.println(  
						c.getString(NUM_COL_UID) + " : " +
						c.getString(NUM_COL_CHANNEL) + " " +
						c.getString(NUM_COL_TOPIC) + " with ID " +
						c.getLong(NUM_COL_ID));
			}
			while (c.moveToNext());	
		}
}
