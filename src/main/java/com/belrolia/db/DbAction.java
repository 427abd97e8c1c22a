package com.belrolia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrolia.librarywidget.R$integer;
import com.belrolia.model.AirPlaneAction;
import com.belrolia.model.BrightnessAction;
import com.belrolia.model.MobileDataAction;
import com.belrolia.model.SettingToggleAction;
import com.mivavan.rambooster.model.ActionBoostNow;
import com.mivavan.rambooster.model.ActionRunningApp;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ThemeUtil;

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

    /**
     * The toggle for an id, or null for an unknown id.
     */
    public static SettingToggleAction createAction(int idAction) {
        switch (idAction) {
            case 2:
                return new MobileDataAction();
            case 3:
                return new BrightnessAction();
            case 9:
                return new AirPlaneAction();
            case ActionBoostNow.ID:
                return new ActionBoostNow();
            case ActionRunningApp.ID:
                return new ActionRunningApp();
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE action (id INTEGER, folder INTEGER, pin INTEGER, last_toogle INTEGER,"
                + " PRIMARY KEY (id, folder))");
        // The library's own toggles start unpinned in the notification toolbar (folder 2).
        for (int id : new int[]{2, 3, 9}) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("folder", 2);
            values.put("pin", 0);
            values.put("last_toogle", 0);
            db.insert("action", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the toggle to its folder once; a toggle already there is kept as it is. */
    public void insertWidgetAction(Context context, SettingToggleAction action) {
        ContentValues values = new ContentValues();
        values.put("id", action.getIdAction());
        values.put("folder", action.getIdFolder());
        values.put("pin", action.getPin());
        values.put("last_toogle", action.getLast_toogle());
        getWritableDatabase().insertWithOnConflict("action", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The toggles of a folder with that pin state, in the order they were added, leaving out the
     * ones this device cannot run.
     */
    public List<SettingToggleAction> getActionsWithPin(Context context, int parent, int pin) {
        List<SettingToggleAction> list = new ArrayList<SettingToggleAction>();
        Cursor c = getReadableDatabase().query("action", new String[]{"id", "pin", "folder", "last_toogle"},
                "folder = ? AND pin = ?", new String[]{String.valueOf(parent), String.valueOf(pin)},
                null, null, null);
        try {
            while (c.moveToNext()) {
                SettingToggleAction action = createAction(c.getInt(0));
                if (action != null && action.isSupported(context)) {
                    action.setPin(c.getInt(1));
                    action.setIdFolder(c.getInt(2));
                    // the row constructor takes an int, which would cut a millisecond time
                    action.setLast_toogle(c.getLong(3));
                    list.add(action);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void setPin(int parent, int idAction, int pin) {
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        getWritableDatabase().update("action", values, "folder = ? AND id = ?",
                new String[]{String.valueOf(parent), String.valueOf(idAction)});
    }

    /** Pinned rows of a folder, also those of toggles this device or build does not offer. */
    public long countPinned(int parent) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "action", "folder = ? AND pin = 1",
                new String[]{String.valueOf(parent)});
    }

    /** Records the use, so MyCompartor brings the toggle forward among the unpinned ones. */
    public void updateLastToogle(int idAction) {
        ContentValues values = new ContentValues();
        values.put("last_toogle", System.currentTimeMillis());
        getWritableDatabase().update("action", values, "id = ?", new String[]{String.valueOf(idAction)});
    }

    /** Index into list_theme_widget; the notification's is the theme chosen in its settings. */
    public int getKeyThemeCurrent(int parent) {
        if (parent == 2)
            return ThemeUtil.indexOfNotificationTheme(Config.get(appContext).getThemeNotitification());
        return appContext.getResources().getInteger(R$integer.theme_default_widget);
    }
}
