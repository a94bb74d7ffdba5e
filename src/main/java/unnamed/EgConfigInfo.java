package unnamed;

/**
 * The agent constants under the name the tests use unqualified; see com.eg.EgConfigInfo.
 */
public class EgConfigInfo extends com.eg.EgConfigInfo {
    public EgConfigInfo(String component) {
        super(component);
    }
}
