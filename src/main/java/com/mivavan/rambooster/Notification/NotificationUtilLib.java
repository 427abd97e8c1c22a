package com.mivavan.rambooster.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.belrolia.notification.NotificationCreater;
import com.belrolia.util.LibraryConfig;
import com.belrolia.rambooster.R;

/**
 * The app's quick-toolbar notification: the library's builder with the app's settings for
 * keeping it (notification_ongoing) and for its time stamp (notification_time_stamp).
 */
public class NotificationUtilLib extends NotificationCreater {

    private static NotificationUtilLib instance;

    private NotificationUtilLib(Context context) {
        super(context);
    }

    public static synchronized NotificationUtilLib get(Context context) {
        // One per application, like DbAction.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotificationUtilLib(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected int getFlagNotification(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_ongoing", true))
            return Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return 0;
    }

    /**
     * "0" shows no time, "1" the time of the last update.
     */
    @Override
    protected void refineTimeNotification(Notification notification) {
        if ("0".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("notification_time_stamp", "0"))) {
            notification.when = 0;
            notification.extras.putBoolean(Notification.EXTRA_SHOW_WHEN, false);
        } else {
            notification.when = System.currentTimeMillis();
        }
    }

    /**
     * The plain style (any style but the toolbar): title and text only, opening the app.
     */
    @Override
    protected Notification getPlainNotification() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.boost_now))
                .setSmallIcon(getImageNotification())
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        refineTimeNotification(notification);
        notification.flags = getFlagNotification(context);
        // the stored priority, -2..2 else 0, as the toolbar style applies it
        try {
            notification.priority = Integer.parseInt(LibraryConfig.getPriorityNotification(context));
        } catch (Throwable ex) {
            notification.priority = Notification.PRIORITY_DEFAULT;
        }
        if (notification.priority < Notification.PRIORITY_MIN || notification.priority > Notification.PRIORITY_MAX)
            notification.priority = Notification.PRIORITY_DEFAULT;
        return notification;
    }
}
