package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The base of the Azure Resource Manager tests. It logs in with an application's client
 * credentials (arguments -TenantId, -ClientId, -ClientSecret) and calls ARM with the token. The
 * login and ARM base URLs are the settings EG_AZURE_LOGIN_URL and EG_AZURE_ARM_URL (system
 * property or environment variable), by default Azure's public cloud.
 */
public class AzureARMTestBase extends GenericTest {
    public boolean isDebugOn = VmConstants.isDebugEnabled();
    /** "subscriptionId:resource group name" to the group's location, from the last login. */
    public Hashtable resGrpTable = new Hashtable();
    /** "subscriptionId:location name" to "countryCode~!~poolId~!~phyInstNo" (see fillLocations). */
    public Hashtable location_format_hash = new Hashtable();
    /** "subscriptionId:resource name" to the resource's location. */
    public Hashtable resourceLocationHash = new Hashtable();
    protected String tenantId;
    protected String clientId;
    protected String clientSecret;
    protected String accessToken;

    public AzureARMTestBase(String[] args) {
        super(args);
        tenantId = getValueForParam("TenantId");
        clientId = getValueForParam("ClientId");
        clientSecret = getValueForParam("ClientSecret");
    }

    static String setting(String name, String fallback) {
        String value = EgInstallInfo.getSetting(name);
        value = value == null || value.trim().length() == 0 ? fallback : value.trim();
        return value.endsWith("/") ? value : value + "/";
    }

    static String loginUrl() {
        return setting("EG_AZURE_LOGIN_URL", "https://login.microsoftonline.com/");
    }

    static String armUrl() {
        return setting("EG_AZURE_ARM_URL", "https://management.azure.com/");
    }

    /**
     * Logs in, then reads each subscription's resource groups, locations and resources into
     * resGrpTable, location_format_hash and resourceLocationHash. A failed login leaves them empty.
     */
    public void getAuthendication() {
        resGrpTable = new Hashtable();
        location_format_hash = new Hashtable();
        resourceLocationHash = new Hashtable();
        accessToken = null;
        HttpPost login = new HttpPost(loginUrl() + tenantId + "/oauth2/token");
        login.setEntity(new UrlEncodedFormEntity(Arrays.<NameValuePair>asList(new BasicNameValuePair("grant_type", "client_credentials"),
                new BasicNameValuePair("client_id", clientId), new BasicNameValuePair("client_secret", clientSecret),
                new BasicNameValuePair("resource", armUrl())), StandardCharsets.UTF_8));
        JsonObject token = getParsedJsonObject(execute(login));
        if (token == null || !token.has("access_token")) {
            logToErrorFile("Error", entity, "Azure login for tenant " + tenantId + " failed");
            return;
        }
        accessToken = token.get("access_token").getAsString();
        JsonObject subscriptions = getParsedJsonObject(executeCmdForSubscription("subscriptions?api-version=2015-01-01"));
        if (subscriptions == null || !subscriptions.has("value")) {
            return;
        }
        for (JsonElement subscription : subscriptions.getAsJsonArray("value")) {
            String subId = subscription.getAsJsonObject().get("subscriptionId").getAsString();
            for (JsonObject group : values(connectHttpClientAndExecuteCmd("resourcegroups?api-version=2019-10-01", subId))) {
                resGrpTable.put(subId + ":" + group.get("name").getAsString(), text(group, "location"));
            }
            fillLocations(subId);
            String page = connectHttpClientAndExecuteCmd("resources?api-version=2019-10-01", subId);
            while (page.length() > 0) {
                for (JsonObject resource : values(page)) {
                    resourceLocationHash.put(subId + ":" + resource.get("name").getAsString(), text(resource, "location"));
                }
                JsonObject answer = getParsedJsonObject(page);
                String nextLink = answer == null ? "" : text(answer, "nextLink");
                page = nextLink.length() == 0 ? "" : executeCmdForNextLink(nextLink);
            }
        }
    }

