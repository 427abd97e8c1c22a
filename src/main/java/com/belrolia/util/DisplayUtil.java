package com.belrolia.util;

import android.content.Context;
import android.provider.Settings;

public class DisplayUtil {

    /** -1 automatic, 0 low, 1 medium, 2 high. */
    public static int getBrightness(Context context) {
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                return -1;
            }
            int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            return value < 100 ? 0 : value < 200 ? 1 : 2;
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }
}
