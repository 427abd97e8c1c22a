/*
 * Runs a repeating junk reminder as a chain of one-shot alarms. setScanJunkAlarm always cancels
 * the pending alarm and, while the reminder is enabled, sets a new one that starts this service
 * with ACTION_JUNK_REMINDER. onStartCommand then posts the notification and calls setScanJunkAlarm
 * again, so the chain ends once the preference is turned off.
 */
package com.mivavan.rambooster.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.FragmentWrapper;

/**
 * The junk reminder: its alarm starts this service, which posts a notification that opens the
 * cache screen and schedules the next reminder.
 */
public class BoostService extends Service {
    private static final String ACTION_JUNK_REMINDER = "com.mivavan.rambooster.action.JUNK_REMINDER";
    /**
     * Differs from the foreground notification id 1101 used by SystemViewService, so the reminder
     * does not replace it.
     */
    private static final int NOTIFICATION_ID = 1102;

    /** Schedules the next reminder after "junk_reminder_interval" ms, or cancels it when off. */
    public static void setScanJunkAlarm(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = new Intent(context, BoostService.class).setAction(ACTION_JUNK_REMINDER);
        // The same intent, request code 0 and flags give back the matching PendingIntent on each
        // call, so the cancel below removes an alarm set earlier.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(operation);
        if (!sp.getBoolean("junk_reminder_enable", true)) {
            return;
        }
        // The default of 259,200,000 ms is three days.
        long interval = SchedulerReceiver.getLong(sp, "junk_reminder_interval", 259200000L);
        // RTC alarms do not wake the device; one that falls due while the device sleeps goes off
        // at the next wake-up.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, operation);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_JUNK_REMINDER.equals(intent.getAction())) {
            Intent open = new Intent(this, FragmentWrapper.class);
            open.putExtra(FragmentWrapper.EXTRA_ID, 9);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(getString(R.string.junk_reminder_title))
                    .setContentText(getString(R.string.junk_reminder_text))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
            // The next reminder is counted from now, after this one has been shown.
            setScanJunkAlarm(this);
        }
        // Every start ends here, with this action or not.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
