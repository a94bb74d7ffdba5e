package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Reads the resources a vCloud Director is built on, through its admin extension API: provider
 * VDCs, ESX hosts, the vCenters (vim servers) and their datastores. The vCenter table is keyed
 * by the vCenter's address (VCIP), the datastore table by "VCIP:MORef" (a MORef is unique only
 * inside its vCenter; the MORef alone when the vCenter is not known).
 */
public class vCloudResourceDetails {
    private final vCloudRestClient client;
    private Hashtable vimServerIps;
    private Hashtable datastores;

    public vCloudResourceDetails(vCloudInfo info) {
        client = new vCloudRestClient(info);
    }

    /**
     * Provider VDC name to {Href}.
     */
    public Hashtable getProviderVdc() throws Exception {
        return references("/api/admin/extension/providerVdcReferences", "ProviderVdcReference");
    }

    /**
     * ESX host name to {Href}.
     */
    public Hashtable getEsxHosts() throws Exception {
        return references("/api/admin/extension/hostReferences", "HostReference");
    }

    /**
     * VCIP to {VCName, VCIP, IsEnabled, IsConnected, DatastoreMORefsInVC (the datastore table's
     * keys of the vCenter's datastores known to the director)}.
     */
    public Hashtable getVCHosts() throws Exception {
        Hashtable vcs = new Hashtable();
        vimServerIps = new Hashtable();
        for (Element ref : vCloudRestClient.children(client.get("/api/admin/extension/vimServerReferences"), "VimServerReference")) {
            Element server = client.get(ref.getAttribute("href"));
            String url = vCloudRestClient.text(server, "Url");
            String ip = url == null ? ref.getAttribute("name") : new URL(url).getHost();
            Hashtable vc = new Hashtable();
            vc.put("VCName", ref.getAttribute("name"));
            vc.put("VCIP", ip);
            vc.put("IsEnabled", Boolean.valueOf("true".equalsIgnoreCase(vCloudRestClient.text(server, "IsEnabled"))));
            vc.put("IsConnected", Boolean.valueOf("true".equalsIgnoreCase(vCloudRestClient.text(server, "IsConnected"))));
            vc.put("DatastoreMORefsInVC", new ArrayList());
            vcs.put(ip, vc);
            vimServerIps.put(new URL(ref.getAttribute("href")).getPath(), ip);
        }
        Hashtable datastores = getDatastores();
        for (Object key : datastores.keySet()) {
            Hashtable ds = (Hashtable) datastores.get(key);
            Hashtable vc = (Hashtable) vcs.get(ds.get("VCIP"));
            if (vc != null) {
                ((ArrayList) vc.get("DatastoreMORefsInVC")).add(key);
            }
        }
        return vcs;
    }

    /**
     * VCIP:MORef (or the MORef) to {DatastoreName, MORef, VCIP (when its vCenter is known)}.
     */
    public Hashtable getDatastores() throws Exception {
        if (vimServerIps == null) {
            getVCHosts();
        }
        if (datastores != null) {
            return datastores;
        }
        Hashtable datastores = new Hashtable();
        for (Element ref : vCloudRestClient.children(client.get("/api/admin/extension/datastores"), "Reference")) {
            Element ds = client.get(ref.getAttribute("href"));
            String moref = vCloudRestClient.text(ds, "MoRef");
            if (moref == null) {
                continue;
            }
            Hashtable details = new Hashtable();
            details.put("DatastoreName", ds.getAttribute("name"));
            details.put("MORef", moref);
            ArrayList<Element> vimServer = vCloudRestClient.children(ds, "VimServerRef");
            if (!vimServer.isEmpty() && vimServerIps.get(new URL(vimServer.get(0).getAttribute("href")).getPath()) != null) {
                details.put("VCIP", vimServerIps.get(new URL(vimServer.get(0).getAttribute("href")).getPath()));
            }
            datastores.put(details.containsKey("VCIP") ? details.get("VCIP") + ":" + moref : moref, details);
        }
        this.datastores = datastores;
        return datastores;
    }

    private Hashtable references(String path, String localName) throws Exception {
        Hashtable table = new Hashtable();
        for (Element ref : vCloudRestClient.children(client.get(path), localName)) {
            Hashtable details = new Hashtable();
            details.put("Href", ref.getAttribute("href"));
            table.put(ref.getAttribute("name"), details);
        }
        return table;
    }
}
