package unnamed;

/**
 * Agent-wide switches. Debug output is on when the setting EG_DEBUG is "true".
 */
public class VmConstants {
    public static boolean isDebugEnabled() {
        return Boolean.parseBoolean(System.getProperty("EG_DEBUG", System.getenv("EG_DEBUG")));
    }
}
