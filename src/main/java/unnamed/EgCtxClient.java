package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs one of the agent's Citrix helper programs (such as TSClientUserNames.exe) on this host
 * and keeps the lines it prints.
 */
public class EgCtxClient {
    private final String cmd;
    private ArrayList lines = new ArrayList();

    public EgCtxClient(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Runs the command, waiting at most timeout milliseconds; a program that runs longer is
     * stopped and gives the lines printed so far, one that cannot start gives none.
     */
    public void execute(long timeout) {
        lines = (ArrayList) EgUtilities.createInstance().getExecOutputLines(cmd, null, timeout).get(0);
    }

    /**
     * The lines the last run printed.
     */
    public ArrayList getLines() {
        return lines;
    }
}
