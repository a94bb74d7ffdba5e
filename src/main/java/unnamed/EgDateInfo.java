package unnamed;

/**
 * The log dates under the name the tests use unqualified; see com.eg.EgDateInfo.
 */
public class EgDateInfo extends com.eg.EgDateInfo {
}
