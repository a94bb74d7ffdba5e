package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * The agent's encoding of passwords handed to other programs on their command lines.
 */
public class EgCrypt {
    private static final byte[] OLD_KEY = "eGagent".getBytes(StandardCharsets.US_ASCII);

    /**
     * The older encoding, which eGRunAS.exe takes its password in: each UTF-8 byte of the text
     * mixed with a fixed key and written as two hex digits. "" stays "".
     */
    public static String oldencrypt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            out.append(String.format("%02x", (bytes[i] ^ OLD_KEY[i % OLD_KEY.length]) & 0xff));
        }
        return out.toString();
    }

    /**
     * The manager's encryption of passwords is not rebuilt here, so a password is taken as it is
     * given.
     */
    public static String decrypt(String text) {
        return text;
    }
}
