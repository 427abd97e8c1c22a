/*
 * Chains each scheduled job through one-shot RTC alarms aimed back at this receiver. broadcast
 * picks the interval by the action's prefix and sets the alarm. onReceive checks the job's switch,
 * does the job and calls broadcast with the partner action. removeBroadcastRefresh cancels an
 * alarm by rebuilding the same PendingIntent. getLong is shared with the services to read numbers
 * stored as strings.
 */
package com.mivavan.rambooster.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;

/**
 * Runs the scheduled boost, cache clean and widget refresh. Each job has two actions that take
 * turns: the alarm of one schedules the other, so every alarm is a single one-shot alarm.
 */
public class SchedulerReceiver extends BroadcastReceiver {
    static final String START = "com.mivavan.rambooster.action.START";
    /**
     * Each _2 action is its base action plus a suffix, so startsWith(base) matches both and the
     * prefix checks in broadcast and onReceive treat the pair as one job.
     */
    static final String START_2 = "com.mivavan.rambooster.action.START_2";
    static final String CLEAN_CACHE = "com.mivavan.rambooster.action.CLEAN_CACHE";
    static final String CLEAN_CACHE_2 = "com.mivavan.rambooster.action.CLEAN_CACHE_2";
    static final String REFRESH = "com.mivavan.rambooster.action.refesh_data";
    static final String REFRESH_2 = "com.mivavan.rambooster.action.refesh_data_2";

    /** Schedules the alarm of action after the interval its setting chooses (milliseconds). */
    public static void broadcast(Context context, String action) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long interval;
        if (action.startsWith(START)) {
            interval = getLong(sp, "time_active_boosting", AlarmManager.INTERVAL_HALF_HOUR);
        } else if (action.startsWith(CLEAN_CACHE)) {
            interval = getLong(sp, "time_frequency_auto_cache", AlarmManager.INTERVAL_DAY);
        } else {
            // The default of 10000 ms is ten seconds; REFRESH and REFRESH_2 both land here.
            interval = getLong(sp, "refresh_overlay_widget", 10000);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device; one that falls due while it sleeps goes off at the
        // next wake-up.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, getPendingIntent(context, action));
    }

    public static void removeBroadcastRefresh(Context context, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(context, action));
    }

    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, SchedulerReceiver.class).setAction(action);
        // Request code 0 and flags 0 mean an intent with the same action matches, so cancel finds
        // the alarm that broadcast set, while START and START_2 stay distinct alarms.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /** A number stored as a string by a list or edit-text preference, or def. */
    static long getLong(SharedPreferences sp, String key, long def) {
        try {
            // "1800000" gives 1800000. A non-numeric string, or a value stored as another type,
            // throws, and def is returned.
            return Long.parseLong(sp.getString(key, String.valueOf(def)));
        } catch (Throwable e) {
            return def;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Config conf = Config.get(context);
        // A job whose switch went off ends its chain here (an interval change reschedules it
        // whatever the switch says).
        if (action.startsWith(START)) {
            // Defaults to off, so auto boost runs only once the preference is set.
            if (!sp.getBoolean("automatic", false)) {
                return;
            }
            // Bytes to MB: 734,003,200 bytes is 700 MB, which triggers a boost when the threshold
            // is, say, 800.
            long availMB = BoostUtil.getAvailMemory(context) / 1048576L;
            if (availMB < conf.getRamThreshould()) {
                BoostUtil.killProcessV2(context, 1, true);
            }
            // The next alarm is set whether or not a boost ran.
            broadcast(context, START.equals(action) ? START_2 : START);
        } else if (action.startsWith(CLEAN_CACHE)) {
            if (!sp.getBoolean("clean_cache_auto_key", false)) {
                return;
            }
            try {
                // Errors are caught so that the next alarm below is still set.
                CacheUtil.clearAllCache(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            broadcast(context, CLEAN_CACHE.equals(action) ? CLEAN_CACHE_2 : CLEAN_CACHE);
        } else if (action.startsWith(REFRESH)) {
            // removeView in SystemViewService also cancels both refresh alarms.
            if (!conf.hasShowOverLayWidget()) {
                return;
            }
            SystemViewService.setResfreshDataRam(context);
            broadcast(context, REFRESH.equals(action) ? REFRESH_2 : REFRESH);
        }
    }
}
