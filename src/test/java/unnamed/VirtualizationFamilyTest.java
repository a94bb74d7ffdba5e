package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class VirtualizationFamilyTest {

    private static VCTaskAndEventBase vc(String rpt, String port, String password) {
        return new VCTaskAndEventBase(new String[] {"-host", "127.0.0.1", "-port", port, "-rptName", rpt, "-egMeasPeriod", "0",
                "-Vc_user", "administrator@vsphere.local", "-Vc_password", password, "-ssl", "true", "-webPort", port});
    }

    @Test
    void vcTasksAndEventsOfTheWindowOnly() throws Exception {
        VCTaskAndEventBase vc = vc("vc-window", "8443", "vc-pass");
        assertTrue(vc.isDataCollected());
        assertTrue(vc.getAllStartedTaskDetails().isEmpty());
        Thread.sleep(1600);
        assertTrue(vc.isDataCollected());
        Hashtable started = vc.getAllStartedTaskDetails();
        System.out.println(started);
        System.out.println(vc.getAllCompletedTaskDetails());
        System.out.println(vc.getInfoEventDetails());
        System.out.println(vc.getErrorEventDetails());
        System.out.println(vc.getUserEventDetails());
        System.out.println(vc.getWarningEventDetails());
    }

    @Test
    void licences() throws Exception {
        ESX3iInfo esx = new ESX3iInfo("lic1");
        esx.setRootUser("administrator@vsphere.local");
        esx.setRootPassword("vc-pass");
        esx.setSsl("true");
        esx.setWebPort("9443");
        esx.setVirtualCenterHostIp("127.0.0.1");
        esx.setEsxHostIp("127.0.0.1");
        VCHostLicenseDetails details = new VCHostLicenseDetails();
        assertTrue(details.isDataCollected(esx, false));
        System.out.println(details.getHostLicenseInfo("127.0.0.1"));
        esx.setEsxHostIp("none");
        esx.setVirtualCenterHostIp("localhost");
        VCHostLicenseDetails d2 = new VCHostLicenseDetails();
        assertTrue(d2.isDataCollected(esx, false));
        System.out.println(d2.getHostLicenseInfo("localhost"));
        System.out.println(d2.getHostLicenseEvalInfo("localhost"));
    }
}
