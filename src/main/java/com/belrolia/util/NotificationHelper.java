package com.belrolia.util;

import android.content.Context;

/**
 * Re-posts the quick-toolbar notification after a setting that shapes it has changed.
 */
public class NotificationHelper {

    public static void refresh(Context context) {
        MyUtil.updateNotification(context);
    }
}
