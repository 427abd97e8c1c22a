/*
 * Wraps one RunningAppProcessInfo together with the ApplicationInfo that fetchApplicationInfo
 * looks up in a PackagesInfo by the process name. Title and icon are loaded from that
 * ApplicationInfo through the package manager and cached on first use. Without it, the process
 * name stands in as the title and the icon stays null. Memory is asked of the ActivityManager
 * afresh on each call. The checked flag starts true and is only held here for callers.
 */
package com.mivavan.rambooster.model;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;

/**
 * A running process together with the application it belongs to.
 */
public class DetailProcess {
    private final Context context;
    private final RunningAppProcessInfo process;
    private ApplicationInfo appInfo;
    private String title;
    private Drawable icon;
    private boolean checked = true;

    public DetailProcess(Context context, RunningAppProcessInfo process) {
        this.context = context;
        this.process = process;
    }

    public void fetchApplicationInfo(PackagesInfo info) {
        if (appInfo == null) {
            appInfo = info.getInfo(process.processName);
        }
    }

    /** Only processes of installed, non-system applications can be stopped. */
    public boolean isGoodProcess() {
        // Without an ApplicationInfo the process does not count as good, so a process whose name
        // matched no package is never picked.
        return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public RunningAppProcessInfo getProcess() {
        return process;
    }

    public String getPackageName() {
        return appInfo != null ? appInfo.packageName : process.processName;
    }

    // Loaded once: the running-apps list asks again on every row bind.
    public String getTitle() {
        if (title == null) {
            title = appInfo != null ? appInfo.loadLabel(context.getPackageManager()).toString()
                    : process.processName;
        }
        return title;
    }

    public Drawable getIcon() {
        if (icon == null && appInfo != null) {
            icon = appInfo.loadIcon(context.getPackageManager());
        }
        return icon;
    }

    /** Memory in bytes (PSS) of the process. */
    public long getMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[]{process.pid});
        // getTotalPss is in kilobytes, and multiplying by 1024L in long turns it into bytes, so
        // 2048 kB gives 2097152. A null or empty result, or a null entry, gives 0.
        return info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() * 1024L : 0;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
