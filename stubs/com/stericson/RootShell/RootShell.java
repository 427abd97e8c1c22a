/*
 * Stand-in for the root-shell library: see Shell.
 */
package com.stericson.RootShell;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

/**
 * Delegates to Shell; rooted means su found on the search path.
 */
public class RootShell {

    public static boolean isRooted() {
        return Shell.find("su") != null;
    }

    public static boolean isBusyboxInstalled() {
        return Shell.find("busybox") != null;
    }

    public static Shell getShell(boolean root) {
        return Shell.getShell(root);
    }

    public static boolean deleteFile(String path, boolean remountAsRw) {
        return Shell.getShell(true).add(new Command(0, "rm -rf \"" + path + "\"")).exitCode == 0;
    }
}
