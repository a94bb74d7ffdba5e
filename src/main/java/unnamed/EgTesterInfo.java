package unnamed;

/**
 * Facts about the tester that runs the tests, here the agent.
 */
public class EgTesterInfo {
    /**
     * The kind of tester, such as "agent"; every kind uses the same separators.
     */
    public EgTesterInfo(String kind) {
    }

    /**
     * The separator between the fields of a detailed-diagnosis line.
     */
    public String getDDSeparator1() {
        return ";";
    }
}
