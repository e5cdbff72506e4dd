/*
 * Defines the alarm sound table's SQLite schema as constants: its name, version, column names and
 * a create statement built from those names. Each row describes one sound, and its source is
 * stored as one of three integer codes.
 */
package com.tellalio.android.sleeptime.storage.tables;

import android.provider.BaseColumns;

/**
 * Holds the table definition for the sounds used by the alarm.
 */
public class TableAlarmSounds {

	/**
	 * These values are stored in the songSource column, which the create statement declares as
	 * integer, so renumbering them would change the meaning of rows already saved.
	 */
	public static final int SOURCE_GOOGLE_MUSIC = 0;
	public static final int SOURCE_LOCAL_MUSIC = 1;
	public static final int SOURCE_AUZMIO_SOUNDS = 2;
	
	public static final String LOG_TAG = "TableAlarmSounds";
	
    public static final String TABLE_NAME = "TellalioSleepTimeAlarmSounds";
    public static final int TABLE_VERSION = 1;

    // Table columns
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_TITLE 			= "title";
    public static final String COLUMN_ALBUM 			= "album";
    public static final String COLUMN_ARTIST 			= "artist";
    public static final String COLUMN_DATA 				= "data";
    /**
     * The create statement declares this column as text, not integer.
     */
    public static final String COLUMN_SONG_ID 			= "songId";
    // One of the SOURCE_* values
    public static final String COLUMN_SOURCE			= "songSource";
    // position within the local playlist
    public static final String COLUMN_PLAYLIST_POSITION = "playlistPosition";

    // Creating table query
    public static final String TABLE_CREATE = 
            "create table " + TABLE_NAME + "(" 
            + COLUMN_ID					+ " integer primary key autoincrement, "
            + COLUMN_TITLE 				+ " text, "
            + COLUMN_ALBUM 				+ " text, "
            + COLUMN_ARTIST 			+ " text, "
            + COLUMN_DATA 				+ " text, "
            + COLUMN_SONG_ID 			+ " text, "
            + COLUMN_SOURCE 			+ " integer, "
            + COLUMN_PLAYLIST_POSITION 	+ " integer"
            + ");";
    
    
    
}
