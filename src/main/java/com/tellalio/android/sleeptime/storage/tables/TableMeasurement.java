package com.tellalio.android.sleeptime.storage.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.tellalio.android.sleeptime.storage.DbOpenHelper;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.util.Log;

import java.util.ArrayList;

/**
 * Table holds all of the measurements that will be gleaned from
 * the sensors.
 *
 */
public class TableMeasurement {

	private static final String LOG_TAG = "TableMeasurement";
	
    public static final String TABLE_NAME = "TellalioSleepTimeMeasurements";
    /**
     * TABLE_CREATE already has every column that TABLE_ALTER_2 and TABLE_ALTER_3 add, so a freshly
     * created table at version 3 needs no alter statements.
     */
    public static final int TABLE_VERSION = 3;

    // Table columns
    public static final String COLUMN_ID = BaseColumns._ID;
    // Client timestamp from the device
    public static final String COLUMN_TIMESTAMP = "timestamp";
    // Timezone
    public static final String COLUMN_TIMEZONE = "timezone";
    // When a row was created in database
    public static final String COLUMN_CREATED = "created";
    // Privacy flag of the measurement
    public static final String COLUMN_PRIVACY = "privacy";
    // User id
    public static final String COLUMN_USER_ID = "user_id";
    // Used for any user defined notes
    public static final String COLUMN_NOTE = "note";
    // Start of the measurement
    public static final String COLUMN_START = "start";
    // Sleep quality
    public static final String COLUMN_QUALITY = "quality";
    // Sleep report
    public static final String COLUMN_REPORT = "sleep_report";
    // Path on disk of raw data generated
    public static final String COLUMN_RAW_PATH = "raw_path";
    // Total sleep time
    public static final String COLUMN_SLEEP_TIME = "sleep_time";
    // Time when user finally got out of bed
    public static final String COLUMN_RISE_TIME = "rise_time";
    // time when alarm was set on user device
    public static final String COLUMN_ALARM_SET = "alarm_set";
    // time when alarm actually went off
    public static final String COLUMN_ALARM_RING = "alarm_ring";
    // times the user decided to snooze the alarm
    public static final String COLUMN_SNOOZE_CNT = "snooze_count";
    // status of the measurement
    public static final String COLUMN_STATUS = "status";
    

    // Creating table query
    public static final String TABLE_CREATE = 
            "create table " + TABLE_NAME + "(" 
            + COLUMN_ID			+ " integer primary key autoincrement, "
            + COLUMN_TIMESTAMP 	+ " integer, "
            + COLUMN_TIMEZONE	+ " integer, "
            + COLUMN_CREATED	+ " integer, "
            + COLUMN_PRIVACY	+ " integer, "
            + COLUMN_USER_ID 	+ " integer, "
            + COLUMN_NOTE 		+ " text, "
            + COLUMN_START 		+ " integer, "
            + COLUMN_QUALITY    + " integer, "
            + COLUMN_REPORT     + " text, "
            + COLUMN_RAW_PATH   + " text, "
            + COLUMN_SLEEP_TIME + " integer, "
            + COLUMN_RISE_TIME + " integer, "
            + COLUMN_ALARM_SET + " integer, "
            + COLUMN_ALARM_RING + " integer, "
            + COLUMN_SNOOZE_CNT + " integer, "
            + COLUMN_STATUS 	+ " integer"
            + ");";
    
    // Will contain all of extra columns added to the table in ascending order
    // according to the version of table
    public static final String[] TABLE_ALTER_2 = {
    	"alter table " + TABLE_NAME + " add column " + COLUMN_RISE_TIME + " integer; ",
    	"alter table " + TABLE_NAME + " add column " + COLUMN_ALARM_SET + " integer; ",
    	"alter table " + TABLE_NAME + " add column " + COLUMN_ALARM_RING + " integer; ",
    	"alter table " + TABLE_NAME + " add column " + COLUMN_SNOOZE_CNT + " integer; "
    	};
    /**
     * Adding a column that already exists fails in SQLite. Each alter array must run only when
     * upgrading from the version just before it.
     */
    public static final String[] TABLE_ALTER_3 = { "alter table " + TABLE_NAME + " add column " + COLUMN_STATUS + " integer;" };
    
    /**
     * Created lazily and shared by every call. The Context given on first use is the one the
     * helper keeps, and later contexts are ignored.
     */
    private static DbOpenHelper helper 	= null;
    
    /******************************************************
     * 					CRUD operations
     ******************************************************/
    
    /**
     * Get an array list of all measurements.
     * 
     * @param ctx Context
     * @return ArrayList<Measurement>
     */
    public static ArrayList<Measurement> getMeasurements(Context ctx) {
    	return getMeasurements(ctx, false);
    }
    
