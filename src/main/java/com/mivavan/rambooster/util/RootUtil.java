package com.mivavan.rambooster.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrolia.librarywidget.R$string;
import com.mivavan.rambooster.RamBoosterApplication;
import com.stericson.RootTools.RootTools;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;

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
            boolean available = RootShell.isRooted();
            root = available && RootTools.isAccessGiven();
            // The quick-toolbar toggles (airplane, mobile data) read the result from these prefs.
            Context context = RamBoosterApplication.get();
            if (context != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(context.getString(R$string.key_is_root_available), available)
                        .putBoolean(context.getString(R$string.key_is_root_access_given), root).apply();
            }
        }
        return root;
    }

    // Runs one command through the root shell; true when it exits with 0 (app manager's dialogs).
    public static boolean runRootCommand(String cmd) {
        try {
            return RootShell.getShell(true).add(new Command(0, cmd)).exitCode == 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
