/*
 * Defines the schema of the gps_lab.sqlite3 database and lets SQLiteOpenHelper create or rebuild
 * it. onCreate builds the GPS log and pending-items tables, and onUpgrade drops both and rebuilds
 * them. The metadata table statement is public and is not run here.
 */
package com.alvatia.infocare.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GPS_DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Referring to TABLE_NAME_GPS before its declaration compiles because it is a constant String,
	 * folded in at compile time.
	 */
	private static final String DATABASE_CREATE_GPS = "CREATE TABLE IF NOT EXISTS "
			+ GPS_DatabaseHelper.TABLE_NAME_GPS
			+ " ("
			+ "id integer PRIMARY KEY AUTOINCREMENT,"
			+ "timedate Text,"
			+ "logtype Text,"
			+ "onoff Text"
			+ ")";

	
	private static final String DATABASE_CREATE_PENDING_ITEMS = "CREATE TABLE IF NOT EXISTS "
			+ GPS_DatabaseHelper.TABLE_NAME_PENDING_ITEMS
			+ " ("
			+ "id integer PRIMARY KEY AUTOINCREMENT,"
			+ "assign_by Text,"
			+ "part_number Text,"
			+ "against_call Text,"
			+ "customer_name Text,"
			+ "courier_name Text,"
			+ "tracking_number Text,"
			+ "product_name Text,"
			+ "description Text,"
			+ "serial_number Text,"
			+ "conditions Text,"
			+ "item_id Text"
			+ ")";

	
	public static final String DATABASE_CREATE_ANDROID_METADATA = "CREATE TABLE IF NOT EXISTS "
			+ GPS_DatabaseHelper.TABLE_NAME_ANDROID_METADATA + " (locale text)";

	public static final String DATABASE_NAME = "gps_lab.sqlite3";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * their stored rows.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME_ANDROID_METADATA = "android_metadata";
	public static final String TABLE_NAME_GPS = "gps_internet_data";
	public static final String TABLE_NAME_PENDING_ITEMS = "pending_items";
	
	public GPS_DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are logged and not rethrown, so opening the database still succeeds if a table
		// statement fails.
		try {
			db.execSQL(DATABASE_CREATE_GPS);
			db.execSQL(DATABASE_CREATE_PENDING_ITEMS);
		} catch (Exception e) {
			Log.e("Create Table", e.toString());
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(GPS_DatabaseHelper.class.getName(),
				" Upgrading com.example.reminder.database from version "
						+ oldVersion + " to " + newVersion
						+ ", which will destroy all old com.example.reminder.data");
		// Only these two tables are dropped before onCreate rebuilds them, and all their rows are
		// lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PENDING_ITEMS);
		
		onCreate(db);
	}

	public final static String getDataFromColumn(Cursor cur, String columnName) {
		return cur.getString(cur.getColumnIndex(columnName));
	}
}
