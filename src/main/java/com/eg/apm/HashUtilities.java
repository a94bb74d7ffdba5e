package com.eg.apm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Short fixed-length keys for long texts (queries, messages, stack traces).
 */
public class HashUtilities {
    /** The SHA-256 digest of the text in hexadecimal; "" for null. */
    public static String getHashOutput(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
