package unnamed;

import java.util.ArrayList;

/**
 * One reported row: the measure values of one descriptor.
 */
public class EgResultSet {
    public ArrayList values;

    public EgResultSet(ArrayList values) {
        this.values = values;
    }

    /** The thresholds the manager set for the row's measures; null when none. */
    public Threshold[] thresholds;
}
