package unnamed;

/**
 * The agent's password handling. The manager's encryption of passwords is not rebuilt here, so
 * a password is taken as it is given.
 */
public class EgCrypt {
    public static String decrypt(String text) {
        return text;
    }
}
