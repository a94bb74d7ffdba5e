package com.eg;

/**
 * Reading numbers out of the text that commands and APIs return.
 */
public class EgLangInfo {
    /**
     * The number the text holds; throws NumberFormatException when it holds none.
     */
    public static double getDoubleValue(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return Double.parseDouble(text.trim());
    }
}
