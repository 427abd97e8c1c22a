/*
 * Lists running app processes whose importance, written as a decimal string, appears in the list
 * from AppUtil.getArrayApp. It emits one ProcessInfo per package rather than per process, and
 * leaves out this app's own package.
 */
package com.mivavan.rambooster.process;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.mivavan.rambooster.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

    /**
     * The running processes a boost may stop: those whose importance is in AppUtil.getArrayApp,
     * one entry per package, without this app.
     */
    public static List<ProcessInfo> getRunningProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ProcessInfo> result = new ArrayList<ProcessInfo>();
        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list == null) {
            return result;
        }
        ArrayList<String> importance = AppUtil.getArrayApp(context);
        ArrayList<String> seen = new ArrayList<String>();
        for (RunningAppProcessInfo process : list) {
            // Importance is compared as text, so the list entries have to be plain decimal numbers
            // such as "400".
            if (!importance.contains(process.importance + "")) {
                continue;
            }
            // A process without a package list is named by its process name instead.
            String[] pkgs = process.pkgList != null && process.pkgList.length > 0
                    ? process.pkgList : new String[]{process.processName};
            for (String pkg : pkgs) {
                // A package shared by several processes keeps the pid and importance of the first
                // process seen.
                if (pkg.equals(context.getPackageName()) || seen.contains(pkg)) {
                    continue;
                }
                seen.add(pkg);
                result.add(new ProcessInfo(pkg, process.pid, process.uid, process.importance));
            }
        }
        return result;
    }
}
