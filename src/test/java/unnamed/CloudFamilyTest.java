/*
 * Runs the Kubernetes cluster, AWS EBS and EFS, Azure billing and Docker events jobs against
 * HttpStandIn servers that answer from folders under stubs/data, and checks the measure values
 * each job leaves in its results table. serve starts a server on a folder and records it, so stop
 * can shut every one down after each test. dataWith builds a folder with one answer replaced, and
 * closedPort yields a port for the unreachable cases. row reads the values stored for one
 * descriptor. The Azure job takes its endpoints from two system properties, which azure sets and
 * stop clears again.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;

/**
 * The cloud family: each job against the HTTP stand-in's recorded answers, the unit
 * conversions, paging and the unreachable or refusing APIs the jobs rest on.
 */
class CloudFamilyTest {
    /**
     * Every HttpStandIn started by the current test, kept so stop can shut them all down
     * afterwards.
     */
    private final List<HttpStandIn> standIns = new ArrayList<HttpStandIn>();

    /**
     * Runs after each test, even a failed one, so no server keeps its port and no Azure endpoint
     * property leaks into the next test.
     */
    @AfterEach
    void stop() {
        standIns.forEach(HttpStandIn::stop);
        System.clearProperty("EG_AZURE_LOGIN_URL");
        System.clearProperty("EG_AZURE_ARM_URL");
    }

    /**
     * Asks for port 0 and reads the real port back with getPort, so tests never hard-code a port.
     * The https flag must match the scheme the job is told to use.
     */
    private int serve(String folder, boolean https) throws Exception {
        HttpStandIn standIn = new HttpStandIn(new File(folder), 0, https);
        standIns.add(standIn);
        return standIn.getPort();
    }

