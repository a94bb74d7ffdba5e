/*
 * Each command runs either locally, where the first element of EgUtilities' getExecOutputLines
 * result is taken as the line list, or through a fresh JSch session that is opened per call and
 * closed in finally. Every Engine API query goes through get, which builds a new HTTP client for
 * each request, and the container lookups then parse its JSON. getTopContainers chains the two
 * levels: it lists the running containers, then requests /top for each one. A failure is printed
 * to stderr and returned as null, so callers must check for null before using a result.
 */
package unnamed;

import com.egurkha.util.EgUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Talks to one Docker host: commands run on this machine, or over SSH for an agentless host, and
 * container facts come from the Docker Engine API at http://&lt;dockerIp&gt;:&lt;webPort&gt;.
 */
public class DockerHelper {
    private final DockerInfo info;

    public DockerHelper(DockerInfo info) {
        this.info = info;
    }

    /**
     * The output lines of the command; null when it could not be run.
     */
    public ArrayList executeCommand(String command) {
        if (!info.isItAgentLessComp()) {
            return (ArrayList) EgUtilities.createInstance().getExecOutputLines(command).get(0);
        }
        Session session = null;
        try {
            JSch jsch = new JSch();
            // The key file and the password are each optional, and either or both can be given to
            // JSch for the login.
            if (info.getKeyFile() != null) {
                jsch.addIdentity(info.getKeyFile());
            }
            session = jsch.getSession(info.getSshUser(), info.getDockerIp(), info.getSshPort());
            if (info.getSshPass() != null) {
                session.setPassword(info.getSshPass());
            }
            session.setConfig("StrictHostKeyChecking", "no");
            // getTimeout is in milliseconds and bounds both the session connect here and the
            // channel connect below.
            session.connect((int) info.getTimeout());
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // The input stream is taken before channel.connect, the usual JSch order, so output
            // written as soon as the command starts is not lost.
            BufferedReader reader = new BufferedReader(new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8));
            channel.connect((int) info.getTimeout());
            ArrayList lines = new ArrayList();
            // Reads until the remote side closes stdout; only stdout is collected, and the
            // command's exit status is not checked.
            for (String line; (line = reader.readLine()) != null;) {
                lines.add(line);
            }
            channel.disconnect();
            return lines;
        } catch (Exception e) {
            System.err.println(info.getReportingName() + " [DockerHelper] " + command + " over SSH failed: " + e);
            return null;
        } finally {
            // Runs on success and on failure, so no session outlives the call; nothing is reused
            // between calls.
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * The body of a GET of the Engine API path; null when the API cannot be read.
     */
    String get(String path) {
        // Without an address no request is attempted, and every API lookup built on get returns
        // null.
        if (info.getDockerIp() == null) {
            return null;
        }
        // commandTimeOut is in seconds; 10, for example, gives 10000 ms for both the connect and
        // the socket read.
        int timeout = VmInfo.commandTimeOut * 1000;
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // Basic credentials are registered only when both user and password are set, and only for
        // this host and port.
        if (info.getDockerUser() != null && info.getDockerPass() != null) {
            credentials.setCredentials(new AuthScope(info.getDockerIp(), info.getDockerWebPort()), new UsernamePasswordCredentials(info.getDockerUser(), info.getDockerPass()));
        }
        // try-with-resources closes the client, and with it the connection, after the single
        // request.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()).build()) {
            HttpResponse response = client.execute(new HttpGet("http://" + info.getDockerIp() + ":" + info.getDockerWebPort() + path));
            // The body is read before the status check so that an error response's text can go
            // into the log.
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Integer division accepts any 2xx code: 204/100 = 2 passes, while 304/100 = 3 and
            // 404/100 = 4 are rejected.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                System.err.println(info.getReportingName() + " [DockerHelper] " + path + ": " + response.getStatusLine() + " " + body.trim());
                return null;
            }
            return body;
        } catch (Exception e) {
            System.err.println(info.getReportingName() + " [DockerHelper] " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * Container ID to {"Names" (without Docker's leading "/"), "Image", "State", "Status"}; null
     * when the API cannot be read.
     */
    private Hashtable containers(boolean all) {
        // With all=1 the API also lists stopped containers; without it only running ones come
        // back.
        String body = get("/containers/json" + (all ? "?all=1" : ""));
        if (body == null) {
            return null;
        }
        Hashtable containers = new Hashtable();
        // The body must be a JSON array; any other shape throws here rather than returning null.
        for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject container = element.getAsJsonObject();
            Hashtable data = new Hashtable();
            JsonArray names = container.getAsJsonArray("Names");
            if (names != null && names.size() > 0) {
                // Only the first name is kept, so "/web" is stored as "web".
                data.put("Names", names.get(0).getAsString().replaceFirst("^/", ""));
            }
            for (String field : new String[] { "Image", "State", "Status" }) {
                // Absent or JSON-null fields are left out, because a Hashtable cannot hold null
                // values.
                if (container.has(field) && !container.get(field).isJsonNull()) {
                    data.put(field, container.get(field).getAsString());
                }
            }
            containers.put(container.get("Id").getAsString(), data);
        }
        return containers;
    }

    public Hashtable getRunningContainers() {
        return containers(false);
    }

    /**
     * Identical to getRunningContainers; both call containers(false).
     */
    public Hashtable getRunningContainersData() {
        return containers(false);
    }

    /**
     * Every container, running or not, as getRunningContainers gives them.
     */
    public Hashtable getContainersInfo() {
        return containers(true);
    }

    /**
     * Container ID to name, for every container; null when the API cannot be read.
     */
    public Hashtable getContainerIdNameMap() {
        Hashtable all = containers(true);
        if (all == null) {
            return null;
        }
        Hashtable map = new Hashtable();
        for (Object id : all.keySet()) {
            Object name = ((Hashtable) all.get(id)).get("Names");
            // A container with no name maps to its own ID, so every key has a non-null value.
            map.put(id, name == null ? id : name);
        }
        return map;
    }

    /**
     * Running container ID to the PIDs (as text) of its processes.
     */
    public Hashtable getTopContainers() {
        Hashtable running = getRunningContainers();
        if (running == null) {
            return null;
        }
        Hashtable top = new Hashtable();
        for (Object id : running.keySet()) {
            String body = get("/containers/" + id + "/top");
            if (body == null) {
                continue;
            }
            JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
            // Column 0 is used when no title reads "PID"; if several titles match, the last one
            // wins.
            int pidColumn = 0;
            JsonArray titles = answer.getAsJsonArray("Titles");
            for (int i = 0; i < titles.size(); i++) {
                if ("PID".equals(titles.get(i).getAsString())) {
                    pidColumn = i;
                }
            }
            ArrayList pids = new ArrayList();
            for (JsonElement process : answer.getAsJsonArray("Processes")) {
                // Each process row is an array of strings in Titles order, so the PID is picked
                // out by column index.
                pids.add(process.getAsJsonArray().get(pidColumn).getAsString());
            }
            // A container whose /top request fails is skipped, so the result can lack running
            // containers.
            top.put(id, pids);
        }
        return top;
    }

    /**
     * The server's version ("20.10.24") then its API version; null when the API cannot be read.
     */
    public ArrayList getDockerVersionDetails() {
        String body = get("/version");
        if (body == null) {
            return null;
        }
        JsonObject version = JsonParser.parseString(body).getAsJsonObject();
        ArrayList lines = new ArrayList();
        // Version comes first and ApiVersion second; if either field is missing, the call throws.
        lines.add(version.get("Version").getAsString());
        lines.add(version.get("ApiVersion").getAsString());
        return lines;
    }
}
