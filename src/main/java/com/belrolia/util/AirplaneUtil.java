/*
 * Reads the airplane-mode flag from the global settings and flips it through root shell commands.
 * The commands run only when the stored preference says root is available; otherwise the toggle
 * does nothing.
 */
package com.belrolia.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.mivavan.util.PrefUtils;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.CONST;

public class AirplaneUtil implements CONST {

    public static boolean isActive(Context context) {
        return Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static void toggleAirPlaneMode(Context context) {
        // Mode on gives 0 and mode off gives 1, so each call requests the opposite state.
        int newAirPlaneMode = 0;
        if (!isActive(context))
            newAirPlaneMode = 1;
        toggleAirPlaneMode(context, newAirPlaneMode);
    }

    public static void toggleAirPlaneMode(Context context, int newAirPlaneMode) {
        boolean state = (newAirPlaneMode != 0);

        if (PrefUtils.getBoolean(context, R$string.key_is_root_available, false)) {
            // change setting in GLOBAL database
            String cmd = "settings put global airplane_mode_on " + newAirPlaneMode;
            // do the actual toggle
            String cmd2 = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + state;
            Log.e("   cmd: ", cmd);
            Log.e("   cmd: ", cmd2);
            // Both commands go to one root task in order: the setting is written first, then the
            // broadcast announces the new state.
            new RootTaskExecution(context).execute(cmd, cmd2);
        }
    }
}
