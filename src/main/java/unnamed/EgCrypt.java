package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * The agent's encoding of the passwords it passes to its helper programs on a command line.
 */
public class EgCrypt {
    /**
     * The older form: the UTF-8 bytes as hexadecimal digits, so that the text carries no spaces or
     * quotes; "" for null.
     */
    public static String oldencrypt(String text) {
        StringBuilder hex = new StringBuilder();
        if (text != null) {
            for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }
}
