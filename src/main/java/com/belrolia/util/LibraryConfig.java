/*
 * Reads the notification style and priority settings as strings from preferences, with keys taken
 * from string resources; callers parse them.
 */
package com.belrolia.util;

import android.content.Context;
import android.content.res.Resources;

import com.mivavan.util.PrefUtils;
import com.belrolia.librarywidget.R$integer;
import com.belrolia.librarywidget.R$string;

public class LibraryConfig {

    public static String getLibKeyStyleNotification(Context c) {
        Resources r = c.getResources();
        String key = r.getString(R$string.key_setting_style_notification);
        // The style default comes from an integer resource turned into a string, while the
        // priority defaults to "-2".
        int default_val = r.getInteger(R$integer.style_default_notification);
        return PrefUtils.getString(c, key, String.valueOf(default_val));
    }

    public static String getPriorityNotification(Context c) {
        Resources r = c.getResources();
        String key = r.getString(R$string.key_setting_priority_notification);
        return PrefUtils.getString(c, key, "-2");
    }
}
