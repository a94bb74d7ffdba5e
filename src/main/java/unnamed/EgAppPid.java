package unnamed;

import java.util.Hashtable;

/**
 * The command lines of the processes running on this machine.
 */
public class EgAppPid {
    /**
     * Process id (as text) to its command line, for the processes of this machine ("localhost").
     * With fullCommandLine the arguments are included, else only the program.
     */
    public Hashtable execute(String host, boolean fullCommandLine) {
        Hashtable map = new Hashtable();
        ProcessHandle.allProcesses().forEach(process -> {
            ProcessHandle.Info info = process.info();
            String line = fullCommandLine ? info.commandLine().orElse(info.command().orElse(null)) : info.command().orElse(null);
            if (line != null) {
                map.put(String.valueOf(process.pid()), line);
            }
        });
        return map;
    }
}
