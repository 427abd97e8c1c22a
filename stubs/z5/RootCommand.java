/*
 * Stand-in for the root-shell library's root command: see w5.Shell.
 */
package z5;

public class RootCommand extends Command {
    public RootCommand(int id, String[] command) {
        super(id, command);
    }
}
