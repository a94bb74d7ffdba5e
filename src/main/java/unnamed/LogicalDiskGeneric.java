/*
 * Collects one row per mounted file system from a remote Unix host by running df-style shell
 * commands through the inherited execCommand and parsing their text output. Each
 * getActualResultsOn* method builds a Hashtable keyed by mount point, whose value is a six-element
 * list: "-", file-system type, size text, "-", device name, "-". The Solaris, AIX and HP-UX
 * methods run two commands, one for sizes and one for types, and join them on the mount point
 * through a temporary table; Linux gets both from a single df call. Each command is stored in the
 * inherited cmdToExec field before it runs. An empty or failed command output returns null, while
 * an exception is printed and whatever rows were built up to that point are returned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class LogicalDiskGeneric extends TestGeneric {
    /**
     * Divisor that turns kilobyte counts into gigabytes, for example 20971520 KB / 1048576 = 20.
     * The Linux, Solaris and HP-UX methods use it, while AIX divides by 1024 because its df
     * reports megabytes. Because the field is public, static and not final, changing it affects
     * every instance.
     */
    public static double kbtogb = 1024*1024;
    /**
     * Passed to the superclass constructor as its last argument by every instance.
     */
    public static int timoutFactor = 5;


    /**
     * Hands the connection settings unchanged to TestGeneric along with timoutFactor; no remote
     * command runs until a getActualResultsOn* method is called.
     */
    public LogicalDiskGeneric(String prot, String host, int port, String user, String passwd) {


        super(prot,host, port, user, passwd, timoutFactor);



    }

    /**
     * Runs cmd and returns only the first output line, or null after printing a message when the
     * command produced nothing.
     */
    private String getFileSystem(String cmd){


        ArrayList al = execCommand(cmd);
        if (al == null || al.size() < 1) {
            System.out.println("Cannot run the executable : " + cmd);
            return null;
        }

        String output  = (String)al.get(0);


        return output;

    }


    /**
     * Parses df -kPTl output in which tr squeezes each run of spaces into a single '#' and cut
     * keeps fields 1, 2, 3 and 7: device, type, 1024-byte block count and mount point. The -P flag
     * keeps each file system on one line, and -l limits the listing to local file systems.
     */
    public Hashtable getActualResultsOnLinux() {

        Hashtable ht = new Hashtable();


        try {           
            StringTokenizer tokens = null;
            ArrayList al = null;
            String val =null;
            int i=0;
            ArrayList l=null;
            String mainFamily ="-";
            String subFamilies = "-";
            String contentCodes = "-";

            // This will be the linux command to run on remote machine
            cmdToExec = new String("/bin/df -kPTl | tr -s ' ' '#' | cut -d '#' -f 1,2,3,7");



            al = execCommand(cmdToExec);

            // Null tells the caller the command failed, which is different from an empty table
            // where every line was skipped.
            if (al == null || al.size() == 0) {

                return null;
            }
            int cnt = al.size();

            // Looping for each line in the output from the command in process above  
            for (i=1; i<cnt; i++) {//removing first line as it is header


                l = new ArrayList();
                val = (String)al.get(i);


                if (val == null || val.length() == 0) {
                    continue;
                }


                val = val.trim();




                // Splitting on '#' matches the separator that tr inserted; StringTokenizer drops
                // empty tokens, so doubled separators do not shift the fields.
                tokens = new StringTokenizer(val,"#");

                int count = tokens.countTokens();

                //to avoid the headers and check for garbage character
                if (count < 4) {
                    continue;
                }

                // Each token is stored in val as it gets parsed...one by one
                String devName = tokens.nextToken();
                String fileSystem = tokens.nextToken();
                String size = tokens.nextToken();
                try{
                    // For example, a size of 20971520 KB gives 20.0, which is passed to
                    // EgConfigUtil.round with 2 and suffixed with " GB"; a non-numeric size
                    // becomes "-".
                    double memGB = Double.parseDouble(size)/kbtogb;
                    size = EgConfigUtil.round(memGB, 2)+" GB";

                }catch(Exception ex){
                    size ="-";

                }

                String mounted = tokens.nextToken();



                // The list order is the slot layout that LogicalDisk_cf hands to addNewMeasure:
                // placeholder, type, size, placeholder, device, placeholder.
                l.add(mainFamily);
                l.add(fileSystem);
                l.add(size);
                l.add(subFamilies);
                l.add(devName);
                l.add(contentCodes);

                // Keyed by mount point, so if a mount point appears twice only its last line is
                // kept.
                ht.put(mounted, l);


            }


        } catch (Exception e) {

            e.printStackTrace();        
        }

        return ht;
    }


    /**
     * Joins two commands on the mount point. df -kl (device, kilobytes, mount, with header and
     * swap lines removed by egrep) fills dFileSystem as mount -> "device^kbytes". Each "mount :
     * type" line from df -n then looks up its entry, so only mounts present in both outputs
     * produce a row.
     */
    public Hashtable getActualResultsOnSolaris() {

        Hashtable ht = new Hashtable();

        try {           
            String mainFamily ="-";
            String subFamilies="-";
            String contentCodes= "-";
            ArrayList l =null;
            //This will be the solaris command to run on remote machine
            cmdToExec = new String("df -kl | tr -s ' ' ' ' | cut -d ' '  -f1,2,6| egrep -v 'Filesystem|swap'");

            ArrayList al = execCommand(cmdToExec);//To execute the above command


            if (al == null || al.size() == 0) {

                return null;
            }




            //This will be the solaris command to run on remote machine
            cmdToExec = new String("df -n");

            ArrayList aNew = execCommand(cmdToExec);//To execute the above command


            if (aNew == null || aNew.size() == 0) {

                return null;
            }
            // Looping for each line in the output from the command in process above  
            int cnt =  al.size();

            // will store each line in the output from the command in process above
            String val = null;
            StringTokenizer tokens = null;


            Hashtable dFileSystem = new Hashtable();

            for (int count =0; count < cnt; count++){


                //To read each line from the ArrayList into String
                val = (String)al.get(count);


                // Uses the default whitespace delimiter because cut already left the fields
                // separated by single spaces.
                tokens = new StringTokenizer(val);

                int d2 = tokens.countTokens();

                if (d2 < 3) {
                    continue;
                }

                String devName = tokens.nextToken();
                String value = tokens.nextToken();



                // The '^' packs device and size into one value for the lookup table; the second
                // loop splits at the first '^'.
                value= devName +"^"+ value;
                // The third token, the mount point, is the key that the df -n lines are matched
                // against.
                dFileSystem.put(tokens.nextToken(),value);

            }//end for


            cnt = aNew.size();
            String filePath = null;
            for (int x =0; x <  cnt; x++){

                val = (String)aNew.get(x);
                // df -n prints "mount : type", so splitting on ':' and trimming gives the key and
                // the file-system type. A line with no ':' makes nextToken throw, which leaves
                // both loops through the outer catch with the rows built so far.
                tokens = new StringTokenizer(val,":");

                filePath = tokens.nextToken().trim();
                String fileSystem = tokens.nextToken().trim();
                String t =  null;

                if(dFileSystem.containsKey(filePath )){

                    t = (String)dFileSystem.get(filePath);

                    int ind = t.indexOf("^");

                    String value = t.substring(0, ind);
                    String size = t.substring(ind+1,t.length()).trim();

                    try{

                        // zero-size file systems are not reported
                        if("0".equals(size)){
                            continue;
                        }

                        // If the size does not parse, the raw text is kept with " kbytes"
                        // appended, instead of "-" as in the other methods.
                        double memGB = Double.parseDouble(size)/kbtogb;
                        size = EgConfigUtil.round(memGB, 2)+" GB";

                    }catch(Exception ex){
                        size = size + " kbytes";               
                    }



                    l = new ArrayList();
                    // Rows whose type is tmpfs or whose device is swap are dropped here, after the
                    // size has been worked out.
                    if (fileSystem.equalsIgnoreCase("tmpfs") || value.equalsIgnoreCase("swap"))
                        continue;
                    l.add(mainFamily);
                    l.add(fileSystem);
                    l.add(size);
                    l.add(subFamilies);

                    // A device name with no '/' gets one prepended, so "rpool" becomes "/rpool".
                    if(value.indexOf("/")== -1)
                        value = "/"+value;


                    l.add(value);
                    l.add(contentCodes);
                    // The row is keyed by the mount path taken from df -n.
                    ht.put(filePath, l);//i/p entry name:entry ht
                }


            }//end for

        } catch (Exception e) {

            e.printStackTrace();        
        }

        return ht;
    }

    /**
     * Joins df -m (device, size in MB and mount point, with the header removed) with lsfs (mount
     * point and file-system type, with the header removed) through dFileSystem, keyed by mount
     * point. Each String[3] in that table holds device, size and type. Rows are produced for every
     * df entry, in Hashtable enumeration order, whether or not lsfs matched it.
     */
    public Hashtable getActualResultsOnAix() {

        Hashtable ht = new Hashtable();

        try {           
            StringTokenizer tokens = null;
            ArrayList al = null;
            String val =null;
            ArrayList l=null;
            String mainFamily ="-";
            String subFamilies = "-";
            String contentCodes = "-";






            // This will be the AIX command to run on remote machine
            cmdToExec = new String("df -m | grep -v 'Filesystem' | tr -s ' ' '#' | cut -d '#' -f1,2,7");


            String[] str = null;

            al = execCommand(cmdToExec);

            if (al == null || al.size() == 0) {

                return null;
            }



            // This will be the AIX command to run on remote machine
            cmdToExec = new String("lsfs|tr -s ' ' '#' | cut -d'#' -f3,4 | grep -v 'Mount'");

            ArrayList aNew = execCommand(cmdToExec);

            if (aNew == null || aNew.size() == 0) {

                return null;
            }



            // Looping for each line in the output from the command in process above 
            Hashtable dFileSystem = new Hashtable();

            int cnt = al.size();

            for (int count =0; count <  cnt; count++){

                //To read each line from the ArrayList into String
                val = (String)al.get(count);

                tokens = new StringTokenizer(val,"#");

                int d2 = tokens.countTokens();

                // Only lines with exactly three '#'-separated fields are kept; str[2] stays null
                // until the lsfs loop fills it in.
                if (d2 == 3) {

                    str = new String[3];
                    str[0]= tokens.nextToken();
                    str[1]= tokens.nextToken();
                    dFileSystem.put(tokens.nextToken(),str);

                }//end if

            }//end for      






            cnt = aNew.size();
            String val1=null;
            for (int x =0; x<  cnt; x++){

                val1 = (String)aNew.get(x);
                tokens = new StringTokenizer(val1,"#");

                val = tokens.nextToken();

                str = (String[])dFileSystem.get(val);

                if(str != null){
                    // The second lsfs field is the type. A df mount with no matching lsfs line
                    // keeps null here and later adds null as its type.
                    str[2]= tokens.nextToken();
                }



            }//end for


            Enumeration m = dFileSystem.keys();
            String[] d = null;


            String aKey;
            while (m.hasMoreElements())
            {

                aKey = (String)m.nextElement();
                d = (String[])dFileSystem.get(aKey);


                l = new ArrayList();
                l.add(mainFamily);
                l.add(d[2]);


                String value = d[1];


                // A size of "-" is kept as it is rather than parsed.
                if (value.equals("-")) {
                    l.add(value);
                } else {
                    try{
                        // Divides by 1024 because the size is already in megabytes: 2048 / 1024 =
                        // 2.
                        double memGB = Double.parseDouble(value)/1024;
                        value = EgConfigUtil.round(memGB, 2)+" GB";
                    }catch(Exception ex){
                        value ="-";
                    }

                    l.add(value);
                }

                l.add(subFamilies);
                l.add((String)d[0]);
                l.add(contentCodes);

                ht.put(aKey, l);//i/p entry name:entry ht


            }



        } catch (Exception ex) {

            ex.printStackTrace();        
        }

        return ht;
    }

    /**
     * Joins bdf (file system, kilobytes, mount point) with the /etc/fstab lines that do not
     * contain "min" (fields 2 and 3: mount directory and type) on the mount point. It uses the
     * same String[3] layout as the AIX method, but sizes are in kilobytes, so kbtogb applies.
     */
    public Hashtable getActualResultsOnHPUnix() {

        Hashtable ht = new Hashtable();

        try {           
            StringTokenizer tokens = null;
            ArrayList al = null;
            String val =null;
            ArrayList l=null;
            String mainFamily ="-";
            String subFamilies = "-";
            String contentCodes = "-";






            // This will be the HP-UX command to run on remote machine
            cmdToExec = new String("/usr/bin/bdf | grep -v 'Filesystem' | tr -s ' ' '#' | cut -d '#' -f1,2,6");


            String[] str = null;

            al = execCommand(cmdToExec);

            if (al == null || al.size() == 0) {

                return null;
            }



            // This will be the HP-UX command to run on remote machine
            cmdToExec = new String("cat /etc/fstab | grep -v 'min'| tr -s ' ' '#' | cut -d '#' -f2,3");

            ArrayList aNew = execCommand(cmdToExec);

            if (aNew == null || aNew.size() == 0) {

                return null;
            }



            // Looping for each line in the output from the command in process above 
            Hashtable dFileSystem = new Hashtable();

            int cnt = al.size();

            for (int count =0; count <  cnt; count++){

                //To read each line from the ArrayList into String
                val = (String)al.get(count);

                tokens = new StringTokenizer(val,"#");

                int d2 = tokens.countTokens();

                // bdf lines that do not split into exactly three fields are not added to the
                // table.
                if (d2 == 3) {

                    str = new String[3];
                    str[0]= tokens.nextToken();//file system
                    str[1]= tokens.nextToken();//total
                    dFileSystem.put(tokens.nextToken(),str);

                }//end if

            }//end for      






            cnt = aNew.size();
            String val1=null;
            for (int x =0; x<  cnt; x++){

                val1 = (String)aNew.get(x);
                tokens = new StringTokenizer(val1,"#");

                // A blank fstab line has no token and is skipped before nextToken could throw.
                if (!tokens.hasMoreTokens()) {
                    continue;
                }

                val = tokens.nextToken();

                str = (String[])dFileSystem.get(val);

                if(str != null){
                    str[2]= tokens.nextToken();
                }



            }//end for




            String value;


            Enumeration m = dFileSystem.keys();
            String[] d = null;

            String aKey;
            while ( m.hasMoreElements()){

                aKey=(String)m.nextElement();
                d = (String[])dFileSystem.get(aKey);



                l = new ArrayList();
                l.add(mainFamily);
                l.add(d[2]);


                value = d[1];



                // Unlike the AIX method there is no shortcut for "-"; any size that does not parse
                // becomes "-" through the catch.
                try{
                    double memGB = Double.parseDouble(value)/kbtogb;
                    value = EgConfigUtil.round(memGB, 2)+" GB";
                }catch(Exception ex){
                    value ="-";
                }

                l.add(value);     

                l.add(subFamilies);
                l.add((String)d[0]);
                l.add(contentCodes);

                ht.put(aKey, l);//i/p entry name:entry ht


            }//end 



        } catch (Exception ex) {

            ex.printStackTrace();        
        }

        return ht;
    }
    /**
     * Always returns null, which computeMeasures in LogicalDisk_cf treats as a configuration
     * error.
     */
    public Hashtable getActualResultsOnTru64(){


        return null;

    }


    /**
     * Manual entry point that connects over SSH with fixed settings and prints the HP-UX table.
     */
    public static void main(String s[]){
        String user = "diskuser";
        String pwd = "<password>";
        LogicalDiskGeneric h = new LogicalDiskGeneric("ssh","192.168.10.9",22,user,pwd);
        Hashtable al = h.getActualResultsOnHPUnix();

        System.out.println("al ==>"+al);

    }

}
