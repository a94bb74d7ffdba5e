package unnamed;

import java.util.Hashtable;

/**
 * The base of the Exchange Online tests. It reads the Office 365, domain and proxy parameters
 * ("none" when unset) and keeps the CSV exports that the tests' reader scripts read fresh: each
 * export is made by a collector script in the background, at most once per measure period for a
 * reportingName, whichever test asks first.
 */
public class EXOBaseTest extends GenericTest {
    private static final Hashtable lastCollected = new Hashtable();

    String xchngUserName;
    String xchngPwd;
    String domainUser;
    String domainPwd;
    String domainName;
    String proxyUsr;
    String proxyPass;
    String proxyHst;
    String proxyPrt;
    String runAs;
    String egInstallPath = EgInstallInfo.getInstallDir();

    public EXOBaseTest(String[] args) {
        super(args);
        xchngUserName = param("O365_User_Name");
        xchngPwd = param("O365_Password");
        domainUser = param("Domain_User_Name");
        domainPwd = param("Domain_Password");
        domainName = param("Domain_Name");
        proxyHst = param("Proxy_Host");
        proxyPrt = param("Proxy_Port");
        proxyUsr = param("Proxy_User_Name");
        proxyPass = param("Proxy_Password");
        runAs = egInstallPath + "/bin/eGRunAS.exe " + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " " + domainName + " powershell";
    }

    private String param(String name) {
        String value = getValueForParam(name);
        return value == null || value.trim().length() == 0 ? "none" : value;
    }

    /** Refreshes the export of mailbox statistics and mobile-device details. */
    public void getMailBoxBasedCSV() {
        collect("EXOMailBoxCSV", "EXOMailBoxBasedCSV.ps1");
    }

    /** Refreshes the export of the unified audit log (DLP detections, owner activities). */
    public void getUnifiedBasedCSV() {
        collect("EXOUnifiedCSV", "EXOUnifiedAuditLogCSV.ps1");
    }

    /** Refreshes the export of the mail-protection (message trace) reports. */
    public void getMailProtBasedCSV() {
        collect("EXOMailProtCSV", "EXOMailProtectionCSV.ps1");
    }

    void collect(String kind, String scriptName) {
        String thrdName = kind + "_" + reportingName;
        long now = System.currentTimeMillis();
        synchronized (lastCollected) {
            Long last = (Long) lastCollected.get(thrdName);
            if (last != null && now - last < 0.90 * measurePeriod) {
                return;
            }
            lastCollected.put(thrdName, now);
        }
        String script = egInstallPath + "\\lib\\" + scriptName;
        if (EgMainAgent.isPSSignedScriptEnabled) {
            script = egInstallPath + "/bin/PSSignedScripts/lib/" + scriptName;
        }
        String args = xchngUserName + " " + O365Util.O365Encrypt(xchngPwd) + " " + proxyUsr + "#" + O365Util.O365Encrypt(proxyPass) + "#" + proxyHst + ":" + proxyPrt + " " + reportingName + "#" + (measurePeriod / 60000);
        String cmd = "powershell.exe \"" + script + "\" " + args;
        if (!domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
            cmd = runAs + " \"-file " + script + " " + args + "\"";
        }
        EXOThread collector = new EXOThread(cmd, thrdName);
        if (collector.getThreadStatus(thrdName)) {
            collector.setName(thrdName);
            collector.start();
        }
    }
}
