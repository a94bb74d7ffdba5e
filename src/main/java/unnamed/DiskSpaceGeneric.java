/*
 * Reports per-mount-point disk space on a remote Unix host by running df, optionally through sudo,
 * over the inherited execCommand. Each OS has a no-argument method that runs the command and a
 * parsing overload that takes the output lines, so the parser can be fed lines obtained elsewhere.
 * The Tru64 method reuses the Linux parser. Every parser returns one string per kept file system,
 * "mount#totalMB#usedMB#freeMB#percentUsed". KB values are divided by 1024 to give MB. A null
 * input gives null, and an unexpected exception gives null instead of a partial list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the generic class for the following OSes
 * SunOS=Solaris
 * Linux
 * HP-UX
 * Tru64 UNIX
 * AIX
 *
 */
public class DiskSpaceGeneric extends TestGeneric{

    /**
     * When true, every no-argument method prefixes its df command with "sudo ".
     */
    private boolean isSudo=false;

    /**
     * Constructor
     * @param isSudo if true, the df command is run through sudo
     */
    public DiskSpaceGeneric(String connectionType, String hostName, int port,
				String userName, String password, boolean isSudo)
    {
        super(connectionType, hostName, port, userName, password);
	this.isSudo = isSudo;
    }

    /**
     * Variant for the superclass constructor that also takes a target user and separate passwords.
     * The sudo flag is handled the same way.
     */
    public DiskSpaceGeneric(String connectionType, String hostName, int port,
                            String rootPassword, String tgtpwd, String tgtuser, String userPwd, boolean isSudo)
    {
        super(connectionType, hostName, port, rootPassword, tgtpwd, tgtuser, userPwd);
	this.isSudo = isSudo;
    }

    public ArrayList getActualResultsOnSolaris()
    {
        cmdToExec = new String("df -k -l");
        if(isSudo) cmdToExec = new String("sudo df -k -l");
        ArrayList alRcvd = null;

        alRcvd = execCommand(cmdToExec);
        return getActualResultsOnSolaris(alRcvd);
    }

