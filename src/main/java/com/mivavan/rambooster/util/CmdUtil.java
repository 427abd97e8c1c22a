package com.mivavan.rambooster.util;

import android.content.Context;

import w5.RootShell;
import z5.RootCommand;

/**
 * Runs commands in the root shell.
 */
public class CmdUtil {
    private final Context context;

    public CmdUtil(Context context) {
        this.context = context;
    }

    public void run(String cmd) {
        RootShell.getShell(true).execute(new RootCommand(0, new String[]{cmd}));
    }
}
