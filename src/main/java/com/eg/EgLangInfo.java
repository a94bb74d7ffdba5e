package com.eg;

/**
 * Reads numbers as the agent's commands print them, whatever the locale.
 */
public class EgLangInfo {
    /**
     * The number in the text; a decimal comma is read as a point and grouping spaces are
     * ignored. Text that is not a number gives -1.
     */
    public static double getDoubleValue(String text) {
        if (text == null) {
            return -1;
        }
        String s = text.trim().replace(" ", "");
        if (s.indexOf(',') >= 0 && s.indexOf('.') < 0) {
            s = s.replace(',', '.');
        } else {
            s = s.replace(",", "");
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
