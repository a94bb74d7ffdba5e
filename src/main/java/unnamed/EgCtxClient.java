package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        ArrayList output = new ArrayList();
        List<String> words = EgUtilities.splitCommandLine(cmd);
        if (!words.isEmpty()) {
            words.set(0, EgUtilities.findProgram(words.get(0)));
            try {
                Process process = new ProcessBuilder(words).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                process.getOutputStream().close();
                Thread reader = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            synchronized (output) {
                                output.add(line);
                            }
                        }
                    } catch (Exception e) {
                        // The lines read so far are kept.
                    }
                });
                reader.setDaemon(true);
                reader.start();
                if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
                reader.join(1000);
            } catch (Exception e) {
                System.err.println("[EgCtxClient] " + cmd + ": " + e);
            }
        }
        synchronized (output) {
            lines = new ArrayList(output);
        }
    }

    /**
     * The lines the last run printed.
     */
    public ArrayList getLines() {
        return lines;
    }
}
