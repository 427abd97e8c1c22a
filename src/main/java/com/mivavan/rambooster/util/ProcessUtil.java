package com.mivavan.rambooster.util;

import android.app.ActivityManager;

import com.mivavan.rambooster.process.ProcessInfo;

public class ProcessUtil {

    /** Stops a process: force-stop through the root shell when allowed, else as a background kill. */
    public static void kill(ActivityManager am, ProcessInfo process, CmdUtil cu, boolean useRoot) {
        if (useRoot) {
            cu.run("am force-stop " + process.package_name);
        } else {
            am.killBackgroundProcesses(process.package_name);
        }
    }
}
