package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs one command line (a collector script) in the background. The names of the collectors that
 * are running are kept in one table for the whole agent, so that one collector of a name runs at
 * a time whichever test asks for it.
 */
public class EXOThread extends Thread {
    private static final Hashtable<String, Long> running = new Hashtable<String, Long>();

    private final String command;
    private final String threadName;

    public EXOThread(String command, String threadName) {
        super(threadName);
        this.command = command;
        this.threadName = threadName;
    }

    /**
     * True when no collector of this name is running. The name is then marked as running in the
     * same step, so of two callers only one is told it may start; that caller must start it.
     */
    public boolean getThreadStatus(String name) {
        synchronized (running) {
            if (running.containsKey(name)) {
                return false;
            }
            running.put(name, System.currentTimeMillis());
            return true;
        }
    }

    public void run() {
        try {
            ArrayList result = EgUtilities.createInstance().getExecOutputLinesFromeGRunas(command);
            ArrayList errors = (ArrayList) result.get(1);
            if (!errors.isEmpty()) {
                System.err.println("[EXOThread] " + threadName + ": " + errors);
            }
        } catch (Exception e) {
            System.err.println("[EXOThread] " + threadName + ": " + EgInstallInfo.getStackTraceAsString(e));
        } finally {
            running.remove(threadName);
        }
    }
}
