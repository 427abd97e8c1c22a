/*
 * Stand-in for the crash-reporting service (not rebuilt here): reports are logged only.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.util.Log;

public class FabricHelper {
    private static FabricHelper instance;

    public static FabricHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FabricHelper();
        }
        return instance;
    }

    public void setup() {
    }

    public static void report(String where, Throwable t) {
        Log.e("FabricHelper", where, t);
    }
}
