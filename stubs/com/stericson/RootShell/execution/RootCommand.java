/*
 * Stand-in for the root-shell library's root command: see Shell.
 */
package com.stericson.RootShell.execution;

public class RootCommand extends Command {
    public RootCommand(int id, String[] command) {
        super(id, command);
    }
}