    /**
     * barebone skips the note and report text columns. Rows come newest first, by COLUMN_CREATED.
     * Any error is swallowed, and the list holds whatever was read before it, possibly nothing.
     */
    public static ArrayList<Measurement> getMeasurements(Context ctx, boolean barebone) {
    	Log.v(LOG_TAG, "getMeasurement()");
    	
    	ArrayList<Measurement> measurements = new ArrayList<Measurement>();
    	SQLiteDatabase db = getReadableDb(ctx);
    	try {
    		Cursor itms = getCursor(ctx);
    		if (itms.moveToFirst()){
    			do{
    				Measurement m = new Measurement();
    				populateMeasurement(itms, m, barebone);
    				measurements.add(m);
    			} while(itms.moveToNext());
    		}
    		itms.close();
    	}
    	catch(Exception e) { e.printStackTrace(); }
    	// Runs after the cursor is closed, whether or not reading failed.
    	closeDb(db);
    	
    	System.gc();
    	return measurements;
    }
    
    /**
     * Retrieve one measurement
     * 
     * @param ctx Context
     * @param id Long
     * @return the measurement, or null if not found
     */
    public static Measurement getMeasurement(Context ctx, long id) {
    	Log.v(LOG_TAG, "getMeasurement(%s)", id);
    	
    	Measurement item = new Measurement();
    	try {
    		SQLiteDatabase db = getReadableDb(ctx);
    		 
    		 // Matches on the primary key, so at most one row comes back.
    		 Cursor itm = db.query(TABLE_NAME, null, COLUMN_ID + " = " + id, null, null, null, null, null);
    		 if(itm.moveToFirst())
    			 populateMeasurement(itm, item, false);
    		 else
    			 item = null;
    		 itm.close();
    	}
    	catch(Exception e) { e.printStackTrace(); item = null; }
    	
    	// Null both when no row has this id and when any error occurred.
    	return item;
    }
        
    /**
     * Create a general record cursor.
     * the caller is advised to call .close() on the cursor
     * @param ctx Context
     * @return Cursor
     */
    public static Cursor getCursor(Context ctx) {
    	Log.v(LOG_TAG, "getCursor()");
    	
    	Cursor mesauremtns = null;
    	try {
    		SQLiteDatabase db = getReadableDb(ctx);
    		// Null when opening or querying fails, so callers must check before use.
    		mesauremtns = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_CREATED + " DESC");
    	} catch(Exception e) { e.printStackTrace(); }
    	
