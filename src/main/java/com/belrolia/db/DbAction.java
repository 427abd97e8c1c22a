package com.belrolia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrolia.model.SettingToggleAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The toggles of each toolbar (parent folder), with their pin state and last use.
 */
public class DbAction extends SQLiteOpenHelper {
    private static DbAction instance;

    private final Context appContext;

    private DbAction(Context context) {
        super(context, "actions.db", null, 1);
        appContext = context;
    }

    public static synchronized DbAction getInstance(Context context) {
        // One per application (a new one replaces the process's application, as tests do).
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DbAction(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE action (id INTEGER, folder INTEGER, pin INTEGER, last_toogle INTEGER,"
                + " PRIMARY KEY (id, folder))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the toggle to its folder once; a toggle already there is kept as it is. */
    public void insertWidgetAction3(Context context, SettingToggleAction action) {
        ContentValues values = new ContentValues();
        values.put("id", action.getIdAction());
        values.put("folder", action.getIdFolder());
        values.put("pin", action.getPin());
        values.put("last_toogle", action.getLast_toogle());
        getWritableDatabase().insertWithOnConflict("action", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<SettingToggleAction> getActionsWithPin(Context context, int parent, int pin) {
        List<SettingToggleAction> list = new ArrayList<SettingToggleAction>();
        Cursor c = getReadableDatabase().query("action", new String[]{"id", "pin", "folder", "last_toogle"},
                "folder = ? AND pin = ?", new String[]{String.valueOf(parent), String.valueOf(pin)},
                null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(new SettingToggleAction(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public int getKeyThemeCurrent(int parent) {
        return 0;
    }
}
