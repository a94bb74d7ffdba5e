package unnamed;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The base of the XenServer guest tests. collectMetrics logs in to the XenServer's XML-RPC API
 * (-host, -port, -user, -password, -ssl yes/true for https) and reads the records of the VMs,
 * their metrics and guest metrics, and their disks (VBDs and VDIs). It publishes, under
 * "&lt;reportingName&gt;:GuestDetails" in measureListTable, VM name to 26 values: 0 powered on
 * (1/0), 1 CPU usage %, 2 memory usage %, 3 disk space usage %, 4-12 disk I/O, latency and
 * network rates (-5: they come from the host's RRD statistics, not from the records), 13 average
 * and 14 maximum CPU usage % over the VCPUs, 15/16/17 total/used/free memory (MB), 18 total disk
 * (GB), 19 unused (-5), 20/21 used/free disk (GB), 22-25 capacity and write statistics (-5). The
 * guests (templates included) go into esx for EsxHelper.
 */
public class XenGuestTestBase extends GenericTest {
    public static Hashtable measureListTable = new Hashtable();
    /** Per reporting name, VM name to [free disk space, -5], for the guest application tests. */
    public static Hashtable vmgAppHash = new Hashtable();
    public Hashtable guestInfo = new Hashtable();
    public EsxInfo esx;
    private final String url;

    public XenGuestTestBase(String[] args) {
        super(args);
        String ssl = getValueForParam("ssl");
        boolean https = ssl != null && (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true"));
        url = (https ? "https://" : "http://") + targetHost + (portNo == null || portNo.length() == 0 ? "" : ":" + portNo);
        esx = new EsxInfo(reportingName, targetHost);
    }

    /**
     * False when the XenServer cannot be read; the table then keeps the previous run's values.
     */
    public boolean collectMetrics() {
        Connection conn = null;
        try {
            conn = new Connection(new URL(url));
            Session.loginWithPassword(conn, getValueForParam("user"), EgCrypt.decrypt(getValueForParam("password")));
            Map<VM, VM.Record> vms = VM.getAllRecords(conn);
            Map<VMMetrics, VMMetrics.Record> metrics = VMMetrics.getAllRecords(conn);
            Map<VMGuestMetrics, VMGuestMetrics.Record> guestMetrics = VMGuestMetrics.getAllRecords(conn);
            Map<VBD, VBD.Record> vbds = VBD.getAllRecords(conn);
            Map<VDI, VDI.Record> vdis = VDI.getAllRecords(conn);
            Hashtable details = new Hashtable();
            ArrayList guests = new ArrayList();
            ArrayList localIps = new VmgTestBase(new String[0]).eGAgentIpAddressList;
            for (Map.Entry<VM, VM.Record> e : vms.entrySet()) {
                VM.Record vm = e.getValue();
                if (Boolean.TRUE.equals(vm.isControlDomain) || Boolean.TRUE.equals(vm.isASnapshot)) {
                    continue;
                }
                VMMetrics.Record m = vm.metrics == null ? null : metrics.get(vm.metrics);
                VMGuestMetrics.Record g = vm.guestMetrics == null ? null : guestMetrics.get(vm.guestMetrics);
                String os = g == null || g.osVersion == null ? "" : g.osVersion.getOrDefault("name", "");
                String ip = g == null || g.networks == null ? null : g.networks.get("0/ip");
                VmGuest guest = new VmGuest(vm.nameLabel, ip, VmGuest.osTypeOf(os), g == null ? "none" : "xentools");
                guest.setOsInfo(new VmGuestOsInfo(os, false));
                guest.setState(vm.powerState == Types.VmPowerState.RUNNING ? "poweredOn" : vm.powerState == Types.VmPowerState.SUSPENDED ? "suspended" : "poweredOff");
                guest.setTemplateVmName(Boolean.TRUE.equals(vm.isATemplate) ? vm.nameLabel : "");
                if (ip != null && localIps.contains(ip)) {
                    guest.setLoggedOnUsers(whoIsLoggedOn());
                }
                guests.add(guest);
                if (!Boolean.TRUE.equals(vm.isATemplate)) {
                    details.put(vm.nameLabel, values(e.getKey(), vm, m, g, vbds, vdis));
                }
            }
            esx.setVmGuests(guests);
            measureListTable.put(reportingName + ":GuestDetails", details);
            return true;
        } catch (Exception e) {
            logToErrorFile("ERROR", entity, "XenServer " + url + ": " + EgInstallInfo.getStackTraceAsString(e));
            return false;
        } finally {
            try {
                if (conn != null && conn.getSessionReference() != null) {
                    Session.logout(conn);
                }
            } catch (Exception e) {
                // The session times out on the server.
            }
        }
    }

    private static ArrayList values(VM ref, VM.Record vm, VMMetrics.Record m, VMGuestMetrics.Record g, Map<VBD, VBD.Record> vbds, Map<VDI, VDI.Record> vdis) {
        double[] v = new double[26];
        java.util.Arrays.fill(v, -5);
        boolean running = vm.powerState == Types.VmPowerState.RUNNING;
        v[0] = running ? 1 : 0;
        if (running && m != null && m.VCPUsUtilisation != null && !m.VCPUsUtilisation.isEmpty()) {
            double sum = 0, max = 0;
            for (Double u : m.VCPUsUtilisation.values()) {
                sum += u;
                max = Math.max(max, u);
            }
            v[1] = v[13] = 100 * sum / m.VCPUsUtilisation.size();
            v[14] = 100 * max;
        }
        if (m != null && m.memoryActual != null) {
            v[15] = m.memoryActual / (1024.0 * 1024.0);
        }
        if (running && g != null && g.memory != null && g.memory.get("total") != null && g.memory.get("free") != null) {
            double total = Double.parseDouble(g.memory.get("total")) / 1024.0;
            double free = Double.parseDouble(g.memory.get("free")) / 1024.0;
            v[15] = total;
            v[16] = total - free;
            v[17] = free;
            v[2] = total > 0 ? 100 * (total - free) / total : -5;
        }
        double size = 0, used = 0;
        boolean disks = false;
        for (VBD.Record vbd : vbds.values()) {
            VDI.Record vdi = vbd.VDI == null ? null : vdis.get(vbd.VDI);
            if (ref.equals(vbd.VM) && vbd.type == Types.VbdType.DISK && vdi != null && vdi.virtualSize != null) {
                disks = true;
                size += vdi.virtualSize;
                used += vdi.physicalUtilisation == null ? 0 : vdi.physicalUtilisation;
            }
        }
        if (disks) {
            double gb = 1024.0 * 1024.0 * 1024.0;
            v[18] = size / gb;
            v[20] = used / gb;
            v[21] = (size - used) / gb;
            v[3] = size > 0 ? 100 * used / size : -5;
        }
        ArrayList list = new ArrayList();
        for (double d : v) {
            list.add(Double.valueOf(d));
        }
        return list;
    }

    /** The users logged on to this machine (who). */
    private static ArrayList whoIsLoggedOn() {
        ArrayList users = new ArrayList();
        for (Object line : VmHelper.run(new CommandInfo("who", false))) {
            String user = ((String) line).trim().split("\\s+")[0];
            if (user.length() > 0 && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * True for a Windows desktop (client) OS: a Windows name without "server".
     */
    public boolean isDesktopOperatingSystem(String osName) {
        String os = osName == null ? "" : osName.toLowerCase();
        return os.contains("windows") && !os.contains("server");
    }

    /**
     * Whether the text matches the pattern, in which '*' stands for any text.
     */
    public boolean isPatternMatch(String text, String pattern) {
        return text != null && pattern != null && text.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
    }
}
