/*
 * Stand-in for the root-shell library's command: see Shell.
 */
package com.stericson.RootShell.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * Shell fills output and exitCode, which stays -1 until run.
 */
public class Command {
    private final int id;
    private final String[] command;
    public final List<String> output = new ArrayList<String>();
    public int exitCode = -1;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public String[] getCommand() {
        return command;
    }
}
