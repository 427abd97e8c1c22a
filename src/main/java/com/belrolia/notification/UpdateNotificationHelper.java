package com.belrolia.notification;

import android.content.Context;

import com.mivavan.rambooster.Notification.NotificationUtilLib;

/**
 * Gives the library the app's notification, so a library refresh updates the same one.
 */
public class UpdateNotificationHelper {
    public static UpdateNotificationUtil get(Context context) {
        return NotificationUtilLib.get(context);
    }
}
