package unnamed;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The locations the agent knows of client addresses, from the file GeoLocation.xml in a data
 * folder: &lt;location ip="…" country="…" region="…" state="…" city="…" lat="…" lng="…"/&gt; entries.
 */
public class GeoLocalXmlFile {
    private final File file;

    public GeoLocalXmlFile(String dataDirectory) {
        file = new File(dataDirectory == null ? "." : dataDirectory, "GeoLocation.xml");
    }

    /** [country, region, state, city, lat, lng] of the address; null when the file has none. */
    public ArrayList getLocation(String ip) {
        if (ip == null || !file.isFile()) {
            return null;
        }
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("location");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if (ip.trim().equals(entry.getAttribute("ip"))) {
                    ArrayList location = new ArrayList();
                    for (String name : new String[] {"country", "region", "state", "city", "lat", "lng"}) {
                        location.add(entry.getAttribute(name).length() == 0 ? "-" : entry.getAttribute(name));
                    }
                    return location;
                }
            }
        } catch (Exception e) {
            System.err.println("[GeoLocalXmlFile] " + file + ": " + e);
        }
        return null;
    }
}
