package unnamed;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Runs shell commands on a remote Unix host, over ssh. The connection type "rexec" takes the
 * same ssh path. Each command runs in its own session of the remote user's shell, so pipes work.
 */
public class TestGeneric {
    /** Seconds that connecting may take, per unit of the timeout factor. */
    private static final int TIMEOUT_SECONDS = 10;

    protected String cmdToExec;
    protected String connectionType;
    protected String hostName;
    protected int port;
    protected String userName;
    protected String password;
    protected int timeoutFactor = 3;

    public TestGeneric(String connectionType, String hostName, int port, String userName, String password) {
        this.connectionType = connectionType;
        this.hostName = hostName;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public TestGeneric(String connectionType, String hostName, int port, String userName, String password, int timeoutFactor) {
        this(connectionType, hostName, port, userName, password);
        this.timeoutFactor = timeoutFactor;
    }

    /**
     * Logs in as the target user with the target password; the root and user passwords are not
     * needed for that.
     */
    public TestGeneric(String connectionType, String hostName, int port, String rootPassword, String tgtPassword, String tgtUser, String userPassword) {
        this(connectionType, hostName, port, tgtUser, tgtPassword);
    }

    /**
     * The standard-output lines of the command; null when the host cannot be reached or the
     * login fails.
     */
    public ArrayList execCommand(String command) {
        Session session = null;
        ChannelExec channel = null;
        long timeoutMs = 1000L * TIMEOUT_SECONDS * Math.max(1, timeoutFactor);
        try {
            session = new JSch().getSession(userName, hostName, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.setTimeout((int) timeoutMs);
            session.connect((int) timeoutMs);
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setErrStream(new java.io.ByteArrayOutputStream());
            InputStream out = channel.getInputStream();
            channel.connect((int) timeoutMs);
            ArrayList lines = new ArrayList();
            BufferedReader reader = new BufferedReader(new InputStreamReader(out, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (Exception e) {
            System.err.println("Cannot run \"" + command + "\" on " + hostName + ":" + port + ": " + e);
            return null;
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
