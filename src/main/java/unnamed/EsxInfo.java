package unnamed;

import java.util.ArrayList;

/**
 * A virtualization server as the guest tests see it: its address, its guests as last
 * discovered, the guests to leave out, and whether guest metrics are taken from inside the
 * guests.
 */
public class EsxInfo {
    public String reportingName;
    public String host;
    /** True when the guests are monitored from inside (their own OS view). */
    public boolean fromInsideView = false;
    private ArrayList excludeVms = new ArrayList();
    private ArrayList vmGuests = new ArrayList();

    public EsxInfo(String reportingName, String host) {
        this.reportingName = reportingName;
        this.host = host;
    }

    /**
     * Lowercased VM name patterns ('*' matches any text) of the guests to leave out.
     */
    public void setExcludeVms(ArrayList patterns) {
        excludeVms = patterns == null ? new ArrayList() : patterns;
    }

    public ArrayList getExcludeVms() {
        return excludeVms;
    }

    public void setVmGuests(ArrayList guests) {
        vmGuests = guests == null ? new ArrayList() : guests;
    }

    public ArrayList getVmGuests() {
        return vmGuests;
    }
}
