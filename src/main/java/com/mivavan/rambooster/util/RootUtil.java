package com.mivavan.rambooster.util;

import com.stericson.RootTools.RootTools;

import w5.RootShell;

/**
 * Remembers whether the device gives root, so the shell is asked once per start.
 */
public class RootUtil {
    private static Boolean root;

    public static void reset() {
        root = null;
    }

    public static boolean checkRoot() {
        if (root == null) {
            root = RootShell.isRooted() && RootTools.isAccessGiven();
        }
        return root;
    }
}
