package com.mivavan.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the default SharedPreferences, with keys given as string resources or as text.
 */
public class PrefUtils {

    public static boolean getBoolean(Context context, int keyResId, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(keyResId), def);
    }

    public static String getString(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }
}
