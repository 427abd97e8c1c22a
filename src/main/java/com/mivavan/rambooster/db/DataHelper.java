/*
 * A SQLite database in whitelist.db with two tables: a whitelist of package names, each stored
 * once, and an event log of integer keys with the time each was added. A static field holds one
 * helper, built on the application context, and getInstance replaces it when a different
 * application context is passed. Every query and write opens the database through that helper.
 */
package com.mivavan.rambooster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The whitelist (package names a boost never stops) and a log of user events.
 */
public class DataHelper extends SQLiteOpenHelper {
    private static DataHelper instance;

    private final Context appContext;

    private DataHelper(Context context) {
        // Version 1 with an empty onUpgrade, so the tables come only from onCreate on a fresh
        // database.
        super(context, "whitelist.db", null, 1);
        appContext = context;
    }

    public static synchronized DataHelper getInstance(Context context) {
        // One per application (a new one replaces the process's application, as tests do).
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // Keeps the application context rather than the caller's, so an activity passed in is
            // not held.
            instance = new DataHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key makes each package unique, which CreateData's CONFLICT_IGNORE depends
        // on.
        db.execSQL("CREATE TABLE whitelist (package TEXT PRIMARY KEY)");
        // No constraint on key: the same key can be logged any number of times, each row with its
        // own time.
        db.execSQL("CREATE TABLE event (key INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<String> showData() {
        ArrayList<String> list = new ArrayList<String>();
        // Every whitelist row in the order SQLite returns them; an empty table gives an empty
        // list.
        Cursor c = getReadableDatabase().query("whitelist", new String[]{"package"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean CheckData(String pkg) {
        Cursor c = getReadableDatabase().query("whitelist", new String[]{"package"}, "package = ?",
                new String[]{pkg}, null, null, null);
        try {
            // True when a row matches the exact package name.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** A package already listed is left as it is. */
    public void CreateData(String pkg) {
        ContentValues values = new ContentValues();
        values.put("package", pkg);
        getWritableDatabase().insertWithOnConflict("whitelist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void DeleteData(String pkg) {
        // Deleting a package that is not listed changes nothing.
        getWritableDatabase().delete("whitelist", "package = ?", new String[]{pkg});
    }

    public void addEventData(int key) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        // Wall-clock milliseconds at the moment of the insert.
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("event", null, values);
    }
}