    /**
     * Accepts only six-token df -k lines: file system, size, used, available, capacity and mount
     * point. Lines of any other shape, including wrapped ones, are skipped.
     */
    public ArrayList getActualResultsOnSolaris(ArrayList alRcvd)
    {
        int i,
        size=0;
        ArrayList alResults = null;

        if(alRcvd==null)
            return null;

        size=alRcvd.size();


        alResults = new ArrayList();

        try
        {

            for(i=0; i<size; i++)
            {
                StringTokenizer stk;
                String line = (String) alRcvd.get(i);

                if(line.startsWith("Filesystem")) continue;



                stk = new StringTokenizer(line);
                if(stk.countTokens()==6)
                {
                    String strMountPoint = null;
                    long used = 0;
                    long available = 0;
                    stk.nextToken(); //Disregard file system name
                    stk.nextToken(); //Disregard total size

                    // A non-numeric used or available value stays 0 instead of skipping the line.
                    try
                    {
                        used = Long.parseLong(stk.nextToken().trim());
                    }catch(Exception e){
                    }
                    try
                    {
                        available = Long.parseLong(stk.nextToken().trim());
                    }catch(Exception e){
                    }

                    stk.nextToken(); //Disregard capacity
                    strMountPoint = stk.nextToken();

                    //Mount points containing '%' are not calculated
                    if(strMountPoint.endsWith("%") || strMountPoint.indexOf("%")>=0 || strMountPoint.indexOf("cdrom")>=0 || strMountPoint.indexOf("/dev/fd")>=0 || strMountPoint.indexOf("/mnt/floppy")>=0)
                        continue;

	            // Total is used plus available, not df's size column, so the percentage is over
	            // the space users can reach.
	            double totSize = used+available;
		    if ( totSize == 0 ) continue; //avoids division by zero

		    // Example: used 512000 and available 512000 KB give "/x#1000.0#500.0#500.0#50.0".
		    alResults.add(strMountPoint+"#"+totSize/1024+"#"+used/1024.0+"#"+available/1024.0+"#"+(used/totSize)*100);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return alResults;

    }

    public ArrayList getActualResultsOnLinux()
    {
        cmdToExec = new String("df -k -P -l");
        if(isSudo) cmdToExec = new String("sudo df -k -P -l");

        ArrayList alRcvd = null;

        alRcvd = execCommand(cmdToExec);
        return getActualResultsOnLinux(alRcvd);

    }

    /**
     * Tru64 output is parsed with the Linux parser, which also accepts five-token lines.
     */
    public ArrayList getActualResultsOnTru64()
    {
        cmdToExec = new String("df -k");
        if(isSudo) cmdToExec = new String("sudo df -k");

        ArrayList alRcvd = null;

        alRcvd = execCommand(cmdToExec);
        return getActualResultsOnLinux(alRcvd);
    }

    /**
     * Lines with five or more tokens are parsed. A five-token line is read as having no file
     * system name, as when df wraps a long name onto its own line.
     */
    public ArrayList getActualResultsOnLinux(ArrayList alRcvd)
    {
        int i,
        size=0;
        ArrayList alResults = null;

        if(alRcvd==null)
            return null;

        size=alRcvd.size();

        alResults = new ArrayList();


        try
        {
            for(i=0; i<size; i++)
            {
                StringTokenizer stk;
                String line = (String) alRcvd.get(i);

                if(line == null || line.trim().length() == 0)
                    continue;
                line = line.trim();

                if(line.startsWith("Filesystem")) continue;

                stk = new StringTokenizer(line);
                if(stk.countTokens()>=5)
                {
                    // At six or more tokens, the first token is taken as the file system name and
                    // dropped.
                    if(stk.countTokens()>=6) stk.nextToken();// Disregard file system name

                    String strMountPoint = null;
                    long used = 0;
                    long available = 0;
                    stk.nextToken(); //Disregard total size

                    try
                    {
                        used = Long.parseLong(stk.nextToken().trim());
                    }catch(Exception e){
                    }
                    try
                    {
                        available = Long.parseLong(stk.nextToken().trim());
                    }catch(Exception e){
                    }

                    stk.nextToken(); //Disregard capacity
                    strMountPoint = stk.nextToken();

                    //Mount points containing '%' are not calculated
                    if(strMountPoint.endsWith("%") || strMountPoint.indexOf("%")>=0 
                        || strMountPoint.indexOf("cdrom")>=0 
                        || strMountPoint.indexOf("/dev/fd")>=0 
			|| strMountPoint.indexOf("/mnt/floppy")>=0 )
                        continue;

                    // mount points may contain spaces
                    while(stk.hasMoreTokens())
                       strMountPoint+=" "+stk.nextToken();

	            double totSize = used+available;
		    if ( totSize == 0 ) continue; //avoids division by zero

                    // Example: used 300 and available 700 KB give totSize 1000 and percent 30.0.
                    alResults.add(strMountPoint+"#"+totSize/1024+"#"+used/1024.0+"#"+available/1024.0+"#"+(used*100.0)/totSize);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return alResults;
    }

    public ArrayList getActualResultsOnAix()
    {
        cmdToExec = new String("df -k");
        if(isSudo) cmdToExec = new String("sudo df -k");

        ArrayList alRcvd = execCommand(cmdToExec);
        return getAcutalResultsOnAix(alRcvd);
    }

    /**
     * Accepts only seven-token lines: file system, 1K blocks, free, percent used, inodes used,
     * percent inodes used and mount point. A non-numeric size or free value skips the line.
     */
    public ArrayList getAcutalResultsOnAix(ArrayList alRcvd)
    {
        int i,
        size=0;
        ArrayList alResults = null;

        if(alRcvd==null)
            return null;

        size=alRcvd.size();

        alResults = new ArrayList();

        try
        {
            for(i=0; i<size; i++)
            {
                StringTokenizer stk;
                String line = (String) alRcvd.get(i);

                if(line.startsWith("Filesystem")) continue;

                stk = new StringTokenizer(line);
                if(stk.countTokens()==7)
                {

                    String strMountPoint = null;
		    long blocks = 0;
                    long free = 0;
                    long used = 0;
                    stk.nextToken(); //Disregard file system name
                    try
                    {
                        blocks = Long.parseLong(stk.nextToken().trim());
                        free = Long.parseLong(stk.nextToken().trim());
                    }catch(Exception e){
                        continue;
                    };

                    stk.nextToken(); //Disregard percent used
                    stk.nextToken(); //Disregard inodes used
                    stk.nextToken(); //Disregard percent inodes used
                    strMountPoint = stk.nextToken();

                    //Mount points containing '%' are not calculated
                    if(strMountPoint.endsWith("%") || strMountPoint.indexOf("%")>=0 || strMountPoint.indexOf("cdrom")>=0 || strMountPoint.indexOf("/dev/fd")>=0 || strMountPoint.indexOf("/mnt/floppy")>=0)
                        continue;

                    // Used is derived from blocks minus free. For example, 2048 blocks with 512
                    // free gives 1536 used and 75.0 percent.
                    used = blocks - free;

		    double totSize = blocks;
		    if ( totSize == 0 ) continue; //avoids division by zero

		    alResults.add(strMountPoint+"#"+totSize/1024+"#"+used/1024.0+"#"+free/1024.0+"#"+(used*100.0)/totSize);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return alResults;
    }

    /**
     * The df -k -l output is handed to the multi-line HP-UX parser below, not the single-line
     * parsers.
     */
    public ArrayList getActualResultsOnHPUnix()
    {
        cmdToExec = new String("df -k -l");
        if(isSudo) cmdToExec = new String("sudo df -k -l");

        ArrayList alRcvd = execCommand(cmdToExec);
        return getActualResultsOnHPUnix(alRcvd);
    }

    public ArrayList getActualResultsOnHPUnix(ArrayList alRcvd)
    {
        if (alRcvd == null)
            return null;

        int i, size = 0;
        ArrayList alResults = new ArrayList();
        Vector firstTokens = new Vector();
        try {
            // each file system spans four lines; the first token of the first three is kept
            int j = 0;
            // j counts 0, 1 and 2 while collecting and resets at 3. A blank line among the first
            // three of a group makes nextToken throw, and the whole method then returns null.
            for (i = 0; i < alRcvd.size(); i++) {
                String line = (String) alRcvd.get(i);
                if (j > 2) {
                    j = 0;
                } else {
                    StringTokenizer stk = new StringTokenizer(line);
                    String firstToken = stk.nextToken().trim();
                    firstTokens.addElement(firstToken);
                    j++;
                }
            }

            String strMountPoint = null;
            double free = 0;
            double used = 0;
            size = firstTokens.size();

            // Every triple of tokens is one file system. A non-numeric free or used value skips
            // that triple.
            for (i = 0; i < size; i += 3) {
                strMountPoint = (String) firstTokens.elementAt(i);
                if (strMountPoint.endsWith("%") || strMountPoint.indexOf("%") >= 0 || strMountPoint.indexOf("cdrom") >= 0 || strMountPoint.indexOf("/dev/fd") >= 0)
                    continue;

                try {
                    free = Long.parseLong((String) firstTokens.elementAt(i + 1));
                    used = Long.parseLong((String) firstTokens.elementAt(i + 2));
                } catch (Exception ne) {
                    continue;
                }

                double totSize = used + free;
                if (totSize == 0) continue; //avoids division by zero

		// free and used are doubles here, so free 1024 and used 3072 give "#4.0#3.0#1.0#75.0".
		alResults.add(strMountPoint+"#"+totSize/1024+ "#" +used/1024+"#" +free/1024+"#"+(used * 100)/totSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return alResults;
    }

    public static void main(String args[])
    {
    }
}
