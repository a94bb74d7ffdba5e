package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs the guest tests' commands in a guest. The guests reached here are this machine, so a
 * command runs as a local process: through "sh -c" when it asks for the shell, else as a program
 * with its arguments. The output is the command's standard output lines; a command that fails
 * without output, or cannot start, gives an empty list.
 */
public class VmHelper {
    private static final VmHelper helper = new VmHelper();

    public static VmHelper getVmHelper() {
        return helper;
    }

    public ArrayList getCommandOutput(String command) {
        return run(new CommandInfo(command, false));
    }

    public ArrayList getCommandOutput(EsxInfo esx, VmGuest vmg, CommandInfo command) {
        return run(command);
    }

    static ArrayList run(CommandInfo command) {
        ArrayList lines = new ArrayList();
        if (command == null || command.getCommand() == null) {
            return lines;
        }
        if (!command.isShell()) {
            return (ArrayList) EgUtilities.createInstance().getExecOutputLines(command.getCommand()).get(0);
        }
        try {
            Process process = new ProcessBuilder("sh", "-c", command.getCommand()).redirectErrorStream(false).start();
            process.getOutputStream().close();
            process.getErrorStream().close();
            Thread watchdog = new Thread(() -> {
                try {
                    if (!process.waitFor(300, TimeUnit.SECONDS)) {
                        process.descendants().forEach(ProcessHandle::destroyForcibly);
                        process.destroyForcibly();
                    }
                } catch (InterruptedException e) {
                    // Stop watching.
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            if (!process.waitFor(300, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (Exception e) {
            // Could not start: no output.
        }
        return lines;
    }
}
