package unnamed;

/**
 * Agent-wide switches. Debug output is on when the setting EG_DEBUG is "true".
 */
public class VmConstants {
    public static boolean isDebugEnabled() {
        return Boolean.parseBoolean(EgInstallInfo.getSetting("EG_DEBUG"));
    }

    /**
     * How long, in milliseconds, an SSH connection to a monitored host may take.
     */
    public static long getJavaSshTimeOut() {
        return VmInfo.commandTimeOut * 1000L;
    }
}
