/*
 * Keeps positions in the "position" table of tracking.db as a first-in, first-out queue.
 * insertPositionAsync appends a row, selectPositionAsync reads the row with the lowest id, and
 * deletePositionAsync removes one row by id. Each public method wraps a private synchronous method
 * in a DatabaseAsyncTask, so the SQL runs off the main thread and the outcome comes back through
 * the caller's handler. Every task uses the one SQLiteDatabase that the constructor opens.
 */
package com.alvatia.infocare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.Date;

/**
 * The queue of positions waiting to be sent, in its own database. Each call runs in an AsyncTask
 * and reports to its DatabaseHandler on the main thread.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public interface DatabaseHandler<T> {
        void onComplete(boolean success, T result);
    }

    /**
     * Only RuntimeException is caught. android.database.SQLException is one, so the failures
     * thrown by insertPosition and deletePosition end up as success=false with a null result
     * instead of crashing the worker thread.
     */
    private static abstract class DatabaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

        private DatabaseHandler<T> handler;
        private RuntimeException error;

        public DatabaseAsyncTask(DatabaseHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return executeMethod();
            } catch (RuntimeException error) {
                this.error = error;
                return null;
            }
        }

        protected abstract T executeMethod();

        @Override
        protected void onPostExecute(T result) {
            // For selectPositionAsync, success=true with a null result means the queue is empty.
            // It does not mean an error.
            handler.onComplete(error == null, result);
        }
    }

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "tracking.db";
    private static final String TABLE_POSITION = "position";

    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate on first use, so constructing this helper does
        // disk I/O on the calling thread.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_POSITION + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "deviceId TEXT," +
                "time INTEGER," +
                "latitude REAL," +
                "longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Changing DATABASE_VERSION drops every queued position that has not been sent yet.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITION);
        onCreate(db);
    }

    private void insertPosition(Position position) {
        ContentValues values = new ContentValues();
        values.put("deviceId", position.getDeviceId());
        // Time is stored as epoch milliseconds; selectPosition turns it back into a Date.
        values.put("time", position.getTime().getTime());
        values.put("latitude", position.getLatitude());
        values.put("longitude", position.getLongitude());

        if (db.insertOrThrow(TABLE_POSITION, null, values) == -1) {
            throw new SQLException("insert failed");
        }
    }

    public void insertPositionAsync(final Position position, DatabaseHandler<Void> handler) {
        new DatabaseAsyncTask<Void>(handler) {
            @Override
            protected Void executeMethod() {
                insertPosition(position);
                return null;
            }
        }.execute();
    }

    /** The oldest queued position, or null when the queue is empty. */
    private Position selectPosition() {
        Position position = new Position();

        // Ordering by the autoincrement "id" with limit "1" returns the earliest inserted row
        // still in the table.
        Cursor cursor = db.query(TABLE_POSITION, null, null, null, null, null, "id", "1");
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                position.setId(cursor.getLong(cursor.getColumnIndex("id")));
                position.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
                position.setTime(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
                position.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                position.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }

        return position;
    }

    public void selectPositionAsync(DatabaseHandler<Position> handler) {
        new DatabaseAsyncTask<Position>(handler) {
            @Override
            protected Position executeMethod() {
                return selectPosition();
            }
        }.execute();
    }

    private void deletePosition(long id) {
        // Exactly one row must go. Deleting an id that is already gone removes 0 rows, which
        // throws here and reaches the handler as success=false.
        if (db.delete(TABLE_POSITION, "id = ?", new String[]{String.valueOf(id)}) != 1) {
            throw new SQLException("delete failed");
        }
    }

    public void deletePositionAsync(final long id, DatabaseHandler<Void> handler) {
        new DatabaseAsyncTask<Void>(handler) {
            @Override
            protected Void executeMethod() {
                deletePosition(id);
                return null;
            }
        }.execute();
    }
}
