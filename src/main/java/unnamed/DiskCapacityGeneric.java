/*
 * Sums the total local disk capacity of a remote Unix host in gigabytes. Each OS method builds a
 * shell pipeline and runs it through the inherited execCommand, which returns one list element per
 * output line. The cmdToExec field is shared and reassigned on each call. Each line is parsed as a
 * number and summed, then divided by a unit constant and rounded. The result is a one-element list
 * holding the value as a string.
 */
package unnamed;

import com.eg.EgUtils;

import java.util.ArrayList;

/**
 * Generic class that reads the total disk capacity (in GB) of a remote host
 * for the following OSes:
 * Linux
 * SunOS=Solaris
 * HP-UX
 * AIX
 */
public class DiskCapacityGeneric extends TestGeneric {
    /**
     * Divisor from 1K blocks to GB: 1048576 KB gives 1.0.
     */
    public static double kbtogb = 1024 * 1024;
    /**
     * Divisor from MB to GB, used only by the AIX path, whose df reports megabytes: 2048 MB gives
     * 2.0.
     */
    public static double mbtogb = 1024;
    /**
     * Passed as the last argument of the superclass constructor by every instance.
     */
    public static int timoutFactor = 5;

    /**
     * Constructor
     *
     * @param connectionType connection type, e.g. ssh or rexec
     */
    public DiskCapacityGeneric(String connectionType, String hostName, int port, String userName, String password) {
        super(connectionType, hostName, port, userName, password, timoutFactor);
    }


    /**
     * df -kPl lists local file systems with sizes in 1K blocks, one per line. The egrep drops the
     * header and swap and tmpfs lines. Squeezing spaces into ':' makes field 2 the size column, so
     * execCommand yields one size per line.
     */
    public ArrayList getActualResultsOnLinux() {
        ArrayList alRcvd = null;
        ArrayList alResults = new ArrayList();

        try {
            cmdToExec = new String("/bin/df -kPl | egrep -v 'Filesystem|swap|tmpfs' | tr -s ' ' ':' | cut -d ':' -f2");

            alRcvd = execCommand(cmdToExec);
            // A null return means the command produced nothing. An empty list means an exception
            // escaped before the result was added.
            if (alRcvd == null || alRcvd.size() == 0) return null;

            double totalSize = 0;

            for (int i = 0, size = alRcvd.size(); i < size; i++) {
                String strTempSize = (String) alRcvd.get(i);

                try {
                    // A null line throws NullPointerException here, which this catch does not
                    // take. It ends the whole method with an empty list.
                    totalSize += Double.parseDouble(strTempSize.trim());
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }

            totalSize /= kbtogb;
            double gb = EgUtils.round(totalSize,2);
            alResults.add(gb+"");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alResults;
    }

    public ArrayList getActualResultsOnSolaris() {
        ArrayList alRcvd = null;
        ArrayList alResults = new ArrayList();

        try {
            // Solaris df has no -P. Squeezing each run of spaces to a single space lets cut take
            // field 2, the size, with a space delimiter.
            cmdToExec = new String("/usr/bin/df -kl | egrep -v 'Filesystem|swap|tmpfs' | tr -s ' ' ' ' | cut -d ' '  -f2");

            alRcvd = execCommand(cmdToExec);
            if (alRcvd == null || alRcvd.size() == 0) return null;

            double totalSize = 0;

            for (int i = 0, size = alRcvd.size(); i < size; i++) {
                String strTempSize = (String) alRcvd.get(i);

                // As in the Linux variant, a line that does not parse is skipped and the sum
                // continues with the rest.
                try {
                    totalSize += Double.parseDouble(strTempSize.trim());
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }

            totalSize /= kbtogb;
            double gb = EgUtils.round(totalSize,2);
            alResults.add(gb+"");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alResults;
    }

    /**
     * Unlike the other variants, a null, blank or unparsable line adds 0 here instead of printing
     * a stack trace.
     */
    public ArrayList getActualResultsOnAix() {
        ArrayList alRcvd = null;
        ArrayList alResults = new ArrayList();

        try {
            // sizes are reported in MB; lines without a size ('-') are dropped
            cmdToExec = new String("df -m | grep -v 'Filesystem' | tr -s ' ' ':' | cut -d ':' -f2 | grep -v '-'");

            alRcvd = execCommand(cmdToExec);
            if (alRcvd == null || alRcvd.size() == 0) return null;

            double totalSize = 0;

            for (int i = 0, size = alRcvd.size(); i < size; i++) {
                String strTempSize = (String) alRcvd.get(i);
                double tmpSize = 0.0d;

                if (strTempSize != null && strTempSize.trim().length() > 0) {
                    try {
                        tmpSize = Double.parseDouble(strTempSize.trim());
                    }catch(Exception ne) {
                        tmpSize = 0.0d;
                    }
                }
                totalSize += tmpSize;
            }

            // Sizes are in MB here, so 3072 summed MB gives 3.0 GB.
            totalSize /= mbtogb;
            double gb = EgUtils.round(totalSize,2);
            alResults.add(gb+"");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alResults;
    }

    /**
     * bdf reports sizes in KB, so the sum is divided by kbtogb like the df -k paths.
     */
    public ArrayList getActualResultsOnHPUnix() {
        ArrayList alRcvd = null;
        ArrayList alResults = new ArrayList();

        try {
            // Field 2 of each bdf line is expected to be numeric; any other line is skipped and
            // the sum continues with the rest.
            cmdToExec = new String("/usr/bin/bdf | grep -v 'Filesystem' | tr -s ' ' ':' | cut -d ':' -f2");

            alRcvd = execCommand(cmdToExec);
            if (alRcvd == null || alRcvd.size() == 0) return null;

            double totalSize = 0;

            for (int i = 0, size = alRcvd.size(); i < size; i++) {
                String strTempSize = (String) alRcvd.get(i);
                try {
                    totalSize += Double.parseDouble(strTempSize.trim());
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }


            totalSize /= kbtogb;
            double gb = EgUtils.round(totalSize,2);
            alResults.add(gb+"");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alResults;
    }

    /**
     * The caller in this document treats the null as a configuration error.
     */
    public ArrayList getActualResultsOnTru64() {
        // Not implemented for Tru64
        return null;
    }

    /**
     * Manual entry point that runs the Solaris path against a fixed host and prints the returned
     * list.
     */
    public static void main(String args[]) {
        DiskCapacityGeneric dcg = new DiskCapacityGeneric("ssh", "192.168.10.251", 22, "root", "PASSWORD");
        ArrayList al = dcg.getActualResultsOnSolaris();
        System.out.println("al ==>" + al);
    }
}
