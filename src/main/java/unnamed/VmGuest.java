package unnamed;

import java.util.ArrayList;

/**
 * One guest of a virtualization server. The OS type numbers are 0 Windows, 1 Linux, 2 Solaris,
 * 3 other, 4 AIX; the inside view names how the guest's own OS is reached ("wmi" or "tcp" for
 * Windows, "ssh" for Unix guests, "none").
 */
public class VmGuest {
    private final String vmName;
    private final String ipAddress;
    private final int osType;
    private final String insideView;
    private String state = "poweredOn";
    private String templateVmName = "";
    private VmGuestOsInfo osInfo;
    private ArrayList loggedOnUsers = new ArrayList();

    public VmGuest(String vmName, String ipAddress, int osType, String insideView) {
        this.vmName = vmName;
        this.ipAddress = ipAddress;
        this.osType = osType;
        this.insideView = insideView == null ? "none" : insideView;
    }

    /**
     * The OS type of an OS name: 0 Windows, 1 Linux, 2 Solaris/SunOS, 4 AIX, else 3.
     */
    public static int osTypeOf(String osName) {
        String os = osName == null ? "" : osName.toLowerCase();
        return os.contains("windows") ? 0 : os.contains("linux") || os.contains("ubuntu") || os.contains("debian") || os.contains("centos")
                || os.contains("red hat") || os.contains("suse") ? 1 : os.contains("solaris") || os.contains("sunos") ? 2 : os.contains("aix") ? 4 : 3;
    }

    public String getVmName() {
        return vmName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isOperatingSystem(int type) {
        return osType == type;
    }

    public String getInsideView() {
        return insideView;
    }

    /** "poweredOn", "poweredOff" or "suspended". */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** The template the guest was made from; empty when unknown, the guest's own name when it is a template. */
    public String getTemplateVmName() {
        return templateVmName;
    }

    public void setTemplateVmName(String name) {
        templateVmName = name == null ? "" : name;
    }

    public VmGuestOsInfo getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(VmGuestOsInfo info) {
        osInfo = info;
    }

    /** The users logged on to the guest, as its inside view last reported them. */
    public ArrayList getLoggedOnUsers() {
        return loggedOnUsers;
    }

    public void setLoggedOnUsers(ArrayList users) {
        loggedOnUsers = users == null ? new ArrayList() : users;
    }
}
