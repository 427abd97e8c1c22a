/*
 * Stand-in for the RootTools library: see com.stericson.RootShell.execution.Shell. Access counts
 * as given when su runs a command as uid 0.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;

public class RootTools {

    public static boolean isAccessGiven() {
        try {
            Command c = RootShell.getShell(true).add(new Command(0, "id"));
            return c.exitCode == 0 && c.output.toString().contains("uid=0");
        } catch (Throwable e) {
            return false;
        }
    }
}
