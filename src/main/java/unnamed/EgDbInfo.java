package unnamed;

/**
 * How values are written for the manager's database.
 */
public class EgDbInfo {
    /**
     * A number as the database takes it: trimmed, with a '.' decimal separator.
     */
    public static String formatValue(String value) {
        return value == null ? null : value.trim().replace(',', '.');
    }
}
