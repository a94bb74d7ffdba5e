package unnamed;

import com.egurkha.util.EgJNIUtil;

/**
 * Perfmon look-ups shared by the tests.
 */
public class PerfmonData {
    /** The instances of a perfmon object; null for an unknown object. */
    public static String[] discoverInstances(String object) {
        return EgJNIUtil.discoverInstances(object);
    }
}
