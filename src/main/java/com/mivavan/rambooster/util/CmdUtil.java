package com.mivavan.rambooster.util;

import android.content.Context;

import com.belrolia.util.NetworkUtil;

/**
 * Runs commands in the root shell.
 */
public class CmdUtil {

    public CmdUtil(Context context) {
    }

    public void run(String cmd) {
        NetworkUtil.runRootCmd(cmd);
    }
}
