/*
 * Wraps one writable SQLite connection, obtained through GPS_DatabaseHelper, and offers insert,
 * update, query and delete helpers that take the table name as an argument. Callers must call
 * open() before any other method, because database stays null until then, and close() when done.
 * Every method works on that one shared connection, and insertTableData, updateTableData and
 * delete commit their change inside a transaction.
 */
package com.alvatia.infocare.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GPS_DBAdapter {

	private GPS_DatabaseHelper dbHelper;
	/**
	 * Public so callers can run statements on it directly; it is null until open() runs.
	 */
	public SQLiteDatabase database;
	private Context context;

	public GPS_DBAdapter(Context mCon) {
		context = mCon;
	}

	/**
	 * Opening creates the database file and runs the helper's onCreate on first use.
	 */
	public GPS_DBAdapter open() throws SQLException {
		dbHelper = new GPS_DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public boolean createMetaData() {
		String Qrt = "CREATE TABLE IF NOT EXISTS "
				+ GPS_DatabaseHelper.TABLE_NAME_ANDROID_METADATA
				+ " (locale text)";
		try {
			database.execSQL(Qrt);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert reports.
	 */
	public long insertTableData(String TableName, ContentValues initialValues) {
		database.beginTransaction();
		long res = database.insert(TableName, null, initialValues);
		database.setTransactionSuccessful();
		database.endTransaction();
		return res;
	}

	public long updateTableData(String TableName, ContentValues initialValues,
			String whereColumnG, String[] whereColumnVal) {
		database.beginTransaction();
		long res = database.update(TableName, initialValues, whereColumnG,
				whereColumnVal);
		database.setTransactionSuccessful();
		database.endTransaction();
		return res;
	}

	/**
	 * MAX is an aggregate, so the query yields one row and the loop reads it once; -1 comes back
	 * only if no row is returned. The cursor is handed to the activity to manage.
	 */
	public int getMaxID(Activity activity, String TableName,
			String fieldName) {
		String selectQuery = "SELECT Max(" + fieldName + ") AS " + "max_id"
				+ " FROM " + TableName;
		Cursor cur = database.rawQuery(selectQuery, null);
		activity.startManagingCursor(cur);

		int max_id = -1;
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				max_id = cur.getInt(cur.getColumnIndex("max_id"));
				Log.e("Max ID:- ", "" + max_id);
			}
		}
		return max_id;
	}
	
	/**
	 * A null where clause removes every row, and explicit BEGIN and END statements group the
	 * delete.
	 */
	public void deleteTableData(String TableMame) {
		database.execSQL("BEGIN TRANSACTION;");
		database.delete(TableMame, null, null);
		database.execSQL("END TRANSACTION;");
	}
	
	public synchronized boolean deleteLanguage(String TableName,
			String whereVal) {
		// The where clause "1" is true for every row, so the table is emptied; the result is true
		// when at least one row was removed.
		int numberOfEntriesDeleted = database.delete(TableName, "1", null);
		return numberOfEntriesDeleted > 0;
	}

	public synchronized Cursor fetchAllData(String TableName,
			String orderByCol) {
		return database.query(TableName, null, null, null, null, null,
				orderByCol);
	}

	public synchronized Cursor execQuery(String query, String[] where) {
		return database.rawQuery(query, where);
	}

	public synchronized void execSQL(String query) {
		database.execSQL(query);
	}

	/**
	 * Reads the column as text from the cursor's current row, so the cursor must already be
	 * positioned on a row.
	 */
	public final static String getDataFromColumn(Cursor cur, String columnName) {
		return cur.getString(cur.getColumnIndex(columnName));
	}

	public synchronized int delete(String TableName, String whereClause,
			String[] whereArgs) {
		int numberOfEntriesDeleted;
		database.beginTransaction();
		numberOfEntriesDeleted = database.delete(TableName, whereClause,
				whereArgs);
		database.setTransactionSuccessful();
		database.endTransaction();
		Log.e("No.of rows deleted:", "" + numberOfEntriesDeleted);
		return numberOfEntriesDeleted;
	}
}
