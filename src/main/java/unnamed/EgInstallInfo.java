package unnamed;

/**
 * The install information under the name the tests use unqualified; see com.eg.EgInstallInfo.
 */
public class EgInstallInfo extends com.eg.EgInstallInfo {
}
