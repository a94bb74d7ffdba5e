/*
 * Keeps one shared helper that records which tests use each Azure account, keyed
 * "tenant#@#client", and caches one access token per key. Web apps are found by listing every
 * subscription the token can see and then each subscription's Microsoft.Web sites. A token is
 * fetched only when a password is passed, as isSiteAvailable does. getActualWebAppName therefore
 * reuses the token cached by an earlier call with the password for the same tenant and client;
 * without one, its requests go out with no Authorization header. Removing a key's last test drops
 * the key and its token together.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The agent side of the .NET profilers in Azure web apps: which tests watch which Azure account,
 * and the web apps of an account, read from Azure Resource Manager with the account's
 * application (client credentials). The sign-in and management addresses are those of
 * AzureARMTestBase (the settings EG_AZURE_LOGIN_URL and EG_AZURE_ARM_URL).
 */
public class DTMAzureHelper extends DTMHelperBase {
    /**
     * Created lazily by getInstance; after removeInstance, the next getInstance builds a fresh
     * helper with empty tables.
     */
    private static DTMAzureHelper instance;
    /** "tenant#@#client" to the "reportingName entity" of the tests that use it. */
    private final Hashtable settings = new Hashtable();
    /**
     * Key "tenant#@#client" to the access token from the last sign-in that had a password.
     */
    private final Hashtable tokens = new Hashtable();

    public static synchronized DTMAzureHelper getInstance() {
        if (instance == null) {
            instance = new DTMAzureHelper();
        }
        return instance;
    }

    public static synchronized void removeInstance() {
        instance = null;
    }

    /**
     * Tests are held as "reportingName entity" in a Set, so registering the same pair twice keeps
     * one entry.
     */
    public synchronized void addToSetting(String reportingName, String entity, String key) {
        Set tests = (Set) settings.get(key);
        if (tests == null) {
            settings.put(key, tests = new HashSet());
        }
        tests.add(reportingName + " " + entity);
    }

    /**
     * The key and its cached token go only when this removal empties the key's set; an unknown
     * test or key changes nothing.
     */
    public synchronized void removeData(String reportingName, String entity, String key) {
        Set tests = (Set) settings.get(key);
        if (tests != null && tests.remove(reportingName + " " + entity) && tests.isEmpty()) {
            settings.remove(key);
            tokens.remove(key);
        }
    }

    /** Whether the account has a web app of that name (case ignored). */
    public boolean isSiteAvailable(String tenant, String client, String password, String site) {
        return findWebApp(tenant, client, password, site) != null;
    }

    /** The web app's name as Azure spells it; null when unknown. */
    public String getActualWebAppName(String tenant, String client, String site) {
        return findWebApp(tenant, client, null, site);
    }

    /**
     * Any failure is printed and gives null: sign-in, a missing JSON member, a non-200 reply or a
     * null site. The first name equal to the trimmed site, case ignored, wins across subscriptions
     * in the order Azure returns them.
     */
    private String findWebApp(String tenant, String client, String password, String site) {
        try {
            String key = tenant + "#@#" + client;
            if (password != null) {
                String form = "grant_type=client_credentials&resource=" + URLEncoder.encode(AzureARMTestBase.armUrl(), StandardCharsets.UTF_8)
                        + "&client_id=" + URLEncoder.encode(client, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
                // The form asks for a token for the management address, so the token is valid for
                // the ARM calls below.
                JsonObject token = call(AzureARMTestBase.loginUrl() + tenant + "/oauth2/token", null, form);
                tokens.put(key, token.get("access_token").getAsString());
            }
            String token = (String) tokens.get(key);
            String arm = AzureARMTestBase.armUrl();
            for (JsonElement subscription : call(arm + "subscriptions?api-version=2020-01-01", token, null).getAsJsonArray("value")) {
                String id = subscription.getAsJsonObject().get("subscriptionId").getAsString();
                for (JsonElement app : call(arm + "subscriptions/" + id + "/providers/Microsoft.Web/sites?api-version=2022-03-01", token, null).getAsJsonArray("value")) {
                    String name = app.getAsJsonObject().get("name").getAsString();
                    if (name.equalsIgnoreCase(site.trim())) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[DTMAzureHelper] web app " + site + ": " + e);
        }
        return null;
    }

    /**
     * A new HttpClient is made per call. With a form the request is a POST, without one the
     * builder's default GET. Any status but 200 throws, and the body must parse as a JSON object.
     */
    private static JsonObject call(String url, String token, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