    	return mesauremtns;
    }
    
    /**
     * Return a cursor with a specific where clause 
     * @param ctx
     * @param where
     * @return
     */
    public static Cursor get(Context ctx, String where) {
    	Log.v(LOG_TAG, "get(%s)", where);
    	
    	Cursor items = null;
    	try {
    		SQLiteDatabase db = getReadableDb(ctx);
    		// where is raw SQL with no bound arguments. Null selects every row, in no particular
    		// order.
    		items = db.query(TABLE_NAME, null, where, null, null, null, null);
    	} catch(Exception e) { e.printStackTrace(); }
    	
    	return items;
    }
    
    /**
     * Returns a readable database, or null if it can't be opened.
     */
    private static SQLiteDatabase getReadableDb(Context ctx) {
    	Log.v(LOG_TAG, "getReadableDb()");
 
        if (helper == null)
        	helper = new DbOpenHelper(ctx);
        
        SQLiteDatabase db = null;
        try {
        	// Failures are logged and null is returned. Callers then fail inside their own try
        	// blocks.
        	db = helper.getReadableDatabase();
        } catch(Exception e) { e.printStackTrace(); }
        return db;
	}
    
    private static SQLiteDatabase getWritableDatabase(Context ctx) {
    	Log.v(LOG_TAG, "getWritableDatabase()");
    	
    	if (helper == null)
    		helper = new DbOpenHelper(ctx);
    	// Unlike getReadableDb, failures here propagate to the caller.
    	return helper.getWritableDatabase();
    }
    
    private static void populateMeasurement(Cursor itm, Measurement item, boolean barebone) {
    	Log.v(LOG_TAG, "populateMeasurement()");
    	
    	if (itm != null && item != null) {
   			// Columns are read by position, so this depends on the order in TABLE_CREATE: 0 id, 2
   			// timezone, 3 created, 6 note, 7 start, 8 quality, 9 report, 11 sleep time, 12 to 15
   			// alarm fields, 16 status. The alter arrays append columns in that same order.
   			item.setId(itm.getInt(0));
   			// timestamp
   			item.setTimezone(itm.getLong(2));
   			item.setDateCreated(itm.getLong(3));
   			// privacy
   			// user_id
   			item.setQuality(itm.getInt(8));

   			item.setStart((itm.getLong(7)));
	        item.setSleepTime((itm.getLong(11)));
	        
	        if (!barebone) {
	        	item.setNote(itm.getString(6));
	        	item.setReport(itm.getString(9));
	        }
	        
	        item.setStatus(itm.getInt(16));
    		try {
    	        // Probes for snooze_count. If the column is absent, this throws, and rise time,
    	        // alarm set, alarm ring and snooze count stay unset.
    	        itm.getColumnIndexOrThrow(TableMeasurement.COLUMN_SNOOZE_CNT); 
    	        item.setRiseTime(itm.getLong(12));
    	        item.setAlarmSet(itm.getLong(13));
    	        item.setAlarmRing(itm.getLong(14));
    	        item.setSnoozeCount(itm.getInt(15));
    	        
    		} catch (Exception e) { }
    	}
    }

    
    /**
     * Decides between insert and update by id. An id below zero always inserts.
     */
    public static boolean save(Measurement m, Context ctx) {
        Log.v(LOG_TAG, "save()");

        if (exists(m, ctx))
            return updateMeasurement(m, ctx);
        else
            return addMeasurement(m, ctx);
    }

    /*********************************************************
     *                  CUD operations
     *********************************************************/

    /**
     * Add measurement to the database
     * @param item
     * @param ctx Context
     * @return boolean
     */
    public static boolean addMeasurement(Measurement item, Context ctx) {
    	Log.d(LOG_TAG, "addMeasurement()");
    	
    	SQLiteDatabase db = getWritableDatabase(ctx);
    	try {
	    	// On success the new row id is written back to item, so a later save updates that row
	    	// instead of inserting again.
	    	long id = db.insert(TABLE_NAME, null, item.toContentValues());
	    	// SQLiteDatabase.insert returns -1 on failure.
	    	if (id != -1) {
		    	closeDb(db);
		        item.setId((int)id);
		        
		        Log.d(LOG_TAG, "new id: %s", id);
		        return true;
	    	}
    	} catch(Exception e) { e.printStackTrace(); }
    	closeDb(db);
    	return false;
    }
    
    public static boolean delete(Measurement m, Context ctx) {
    	if (exists(m, ctx)) {
    		SQLiteDatabase db = getWritableDatabase(ctx);
    		int res = db.delete(TABLE_NAME, "_id=" + m.getId(), null);
    		closeDb(db);
    		
    		Log.d(LOG_TAG, "# of deleted rows: %s", res);
    		
    		return (res > 0) ? true : false;
    	}
    	return false;
    }

    /**
     * Update the measurement
     * 
     * @param item
     * @param ctx Context
     * @return boolean
     */
    public static boolean updateMeasurement(Measurement item, Context ctx) {
    	Log.v(LOG_TAG, "updateMeasurement() :: id: %s", item.getId());
    	
    	int res = 0;
    	boolean updated = false;

    	// A negative id means the item was never stored. Nothing is touched and false is returned.
    	if (item.getId() >= 0) {
	    	SQLiteDatabase db = getWritableDatabase(ctx);
	    	res = db.update(TABLE_NAME, 
	    			  item.toContentValues(), 
	    			  COLUMN_ID + "=" + item.getId(), 
	    			  null);
	    	closeDb(db);
	    	updated = (res > 0) ? true : false;
    	}
    	
    	return updated;
    }

    public static boolean exists(Measurement item, Context ctx) {
    	Log.v(LOG_TAG, "exists() :: id: %s", item.getId());

    	if (item.getId() < 0) 
    		return false;
    	
    	boolean found = false;
    	
    	SQLiteDatabase db = getReadableDb(ctx);
    	
    	Cursor c = db.query(TABLE_NAME, 
    						new String[] { COLUMN_ID }, 
    						COLUMN_ID + " = " + item.getId(), 
    						null, null, null, null);
    	
    	found = (c.getCount() > 0) ? true : false;
    	c.close();
    	
    	closeDb(db);
    	
    	return found;
    }

    /**
     * Removes incomplete measurements (no rise time) and
     * measurements whose sleep time is less than 5 minutes.
     * 
     * @param ctx
     * @return removed records count
     */
    public static int cleanup(Context ctx) {
    	SQLiteDatabase db 	= null;
    	int removedCount = 0;
    	try {
    		db = getReadableDb(ctx);
	    	
    		// 5 min in milliseconds
    		String noRiseTime = String.format("%s=%s", COLUMN_RISE_TIME, 0);
    		// 60 * 5 * 1000 = 300000 ms, so a row with sleep_time 299999 is removed. Rows whose
    		// rise_time or sleep_time is NULL match neither condition.
    		String sleepTime  = String.format("%s<%s", COLUMN_SLEEP_TIME, (60 * 5 * 1000));
    		
    		// Two separate deletes. A row matching both is removed and counted by the first only,
    		// so the sum counts each removed row once.
    		int cnt1 = db.delete(TABLE_NAME, noRiseTime, null);
    		Log.d(LOG_TAG, "Removing incomplete measurements. Affected: %s", cnt1);
    		int cnt2 = db.delete(TABLE_NAME, sleepTime, null);
    		Log.d(LOG_TAG, "Removing short measurements.      Affected: %s", cnt2);
    		
    		closeDb(db);
    		removedCount = cnt1 + cnt2;
    	}
    	catch(Exception e) { e.printStackTrace(); }
    
    	return removedCount;
    }
    
    /**
     * Close the database
     */
    private static void closeDb(SQLiteDatabase db) {
    	Log.v(LOG_TAG, "closeDb()");
    	
    	if (db != null) {
	    	try { 
	    		db.close(); 
                db.releaseReference();
	    	} catch(Exception e) { e.printStackTrace(); }
    	}
	}
}
