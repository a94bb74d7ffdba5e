package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

/**
 * The base of the App Volumes Manager tests. Each run logs in to the manager's REST API
 * (POST /cv_api/sessions, which sets the session cookie) and the test then asks for the objects
 * it reports on with getTestObjectData (GET /cv_api/&lt;objects&gt;). Parameters: -user, -password,
 * -ssl (yes/true for https); the manager is -host and -port.
 */
public class AppVolumeMgrBase extends GenericTest {
    /** Whether the last login succeeded. */
    public boolean isConnected = false;
    /** Per reporting name, the answers read in the current run, by object type. */
    private static final Hashtable<String, Hashtable<String, ArrayList>> objectData = new Hashtable<String, Hashtable<String, ArrayList>>();
    private final String baseUrl;
    private CookieStore cookies = new BasicCookieStore();

    public AppVolumeMgrBase(String[] args) {
        super(args);
        String ssl = getValueForParam("ssl");
        boolean https = ssl != null && (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true"));
        baseUrl = (https ? "https://" : "http://") + targetHost + (portNo == null || portNo.length() == 0 ? "" : ":" + portNo);
    }

    /**
     * Logs in to the manager for this run and forgets the answers of the previous run; sets
     * isConnected.
     */
    public void collectMeasures() {
        objectData.put(reportingName, new Hashtable<String, ArrayList>());
        cookies = new BasicCookieStore();
        JSONObject login = new JSONObject();
        login.put("username", getValueForParam("user"));
        login.put("password", EgCrypt.decrypt(getValueForParam("password")));
        HttpPost post = new HttpPost(baseUrl + "/cv_api/sessions");
        post.setEntity(new StringEntity(login.toJSONString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
            HttpResponse response = client.execute(post);
            String body = EntityUtils.toString(response.getEntity());
            isConnected = response.getStatusLine().getStatusCode() == 200;
            if (!isConnected) {
                logToErrorFile("ERROR", entity, "App Volumes Manager login failed: " + response.getStatusLine() + " " + body);
            }
        } catch (Exception e) {
            isConnected = false;
            logToErrorFile("ERROR", entity, "App Volumes Manager login failed: " + EgInstallInfo.getStackTraceAsString(e));
        }
    }

    /**
     * The JSON answers for the object type ("storages", "appstacks" ...) in this run: read once per
     * run and reporting name; null when they cannot be read.
     */
    public ArrayList getTestObjectData(String objects, String rptName) {
        Hashtable<String, ArrayList> cache = objectData.get(rptName);
        if (cache != null && cache.get(objects) != null) {
            return cache.get(objects);
        }
        HttpGet get = new HttpGet(baseUrl + "/cv_api/" + objects);
        get.setHeader("Accept", "application/json");
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
            HttpResponse response = client.execute(get);
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                logToErrorFile("ERROR", entity, "GET /cv_api/" + objects + ": " + response.getStatusLine());
                return null;
            }
            ArrayList list = new ArrayList();
            list.add(body);
            if (cache != null) {
                cache.put(objects, list);
            }
            return list;
        } catch (Exception e) {
            logToErrorFile("ERROR", entity, EgInstallInfo.getStackTraceAsString(e));
            return null;
        }
    }
}
