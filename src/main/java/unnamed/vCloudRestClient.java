package unnamed;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A session with the vCloud Director REST API (XML, API version 5.1): a login as a system
 * administrator ("user@System", Basic authentication on POST /api/sessions, which answers the
 * x-vcloud-authorization token), then GETs that send the token. Links in the answers are followed
 * by their path under the API URL.
 */
class vCloudRestClient {
    static final String ACCEPT = "application/*+xml;version=5.1";
    private final vCloudInfo info;
    private String token;

    vCloudRestClient(vCloudInfo info) {
        this.info = info;
    }

    /**
     * Logs in once; throws when the director refuses or sends no token.
     */
    void login() throws Exception {
        if (token != null) {
            return;
        }
        HttpPost post = new HttpPost(info.getApiURL() + "/api/sessions");
        String credentials = info.getAdminUser() + ":" + info.getAdminPassword();
        post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(post);
            EntityUtils.consumeQuietly(response.getEntity());
            if (response.getStatusLine().getStatusCode() / 100 != 2 || response.getFirstHeader("x-vcloud-authorization") == null) {
                throw new Exception("vCloud login to " + info.getApiURL() + " as " + info.getAdminUser() + " failed: " + response.getStatusLine());
            }
            token = response.getFirstHeader("x-vcloud-authorization").getValue();
        }
    }

    /**
     * GETs the path (or the path of a link) and parses the XML answer.
     */
    Element get(String pathOrHref) throws Exception {
        login();
        String path = pathOrHref.startsWith("http") ? new URL(pathOrHref).getFile() : pathOrHref;
        HttpRequestBase get = new HttpGet(info.getApiURL() + path);
        get.setHeader("x-vcloud-authorization", token);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(get);
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new Exception("GET " + path + ": " + response.getStatusLine());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            return doc.getDocumentElement();
        }
    }

    /**
     * The elements of the local name below the element, in document order.
     */
    static ArrayList<Element> children(Element parent, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * The text of the first element of the local name below the element, or null.
     */
    static String text(Element parent, String localName) {
        ArrayList<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }
}
