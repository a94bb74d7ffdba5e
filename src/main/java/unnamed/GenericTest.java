package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * The base of the tests that report rows of measures with addNewMeasure.
 */
public class GenericTest extends EgTest {
    protected boolean configInfoTest;

    public GenericTest(String[] args) {
        super(args);
    }

    public void setMeasureCount(int count) {
        this.measureCount = count;
    }

    /**
     * Marks a configuration test, whose rows describe the target rather than measure it.
     */
    public void setConfigInfoTestFlag(boolean flag) {
        this.configInfoTest = flag;
    }

    public void setErrorMessage(String message) {
        this.errorMsg = message;
    }

    /**
     * Reports one row without a descriptor.
     */
    public void addNewMeasure(ArrayList values) {
        addNewMeasure("", values);
    }

    /**
     * Reports one row for the descriptor; values are Doubles or Strings.
     */
    public void addNewMeasure(String descriptor, ArrayList values) {
        results.put(siteName + siteAndInfoSeparator + infoFieldSeparator + descriptor, new EgResultSet(values));
    }

    /**
     * Replaces every occurrence of find in text.
     */
    public String findAndReplaceInfoString(String text, String find, String replacement) {
        return text == null ? null : text.replace(find, replacement);
    }

    public String round(double value, int places) {
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    /** A test whose period the manager may not change. */
    public boolean fixedTestPeriod;

    /**
     * Reports one row for the descriptor, as addNewMeasure does.
     */
    public void addMeasures(String descriptor, ArrayList values) {
        addNewMeasure(descriptor, values);
    }

    /** The values of the row being built, for tests that keep it in a field. */
    public ArrayList measures = new ArrayList();
}
