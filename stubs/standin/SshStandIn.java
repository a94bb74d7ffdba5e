package standin;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a remote Unix host reached over ssh (the agentless disk and network tests). It is
 * an ssh server on 127.0.0.1 that accepts one user and password and runs each command it is sent
 * on this machine with /bin/sh -c, so pipes and the real local programs (df, cat /proc/net/dev
 * ...) work. An optional folder is put first on the commands' PATH, so a test can stand other
 * programs in for this machine's.
 *
 * Usage: SshStandIn port user password [binFolder]
 */
public class SshStandIn {
    private final SshServer server;

    public SshStandIn(int port, String user, String password, File binFirst) throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        server.setCommandFactory((channel, command) -> new ShellCommand(command, binFirst));
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    /** One command: a /bin/sh process whose output streams go back to the client. */
    private static class ShellCommand implements Command {
        private final String command;
        private final File binFirst;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;
        private Process process;

        ShellCommand(String command, File binFirst) {
            this.command = command;
            this.binFirst = binFirst;
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
            if (binFirst != null) {
                builder.environment().put("PATH", binFirst.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            }
            process = builder.start();
            process.getOutputStream().close();
            Thread errCopy = new Thread(() -> copy(process.getErrorStream(), err));
            errCopy.start();
            new Thread(() -> {
                copy(process.getInputStream(), out);
                int status;
                try {
                    errCopy.join();
                    status = process.waitFor();
                } catch (InterruptedException e) {
                    status = 1;
                }
                exit.onExit(status);
            }).start();
        }

        public void destroy(ChannelSession channel) {
            if (process != null) {
                process.destroy();
            }
        }

        private static void copy(InputStream in, OutputStream to) {
            try (InputStream from = in) {
                from.transferTo(to);
                to.flush();
            } catch (IOException e) {
                // the client went away
            }
        }
    }

    public static void main(String[] args) throws Exception {
        SshStandIn standIn = new SshStandIn(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? new File(args[3]) : null);
        System.out.println("ssh stand-in on 127.0.0.1:" + standIn.getPort() + " for user " + args[1]);
        Thread.currentThread().join();
    }
}
