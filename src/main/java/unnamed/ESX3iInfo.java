package unnamed;

/**
 * The connection settings of one vCenter (and, for host-level collections, one ESX host behind
 * it), shared by the tests of one reporting name.
 */
public class ESX3iInfo {
    public String reportingName;
    private String rootUser;
    private String rootPassword;
    private boolean esx3i;
    private boolean ssl;
    private String webPort;
    private String virtualCenterHostIp;
    private String esxHostIp;

    public ESX3iInfo(String reportingName) {
        this.reportingName = reportingName;
    }

    public void setRootUser(String user) {
        rootUser = user;
    }

    public String getRootUser() {
        return rootUser;
    }

    public void setRootPassword(String password) {
        rootPassword = password;
    }

    public String getRootPassword() {
        return rootPassword;
    }

    /**
     * True when the server is reached with its own user and password through the web services.
     */
    public void setEsx3i(boolean flag) {
        esx3i = flag;
    }

    public boolean isEsx3i() {
        return esx3i;
    }

    /**
     * "yes" or "true", in any case, selects https.
     */
    public void setSsl(String value) {
        ssl = value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setWebPort(String port) {
        webPort = port;
    }

    public String getWebPort() {
        return webPort;
    }

    public void setVirtualCenterHostIp(String ip) {
        virtualCenterHostIp = ip;
    }

    public String getVirtualCenterHostIp() {
        return virtualCenterHostIp;
    }

    public void setEsxHostIp(String ip) {
        esxHostIp = ip;
    }

    public String getEsxHostIp() {
        return esxHostIp;
    }

    /**
     * The web services URL of the vCenter: http(s)://host[:webPort]/sdk.
     */
    public java.net.URL getVirtualCenterUrl() throws java.net.MalformedURLException {
        String port = webPort == null || webPort.length() == 0 || webPort.equalsIgnoreCase("none") ? "" : ":" + webPort;
        String host = virtualCenterHostIp != null && virtualCenterHostIp.indexOf(':') >= 0 ? "[" + virtualCenterHostIp + "]" : virtualCenterHostIp;
        return new java.net.URL((ssl ? "https" : "http") + "://" + host + port + "/sdk");
    }
}
