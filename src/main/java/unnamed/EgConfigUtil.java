package unnamed;

/**
 * Helpers of the configuration tests.
 */
public class EgConfigUtil {
    /**
     * The value rounded half up to the given number of decimal places.
     */
    public static double round(double value, int places) {
        return com.eg.EgUtils.round(value, places);
    }
}
