package unnamed;

import java.util.ArrayList;

/**
 * The geo location service for addresses the local file does not know. This agent works offline
 * and reaches no such service, so it finds no location.
 */
public class GeoLocationInfo {
    private static GeoLocationInfo instance;
    private ArrayList addresses = new ArrayList();

    public static synchronized GeoLocationInfo getInstance() {
        if (instance == null) {
            instance = new GeoLocationInfo();
        }
        return instance;
    }

    /** The addresses to look up next. */
    public void setIPAddresses(ArrayList addresses) {
        this.addresses = addresses == null ? new ArrayList() : addresses;
    }

    /** [country, region, state, city, lat, lng] of the address; null: no service is reached. */
    public ArrayList getGeoLocationDetails(String ip) {
        return null;
    }
}
