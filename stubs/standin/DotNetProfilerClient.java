package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the .NET profiler that runs inside the IIS worker processes (a native CLR
 * profiler, which this machine cannot run). It connects to the agent's profiler port, says
 * hello, reads the agent's answer, streams the records of a data file and keeps its socket open,
 * printing what the agent sends afterwards.
 * <ul>
 * <li>Business transactions: hello eG_IIS_Monitor_SYN (eG_IIS_Monitor_SYN~#~Azure as the profiler
 * of an Azure web app); the answer eG_IIS_Monitor_ACK lists the
 * monitored sites (-&amp;eGAdd&amp;-site#...); each data-file line is one record f0;=;...;=;f27,
 * sent with ";=;[BLOCKEND];=;" appended. A record whose site (f7) matches a listed site, case
 * ignored, carries the site as the agent spelled it.</li>
 * <li>CLR (with a process id): hello &lt;pid&gt;~#~eG_IIS_Monitor_CLR_Ready; the answer is the CLR
 * configuration (-&amp;eGCLRAdd&amp;-...); the data file holds KEY=value blocks, each ended by a
 * line [CLRDATA_END], sent as [CLR]block[CLRDATA_END].</li>
 * </ul>
 * Usage: DotNetProfilerClient host port dataFile [pid | azure]
 */
public class DotNetProfilerClient {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: DotNetProfilerClient host port dataFile [pid | azure]");
            System.exit(2);
        }
        boolean azure = args.length > 3 && args[3].equalsIgnoreCase("azure");
        Socket socket = args.length > 3 && !azure ? connectClr(args[0], Integer.parseInt(args[1]), args[2], args[3])
                : connect(args[0], Integer.parseInt(args[1]), args[2], azure);
        Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        char[] buffer = new char[4096];
        int length;
        while ((length = reader.read(buffer)) > 0) {
            System.out.print(new String(buffer, 0, length));
            System.out.flush();
        }
        System.out.println("[DotNetProfilerClient] the agent closed the connection");
    }

    /** Business transactions: hello, the agent's answer, the records; returns the open socket. */
    public static Socket connect(String host, int port, String dataFile, boolean azure) throws IOException {
        Socket socket = new Socket(host, port);
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(azure ? "eG_IIS_Monitor_SYN~#~Azure" : "eG_IIS_Monitor_SYN");
        writer.flush();
        String answer = readBlock(socket);
        System.out.println("[DotNetProfilerClient] " + answer);
        List<String> sites = new ArrayList<String>();
        for (String part : answer.split("-&eGAdd&-")) {
            if (part.indexOf('#') > 0 && !part.startsWith("eG_IIS_Monitor_ACK")) {
                sites.add(part.substring(0, part.indexOf('#')));
            }
        }
        StringBuilder records = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";=;", -1);
            for (String site : sites) {
                if (fields.length > 7 && site.equalsIgnoreCase(fields[7].trim())) {
                    fields[7] = site;
                }
            }
            records.append(String.join(";=;", fields)).append(";=;[BLOCKEND];=;");
        }
        writer.write(records.toString());
        writer.flush();
        return socket;
    }

    /** CLR: hello for the process, the agent's configuration, the blocks; returns the open socket. */
    public static Socket connectClr(String host, int port, String dataFile, String pid) throws IOException {
        Socket socket = new Socket(host, port);
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(pid + "~#~eG_IIS_Monitor_CLR_Ready");
        writer.flush();
        System.out.println("[DotNetProfilerClient] " + readBlock(socket));
        StringBuilder blocks = new StringBuilder();
        for (String block : new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).split("\\[CLRDATA_END\\]")) {
            if (block.trim().length() > 0) {
                blocks.append("[CLR]").append(block.trim()).append("\n[CLRDATA_END]");
            }
        }
        writer.write(blocks.toString());
        writer.flush();
        return socket;
    }

    /** What the agent sends up to and including the next #END_BLOCK#. */
    private static String readBlock(Socket socket) throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        while (text.indexOf("#END_BLOCK#") < 0 && (c = socket.getInputStream().read()) >= 0) {
            text.append((char) c);
        }
        return text.toString();
    }
}
