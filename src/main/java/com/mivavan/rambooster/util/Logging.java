/*
 * Writes errors to logcat under one tag, formatting the message only when arguments are given.
 */
package com.mivavan.rambooster.util;

import android.util.Log;

public class Logging {
    private static final String TAG = "RamBooster";

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
