package com.mivavan.common.pref;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A boolean setting whose key is a string resource.
 */
public class MCBooleanPreference {
    private final Context context;
    private final String key;

    public MCBooleanPreference(Context context, int keyResId) {
        this.context = context;
        this.key = context.getString(keyResId);
    }

    public boolean getValue(boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }
}
