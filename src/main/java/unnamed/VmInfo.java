package unnamed;

/**
 * Agent-wide limits for the commands and API calls the tests make.
 */
public class VmInfo {
    /** How long, in seconds, one command or API call may take. */
    public static int commandTimeOut = 60;
}
