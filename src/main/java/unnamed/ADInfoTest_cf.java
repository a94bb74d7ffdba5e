/*
 * Builds a single row of general directory settings from the "GeneralInformation" section that
 * ADConfigTestBase publishes, after calling collectMetrics. Each "label: value" line fills one
 * fixed slot chosen by its label. Slots with no matching line report "-". Multi-valued
 * space-separated entries are rewritten as comma-separated lists by replace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class ADInfoTest_cf
extends ADConfigTestBase {
    public ADInfoTest_cf(String[] args) {
        super(args);
        this.setMeasureCount(this.measureCount);
        this.setConfigInfoTestFlag(false);
    }

    @Override
    public void computeMeasures(Hashtable hashtable) {
        try {
            if (this.meAgentless) {
                return;
            }
            this.collectMetrics();
            // Every slot starts as "-", so a label missing from the script output still yields a
            // value.
            String[] values = new String[this.measureCount];
            for (int i = 0; i < this.measureCount; ++i) {
                values[i] = "-";
            }
            ArrayList infoLines = (ArrayList)ADConfigTestBase.outputHash.get(this.reportingName + "GeneralInformation");
            if (infoLines == null || infoLines.size() == 0) {
                System.out.println("[" + this.entity + "] arryList is " + infoLines + " , return!");
                return;
            }
            int lineCount = infoLines.size();
            for (int i = 0; i < lineCount; ++i) {
                String line = (String)infoLines.get(i);
                if (line == null || line.trim().length() == 0 || line.indexOf(":") < 0) continue;
                // The value is everything after the first colon, trimmed; "Forest Name:
                // corp.local" gives "corp.local". Lines with an empty value leave their slot at
                // "-".
                String value = line.substring(line.indexOf(":") + 1).trim();
                if (value.length() <= 0) continue;
                if (line.indexOf("Forest Name:") > -1) {
                    values[0] = value;
                    continue;
                }
                if (line.indexOf("Domain Name:") > -1) {
                    values[1] = value;
                    continue;
                }
                if (line.indexOf("NetBios Name:") > -1) {
                    values[2] = value;
                    continue;
                }
                if (line.indexOf("Domain SID:") > -1) {
                    values[3] = value;
                    continue;
                }
                if (line.indexOf("Domain Functional Level:") > -1) {
                    values[4] = value;
                    continue;
                }
                if (line.indexOf("Forest Functional Level:") > -1) {
                    values[5] = value;
                    continue;
                }
                if (line.indexOf("Recycle Bin Status:") > -1) {
                    values[6] = value;
                    continue;
                }
                // This label has a space before its colon and must match the script output
                // exactly.
                if (line.indexOf("Schema Version :") > -1) {
                    values[7] = value;
                    continue;
                }
                if (line.indexOf("Tombstone lifetime:") > -1) {
                    values[8] = value;
                    continue;
                }
                if (line.indexOf("Domains in this forest:") > -1) {
                    // Space-separated lists become comma-separated; for example, "a.com b.com"
                    // becomes "a.com, b.com".
                    if (value.indexOf(" ") > -1) {
                        value = this.replace(value, " ", ", ");
                    }
                    values[9] = value;
                    continue;
                }
                if (line.indexOf("Global Catalog servers in the forest:") > -1) {
                    if (value.indexOf(" ") > -1) {
                        value = this.replace(value, " ", ", ");
                    }
                    values[10] = value;
                    continue;
                }
                if (line.indexOf("Additional UPN suffixes:") <= -1) continue;
                if (value.indexOf(" ") > -1) {
                    value = this.replace(value, " ", ", ");
                }
                values[11] = value;
            }
            ArrayList<String> measureList = new ArrayList<String>();
            for (int i = 0; i < this.measureCount; ++i) {
                measureList.add(values[i]);
            }
            this.addNewMeasure(measureList);
        }
        catch (Exception exception) {
            String stackTrace = EgInstallInfo.getStackTraceAsString(exception);
            this.logToErrorFile("Error", this.entity, stackTrace);
        }
    }

    /**
     * Replaces every occurrence of target, from left to right, and appends whatever text is left
     * after the last match. For example, replace("x y z", " ", ", ") gives "x, y, z".
     */
    private String replace(String text, String target, String replacement) {
        StringBuffer stringBuffer = new StringBuffer();
        while (text.indexOf(target) > -1) {
            stringBuffer.append(text.substring(0, text.indexOf(target)) + replacement);
            text = text.substring(text.indexOf(target) + target.length(), text.length());
        }
        if (text.length() > 0) {
            stringBuffer.append(text);
        }
        return stringBuffer.toString();
    }

    public static void main(String[] args) {
        ADInfoTest_cf test = new ADInfoTest_cf(args);
        Hashtable hashtable = new Hashtable();
        test.computeMeasures(hashtable);
    }
}
