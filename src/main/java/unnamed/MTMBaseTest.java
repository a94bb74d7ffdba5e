package unnamed;

/**
 * The base of the Microsoft Teams tests that read the unified audit log. It reads the Office 365,
 * domain and proxy parameters as the Exchange Online tests do and keeps the audit-log export
 * that their scripts read fresh.
 */
public class MTMBaseTest extends EXOBaseTest {
    public MTMBaseTest(String[] args) {
        super(args);
    }

    /**
     * Refreshes the export of the Teams events of the unified audit log (sign-ins and the like),
     * in the background, at most once per measure period for a reportingName.
     */
    public void getAuditLogCSV() {
        collect("MTMAuditLogCSV", "MTMAuditLogCSV.ps1");
    }
}
