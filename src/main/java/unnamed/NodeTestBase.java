package unnamed;

import com.eg.apm.NodeBlockedAt;
import com.eg.apm.NodeInfra;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The base of the Node.js tests. Each run reads what the Node.js agent on -host/-port reports at
 * /workers: a JSON object with "workers" (worker id to its samples: cpuUsage, eventloop, gc,
 * memoryUsage), "cpuDumpFiles", "heapDumpFiles" and "blockedAt". A test keeps its own kind of
 * sample per worker for its detailed diagnosis and reports the row "Workers" with the number of
 * workers.
 */
public abstract class NodeTestBase extends GenericTest {
    private static final Gson GSON = new Gson();

    protected HashMap workers = new HashMap();
    protected JsonObject feed;

    public NodeTestBase(String[] args) {
        super(args);
        setMeasureCount(1);
    }

    /**
     * Copies this test's kind of sample from what the agent reported to the worker it keeps.
     */
    protected abstract void takeSample(NodeInfra reported, NodeInfra kept);

    public void computeMeasures(Hashtable hashtable) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + targetHost + ":" + portNo + "/workers").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                feed = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            }
            Map<String, NodeInfra> reported = GSON.fromJson(feed.get("workers"), new TypeToken<Map<String, NodeInfra>>() { }.getType());
            HashMap kept = new HashMap();
            for (Map.Entry<String, NodeInfra> entry : reported.entrySet()) {
                NodeInfra infra = workers.containsKey(entry.getKey()) ? (NodeInfra) workers.get(entry.getKey()) : new NodeInfra();
                takeSample(entry.getValue(), infra);
                kept.put(entry.getKey(), infra);
            }
            workers = kept;
            ArrayList values = new ArrayList();
            values.add(Double.valueOf(workers.size()));
            addNewMeasure("Workers", values);
        } catch (Exception e) {
            feed = null;
            logToErrorFile("ERROR", entity, getClass().getSimpleName() + " cannot read the Node.js agent: " + e);
        }
    }

    public HashMap getWorkers() {
        return workers;
    }

    /**
     * The named list of the last feed; null when the feed has none.
     */
    protected ArrayList feedList(String name) {
        return feed == null || !feed.has(name) ? null : GSON.fromJson(feed.get(name), new TypeToken<ArrayList<String>>() { }.getType());
    }

    protected NodeBlockedAt[] feedBlockedAt() {
        return feed == null || !feed.has("blockedAt") ? null : GSON.fromJson(feed.get("blockedAt"), NodeBlockedAt[].class);
    }
}
