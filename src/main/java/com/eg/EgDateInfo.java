package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's date stamps for its log lines.
 */
public class EgDateInfo {
    public String egetDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}
