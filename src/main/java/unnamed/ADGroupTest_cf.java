/*
 * Reports one row per group line taken from the "GroupInformation" section that ADConfigTestBase
 * publishes for this reporting name. It first calls collectMetrics so the shared script runs when
 * due. If the script's error flag is set, it sets configError and adds no rows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class ADGroupTest_cf
extends ADConfigTestBase {
    public ADGroupTest_cf(String[] args) {
        super(args);
        this.setMeasureCount(this.measureCount);
        this.setConfigInfoTestFlag(true);
    }

    @Override
    public void computeMeasures(Hashtable hashtable) {
        try {
            if (this.meAgentless) {
                return;
            }
            this.collectMetrics();
            if ((Boolean)ADConfigTestBase.scriptErrorHash.get(this.reportingName)) {
                this.configError = true;
                return;
            }
            ArrayList groupLines = (ArrayList)ADConfigTestBase.outputHash.get(this.reportingName + "GroupInformation");
            if (groupLines == null || groupLines.size() == 0) {
                System.out.println("[" + this.entity + "] arryList is " + groupLines + " , return!");
                return;
            }
            int lineCount = groupLines.size();
            for (int i = 0; i < lineCount; ++i) {
                String line = (String)groupLines.get(i);
                // Only lines holding tokenStr are used. The first token is the row descriptor, and
                // the remaining tokens are its values.
                if (line == null || line.length() == 0 || line.indexOf(this.tokenStr) < 0) continue;
                ArrayList tokens = this.myTokenizer(line);
                int tokenCount = tokens.size();
                if (tokens == null || tokenCount <= 0) continue;
                String descriptor = (String)tokens.get(0);
                ArrayList<String> values = new ArrayList<String>();
                for (int j = 1; j < tokenCount; ++j) {
                    String value = (String)tokens.get(j);
                    // Tokens at an index of measureCount or above are dropped. For example, with
                    // measureCount 4, tokens 1 to 3 are kept.
                    if (j >= this.measureCount) continue;
                    values.add(value);
                }
                this.addNewMeasure(descriptor, values);
            }
        }
        catch (Exception exception) {
            String stackTrace = EgInstallInfo.getStackTraceAsString(exception);
            this.logToErrorFile("Error", this.entity, stackTrace);
        }
    }

    public static void main(String[] args) {
        ADGroupTest_cf test = new ADGroupTest_cf(args);
        Hashtable hashtable = new Hashtable();
        test.computeMeasures(hashtable);
    }
}
