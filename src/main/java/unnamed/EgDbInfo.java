package unnamed;

import java.math.BigDecimal;

/**
 * How measure values are written for the manager's database.
 */
public class EgDbInfo {
    /**
     * The number as plain dot-decimal text ("12.35", never "1.2E3" or "12,35"); "" when the text
     * is not a number.
     */
    public static String formatValue(String value) {
        try {
            return new BigDecimal(value.trim()).toPlainString();
        } catch (Exception e) {
            return "";
        }
    }
}
