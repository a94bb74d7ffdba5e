package unnamed;

/**
 * The commands the guest tests run inside a guest, by the guest's OS. Disk activity: Windows
 * reads the formatted physical-disk counters through wmic (CSV); Linux runs sysstat's iostat
 * with extended statistics in kB, two one-second reports (the second is the current rate);
 * Solaris iostat -xn; AIX iostat -d plus sar -d for queue and service times. The detailed
 * diagnosis lists per-process disk I/O: wmic on Windows, sysstat's pidstat -d elsewhere (the
 * Linux test may use iotop instead).
 */
public class VmCommands {
    static final String WINDOWS_DISK = "wmic path Win32_PerfFormattedData_PerfDisk_PhysicalDisk get Name,PercentDiskTime,DiskReadsPerSec,DiskWritesPerSec,DiskReadBytesPerSec,DiskWriteBytesPerSec,AvgDiskQueueLength,AvgDisksecPerRead,AvgDisksecPerWrite /format:csv";
    static final String WINDOWS_DISK_DD = "wmic path Win32_PerfFormattedData_PerfProc_Process get Name,IDProcess,IOReadBytesPerSec,IOWriteBytesPerSec /format:csv";

    public static CommandInfo getVmgDiskActivityTestCmdForLocalhost(VmGuest vmg) {
        return new CommandInfo(WINDOWS_DISK, false);
    }

    public static CommandInfo getVmgDiskActivityTestDDCmdForLocalhost(VmGuest vmg) {
        return new CommandInfo(WINDOWS_DISK_DD, false);
    }

    public static CommandInfo getVmgDiskActivityTestCommand(VmGuest vmg) {
        if (vmg.isOperatingSystem(0)) {
            return new CommandInfo(WINDOWS_DISK, false);
        } else if (vmg.isOperatingSystem(2)) {
            return new CommandInfo("iostat -xn 1 2", false);
        } else if (vmg.isOperatingSystem(4)) {
            return new CommandInfo("iostat -d 1 2", false);
        }
        return new CommandInfo("iostat -dxk 1 2", false);
    }

    /**
     * Only AIX guests have a second command; null for the others.
     */
    public static CommandInfo getVmgDiskActivityTestExtraCommand(VmGuest vmg) {
        return vmg.isOperatingSystem(4) ? new CommandInfo("sar -d 1 1", false) : null;
    }

    public static CommandInfo getVmgDiskActivityTest_DDCommand(VmGuest vmg) {
        if (vmg.isOperatingSystem(0)) {
            return new CommandInfo(WINDOWS_DISK_DD, false);
        }
        return new CommandInfo("pidstat -d 1 1", false);
    }
}
