package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class PackageUtil {

    public static boolean hasPackage(Context context, String pkg) {
        try {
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
            Method getSizeInfo = PackageManager.class.getDeclaredMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            getSizeInfo.invoke(pm, pkg, observer);
        } catch (Throwable e) {
            Logging.e(e);
            try {
                observer.onGetStatsCompleted(null, false);
            } catch (Throwable ignored) {
            }
        }
    }
}
