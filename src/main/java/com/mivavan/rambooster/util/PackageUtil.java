/*
 * Wraps PackageManager calls: a presence check, a size query through the hidden getPackageSizeInfo
 * method, and a launcher broadcast that adds a home-screen shortcut to ActivityMain.
 */
package com.mivavan.rambooster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;

import com.mivavan.rambooster.ActivityMain;
import com.belrolia.rambooster.R;

import java.lang.reflect.Method;

public class PackageUtil {

    public static boolean hasPackage(Context context, String pkg) {
        try {
            // With flags 0 only existence matters; any NameNotFoundException turns into false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls the hidden PackageManager.getPackageSizeInfo. If that cannot be called the observer is
     * told of the failure at once, because callers wait on a latch for the answer.
     */
    public static void getPackageSizeInfo(PackageManager pm, String pkg, IPackageStatsObserver observer) {
        try {
            // Looked up on the abstract PackageManager class, so invoke dispatches to the device's
            // concrete implementation.
            Method getSizeInfo = PackageManager.class.getDeclaredMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            getSizeInfo.invoke(pm, pkg, observer);
        } catch (Throwable e) {
            Logging.e(e);
            try {
                // Null stats with false success is the failure signal; it is sent on the calling
                // thread.
                observer.onGetStatsCompleted(null, false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Asks the launcher for a home-screen shortcut that opens the booster.
     */
    public static void createShortCut(Activity activity) {
        Intent launch = new Intent(activity.getApplicationContext(), ActivityMain.class);
        launch.setAction(Intent.ACTION_MAIN);
        // The older launcher broadcast; a launcher that does not handle it simply adds nothing.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, R.drawable.app_icon));
        // False asks the launcher not to add a second icon if one with this name and intent
        // exists.
        shortcut.putExtra("duplicate", false);
        activity.sendBroadcast(shortcut);
    }
}
