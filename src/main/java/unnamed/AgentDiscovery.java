package unnamed;

/**
 * The agent's discovery of the applications on its host.
 */
public class AgentDiscovery {
    /**
     * Set when a test is given a domain user, so that discovery runs with it.
     */
    public static boolean isToRunDiscovery = false;
}
