package unnamed;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Lists the organizations of a vCloud Director (GET /api/org).
 */
public class vCloudOrganizationDiscovery {
    private final vCloudRestClient client;

    public vCloudOrganizationDiscovery(vCloudInfo info) {
        client = new vCloudRestClient(info);
    }

    /**
     * The organization names; throws when the director cannot be read.
     */
    public ArrayList getAllOrganizations() throws Exception {
        ArrayList names = new ArrayList();
        for (Element org : vCloudRestClient.children(client.get("/api/org"), "Org")) {
            names.add(org.getAttribute("name"));
        }
        return names;
    }
}
