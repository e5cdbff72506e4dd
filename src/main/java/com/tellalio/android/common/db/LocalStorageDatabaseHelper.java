package com.tellalio.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.android.common.Log;

import org.apache.http.message.BasicNameValuePair;

/**
 * Key/value store kept in one table of string pairs.
 */
public class LocalStorageDatabaseHelper extends SQLiteOpenHelper {
   /**
    * Log Tag.
    */
   private static final String LOG_TAG = "LocalStorageDatabaseHelper";
   
   /**
    * Database version.
    */
   private static final int DB_VERSION = 1;
   
   /**
    * Local Storage table and fields names.
    */
   private static final String TABLE_NAME = "LOCAL_STORAGE";
   private static final String FIELD_ID_NAME = "_ID";
   private static final String FIELD_KEY_NAME = "key";
   private static final String FIELD_VALUE_NAME = "value";
   
   /**
    * Local Storage table fields id`s.
    */
   private static final int FIELD_ID = 0;
   /**
    * Column indexes follow the column order of the create statement.
    */
   private static final int FIELD_KEY = 1;
   private static final int FIELD_VALUE = 2;
   
   /**
    * The only database helper allowed to touch the physical database.
    */
   private static LocalStorageDatabaseHelper instance = null;
   
   /**
    * Keep only one instance of the string builder for efficiency reasons. 
    */
   private StringBuilder stringBuilder = new StringBuilder();
   
   public LocalStorageDatabaseHelper(Context context) {
      // The database file is named after the table.
      super(context, TABLE_NAME, null, DB_VERSION);
   }
   
   @Override
   public void onCreate(SQLiteDatabase database) {
      Log.d(LOG_TAG, "Creating database");
      
      //do not use ''s in create string!
      String createString = "create table " + TABLE_NAME + "(" 
                     + FIELD_ID_NAME + " integer primary key autoincrement, " 
                     + FIELD_KEY_NAME + " blob, " 
                     + FIELD_VALUE_NAME + " blob" +")";
      database.execSQL(createString);
   }
   
   @Override
   public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
   }
   
   /**
    * Gets the only allowed instance of this helper. Use this instead of instantiating your own 
    * object!
    * 
    * @param context Context
    */
   public synchronized static LocalStorageDatabaseHelper get(Context context) {
      // The first Context passed is kept for the life of the process, and later contexts are
      // ignored.
      if (instance == null) {
         instance = new LocalStorageDatabaseHelper(context);
      }
      return instance;
   }
   
   /**
    * @return Returns a SQLiteDatabase object that is used internally by the Helper.
    */
   public SQLiteDatabase getDatabase() {
      // Reads the static instance, not this object, so get(Context) must have been called first.
      return instance.getWritableDatabase();
   }
   
   public BasicNameValuePair get(String key, String defaultValue) {
      String outputKey = key;
      String outputValue = defaultValue;
      
      Cursor cursor = null;

      // The shared builder is cleared and refilled on each call, so calls must not overlap across
      // threads.
      stringBuilder.delete(0, stringBuilder.length());

      stringBuilder.append("select ");
      stringBuilder.append(FIELD_VALUE_NAME);
      stringBuilder.append(" from ");
      stringBuilder.append(TABLE_NAME);
      stringBuilder.append(" where ");
      stringBuilder.append(FIELD_KEY_NAME);
      stringBuilder.append("=?");

      String sql = stringBuilder.toString();

      try {
         // A null key is sent as the text "null", which matches only a stored "null" string, not a
         // NULL column.
         cursor = this.getDatabase().rawQuery(sql, new String[] { String.valueOf(key) });

         // Only the first matching row is read. A missing key returns defaultValue.
         if(cursor != null && cursor.moveToFirst()) {
            outputValue = cursor.getString(0);
         }
         cursor.close();
      } catch(Exception e) {
         Log.e(LOG_TAG, "get() -> Error while fetching values.");
         e.printStackTrace();
      }
      
      return new BasicNameValuePair(outputKey, outputValue);     
   }
   
   /**
    * Returns null when the key is missing.
    */
   public String get(String key) {
      return get(key, null).getValue();
   }
   
   /**
    * Returns the _ID of the first row with this key, or -1 if there is none.
    */
   public long exists(String key) {
      long ret = -1;
      
      Cursor cursor = null;
      
      stringBuilder.delete(0, stringBuilder.length());
      
      stringBuilder.append("select ");
      stringBuilder.append(FIELD_ID_NAME);
      stringBuilder.append(" from ");
      stringBuilder.append(TABLE_NAME);
      stringBuilder.append(" where ");
      stringBuilder.append(FIELD_KEY_NAME);
      stringBuilder.append("=?");
      
      String sql = stringBuilder.toString();
      
      cursor = this.getDatabase().rawQuery(sql, new String[] { String.valueOf(key) });

      if(cursor != null && cursor.moveToFirst()) {
         ret = cursor.getLong(0);
         cursor.close();
      } else {
         cursor.close();
      }
      
      return ret;
   }
   
   public long set(String key, String value) {
      // Check-then-write is not atomic. Two unsynchronized set calls for a new key can insert two
      // rows, and get then reads only the first.
      long res = exists(key);
      
      if(res != -1) {
         update(res, key, value);
      } else {
         res = insert(key, value);
      }
      
      // The existing row id after an update, or the new row id after an insert (-1 if the insert
      // failed).
      return res;
   }
   
   /**
    * Inserts given key and value into the Local Storage table.
    * 
    * @param key
    * @param val
    */
   public long insert(String key, String val) {
      ContentValues values = new ContentValues();
      values.put(FIELD_KEY_NAME, key);
      values.put(FIELD_VALUE_NAME, val);
      
      long res = this.getDatabase().insert(TABLE_NAME, null, values);
      
      return res;
   }
   
   /**
    * Updates the row with the given id in the Local Storage table.
    * 
    * @param rowID
    * @param key
    * @param val
    */
   public boolean update(long rowID, String key, String val) {
      ContentValues values = new ContentValues();
      values.put(FIELD_KEY_NAME, key);
      values.put(FIELD_VALUE_NAME, val);
      
      long res = this.getDatabase().update(TABLE_NAME, values, 
            String.format("%s='%s'", FIELD_ID_NAME, rowID), null);
      
      return res > 0;
   }
   
   public boolean remove(String key) {
      // Deletes every row with this key and returns true if at least one was removed.
      long res = this.getDatabase().delete(TABLE_NAME, FIELD_KEY_NAME + "=?", new String[] { String.valueOf(key) });
      
      return res > 0; 
   }
}