    /**
     * Each location's metadata as "countryCode~!~poolId~!~phyInstNo": its geography group, the
     * name of its paired region and its physical location ("N/A" for a missing one).
     */
    private void fillLocations(String subId) {
        for (JsonObject location : values(connectHttpClientAndExecuteCmd("locations?api-version=2016-06-01", subId))) {
            JsonObject metadata = location.has("metadata") ? location.getAsJsonObject("metadata") : new JsonObject();
            String paired = metadata.has("pairedRegion") && metadata.getAsJsonArray("pairedRegion").size() > 0
                    ? text(metadata.getAsJsonArray("pairedRegion").get(0).getAsJsonObject(), "name") : "N/A";
            String country = text(metadata, "geographyGroup");
            String physical = text(metadata, "physicalLocation");
            location_format_hash.put(subId + ":" + location.get("name").getAsString(),
                    (country.length() == 0 ? "N/A" : country) + "~!~" + (paired.length() == 0 ? "N/A" : paired) + "~!~" + (physical.length() == 0 ? "N/A" : physical));
        }
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private ArrayList<JsonObject> values(String body) {
        ArrayList<JsonObject> list = new ArrayList<JsonObject>();
        JsonObject answer = getParsedJsonObject(body);
        if (answer != null && answer.has("value")) {
            for (JsonElement element : answer.getAsJsonArray("value")) {
                list.add(element.getAsJsonObject());
            }
        }
        return list;
    }

    /**
     * GET of an ARM path below the base URL, such as "subscriptions?api-version=...".
     */
    public String executeCmdForSubscription(String path) {
        return execute(new HttpGet(armUrl() + encodeQuery(path.startsWith("/") ? path.substring(1) : path)));
    }

    /**
     * GET of a path below the subscription, with or without a leading "/"; the query's values
     * are URL-encoded here.
     */
    public String connectHttpClientAndExecuteCmd(String path, String subId) {
        return executeCmdForSubscription("subscriptions/" + subId + "/" + (path.startsWith("/") ? path.substring(1) : path));
    }

    /**
     * GET of a nextLink, an absolute URL that ARM returns already encoded.
     */
    public String executeCmdForNextLink(String url) {
        return execute(new HttpGet(url));
    }

    static String encodeQuery(String path) {
        int mark = path.indexOf('?');
        if (mark < 0) {
            return path;
        }
        StringBuilder url = new StringBuilder(path.substring(0, mark + 1));
        for (String pair : path.substring(mark + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (url.charAt(url.length() - 1) != '?') {
                url.append('&');
            }
            url.append(equals < 0 ? pair : pair.substring(0, equals + 1) + URLEncoder.encode(pair.substring(equals + 1), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }

    /**
     * The body of a 2xx answer; "" for any other answer or when the host cannot be reached, which
     * is logged.
     */
    private String execute(HttpUriRequest request) {
        int timeout = VmInfo.commandTimeOut * 1000;
        if (accessToken != null) {
            request.setHeader("Authorization", "Bearer " + accessToken);
        }
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()).build()) {
            HttpResponse response = client.execute(request);
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (isDebugOn) {
                System.out.println("[" + entity + "] " + request.getRequestLine() + " -> " + response.getStatusLine());
            }
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                logToErrorFile("Error", entity, request.getRequestLine() + ": " + response.getStatusLine() + " " + body.trim());
                return "";
            }
            return body;
        } catch (Exception e) {
            logToErrorFile("Error", entity, request.getRequestLine() + " failed: " + e);
            return "";
        }
    }

    /**
     * The JSON object the text holds; null for blank text or text that is no JSON object.
     */
    public JsonObject getParsedJsonObject(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(true);
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            logToErrorFile("Error", entity, "not JSON: " + text);
            return null;
        }
    }

    /**
     * Replaces every occurrence of find in text.
     */
    public static String replace(String text, String find, String replacement) {
        return text.replace(find, replacement);
    }

    /**
     * Splits text at every occurrence of the whole delimiter, keeping empty fields, also leading
     * and trailing ones: "a~!~~!~" gives ["a", "", ""].
     */
    public ArrayList myTokenizer(String text, String delimiter) {
        ArrayList fields = new ArrayList();
        int start = 0;
        for (int at; (at = text.indexOf(delimiter, start)) >= 0; start = at + delimiter.length()) {
            fields.add(text.substring(start, at));
        }
        fields.add(text.substring(start));
        return fields;
    }
}
