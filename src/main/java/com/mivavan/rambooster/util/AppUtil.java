/*
 * Static helpers shared across the app. getArrayApp picks the process importance levels a boost
 * may stop, read from the level_memory preference. Others give short vibration and beep feedback,
 * read the launcher markers Config writes, check and prompt for the overlay permission, and
 * reschedule refresh alarms through SchedulerReceiver. The rest restart the app and check for
 * installed packages, usage-access grant and network. None keeps state of its own; the ones that
 * read settings use the default SharedPreferences.
 */
package com.mivavan.rambooster.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.service.SchedulerReceiver;

import java.util.ArrayList;
import java.util.Arrays;

public class AppUtil {
    /** Prefix of the markers that Config.createPrefrenceLanucher writes for each launcher. */
    static final String LAUNCHER_PREFIX = "launcher_";

    /**
     * Gets true when the user taps OK in ShowDialogRequestPermission and false on Cancel.
     */
    public interface RequestPermission {
        void accept(boolean success);
    }

    /**
     * Process importance codes that a boost may stop, as the "level_memory" setting chooses:
     * cached processes always, then services (300), visible (200) and perceptible (130) ones as
     * the level goes up.
     */
    public static ArrayList<String> getArrayApp(Context context) {
        int level;
        try {
            // A missing setting reads as "40", and a value that isn't an integer also falls back
            // to 40. Example: level 100 gives 400, 500, 300 and 200, since each threshold is
            // inclusive and 100 is below 120.
            level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("level_memory", "40"));
        } catch (Throwable e) {
            level = 40;
        }
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("400", "500"));
        if (level >= 40) list.add("300");
        if (level >= 75) list.add("200");
        if (level >= 120) list.add("130");
        return list;
    }

    public static void setVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 200 ms; with no vibrator service nothing happens.
            vibrator.vibrate(200);
        }
    }

    public static void setSoundBip(Context context) {
        try {
            // Beeps for 150 ms at volume 100 on the notification stream. ToneGenerator's
            // constructor throws a RuntimeException when it can't be set up, and the beep is then
            // skipped.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                    .startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (Throwable ignore) {
        }
    }

    public static boolean getPreferenceStringExist(Context context, String pkg) {
        // True once any marker exists for the package, whatever boolean it holds, so a launcher
        // stored with inWhitelist false still counts.
        return PreferenceManager.getDefaultSharedPreferences(context).contains(LAUNCHER_PREFIX + pkg);
    }

    public static boolean canShowFloatingWidget(Context context) {
        // From API 23, drawing overlays needs the user's grant in settings; before that the
        // manifest permission alone is enough, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static void ShowDialogRequestPermission(Context context, final RequestPermission callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.request_overlay_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.accept(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.accept(false);
                    }
                })
                .show();
    }

    /** The ad stand-in loads nothing. */
    public static void setupAds(Activity activity) {
    }

    /**
     * An interval changed: cancel both alarms of the pair and schedule the first again. Callers
     * are onPreferenceChange, which runs before the new interval is saved, so the scheduling is
     * posted to run after it and SchedulerReceiver.broadcast reads the new one.
     */
    public static void updateTimeRefreshAlarm(final Context context, final String action, String action2) {
        SchedulerReceiver.removeBroadcastRefresh(context, action);
        SchedulerReceiver.removeBroadcastRefresh(context, action2);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SchedulerReceiver.broadcast(context, action);
            }
        });
    }

    /** Relaunches the app so a new language applies to every screen. */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // current activity is still finished.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static boolean checkInstall(Context context, String[] pkgs) {
        // Returns at the first installed package; an empty array gives false.
        for (String pkg : pkgs) {
            if (getMyApplicationInfo(context, pkg) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEnableAppwithUsage(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts. MODE_DEFAULT, which defers to the permission, reads as not
            // granted, and any exception, such as a missing AppOpsManager, gives false.
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no ConnectivityManager, no active network, or a network not yet
        // connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static PackageItemInfo getMyApplicationInfo(Context context, String pkg) {
        try {
            // Flags 0 ask for no extra data; the ApplicationInfo is returned as its
            // PackageItemInfo base, and an uninstalled package gives null.
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