    /** A copy of a data folder with one answer replaced. */
    static String dataWith(Path temp, String host, String file, String answer) throws Exception {
        // Files.walk lists each directory before its contents, so createDirectories always runs
        // before any file is copied into it. Each target path is the source path relativised
        // against stubs/data/<host> and resolved under temp/<host>.
        Path copy = temp.resolve(host);
        try (var paths = Files.walk(Path.of("stubs/data", host))) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(Path.of("stubs/data", host).relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // writeString truncates and overwrites the copied file, so the given answer text fully
        // replaces the recorded one under the same relative name.
        Files.writeString(copy.resolve(file), answer);
        return copy.toString();
    }

    /**
     * Binds an ephemeral port and closes the socket at once, so the returned port most likely has
     * no listener and connections to it are refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static List<?> row(EgTest test, String descriptor) {
        // Results are keyed by siteName, then "|+", then the descriptor; an empty descriptor
        // selects the job's single row. Returns null when the job stored nothing under that key.
        EgResultSet set = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        return set == null ? null : set.values;
    }

    private static String runCapturing(EgTest test) {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Swaps in an autoflushing stream so everything runOnce prints is collected. The finally
        // block restores the real System.out even if the job throws.
        System.setOut(new PrintStream(text, true));
        try {
            EgMainAgent.runOnce(test);
        } finally {
            System.setOut(out);
        }
        return text.toString();
    }

    /**
     * Splits on single spaces only, so no argument value passed through here may contain a space.
     */
    private static String[] args(String line) {
        return line.split(" ");
    }

    // ---- Kubernetes

    private static KuberClusterTest kubernetes(String name, int port, String token) {
        return new KuberClusterTest(args("-host 127.0.0.1 -port " + port + " -rptName " + name + " -mCount 32 -egMeasPeriod 60"
                + " -Load_balancer/Master_node_ip 127.0.0.1 -ssl true -Authentication_mode false -Authentication_token " + token));
    }

    @Test
    void kuberClusterReportsTheClusterFromTheApi() throws Exception {
        KuberClusterTest test = kubernetes("k8s-job", serve("stubs/data/kubernetes", true), "standin-token");
        // Calls computeMeasures directly with an empty table rather than going through runOnce, so
        // the results can be read straight after.
        test.computeMeasures(new java.util.Hashtable());
        // 2 nodes (1 master, 1 worker), 4+2 cores, 220 pods capacity; 3 pods, 2 running, 1 pending;
        // CPU limit "1" core = 1000 m; requests 250m+100m+500m; deployments 4/4/3/3/1; Ready 1 True, 1 False.
        List<Double> expected = Arrays.asList(2.0, 1.0, 1.0, 0.0, 0.0, 6.0, 6000.0, 24479808 / 1048576.0, 220.0, 3.0, 2.0, 1.0, 0.0, 0.0, 0.0, 2 / 220.0 * 100,
                1000.0, 850.0, 682 / 1024.0, 1350 / 1024.0, 1 / 6.0 * 100, 0.85 / 6 * 100, 682 / 1024.0 / (24479808 / 1048576.0) * 100,
                1350 / 1024.0 / (24479808 / 1048576.0) * 100, 4.0, 4.0, 3.0, 3.0, 1.0, 1.0, 1.0, 0.0);
        // Only the first expected.size() values are compared, each with a 1e-9 tolerance. Index 15
        // is 2 / 220 * 100 ≈ 0.909, and index 21 is 850 m of requests over 6000 m of cores, 0.85 /
        // 6 * 100 ≈ 14.17.
        List<?> values = row(test, "");
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), (Double) values.get(i), 1e-9, "measure " + i);
        }
        // The per-pod entry holds limit 1000 m, request 250 m and the request as a share of the
        // cluster's 6000 m: 250 / 6000 * 100 ≈ 4.17.
        assertEquals(Arrays.asList(1000.0, 250.0, 250 / 6000.0 * 100), test.cluster_CPU_DDHash.get("web-7c5ddbdf54-x2kqp"));
    }

    @Test
    void kuberClusterCountsSameNamedPodsOnce(@TempDir Path temp) throws Exception {
        // One pod template filled with namespace and uid through String.format, so both pods share
        // the name web but differ in namespace and uid.
        String pod = "{\"metadata\":{\"name\":\"web\",\"namespace\":\"%s\",\"uid\":\"%s\"},\"spec\":{\"nodeName\":\"k8s-worker-1\",\"containers\":[{\"name\":\"nginx\","
                + "\"resources\":{\"limits\":{\"cpu\":\"1\",\"memory\":\"512Mi\"},\"requests\":{\"cpu\":\"250m\",\"memory\":\"256Mi\"}}}]},\"status\":{\"phase\":\"Running\"}}";
        String pods = dataWith(temp, "kubernetes", "api/v1/pods.GET", "REQUIRE Bearer standin-token\n{\"kind\":\"PodList\",\"items\":["
                + String.format(pod, "default", "u1") + "," + String.format(pod, "staging", "u2") + "]}");
        KuberClusterTest test = kubernetes("k8s-twins", serve(pods, true), "standin-token");
        test.computeMeasures(new java.util.Hashtable());
        // Two pods named "web" in two namespaces: each 1 core / 250m and 512Mi / 256Mi.
        assertEquals(Arrays.asList(2000.0, 500.0, 1.0, 0.5), row(test, "").subList(16, 20));
        // Both same-named pods land in a single web entry with their CPU summed: 2 × 1000 m limit,
        // 2 × 250 m request, and 500 / 6000 * 100 ≈ 8.33 % of the cluster.
        assertEquals(Arrays.asList(2000.0, 500.0, 500 / 6000.0 * 100), test.cluster_CPU_DDHash.get("web"));
    }

    @Test
    void kubernetesQuantitiesConvertToMillicoresAndGiB() {
        // Only the quantity conversion methods are called here.
        KuberClusterTest test = kubernetes("k8s-units", 1, "standin-token");
        // Plain numbers are cores times 1000, m is taken as millicores, n is divided by 1,000,000
        // (1500000n → 1.5) and u by 1000 (2000u → 2.0). Unparseable or empty text gives -5.
        assertEquals(1000.0, test.getCPUValue("1"));
        assertEquals(2500.0, test.getCPUValue("2.5"));
        assertEquals(250.0, test.getCPUValue("250m"));
        assertEquals(1.5, test.getCPUValue("1500000n"));
        assertEquals(2.0, test.getCPUValue("2000u"));
        assertEquals(-5.0, test.getCPUValue("lots"));
        assertEquals(-5.0, test.getCPUValue(""));
        // Memory comes out in GiB: 1048576 Ki / 1048576 = 1, 512 Mi / 1024 = 0.5, and a bare byte
        // count 1073741824 / 1024³ = 1.
        assertEquals(1.0, test.getMemoryValue("1048576Ki"));
        assertEquals(0.5, test.getMemoryValue("512Mi"));
        assertEquals(2.0, test.getMemoryValue("2Gi"));
        assertEquals(1.0, test.getMemoryValue("1073741824"));
        assertEquals(-5.0, test.getDoubleValue("n/a", true));
    }

    @Test
    void kubernetesUnreachableOrWrongTokenReportsNothing() throws Exception {
        // The unreachable case uses closedPort, and the refused case serves the real data but
        // sends a token the answers do not accept.
        KuberClusterTest unreachable = kubernetes("k8s-down", closedPort(), "standin-token");
        EgMainAgent.runOnce(unreachable);
        assertTrue(unreachable.results.isEmpty());
        KuberClusterTest refused = kubernetes("k8s-401", serve("stubs/data/kubernetes", true), "wrong");
        EgMainAgent.runOnce(refused);
        assertTrue(refused.results.isEmpty());
        // measureHashTable is static and outlives the job, so it is also checked that the refused
        // run cached no node output under its report name.
        assertTrue(!KubernetTestBase.measureHashTable.containsKey("NodesOutput:k8s-401"));
    }

    // ---- AWS

    private static String aws(String name, String endpoint) {
        // -port is the literal NULL, and the AWS endpoint override sends every call to the given
        // base URL.
        return "-host 127.0.0.1 -port NULL -rptName " + name + " -mCount 26 -egMeasPeriod 300 -AWSAccessKey AKIA0 -AWSSecretKey s -AWSEndpoint " + endpoint;
    }

    @Test
    void ebsReportsVolumesSummaryAndDetails() throws Exception {
        AWSAmazonEBSTest test = new AWSAmazonEBSTest(args(aws("ebs-job", "http://127.0.0.1:" + serve("stubs/data/aws", false) + "/")));
        // runCapturing keeps the printed text so the detail lines can be checked as well as the
        // stored values.
        String printed = runCapturing(test);
        // gp2 volume: 16384/32768 bytes -> 16/32 KB, 600/900 ops -> 2/3 per s, 5 IOPS = 1.67 % of 300.
        assertEquals(Arrays.asList(100.0, 0.0, -5.0, 240.0, 0.5, 16.0, 2.0, -5.0, 0.002, 0.004, 32.0, 3.0, 0.0, 5.0, 300.0, 5 / 3.0, 48.0, 98.5, 1.0,
                -5.0, -5.0, -5.0, -5.0, -5.0, 0.0, 0.0), row(test, "us-east-1:vol-0a1b2c3d4e5f60001"));
        // Besides one row per volume, there is a Summary row for each region.
        List<?> summary = row(test, "us-east-1:Summary");
        // Summary values 19 to 23 are the volume counts the job derives from the recorded volumes.
        assertEquals(Arrays.asList(3.0, 1.0, 1.0, 1.0, 0.0), summary.subList(19, 24));
        assertEquals(35.0, summary.get(13));
        assertEquals(Arrays.asList(500.0, 2.0, -5.0, -5.0, -5.0, -5.0, -5.0, -5.0, -5.0, -5.0, -5.0, -5.0, 0.0, -5.0, -5.0, -5.0, -5.0, -5.0, 0.0),
                row(test, "us-east-1:vol-0a1b2c3d4e5f60003").subList(0, 19));
        // Detail lines are printed four spaces in, with fields joined by semicolons, under the
        // volume's +region:volume line.
        assertTrue(printed.contains("+us-east-1:vol-0a1b2c3d4e5f60002 ") && printed.contains("    io1;200;in-use"), printed);
        assertTrue(printed.contains("    i-0ee55ff66aa77bb88"), printed);
    }

    @Test
    void efsReportsFileSystemMetrics() throws Exception {
        AWSAmazonEfsTest test = new AWSAmazonEfsTest(args(aws("efs-job", "http://127.0.0.1:" + serve("stubs/data/aws", false) + "/")));
        EgMainAgent.runOnce(test);
        // A single file system row, keyed region:file system id.
        assertEquals(Arrays.asList(2147483648.0, 3.0, 512.0, 128.0, 644.0, 4.0, 12.5, 102400.0), row(test, "us-east-1:fs-0c1d2e3f4a5b6c7d8"));
    }

    @Test
    void awsUnreachableOrRefusingApiReportsNothing(@TempDir Path temp) throws Exception {
        AWSAmazonEBSTest unreachable = new AWSAmazonEBSTest(args(aws("ebs-down", "http://127.0.0.1:" + closedPort() + "/")));
        // Even with nothing collected, the job still prints its value line, here with an empty
        // map.
        assertTrue(runCapturing(unreachable).contains("ebs-down [AWSAmazonEBSTest] value : {}"));
        assertTrue(unreachable.results.isEmpty());
        // The region listing answers HTTP 401 with an AuthFailure body, so the EFS job fails at
        // its first call.
        String refusing = dataWith(temp, "aws", "root/DescribeRegions.POST", "HTTP 401\n<Response><Errors><Error><Code>AuthFailure</Code>"
                + "<Message>AWS was not able to validate the provided access credentials</Message></Error></Errors><RequestID>r</RequestID></Response>");
        AWSAmazonEfsTest refused = new AWSAmazonEfsTest(args(aws("efs-401", "http://127.0.0.1:" + serve(refusing, false) + "/")));
        assertTrue(runCapturing(refused).contains("efs-401 [AWSAmazonEfsTest] value : {}"));
        assertTrue(refused.results.isEmpty());
    }

    // ---- Azure

    private static AzrBillingTest azure(String name, int port, String months) {
        // Both endpoints go to the same served port. The login URL keeps a trailing slash and the
        // ARM URL does not, and stop clears both properties.
        System.setProperty("EG_AZURE_LOGIN_URL", "http://127.0.0.1:" + port + "/");
        System.setProperty("EG_AZURE_ARM_URL", "http://127.0.0.1:" + port);
        // -No_of_month sets how many billing periods are fetched. Each period becomes one row
        // keyed by subscription id and date range.
        return new AzrBillingTest(args("-host 127.0.0.1 -port NULL -rptName " + name + " -mCount 6 -TenantId standin-tenant -ClientId c -ClientSecret s -No_of_month " + months));
    }

    @Test
    void azureBillingReportsEachPeriodOnItsOwnAcrossPages() throws Exception {
        // With two months requested, each month is reported on its own row.
        AzrBillingTest test = azure("azure-job", serve("stubs/data/azure", false), "2");
        test.computeMeasures(new java.util.Hashtable());
        String sub = "5b1c2d3e-4f50-4a6b-8c7d-9e0f1a2b3c4d:";
        // November: page 1 (VM 70.08) and its nextLink page 2 (storage "0,26"); October: the VM alone.
        assertEquals(Arrays.asList(70.34, 2.0, 2.0, 2.0, 1.0, 2.0), row(test, sub + "2026-11-01/2026-11-30"));
        // The earlier month has only the VM charge of 65.7, so its counts are all 1. The later
        // month's 70.34 is 70.08 + 0.26 from the two pages.
        assertEquals(Arrays.asList(65.7, 1.0, 1.0, 1.0, 1.0, 1.0), row(test, sub + "2026-10-01/2026-10-31"));
        // Exactly two rows: paging through nextLink adds to the same period rather than creating a
        // new row.
        assertEquals(2, test.results.size());
        // Per-resource details are keyed by row key plus ":" and the resource name. The cost
        // "0,26" arrives with a decimal comma and is stored as 0.26.
        assertEquals(Arrays.asList("datastore1", "storageAccounts", "Europe", "northeurope", "Netherlands", "data-rg", 0.26),
                test.resourceCostHash.get(sub + "2026-11-01/2026-11-30:datastore1"));
    }

    @Test
    void azureRefusedLoginOrUnreachableArmReportsNothing(@TempDir Path temp) throws Exception {
        // Only the token endpoint is replaced, with a 401 invalid_client answer, so login fails
        // before any billing call.
        AzrBillingTest refused = azure("azure-401", serve(dataWith(temp, "azure", "standin-tenant/oauth2/token.POST",
                "HTTP 401\n{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\"}"), false), "1");
        EgMainAgent.runOnce(refused);
        assertTrue(refused.results.isEmpty());
        // resGrpTable stays empty too, so a failed login leaves no resource group data behind.
        assertTrue(refused.resGrpTable.isEmpty());
        AzrBillingTest unreachable = azure("azure-down", closedPort(), "1");
        EgMainAgent.runOnce(unreachable);
        assertTrue(unreachable.results.isEmpty());
    }

    // ---- Docker (recorded answers of a real dockerd; no daemon needed)

    @Test
    void dockerEventsCountsTheContainerLifecycle() throws Exception {
        // The Docker port argument is 2375, but the answers come from the port given as -webPort.
        DockerEventsTest test = new DockerEventsTest(args("-host 127.0.0.1 -port 2375 -rptName docker-job -mCount 6 -webPort " + serve("stubs/data/docker", false)));
        EgMainAgent.runOnce(test);
        // The first run reports no row. The counts appear only after the second call below.
        assertTrue(test.results.isEmpty());
        test.computeMeasures(new java.util.Hashtable());
        // create, network connect, start, kill, die, network disconnect, stop, destroy
        assertEquals(Arrays.asList(8.0, 1.0, 1.0, 1.0, 1.0, 1.0), row(test, ""));
        // Delete event details are fields joined by ~!~, ending with name, image, action and type.
        assertTrue(((String) test.al_DeleteEventDetails.get(0)).endsWith("~!~churn-2309~!~bb:1~!~destroy~!~container"));
        // Container ids are mapped to names so later events can be reported by name.
        assertEquals("web-1", test.ht_IdNameMap.get("e7c541dac4a4a3d43f5dad3337153887625943cd0fc1a237bd66e8acdeee7e4d"));
    }

    /**
     * Adds one network create and one volume destroy to the recorded event stream.
     */
    @Test
    void dockerEventsCountsOnlyContainerCreatesAndDestroys(@TempDir Path temp) throws Exception {
        String events = Files.readString(Path.of("stubs/data/docker/events.GET")).trim()
                + "\n{\"Type\":\"network\",\"Action\":\"create\",\"Actor\":{\"ID\":\"n1\",\"Attributes\":{\"name\":\"backend\",\"type\":\"bridge\"}},\"time\":1765970000}"
                + "\n{\"Type\":\"volume\",\"Action\":\"destroy\",\"Actor\":{\"ID\":\"v1\",\"Attributes\":{\"driver\":\"local\"}},\"time\":1765970001}\n";
        DockerEventsTest test = new DockerEventsTest(args("-host 127.0.0.1 -port 2375 -rptName docker-types -mCount 6 -webPort "
                + serve(dataWith(temp, "docker", "events.GET", events), false)));
        // As in the lifecycle test, the first call reports nothing and the row comes from the
        // second.
        test.computeMeasures(new java.util.Hashtable());
        test.computeMeasures(new java.util.Hashtable());
        // The first value counts all 10 event lines, 8 recorded plus 2 added. The create and
        // destroy counts stay at 1 because the added events are not of type container.
        assertEquals(Arrays.asList(10.0, 1.0, 1.0, 1.0, 1.0, 1.0), row(test, ""));
    }

    @Test
    void dockerUnreachableApiCountsNoEvents() throws Exception {
        DockerEventsTest test = new DockerEventsTest(args("-host 127.0.0.1 -port 2375 -rptName docker-down -mCount 6 -webPort " + closedPort()));
        // Two calls with the API unreachable give a row of zeros rather than no row.
        test.computeMeasures(new java.util.Hashtable());
        test.computeMeasures(new java.util.Hashtable());
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 0.0), row(test, ""));
    }
}
