package unnamed;

/**
 * The map of the ESX hosts of one licence collection. VCHostLicenseDetails creates one per
 * collection and keeps it for its callers; it fills nothing in it.
 */
public class EsxHostMap {
}
