/*
 * Creates and upgrades the SQLite database that holds the measurements table. A fresh install gets
 * the whole table from onCreate. An existing database at a lower version runs each
 * TableMeasurement alter array it has not yet applied, in ascending version order.
 */
package com.tellalio.android.sleeptime.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;

public class DbOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "TellalioSleepTimeDatabase";
	/**
	 * When this is raised above a device's stored version, onUpgrade runs on the next open. Each
	 * step from the old version upward needs its own branch there.
	 */
	private static final int DB_VERSION = 3;


	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only a fresh database runs this, and onUpgrade never runs for it. Any column added
		// through the alter arrays must therefore also be in this statement, or new installs would
		// lack it.
		db.execSQL("create table TellalioSleepTimeMeasurements(_id integer primary key autoincrement, timestamp integer, timezone integer, created integer, privacy integer, user_id integer, note text, start integer, quality integer, sleep_report text, raw_path text, sleep_time integer, rise_time integer, alarm_set integer, alarm_ring integer, snooze_count integer, status integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch runs when the upgrade crosses its version, in ascending order.
		if(oldVersion < 2 && newVersion >= 2) {
			execAll(TableMeasurement.TABLE_ALTER_2, db);
		}
		if(oldVersion < 3 && newVersion >= 3) {
			execAll(TableMeasurement.TABLE_ALTER_3, db);
		}
	}

	/**
	 * Runs the statements in array order. If one throws, the rest are skipped and the exception
	 * leaves onUpgrade.
	 */
	private void execAll(String[] q, SQLiteDatabase db) {
		for(int i = 0; i < q.length; i++) {
			db.execSQL(q[i]);
		}
	}
}
