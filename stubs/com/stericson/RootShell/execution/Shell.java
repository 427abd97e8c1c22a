/*
 * Stand-in for the root-shell library (not served by any registry here). Root is a device
 * capability: it counts as available when an `su` executable is found on the search path
 * (System property "su.path", else the PATH environment variable), and commands run through it.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import com.stericson.RootShell.execution.Command;

public class Shell {
    private final String su;

    private Shell(String su) {
        this.su = su;
    }

    /** Finds an executable on the search path, or null. */
    public static String find(String name) {
        String path = System.getProperty("su.path", System.getenv("PATH"));
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.isFile() && f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    public static Shell getShell(boolean root) {
        String su = find("su");
        if (root && su == null) {
            throw new IllegalStateException("root is not available");
        }
        return new Shell(root ? su : "sh");
    }

    /** Runs every line of the command through the shell and waits for it. */
    public Command execute(Command command) {
        return add(command);
    }

    public Command add(Command command) {
        try {
            for (String line : command.getCommand()) {
                Process p = new ProcessBuilder(su, "-c", line).redirectErrorStream(true).start();
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String out;
                while ((out = r.readLine()) != null) {
                    command.output.add(out);
                }
                command.exitCode = p.waitFor();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return command;
    }
}
