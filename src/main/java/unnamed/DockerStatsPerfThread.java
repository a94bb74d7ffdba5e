package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Reads one container's resource statistics from the Docker Engine API in the background. It
 * starts itself; the caller polls isDone() and takes getOutput().
 */
public class DockerStatsPerfThread extends Thread {
    public long startTime;
    private final DockerInfo info;
    private final String containerId;
    private final String apiPath;
    private volatile boolean done;
    private Hashtable output;

    public DockerStatsPerfThread(DockerInfo info, String containerId, String apiPath) {
        this.info = info;
        this.containerId = containerId;
        this.apiPath = apiPath;
        this.startTime = System.currentTimeMillis();
        setDaemon(true);
        start();
    }

    /**
     * One sample (stream=false, so the API answers once rather than streaming), flattened into
     * dotted names such as "memory_stats.usage" with their values as text.
     */
    public void run() {
        try {
            String body = new DockerHelper(info).get(apiPath + "?stream=false");
            if (body != null) {
                Hashtable values = new Hashtable();
                flatten("", JsonParser.parseString(body), values);
                output = values;
            }
        } catch (Exception e) {
            System.err.println(info.getReportingName() + " [DockerStatsPerfThread] " + apiPath + " failed: " + e);
        } finally {
            done = true;
        }
    }

    private static void flatten(String prefix, JsonElement element, Hashtable values) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                flatten(prefix + entry.getKey() + ".", entry.getValue(), values);
            }
        } else if (element.isJsonPrimitive()) {
            values.put(prefix.substring(0, prefix.length() - 1), element.getAsString());
        }
    }

    public boolean isDone() {
        return done;
    }

    public Hashtable getOutput() {
        return output;
    }

    public String getContainerId() {
        return containerId;
    }
}
