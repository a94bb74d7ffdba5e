package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * The base of the tests that measure inside the guests of a virtualization server. Each run
 * calls computeMeasuresFor for every registered, powered-on guest, then finishWork. The guest
 * reached here is this machine: the server's guest list holds it (its host name, its address and
 * its OS), and its commands run locally through VmHelper.
 */
public class VmgTestBase extends GenericTest {
    /** The server the guests belong to; with it, commands go through VmHelper. */
    public EsxInfo esx;
    /** The ESX server reached through its own web services; when set instead of esx, EsxHelper runs the commands. */
    public ESX3iInfo esxi = null;
    public boolean isMyOsWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    /** This machine's addresses. */
    public ArrayList eGAgentIpAddressList = new ArrayList();

    public VmgTestBase(String[] args) {
        super(args);
        String guestIp = "127.0.0.1";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    String ip = address.getHostAddress();
                    eGAgentIpAddressList.add(ip.indexOf('%') > 0 ? ip.substring(0, ip.indexOf('%')) : ip);
                    if (!address.isLoopbackAddress() && ip.indexOf(':') < 0 && guestIp.equals("127.0.0.1")) {
                        guestIp = ip;
                    }
                }
            }
        } catch (Exception e) {
            eGAgentIpAddressList.add("127.0.0.1");
        }
        esx = new EsxInfo(reportingName, targetHost);
        String os = System.getProperty("os.name");
        VmGuest self = new VmGuest(getHostName(), guestIp, VmGuest.osTypeOf(os), VmGuest.osTypeOf(os) == 0 ? "wmi" : "ssh");
        self.setOsInfo(new VmGuestOsInfo(os, false));
        ArrayList guests = new ArrayList();
        guests.add(self);
        esx.setVmGuests(guests);
    }

    public void computeMeasures(Hashtable props) {
        ArrayList guests = EsxHelper.getEsxHelper().getRegisteredVmGuests(esx);
        for (int i = 0; guests != null && i < guests.size(); i++) {
            VmGuest vmg = (VmGuest) guests.get(i);
            if ("poweredOn".equalsIgnoreCase(vmg.getState())) {
                computeMeasuresFor(vmg);
            }
        }
        finishWork();
    }

    /**
     * Measures one guest; the tests supply it.
     */
    public void computeMeasuresFor(VmGuest vmg) {
    }

    /**
     * Called once after all guests of a run.
     */
    public void finishWork() {
    }

    /**
     * The output of the command in a Windows guest reached through its WMI or TCP inside view;
     * the guest is this machine, so the command runs here. Empty when there is no command.
     */
    public ArrayList getVmgTestResult(VmGuest vmg, CommandInfo command) {
        return VmHelper.run(command);
    }
}
