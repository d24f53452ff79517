/*
 * Keeps a SQLite table in mediacache.db with one row per Status, each field written to a fixed
 * column and booleans stored as 1 or 0. Call open first to get the writable database, then add for
 * each record, then close. add uses the db field that open sets and close clears.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import model.Status;

import java.io.IOException;

/**
 * SQLite store of the Status records a selection makes, one row each.
 */
public class MediaCache {
    private static final String TABLE = "status";

    private final Helper helper;
    private SQLiteDatabase db;

    public MediaCache(Context context) {
        helper = new Helper(context);
    }

    public void open() throws IOException {
        try {
            // getWritableDatabase creates the file and runs onCreate on first use. A
            // SQLiteException is rethrown as an IOException, so callers handle a single checked
            // type.
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    public void add(Status status) {
        ContentValues values = new ContentValues();
        values.put("retries", status.indexId);
        values.put("completed", status.imageId);
        values.put("label", status.path);
        values.put("total", status.total);
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        values.put("visible", status.isFile ? 1 : 0);
        values.put("failed", status.selectionIndex);
        values.put("enabled", status.enabled ? 1 : 0);
        db.insert(TABLE, null, values);
    }

    public void close() {
        helper.close();
        // Clearing db means add after close throws a NullPointerException instead of reaching a
        // closed handle.
        db = null;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "mediacache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, retries INTEGER, "
                    + "completed INTEGER, label TEXT, total INTEGER, visible INTEGER, failed INTEGER, enabled INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
