/*
 * Runs disk, Check Point VSX, network traffic and Node diagnosis tests against local servers
 * started once for the class: two SshStandIn servers, an HttpStandIn, and, only where
 * /usr/sbin/snmpd is executable, an snmpd whose pass handlers serve two subtrees from files in the
 * temp folder. One SSH server also puts a folder of df and netstat scripts on its path, and those
 * scripts cat text files that the tests write just before a run. Each test builds a test object
 * from an argument line, calls EgMainAgent.runOnce one or more times, and compares the rows it
 * finds by site name and descriptor. Rate tests run more than once, because the first run only
 * stores the baseline. Several tests rewrite shared data files and then depend on those files
 * being read again on the next run.
 */
package unnamed;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpStandIn;
import standin.SshStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Disks (scripts, SNMP, ssh), Check Point VSX, network traffic and the Node.js detailed diagnosis,
 * through the stand-ins: snmpd with recorded subtrees, the ssh stand-in running this machine's
 * commands (and one whose PATH starts with recorded Solaris programs), and the HTTP stand-in.
 */
class DiskNetworkFamilyTest {
    /**
     * Absolute, so the path still holds in commands run by the SSH servers and in snmpd's config,
     * which do not share this JVM's working folder.
     */
    static final String STUBS = new File("stubs").getAbsolutePath();
    /**
     * Appended to an argument line and followed by the server's port. Each test builds its args by
     * splitting on single spaces, so every value here must be free of spaces; the wrong-password
     * test replaces the one occurrence of the password word.
     */
    static final String SSH = " -agentless y -almode ssh -aluser eg -alpassword standin -sshPort ";
    static Path work;
    static SshStandIn ssh;
    static SshStandIn solarisSsh;
    static HttpStandIn node;
    /**
     * Stays null when snmpd is absent; the SNMP tests check this through assumeTrue and are
     * skipped instead of failing.
     */
    static Process snmpd;
    static int snmpPort;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        work = dir;
        // Port 0 lets the server pick a free port, which the tests later read through getPort; a
        // null folder adds nothing to the path.
        ssh = new SshStandIn(0, "eg", "standin", null);
        Path bin = Files.createDirectories(dir.resolve("solaris"));
        // df -n prints the file-system type list and any other option prints the size table, both
        // read at call time from files next to the script.
        script(bin.resolve("df"), "[ \"$1\" = -n ] && cat \"$(dirname \"$0\")/df-n.txt\" || cat \"$(dirname \"$0\")/df-kl.txt\"");
        script(bin.resolve("netstat"), "cat \"$(dirname \"$0\")/netstat-i.txt\"");
        // Same credentials as the first server, but with the Solaris script folder, so -os solaris
        // runs see the recorded df and netstat output.
        solarisSsh = new SshStandIn(0, "eg", "standin", bin.toFile());
        node = new HttpStandIn(new File(STUBS, "data/node"), 0);
        if (new File("/usr/sbin/snmpd").canExecute()) {
            // Binds a free UDP port only to learn its number, then closes it so snmpd can bind it;
            // another process could take it in between.
            try (DatagramSocket socket = new DatagramSocket(0)) {
                snmpPort = socket.getLocalPort();
            }
            Files.copy(Paths.get(STUBS, "data/snmp/cpvsx.txt"), dir.resolve("cpvsx.txt"));
            // Four storage rows (1, 31, 32, 33) with type, label, allocation unit and unit-count
            // columns. For row 31, 26214400 units of 4096 bytes make 107374182400 bytes, which is
            // the 100.000 GB the SNMP test expects. Row 1 has a different type value from the
            // other three and yields no row.
            Files.write(dir.resolve("hr.txt"), Arrays.asList(
                    ".1.3.6.1.2.1.25.2.3.1.2.1 objectid .1.3.6.1.2.1.25.2.1.2",
                    ".1.3.6.1.2.1.25.2.3.1.2.31 objectid .1.3.6.1.2.1.25.2.1.4",
                    ".1.3.6.1.2.1.25.2.3.1.2.32 objectid .1.3.6.1.2.1.25.2.1.4",
                    ".1.3.6.1.2.1.25.2.3.1.2.33 objectid .1.3.6.1.2.1.25.2.1.4",
                    ".1.3.6.1.2.1.25.2.3.1.3.1 string Physical memory",
                    ".1.3.6.1.2.1.25.2.3.1.3.31 string /mnt/data/app_files/v1",
                    ".1.3.6.1.2.1.25.2.3.1.3.32 string C:\\ Label:System  Serial Number 5e2d",
                    ".1.3.6.1.2.1.25.2.3.1.3.33 string D:\\ Label:Backup",
                    ".1.3.6.1.2.1.25.2.3.1.4.1 integer 1024",
                    ".1.3.6.1.2.1.25.2.3.1.4.31 integer 4096",
                    ".1.3.6.1.2.1.25.2.3.1.4.32 integer 4096",
                    ".1.3.6.1.2.1.25.2.3.1.4.33 integer 512",
                    ".1.3.6.1.2.1.25.2.3.1.5.1 integer 16384",
                    ".1.3.6.1.2.1.25.2.3.1.5.31 integer 26214400",
                    ".1.3.6.1.2.1.25.2.3.1.5.32 integer 62351360",
                    ".1.3.6.1.2.1.25.2.3.1.5.33 integer 2097152"));
            // Each pass directive appends its data file's path, so one script serves both
            // subtrees.
            String pass = "/bin/sh " + STUBS + "/snmp/pass-from-file.sh ";
            Files.write(dir.resolve("snmpd.conf"), Arrays.asList("rocommunity public 127.0.0.1",
                    "pass .1.3.6.1.4.1.2620.1.16 " + pass + dir.resolve("cpvsx.txt"),
                    "pass .1.3.6.1.2.1.25.2.3.1 " + pass + dir.resolve("hr.txt")));
            // Runs in the foreground with logs discarded and only this config read (-C -c). No MIB
            // files are loaded, and the -I list with leading minus turns those init modules off,
            // so the pass handler is what answers under the storage subtree.
            snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lf", "/dev/null", "-C", "-c", dir.resolve("snmpd.conf").toString(),
                    "-M", "/dev/null", "-m", "", "-I", "-hrh_storage,hr_storage", "udp:127.0.0.1:" + snmpPort).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("snmpd.log").toFile()).start();
            // Readiness probe: snmpd is polled up to 50 times at 100 ms until the VSX subtree
            // answers. If it never does, setup carries on and the SNMP tests fail rather than
            // being skipped.
            EgSnmpGenericTest probe = new EgSnmpGenericTest(args("-host 127.0.0.1 -snmpPort " + snmpPort));
            for (int i = 0; i < 50 && !probe.runSnmpCmdForOid(".1.3.6.1.4.1.2620.1.16"); i++) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        ssh.stop();
        solarisSsh.stop();
        node.stop();
        // Waits for snmpd to exit after destroy, so it is gone before the temp folder is removed.
        if (snmpd != null) {
            snmpd.destroy();
            snmpd.waitFor();
        }
    }

    /**
     * Splits on single spaces with no quoting, so no argument value may contain a space.
     */
    static String[] args(String line) {
        return line.split(" ");
    }

    static void script(Path path, String body) throws Exception {
        Files.write(path, Arrays.asList("#!/bin/sh", body));
        path.toFile().setExecutable(true);
    }

    /**
     * Results are keyed by site name, "|+" and descriptor. A missing row fails the test and prints
     * every key that is present.
     */
    static List<Object> row(EgTest test, String descriptor) {
        EgResultSet set = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        assertNotNull(set, "no row " + descriptor + " in " + test.results);
        return set.values;
    }

    /** A stand-in bin folder with one program linked to the generic stand-in and its data. */
    static String binWith(String program, String key, String output) throws Exception {
        // Every call gets a fresh folder under work, named from the program, so successive calls
        // in one test never share data.
        Path dir = Files.createTempDirectory(work, program);
        Files.createDirectories(dir.resolve("bin"));
        // The program name is a symlink to the shared bin/standin script, and its output comes
        // from data/<program>/<key>.out next to the bin folder.
        Files.createSymbolicLink(dir.resolve("bin").resolve(program), Paths.get(STUBS, "bin/standin"));
        Files.createDirectories(dir.resolve("data").resolve(program));
        Files.writeString(dir.resolve("data").resolve(program).resolve(key + ".out"), output);
        return dir.resolve("bin").toString();
    }

    /**
     * Points EG_STANDIN_BIN at the given folder only for the length of one run, and puts back the
     * earlier value in finally even if the run throws.
     */
    static String withBin(String bin, Runnable run) {
        String old = System.getProperty("EG_STANDIN_BIN");
        System.setProperty("EG_STANDIN_BIN", bin);
        try {
            run.run();
        } finally {
            System.setProperty("EG_STANDIN_BIN", old);
        }
        return null;
    }

    /**
     * Runs the local /bin/df with one option string, splits each line on whitespace and drops the
     * header line; -P keeps every file system on a single line.
     */
    static List<String[]> localDf(String options) throws Exception {
        Process process = new ProcessBuilder("/bin/df", options).start();
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : new String(process.getInputStream().readAllBytes()).split("\n")) {
            rows.add(line.trim().split("\\s+"));
        }
        return rows.subList(1, rows.size());
    }

    @Test
    void diskCapacityScriptSumsDrivesWithDecimalCommas() {
        DiskCapacity_cf test = new DiskCapacity_cf(args("-host localhost -port 0 -rptName pc -report_partitions yes"));
        EgMainAgent.runOnce(test);
        // Drive sizes are summed into Total; three rows come back in all, counting Total.
        assertEquals(List.of("1408.4"), row(test, "Total"));
        assertEquals(List.of("931.5"), row(test, "\\\\.\\PHYSICALDRIVE1"));
        assertEquals(3, test.results.size());
    }

    @Test
    void diskCapacityOverSshSumsThisMachinesDf() throws Exception {
        DiskCapacity_cf test = new DiskCapacity_cf(args("-host 127.0.0.1 -port 22 -rptName pc -os linux" + SSH + ssh.getPort()));
        EgMainAgent.runOnce(test);
        double kb = 0;
        // Mirrors the expected sum: the size column of every df line without swap or tmpfs, in KB.
        // For example, two 10485760 KB disks make 20971520 KB.
        for (String[] fields : localDf("-kPl")) {
            String line = String.join(" ", fields);
            if (!line.contains("swap") && !line.contains("tmpfs")) {
                kb += Double.parseDouble(fields[1]);
            }
        }
        // KB divided by 1048576 gives GB, rounded to two places. The 20971520 KB example becomes
        // 20.0.
        assertEquals(List.of(com.eg.EgUtils.round(kb / 1048576, 2) + ""), row(test, "Total"));
    }

    @Test
    void logicalDiskScriptRowsAndErrorMarker() throws Exception {
        LogicalDisk_cf test = new LogicalDisk_cf(args("-host localhost -port 0 -rptName pc"));
        EgMainAgent.runOnce(test);
        assertEquals(List.of("-", "NTFS", "237.87 GB", "-", "OS", "-"), row(test, "C:"));
        assertEquals(2, test.results.size());
        // Second run, with cscript.exe returning a valid row followed by a line holding only the
        // error marker. The whole result is then refused, and the test object is reused on
        // purpose.
        withBin(binWith("cscript.exe", "logical-disk.vbs", "C:=-#NTFS#1 GB#-#OS#-\n#Error#\n"), () -> EgMainAgent.runOnce(test));
        assertTrue(test.configError);
        assertTrue(test.results.isEmpty());
    }

    @Test
    void logicalDiskOverSnmpKeepsFixedDisksWholeValuesAndLabels() {
        assumeTrue(snmpd != null, "snmpd is not installed");
        LogicalDisk_cf test = new LogicalDisk_cf(args("-host 127.0.0.1 -port 161 -rptName pc -agentless y -almode snmp -snmpVersion v2c -snmpPort " + snmpPort));
        EgMainAgent.runOnce(test);
        // Size is allocation unit times units, shown as GB with three places. For C:, 4096 ×
        // 62351360 bytes / 1073741824 = 237.852. For D:, 512 × 2097152 bytes make exactly 1.000
        // GB.
        assertEquals(List.of("-", "-", "100.000 GB", "-", "-", "-"), row(test, "/mnt/data/app_files/v1"));
        // The label after "Label:" becomes the row's fifth value and the serial number is dropped.
        // The descriptor keeps the drive letter, backslash and trailing space.
        assertEquals(List.of("-", "-", "237.852 GB", "-", "System", "-"), row(test, "C:\\ "));
        assertEquals(List.of("-", "-", "1.000 GB", "-", "Backup", "-"), row(test, "D:\\ "));
        assertEquals(3, test.results.size());
    }

    @Test
    void logicalDiskOverSnmpWithoutTheSizeTableKeepsEveryDiskWithoutASize() throws Exception {
        assumeTrue(snmpd != null, "snmpd is not installed");
        Path data = work.resolve("hr.txt");
        List<String> table = Files.readAllLines(data);
        List<String> withoutSizes = new ArrayList<String>();
        for (String line : table) {
            // Drops every line of the unit-count column; snmpd's pass script reads the file again
            // on each request, so no restart is needed.
            if (!line.startsWith(".1.3.6.1.2.1.25.2.3.1.5.")) {
                withoutSizes.add(line);
            }
        }
        Files.write(data, withoutSizes);
        try {
            LogicalDisk_cf test = new LogicalDisk_cf(args("-host 127.0.0.1 -port 161 -rptName pc -agentless y -almode snmp -snmpVersion v2c -snmpPort " + snmpPort));
            EgMainAgent.runOnce(test);
            assertEquals(List.of("-", "-", "-", "-", "System", "-"), row(test, "C:\\ "));
            assertEquals(3, test.results.size());
        } finally {
            // Restores the full table in finally so that other SNMP tests, which share the file,
            // see all four columns.
            Files.write(data, table);
        }
    }

    @Test
    void logicalDiskOverSshReadsThisMachinesDfAndFailsOnAWrongPassword() throws Exception {
        LogicalDisk_cf test = new LogicalDisk_cf(args("-host 127.0.0.1 -port 22 -rptName pc -os linux" + SSH + ssh.getPort()));
        EgMainAgent.runOnce(test);
        // With -T the columns are device, type, 1024-blocks, used, available, capacity and mount
        // point, so field 6 is the mount and field 2 the size.
        for (String[] fields : localDf("-kPTl")) {
            if (fields[6].equals("/")) {
                // For example, 10485760 KB / 1048576 = 10.0 GB. The loop asserts nothing when no
                // line is mounted at "/".
                String size = EgConfigUtil.round(Double.parseDouble(fields[2]) / 1048576.0, 2) + " GB";
                assertEquals(List.of("-", fields[1], size, "-", fields[0], "-"), row(test, "/"));
            }
        }
        // Same server with a wrong password: the run sets configError and reports no rows at all.
        LogicalDisk_cf wrong = new LogicalDisk_cf(args("-host 127.0.0.1 -port 22 -rptName pc -os linux" + SSH.replace("standin", "wrong") + ssh.getPort()));
        EgMainAgent.runOnce(wrong);
        assertTrue(wrong.configError);
        assertTrue(wrong.results.isEmpty());
    }

    @Test
    void logicalDiskOnSolarisJoinsDfWithDfN() throws Exception {
        // KB sizes: 10485760 / 1048576 = 10.0 GB for / and 20971520 / 1048576 = 20.0 GB for
        // /export/home; the swap line mounted on /tmp yields no row.
        Files.write(work.resolve("solaris/df-kl.txt"), Arrays.asList(
                "Filesystem            kbytes    used   avail capacity  Mounted on",
                "/dev/dsk/c0t0d0s0    10485760 4032080 5947318    41%    /",
                "swap                 2097152      16 2097136     1%    /tmp",
                "/dev/dsk/c0t0d0s7    20971520 1048576 19111824     6%    /export/home"));
        // Types are joined by mount point. /proc appears only here, so it yields no row, and 2
        // rows result.
        Files.write(work.resolve("solaris/df-n.txt"), Arrays.asList("/                  : ufs", "/export/home       : zfs", "/proc              : proc"));
        LogicalDisk_cf test = new LogicalDisk_cf(args("-host 127.0.0.1 -port 22 -rptName sun -os solaris" + SSH + solarisSsh.getPort()));
        EgMainAgent.runOnce(test);
        assertEquals(List.of("-", "ufs", "10.0 GB", "-", "/dev/dsk/c0t0d0s0", "-"), row(test, "/"));
        assertEquals(List.of("-", "zfs", "20.0 GB", "-", "/dev/dsk/c0t0d0s7", "-"), row(test, "/export/home"));
        assertEquals(2, test.results.size());
    }

    @Test
    void logicalDiskOnHpuxSkipsBlankFstabLines() {
        LogicalDiskGeneric hpux = new LogicalDiskGeneric("ssh", "127.0.0.1", 22, "eg", "standin") {
            @Override
            public ArrayList execCommand(String command) {
                // The bdf command gets "device#KB#mount" lines and any other command gets
                // "mount#type" lines, one of them empty, which the parser has to skip.
                return new ArrayList(command.contains("bdf") ? List.of("/dev/vg00/lvol3#1048576#/", "/dev/vg00/lvol5#2097152#/home")
                        : List.of("/#vxfs", "", "/home#vxfs"));
            }
        };
        Hashtable got = hpux.getActualResultsOnHPUnix();
        // 2097152 KB / 1048576 = 2.0 GB, and the type comes from the second list by matching
        // /home.
        assertEquals(List.of("-", "vxfs", "2.0 GB", "-", "/dev/vg00/lvol5", "-"), got.get("/home"));
        assertEquals(2, got.size());
    }

    @Test
    void diskCapacityOnHpuxAndSolarisSkipsAWrappedDeviceName() {
        DiskCapacityGeneric host = new DiskCapacityGeneric("ssh", "127.0.0.1", 22, "eg", "standin") {
            @Override
            public ArrayList execCommand(String command) {
                // cut prints a long device name alone on its line whole; its sizes follow on the next line.
                return new ArrayList(List.of("1048576", "/dev/vg00/a-very-long-logical-volume-name", "2097152"));
            }
        };
        assertEquals(List.of("3.0"), host.getActualResultsOnHPUnix());
        assertEquals(List.of("3.0"), host.getActualResultsOnSolaris());
    }

    @Test
    void diskSpaceGenericReturnsThisMachinesDf() throws Exception {
        ArrayList got = new DiskSpaceGeneric("ssh", "127.0.0.1", ssh.getPort(), "eg", "standin", false).getActualResultsOnLinux();
        List<String> mounts = new ArrayList<String>();
        for (String[] fields : localDf("-kPl")) {
            // Mirrors the parser's rule: only file systems whose used plus available KB is above
            // zero, reported as mount#MB, e.g. 1048576 + 3145728 KB → 4096.0.
            if (Long.parseLong(fields[2]) + Long.parseLong(fields[3]) > 0) {
                mounts.add(fields[5] + "#" + (Long.parseLong(fields[2]) + Long.parseLong(fields[3])) / 1024.0);
            }
        }
        List<String> gotMounts = new ArrayList<String>();
        // Only mount and total are compared, and their order must match df's own order of lines.
        for (Object line : got) {
            String[] fields = ((String) line).split("#");
            gotMounts.add(fields[0] + "#" + fields[1]);
        }
        assertEquals(mounts, gotMounts);
    }

    @Test
    void diskSpaceParsesEachUnixDfFormat() {
        DiskSpaceGeneric parser = new DiskSpaceGeneric("ssh", "127.0.0.1", 22, "eg", "standin", false);
        // Each entry is mount#total#used#free#percent in MB. 4194304 KB → 4096.0, 1048576 →
        // 1024.0, 3145728 → 3072.0, at 25%. The /cdrom/sol_10 line yields no entry.
        assertEquals(List.of("/#4096.0#1024.0#3072.0#25.0", "/export/home#1000.0#500.0#500.0#50.0"), parser.getActualResultsOnSolaris(new ArrayList(List.of(
                "Filesystem            kbytes    used   avail capacity  Mounted on",
                "/dev/dsk/c0t0d0s0    4194304 1048576 3145728    25%    /",
                "/dev/dsk/c0t0d0s7    1024000  512000  512000    50%    /export/home",
                "/vol/dev/dsk/c0t6d0/sol_10 3020000 3020000 0 100% /cdrom/sol_10"))));
        // A mount point with a space stays whole, and a device name wrapped onto its own line is
        // joined with the sizes on the next line to give /var.
        assertEquals(List.of("/mnt/My Files#1000.0#500.0#500.0#50.0", "/var#4096.0#1024.0#3072.0#25.0"), parser.getActualResultsOnLinux(new ArrayList(List.of(
                "Filesystem     1024-blocks    Used Available Capacity Mounted on",
                "/dev/sdb1        1024000  512000    512000      50% /mnt/My Files",
                "/dev/mapper/a-very-long-volume-name",
                "                 4194304 1048576   3145728      25% /var"))));
        // Used here is total minus free: 2048 KB → 2.0 MB total, 512 → 0.5 free, 1.5 used, 75%.
        // The /proc line of dashes yields no entry.
        assertEquals(List.of("/#2.0#1.5#0.5#75.0"), parser.getAcutalResultsOnAix(new ArrayList(List.of(
                "Filesystem    1024-blocks      Free %Used    Iused %Iused Mounted on",
                "/dev/hd4          2048       512   75%     1000     5% /",
                "/proc                -         -    -         -     -  /proc"))));
        // The four-line block for one mount is read as total, free, used and percent: 20480 KB →
        // 20.0, 5120 → 5.0 used, 15360 → 15.0 free, 25%.
        assertEquals(List.of("/home#20.0#5.0#15.0#25.0"), parser.getActualResultsOnHPUnix(new ArrayList(List.of(
                "/home                  (/dev/vg00/lvol5       ) :    20480 total allocated Kb",
                "                                                     15360 free allocated Kb",
                "                                                      5120 used allocated Kb",
                "                                                        25 % allocation used"))));
    }

    @Test
    void cpVsxReportsChangesOfTheLastVirtualSystem() throws Exception {
        assumeTrue(snmpd != null, "snmpd is not installed");
        CpVsxTrafficTest test = new CpVsxTrafficTest(args("-host 127.0.0.1 -port 161 -rptName fw -agentless y -almode snmp -snmpVersion v1 -snmpCommunity public -snmpPort " + snmpPort));
        EgMainAgent.runOnce(test);
        // -5.0 is what the test reports for a value it cannot give; boxing it once lets List.of
        // compare Doubles.
        Double s = -5.0;
        // On the first run there is no earlier sample, so every change-based value is -5.0 and
        // only the first three are given.
        assertEquals(List.of(1.0, 4.0, 2.0, s, s, s, s, s, s, s, s, s, s), row(test, ""));
        Path data = work.resolve("cpvsx.txt");
        String text = Files.readString(data);
        // Raises counters of the .2 entries by 3145728, 1048576, 1000, 60, 900 and 40, all within
        // the same runs.
        Files.writeString(data, text.replace("9.2 counter 2147483648", "9.2 counter 2150629376").replace("10.2 counter 1048576", "10.2 counter 2097152")
                .replace("5.2 counter 1834500", "5.2 counter 1835500").replace("6.2 counter 1200", "6.2 counter 1260")
                .replace("7.2 counter 1830100", "7.2 counter 1831000").replace("8.2 counter 3200", "8.2 counter 3240"));
        EgMainAgent.runOnce(test);
        // The deltas 1000, 900, 60 and 40 show up directly. The byte deltas appear as 3.0 and 1.0
        // (3145728 and 1048576 over 1048576), their sum as 4.0, the share 3/4 as 75.0, and 900 of
        // 1000 as 90.0.
        assertEquals(List.of(1.0, 4.0, 2.0, 4.0, 3.0, 1.0, 0.0, 75.0, 1000.0, 900.0, 60.0, 40.0, 90.0), row(test, ""));
        // Puts back the original counters, so every changed counter now reads lower than on the
        // previous run.
        Files.writeString(data, text);
        EgMainAgent.runOnce(test);
        // Counters that went down give -5.0 instead of negative changes.
        assertEquals(List.of(1.0, 4.0, 2.0, s, s, s, 0.0, s, s, s, s, s, s), row(test, ""));
    }

    @Test
    void networkTrafficFromNetstatRatesAndCounterDrops() throws Exception {
        NetworkTrafficTest test = new NetworkTrafficTest(args("-host localhost -port 0 -rptName pc -egMeasPeriod 10"));
        // The byte counters stay the same in every run, so only the packet lines change between
        // runs.
        String header = "Interface Statistics\n\n                 Received   Sent\n\nBytes        3983120147  1005432116\n";
        String[] runs = {"Unicast packets  1000  500\nNon-unicast packets  100  50\n", "Unicast packets  1900  1300\nNon-unicast packets  200  150\n",
                "Unicast packets  10  5\nNon-unicast packets  1  1\n"};
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (String run : runs) {
            withBin(binWith("netstat", "-e", header + run), () -> EgMainAgent.runOnce(test));
            rows.add(row(test, ""));
        }
        // Run 2: received packets 1100 → 2100 and sent 550 → 1450, over 10 s, give 100.0 and 90.0.
        // Run 3 counts drop below run 2 and both rates become -5.0.
        assertEquals(List.of(List.of(0.0, 0.0), List.of(100.0, 90.0), List.of(-5.0, -5.0)), rows);
    }

    /**
     * Sums the receive packet column (field 1) and transmit packet column (field 9) after the
     * colon, over every interface line of /proc/net/dev.
     */
    static double[] procTotals() throws Exception {
        double[] totals = new double[2];
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
            if (line.indexOf(':') > 0) {
                String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                totals[0] += Double.parseDouble(fields[1]);
                totals[1] += Double.parseDouble(fields[9]);
            }
        }
        return totals;
    }

    @Test
    void networkTrafficPerfmonRatesComeFromThisRunsCountersOnly() throws Exception {
        NetworkTrafficTest test = new NetworkTrafficTest(args("-host localhost -port 0 -rptName pc -egMeasPeriod 10 -agentless y -almode perfmon -os win2k"));
        // Taken before the first run and after the second, so the run's counter window lies inside
        // this one; its rate can be no more than this window's increase over the 10 s period.
        double[] before = procTotals();
        EgMainAgent.runOnce(test);
        assertEquals(List.of(0.0, 0.0), row(test, ""));
        EgMainAgent.runOnce(test);
        double[] after = procTotals();
        List<Object> rates = row(test, "");
        assertTrue((Double) rates.get(0) >= 0 && (Double) rates.get(0) <= (after[0] - before[0]) / 10, rates.toString());
        assertTrue((Double) rates.get(1) >= 0 && (Double) rates.get(1) <= (after[1] - before[1]) / 10, rates.toString());
    }

    @Test
    void networkTrafficOverSshReportsThisMachinesInterfaces() throws Exception {
        NetworkTrafficTest test = new NetworkTrafficTest(args("-host 127.0.0.1 -port 22 -rptName pc -egMeasPeriod 10 -os linux" + SSH + ssh.getPort()));
        EgMainAgent.runOnce(test);
        // Every interface of this machine gets a row, and on the first run the rates are 0.0.
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
            if (line.indexOf(':') > 0) {
                assertEquals(List.of(0.0, 0.0), row(test, line.substring(0, line.indexOf(':')).trim()));
            }
        }
        EgMainAgent.runOnce(test);
        assertTrue((Double) row(test, "lo").get(0) >= 0);
    }

    @Test
    void networkTrafficOnSolarisRatesPerInterfaceFromNetstatI() throws Exception {
        NetworkTrafficTest test = new NetworkTrafficTest(args("-host 127.0.0.1 -port 22 -rptName sun -egMeasPeriod 10 -os solaris" + SSH + solarisSsh.getPort()));
        String header = "Name  Mtu  Net/Dest      Address        Ipkts  Ierrs Opkts  Oerrs Collis Queue";
        // Per run: lo0 in and out, then net0 in and out. Each column gets its own delta.
        int[][] counters = {{1200, 1200, 50000, 30000}, {1300, 1300, 52000, 30500}, {1400, 1400, 100, 30600}};
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (int[] c : counters) {
            Files.write(work.resolve("solaris/netstat-i.txt"), Arrays.asList(header,
                    "lo0   8232 loopback      localhost      " + c[0] + " 0 " + c[1] + " 0 0 0",
                    "net0  1500 host1         host1          " + c[2] + " 0 " + c[3] + " 0 0 0"));
            EgMainAgent.runOnce(test);
            rows.add(row(test, "lo0"));
            rows.add(row(test, "net0"));
        }
        // Over 10 s, run 2 gives lo0 100/10 = 10, net0 2000/10 = 200 in and 500/10 = 50 out. In
        // run 3 net0's input falls from 52000 to 100, giving -5.0, while its output rises by 100,
        // giving 10.0.
        assertEquals(List.of(List.of(0.0, 0.0), List.of(0.0, 0.0), List.of(10.0, 10.0), List.of(200.0, 50.0), List.of(10.0, 10.0), List.of(-5.0, 10.0)), rows);
    }

    /**
     * Detailed-diagnosis lines are printed to standard output, so one run is captured here and
     * System.out is put back in finally.
     */
    static String ddLines(EgTest test) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            EgMainAgent.runOnce(test);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static String nodeArgs() {
        return "-host 127.0.0.1 -port " + node.getPort() + " -rptName app";
    }

    @Test
    void nodeCpuDetailedDiagnosis() {
        // The Node tests read the recorded HTTP responses of the node data folder through
        // HttpStandIn.
        NodeCPUTest test = new NodeCPUTest(args(nodeArgs()));
        String out = ddLines(test);
        assertEquals(List.of(2.0), row(test, "Workers"));
        assertTrue(out.contains("    worker-1;12.5;3.25;1520.0;395.0;-5.0"), out);
        assertTrue(out.contains("    -5.0;-5.0;-5.0;-5.0;-5.0;/var/tmp/node-agent/cpu-worker-1-20260101T101500.cpuprofile"), out);
        // After the run the worker's CPU usage is null.
        assertNull(((com.eg.apm.NodeInfra) test.getWorkers().get("worker-1")).getCpuUsage());
    }

    @Test
    void nodeEventLoopDetailedDiagnosis() {
        String out = ddLines(new NodeELTest(args(nodeArgs())));
        assertTrue(out.contains("    worker-2;12.0;0.2;301.4;295.0;0.8"), out);
        assertTrue(out.contains("    -5.0;-5.0;-5.0;-5.0;-5.0;-5.0;-5.0;2026-01-01 10:14:52;212.5;at JSON.parse"), out);
    }

    @Test
    void nodeGcDetailedDiagnosis() {
        String out = ddLines(new NodeGCtest(args(nodeArgs())));
        assertTrue(out.contains("    worker-1;1.0;42.0;3.0;35.5;4.2;61.8;101.5;46.0;18.75;"), out);
    }

    @Test
    void nodeMemoryDetailedDiagnosis() {
        String out = ddLines(new NodeMemoryTest(args(nodeArgs())));
        assertTrue(out.contains("    worker-1;4096.0;2048.0;512.0;1536.0;25.0;64.0;-5.0"), out);
        assertTrue(out.contains("    -5.0;-5.0;-5.0;-5.0;-5.0;-5.0;-5.0;/var/tmp/node-agent/heap-worker-2-20260101T101500.heapsnapshot"), out);
    }
}
