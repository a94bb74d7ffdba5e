package unnamed;

/**
 * Secrets given to the tests. This agent is configured with its secrets as they are (no manager
 * encrypts them), so decrypt hands a value back unchanged.
 */
public class EgCrypt {
    public static String decrypt(String value) {
        return value;
    }
}
