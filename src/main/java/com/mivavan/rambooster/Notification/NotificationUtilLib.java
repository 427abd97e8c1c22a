package com.mivavan.rambooster.Notification;

import android.content.Context;

import com.belrolia.notification.NotificationCreater;

/**
 * The app's quick-toolbar notification.
 */
public class NotificationUtilLib extends NotificationCreater {
    private static NotificationUtilLib instance;

    private NotificationUtilLib(Context context) {
        super(context);
    }

    public static synchronized NotificationUtilLib get(Context context) {
        if (instance == null) {
            instance = new NotificationUtilLib(context.getApplicationContext());
        }
        return instance;
    }
}
