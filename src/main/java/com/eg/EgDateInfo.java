package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the agent writes them in its logs.
 */
public class EgDateInfo {
    /**
     * The current date and time, "dd/MM/yyyy HH:mm:ss".
     */
    public String egetDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}
