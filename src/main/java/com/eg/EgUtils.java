package com.eg;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small numeric helpers of the agent.
 */
public class EgUtils {
    /**
     * The value rounded half up to the given number of decimal places.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
