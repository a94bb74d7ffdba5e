package unnamed;

/**
 * Passwords that the tests receive as arguments. The manager's encryption of stored passwords is
 * not rebuilt here, so a password argument is taken as given.
 */
public class EgCrypt {
    public static String decrypt(String text) {
        return text;
    }
}
