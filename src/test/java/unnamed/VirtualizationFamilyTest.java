/*
 * Tests several virtualization monitors: vCenter tasks and events, host licences, vCloud Director
 * status, App Volumes storages, App-V packages, guest disk activity and XenServer guests. Each
 * runs against an HttpStandIn serving recorded responses from a folder under stubs/data, or
 * against this machine. The helpers build argument arrays, set a system property for the length of
 * a call, capture what a run prints to System.out, and read a result row by site name, "|+" and
 * descriptor. Most tests run one cycle through EgMainAgent.runOnce or computeMeasures and compare
 * rows of doubles.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

class VirtualizationFamilyTest {
    /**
     * JUnit injects a fresh directory for each test; it holds edited copies of stub data and the
     * fake who script.
     */
    @TempDir
    Path tmp;

    /**
     * Looks up the result set under siteName + "|+" + descriptor and returns null when there is
     * none, so assertEquals against an expected list fails and assertNotNull can test for
     * presence.
     */
    private static List<Object> row(EgTest test, String descriptor) {
        EgResultSet rs = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        return rs == null ? null : rs.values;
    }

    /**
     * Boxes the values so that assertEquals compares them with a result row through List.equals,
     * which needs exact Double equality; assertNear is for values that need a tolerance.
     */
    private static List<Double> doubles(double... values) {
        List<Double> list = new ArrayList<Double>();
        for (double v : values) {
            list.add(v);
        }
        return list;
    }

    /**
     * Checks the sizes first, so an index past the end is never read, then each value within 1e-9;
     * a non-Double element fails with a ClassCastException rather than an assertion.
     */
    private static void assertNear(List<Double> expected, List<Object> actual) {
        assertEquals(expected.size(), actual.size(), "" + actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), (Double) actual.get(i), 1e-9, "value " + i + " of " + actual);
        }
    }

    /**
     * The port is used for both -port and -webPort and in the report name, so each port gives its
     * own report name "vc" + port; -egMeasPeriod is 0.
     */
    private static VCTaskAndEventBase vc(String port, String password) {
        return new VCTaskAndEventBase(new String[] {"-host", "127.0.0.1", "-port", port, "-rptName", "vc" + port, "-egMeasPeriod", "0",
                "-Vc_user", "administrator@vsphere.local", "-Vc_password", password, "-ssl", "true", "-webPort", port});
    }

    /**
     * The previous value is restored in finally, even if the body throws; a property that had no
     * value before stays cleared. The value that was set is returned.
     */
    private static String withFile(String property, String value, Runnable body) {
        String old = System.getProperty(property);
        System.setProperty(property, value);
        try {
            body.run();
        } finally {
            System.clearProperty(property);
            if (old != null) {
                System.setProperty(property, old);
            }
        }
        return value;
    }

    /** Prints of the start (results and DD lines) while the body runs. */
    private static String captured(Runnable body) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            body.run();
        } finally {
            // Restoring in finally keeps a failing body from leaving System.out redirected for
            // later tests.
            System.setOut(old);
        }
        return out.toString();
    }

    /** Prints of the start while the body runs against the stand-in, which is then stopped. */
    private static String captured(HttpStandIn standIn, Runnable body) {
        try {
            return captured(body);
        } finally {
            // The server is stopped even if the body throws, so a later run against the same port
            // finds nothing listening (see the second vCloud run below).
            standIn.stop();
        }
    }

    @Test
    void vcTasksAndEventsOfTheWindowOnlyWithCategoriesAndChains() throws Exception {
        VCTaskAndEventBase vc = vc("8443", "vc-pass");
        assertTrue(vc.isDataCollected());
        assertTrue(vc.getAllStartedTaskDetails().isEmpty(), "the first cycle only marks the start of the window");
        // Waiting just over two seconds lets the second collection cover a window from the first
        // call to now; by the assertion messages, task-90 and the powered-off event fall before
        // it.
        Thread.sleep(2100);
        assertTrue(vc.isDataCollected());

        // Keyed by task type, then a HashMap from task id to a Hashtable of the task's fields.
        Hashtable started = vc.getAllStartedTaskDetails();
        assertEquals(3, started.size());
        assertFalse(((HashMap) started.get("VirtualMachine.powerOn")).containsKey("task-90"), "a task before the window");
        Hashtable powerOn = (Hashtable) ((HashMap) started.get("VirtualMachine.powerOn")).get("task-101");
        assertEquals("completed", powerOn.get("Status"));
        assertEquals("web01", powerOn.get("Target"));
        Hashtable createVm = (Hashtable) ((HashMap) started.get("Folder.createVm")).get("task-102");
        assertEquals("error", createVm.get("State"));
        assertEquals("Insufficient disk space on datastore 'ds1'.", createVm.get("Status"));
        assertEquals("DC1", createVm.get("Target"), "a task on the vm folder names the folder's parent");
        Hashtable relocate = (Hashtable) ((HashMap) started.get("VirtualMachine.relocate")).get("task-103");
        assertEquals("Relocate virtual machine", relocate.get("Name"), "a system task takes its description's label");
        assertEquals("In Progress", relocate.get("Status"));
        // The TreeSet sorts the keys into a fixed order; relocate is still in progress, so only
        // two of the three started types are completed.
        assertEquals(Arrays.asList("Folder.createVm", "VirtualMachine.powerOn"), new ArrayList(new java.util.TreeSet(vc.getAllCompletedTaskDetails().keySet())));

        Hashtable info = vc.getInfoEventDetails();
        assertEquals(2, info.size(), "the powered-off event lies before the window");
        Hashtable poweredOn = (Hashtable) ((Vector) info.get("VmPoweredOnEvent")).get(0);
        assertEquals("vm-21", poweredOn.get("VmRef"));
        assertEquals("Cluster1", poweredOn.get("ClusterName"));
        // The first TaskEvent's "RelatedEvents" Hashtable holds the events chained to it.
        Hashtable related = (Hashtable) ((Hashtable) ((Vector) info.get("TaskEvent")).get(0)).get("RelatedEvents");
        assertEquals(2, related.size(), "the task event's chain");
        assertTrue(vc.getErrorEventDetails().containsKey("HostConnectionLostEvent"));
        assertTrue(vc.getUserEventDetails().containsKey("UserLoginSessionEvent"));
        assertEquals(1, vc.getWarningEventDetails().size());
        assertEquals(2, ((Vector) vc.getFilterTypesFromIni().get("vmTasks")).size());
        assertEquals(3, ((Vector) vc.getTaskTypesFromEgTestsIni().get("allTasks")).size());
    }

    @Test
    void vcWrongPasswordCollectsNothing() {
        // A wrong password makes isDataCollected return false and leaves the started-task table
        // empty.
        VCTaskAndEventBase vc = vc("8444", "wrong");
        assertFalse(vc.isDataCollected());
        assertTrue(vc.getAllStartedTaskDetails().isEmpty());
    }

    /**
     * Only calls setters; the tests vary the web port, the vCenter address and the ESX address,
     * while the credentials stay fixed.
     */
    private static ESX3iInfo esx(String name, String port, String vcIp, String esxIp) {
        ESX3iInfo esx = new ESX3iInfo(name);
        esx.setRootUser("administrator@vsphere.local");
        esx.setRootPassword("vc-pass");
        esx.setSsl("true");
        esx.setWebPort(port);
        esx.setVirtualCenterHostIp(vcIp);
        esx.setEsxHostIp(esxIp);
        return esx;
    }

    @Test
    void licencesOfAHostAndOfTheVc() {
        assertTrue(new VCHostLicenseDetails().isDataCollected(esx("lic1", "9443", "127.0.0.1", "localhost"), false));
        // The reading is made on a new instance, so the collected data outlives the instance that
        // collected it.
        Hashtable host = (Hashtable) new VCHostLicenseDetails().getHostLicenseInfo("localhost").get("esx1.example.test");
        assertEquals("8 CPUs", host.get("Capacity"));
        assertEquals("6 CPUs", host.get("Available"));
        assertEquals("VMware vSphere 6 Enterprise Plus cpuPackage", host.get("Product"));
        assertEquals("vMotion,Distributed Resource Scheduler", host.get("Product Features"));
        assertEquals("Production", host.get("Label"));

        VCHostLicenseDetails vc = new VCHostLicenseDetails();
        // The ESX address here is "none", and the results are read under the vCenter address
        // 127.0.0.2.
        assertTrue(vc.isDataCollected(esx("lic2", "9444", "127.0.0.2", "none"), false));
        Hashtable all = vc.getHostLicenseInfo("127.0.0.2");
        assertEquals(new Hashtable(), all.get("esx2.example.test"), "a host that is not responding is not queried");
        assertEquals("vCenter Server", ((Hashtable) all.get("vcenter.example.test")).get("Product"));
        assertNotNull(vc.getHostLicenseEvalInfo("127.0.0.2").get("Expires"));
    }

    @Test
    void licenceStatesWithoutAnAssignmentManager() throws Exception {
        File inventory = tmp.resolve("old-vc.txt").toFile();
        // Copies the recorded inventory with licenseAssignmentManager switched to "no", so the
        // licences come from the older path.
        Files.writeString(inventory.toPath(), Files.readString(Path.of("stubs/data/vim25/inventory.txt")).replace("licenseAssignmentManager=yes", "licenseAssignmentManager=no"));
        // VIM25_INVENTORY points at the copy only for this collection.
        withFile("VIM25_INVENTORY", inventory.getPath(), () -> assertTrue(new VCHostLicenseDetails().isDataCollected(esx("lic3", "9445", "127.0.0.1", "127.0.0.1"), false)));
        // Reads the static vcHostLicenseHash directly, keyed by address and then by host name.
        Hashtable host = (Hashtable) VCHostLicenseDetails.vcHostLicenseHash.get("127.0.0.1");
        Hashtable features = (Hashtable) host.get("esx1.example.test");
        assertEquals("Licensed for 1 CPU", features.get("VirtualCenter Agent for ESX Server"));
        assertEquals("Not Used", features.get("VMware DRS"));
        assertEquals("Licensed for 1 CPU", features.get("ESX Server Standard"));
    }

    private static HttpStandIn standIn(String folder) throws Exception {
        // Serves the files under the folder; the port actually bound is read back with getPort.
        return new HttpStandIn(new File(folder), 0);
    }

    @Test
    void vCloudVcStatusAndItsDatastores() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/vcloud");
        vCldVCStatusTest test = new vCldVCStatusTest(new String[] {"-host", "127.0.0.1:" + standIn.getPort(), "-port", "443", "-rptName", "vcd1",
                "-mCount", "3", "-egMeasPeriod", "60", "-vCloud_director_user", "administrator", "-vCloud_director_pass", "vcd-pass", "-ssl", "no"});
        String out = captured(standIn, () -> EgMainAgent.runOnce(test));
        assertEquals(doubles(1, 1, 2), row(test, "127.0.0.1"));
        assertEquals(doubles(0, 1, 1), row(test, "127.0.0.2"));
        assertEquals(Arrays.asList("System", "Finance"), test.getOrganizationDetails());
        String dd = out.substring(out.indexOf("+127.0.0.2"));
        assertTrue(dd.contains("ds-lab-01") && !dd.contains("ds-gold"), out);
    }

    @Test
    void vCloudVimServersSharingAMoRefEachKeepTheirDatastores() throws Exception {
        // Relative path of one recorded response; the file name ends with the HTTP method.
        String lab = "api/admin/extension/datastore/e3f4a5b6-c7d8-4e9f-0a1b-2c3d4e5f6a7b.GET";
        // Renaming datastore-201 to datastore-101 gives datastores of two VIM servers the same
        // moRef.
        HttpStandIn standIn = standIn(CloudFamilyTest.dataWith(tmp, "vcloud", lab,
                Files.readString(Path.of("stubs/data/vcloud", lab)).replace("datastore-201", "datastore-101")));
        vCldVCStatusTest test = new vCldVCStatusTest(new String[] {"-host", "127.0.0.1:" + standIn.getPort(), "-rptName", "vcd3", "-mCount", "3",
                "-vCloud_director_user", "administrator", "-vCloud_director_pass", "vcd-pass"});
        String out = captured(standIn, () -> EgMainAgent.runOnce(test));
        assertEquals(doubles(1, 1, 2), row(test, "127.0.0.1"));
        assertEquals(doubles(0, 1, 1), row(test, "127.0.0.2"));
        String dd = out.substring(out.indexOf("+127.0.0.1"));
        assertTrue(dd.contains("ds-gold-01") && dd.contains("ds-gold-02"), out);
        assertTrue(out.substring(out.indexOf("+127.0.0.2")).contains("ds-lab-01"), out);
    }

    @Test
    void vCloudFailedCollectionKeepsTheDataOfTheReportingName() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/vcloud");
        String[] args = {"-host", "127.0.0.1:" + standIn.getPort(), "-rptName", "vcd4", "-mCount", "3", "-egMeasPeriod", "60",
                "-vCloud_director_user", "administrator", "-vCloud_director_pass", "vcd-pass"};
        vCldVCStatusTest first = new vCldVCStatusTest(args);
        captured(standIn, () -> EgMainAgent.runOnce(first));
        // args[7] is the value of -egMeasPeriod, here changed from "60" to "0" for the second
        // test.
        args[7] = "0";
        vCldVCStatusTest second = new vCldVCStatusTest(args);
        captured(() -> EgMainAgent.runOnce(second));
        assertTrue(second.results.isEmpty(), "the director is down");
        // The first test runs again with the director still down and must keep its last row.
        captured(() -> EgMainAgent.runOnce(first));
        assertEquals(doubles(1, 1, 2), row(first, "127.0.0.1"), "the data of the last good collection");
    }

    @Test
    void vCloudWrongPasswordReportsNothing() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/vcloud");
        vCldVCStatusTest test = new vCldVCStatusTest(new String[] {"-host", "127.0.0.1:" + standIn.getPort(), "-rptName", "vcd2", "-mCount", "3",
                "-vCloud_director_user", "administrator@System", "-vCloud_director_pass", "wrong"});
        // Calls computeMeasures directly with an empty Hashtable, without going through runOnce.
        captured(standIn, () -> test.computeMeasures(new Hashtable()));
        assertTrue(test.results.isEmpty());
    }

    @Test
    void appVolumesStoragesEachFromItsOwnValues() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/appvolumes");
        // Unlike the vCloud tests, the port is passed separately with -port.
        AppVolStorageTest test = new AppVolStorageTest(new String[] {"-host", "127.0.0.1", "-port", "" + standIn.getPort(), "-rptName", "av1",
                "-mCount", "6", "-user", "administrator", "-password", "appvol-pass"});
        captured(standIn, () -> EgMainAgent.runOnce(test));
        // Each descriptor is a storage name, a colon and a number.
        assertEquals(doubles(12, 40, 2, 0.5, 1.5, 25), row(test, "ds-appstacks-01:3"));
        assertEquals(doubles(0, 85, 1, 0.25, 0.75, 25), row(test, "ds-writables-02:5"));
        // 500 / 1024.0 is about 0.488.
        assertEquals(doubles(0, 0, 500 / 1024.0, -5, -5, -5), row(test, "ds-new-03:7"), "a storage without space_used");
    }

    @Test
    void appVolumesWrongPasswordReportsNothing() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/appvolumes");
        AppVolStorageTest test = new AppVolStorageTest(new String[] {"-host", "127.0.0.1", "-port", "" + standIn.getPort(), "-rptName", "av2",
                "-user", "administrator", "-password", "wrong"});
        captured(standIn, () -> test.computeMeasures(new Hashtable()));
        assertFalse(test.isConnected);
        assertTrue(test.results.isEmpty());
    }

    @Test
    void appVAppsJoinPackagesToLocalProcesses() {
        // No HttpStandIn is used; the packages are joined to processes running on this machine.
        AppVAppsTest test = new AppVAppsTest(new String[] {"-host", "127.0.0.1", "-rptName", "appv1", "-mCount", "15", "-Extended_statistics", "true"});
        captured(() -> EgMainAgent.runOnce(test));
        List<Object> jre = row(test, "JavaRuntime");
        // The third value is 187654321 / 1048576.0, about 178.96.
        assertEquals(doubles(1, 100, 187654321 / 1048576.0), jre.subList(0, 3));
        assertTrue((Double) jre.get(3) >= 1, "this JVM runs from the package root: " + jre);
        assertTrue((Double) jre.get(5) > 0, "threads of the package's processes");
        List<Object> notepad = row(test, "Notepad++");
        assertEquals(doubles(0, 35, 12.25), notepad.subList(0, 3));
        // Indices 3 through 14 of the fifteen measures are twelve values of -5.0.
        assertEquals(java.util.Collections.nCopies(12, -5.0), notepad.subList(3, 15), "a package not in use has no processes");
    }

    @Test
    void vmGuestDiskActivityFromIostatAndTheIotopProbe() {
        // Runs iostat on this machine; -use_iotop yes also asks for the iotop probe.
        VmgDiskActivityTest test = new VmgDiskActivityTest(new String[] {"-host", "127.0.0.1", "-rptName", "vmg1", "-mCount", "8", "-use_iotop", "yes"});
        captured(() -> test.computeMeasures(new Hashtable()));
        assertFalse(test.results.isEmpty(), "iostat -dxk reports this machine's disks");
        for (Object o : test.results.values()) {
            List<Object> values = ((EgResultSet) o).values;
            assertEquals(8, values.size());
            assertTrue((Double) values.get(0) >= 0 && (Double) values.get(0) <= 100, "percent busy: " + values);
        }
        String vm = test.getHostName();
        // diskMeasuresHash is keyed by report name and then by host name.
        assertTrue(((Hashtable) VmgGeoTestBase.diskMeasuresHash.get("vmg1")).containsKey(vm));
        String iotop = (String) VmgDiskActivityTest.iotop_path.get(vm);
        ArrayList dd = (ArrayList) test.diskactivity_dd.get(vm);
        // When an iotop path is cached for the host, the first DD line must start with "Total DISK
        // READ"; when none is cached, the DD lines are not checked.
        assertTrue(iotop == null || ((String) dd.get(0)).startsWith("Total DISK READ"), "the cached command " + iotop + " gave " + dd);
    }

    @Test
    void xenGuestsFromTheXmlRpcRecords() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/xenserver");
        // Guests matching test-* are excluded; -mCount is 28.
        XenGuestTest test = new XenGuestTest(new String[] {"-host", "127.0.0.1", "-port", "" + standIn.getPort(), "-rptName", "xen1", "-mCount", "28",
                "-user", "root", "-password", "xen-pass", "-Report_Powered_On", "yes", "-exclude_vms", "test-*"});
        captured(standIn, () -> EgMainAgent.runOnce(test));
        assertEquals(2, test.results.size(), "no template, control domain or excluded guest");
        List<Object> web = row(test, "web01");
        // The third value is 2559 * 100.0 / 4095, about 62.49.
        assertNear(doubles(1, 20, 2559 * 100.0 / 4095, 40), web.subList(0, 4));
        // Compares indices 16 through 23 of the guest's row.
        assertNear(doubles(20, 25, 4095, 2559, 1536, 60, 24, 36), web.subList(16, 24));
        // vmgAppHash is keyed by report name and then by guest name.
        assertEquals(doubles(36, -5), ((Hashtable) XenGuestTestBase.vmgAppHash.get("xen1")).get("web01"), "free disk space");
    }

    @Test
    void xenAggregatedSessionsAlsoReportTheGuestsWithoutUsers() throws Exception {
        // An XML-RPC response recorded as a POST; the edit gives a guest the address 127.0.0.1.
        String metrics = "root/VM_guest_metrics.get_all_records.POST";
        HttpStandIn standIn = standIn(CloudFamilyTest.dataWith(tmp, "xenserver", metrics,
                Files.readString(Path.of("stubs/data/xenserver", metrics)).replace("10.20.0.11", "127.0.0.1")));
        Path who = Files.createDirectories(tmp.resolve("bin")).resolve("who");
        // The fake who prints one session, for alice; EG_STANDIN_BIN points at its folder during
        // the run.
        Files.writeString(who, "#!/bin/sh\necho 'alice    pts/0        2026-01-05 09:00'\n");
        who.toFile().setExecutable(true);
        XenGuestTest test = new XenGuestTest(new String[] {"-host", "127.0.0.1", "-port", "" + standIn.getPort(), "-rptName", "xen3", "-mCount", "11",
                "-user", "root", "-password", "xen-pass", "-Report_By_User", "yes", "-Aggregate_user_sessions", "yes", "-Report_Powered_Os", "yes",
                "-exclude_vms", "test-*"});
        withFile("EG_STANDIN_BIN", who.getParent().toString(), () -> captured(standIn, () -> EgMainAgent.runOnce(test)));
        // With sessions aggregated by user, db01 must still have a row even though nobody is
        // logged on to it.
        assertNotNull(row(test, "db01"), "the guest nobody is logged on to: " + test.results.keySet());
    }

    @Test
    void xenWrongPasswordReportsNothing() throws Exception {
        HttpStandIn standIn = standIn("stubs/data/xenserver");
        XenGuestTest test = new XenGuestTest(new String[] {"-host", "127.0.0.1", "-port", "" + standIn.getPort(), "-rptName", "xen2", "-mCount", "11",
                "-user", "root", "-password", "wrong"});
        // A wrong password leaves the results empty.
        captured(standIn, () -> test.computeMeasures(new Hashtable()));
        assertTrue(test.results.isEmpty());
    }
}
