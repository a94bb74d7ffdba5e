package unnamed;

/**
 * Constants shared by the agent's collection threads.
 */
public class EgAgentCommon {
    /** The shortest sleep, in milliseconds, that a polling loop takes. */
    public static long minimumSleep = 10L;
}
