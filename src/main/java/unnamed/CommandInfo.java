package unnamed;

/**
 * A command to run in a guest, and whether it runs through the shell (for pipes, sudo and the
 * like) or as a plain program with arguments.
 */
public class CommandInfo {
    private String command;
    private boolean shell;

    public CommandInfo(String command, boolean shell) {
        this.command = command;
        this.shell = shell;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void useShell(boolean flag) {
        shell = flag;
    }

    public boolean isShell() {
        return shell;
    }
}
