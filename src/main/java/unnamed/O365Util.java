package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the Office 365 tests (Exchange Online, OneDrive, SharePoint Online, Teams, Skype for
 * Business Online) share: the tenant check, the password encoding for script arguments, the
 * data-file cursors and small parsing helpers. One instance serves the whole agent.
 */
public class O365Util {
    private static final O365Util instance = new O365Util();
    private static final byte[] KEY = "O365".getBytes(StandardCharsets.US_ASCII);

    /** True until the Internet Explorer proxy settings have been pushed once in this agent. */
    public static boolean isFrstRunIE = true;

    public static O365Util getInstance() {
        return instance;
    }

    /**
     * Encodes a password for a script argument: each UTF-8 byte mixed with a fixed key and written
     * as two hex digits, so the text has no spaces or quotes and the script can decode it.
     */
    public static String O365Encrypt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            out.append(String.format("%02x", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return out.toString();
    }

    /**
     * Signs in to the tenant with the Office 365 account and returns its initial domain (such as
     * "contoso.onmicrosoft.com"), or "" when the sign-in fails. The script runs as the domain user
     * through eGRunAS.exe when all three domain values are set (not "none").
     */
    public String getInitialDomain(String user, String pwd, String domUser, String domPwd, String domName, String proxyUser, String proxyPass, String proxyHost, String proxyPort) {
        String script = EgInstallInfo.getInstallDir() + "\\lib\\O365InitialDomain.ps1";
        if (EgMainAgent.isPSSignedScriptEnabled) {
            script = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/O365InitialDomain.ps1";
        }
        String args = user + " " + O365Encrypt(pwd) + " " + proxyUser + "#" + O365Encrypt(proxyPass) + "#" + proxyHost + ":" + proxyPort;
        String cmd = "powershell.exe \"" + script + "\" " + args;
        if (isSet(domUser) && isSet(domPwd) && isSet(domName)) {
            cmd = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domUser + " " + EgCrypt.oldencrypt(domPwd) + " " + domName + " powershell \"-file " + script + " " + args + "\"";
        }
        ArrayList result = EgUtilities.createInstance().getExecOutputLinesFromeGRunas(cmd);
        ArrayList errors = (ArrayList) result.get(1);
        if (!errors.isEmpty()) {
            System.err.println("[O365Util] getInitialDomain: " + errors);
        }
        for (Object line : (ArrayList) result.get(0)) {
            String text = line.toString().trim();
            if (text.startsWith("InitialDomain#")) {
                return text.substring("InitialDomain#".length()).trim();
            }
        }
        return "";
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0 && !value.equalsIgnoreCase("none");
    }

    /**
     * The pieces of text between occurrences of the delimiter (taken literally), trimmed, empty
     * pieces left out.
     */
    public ArrayList mytokens(String text, String delim) {
        ArrayList tokens = new ArrayList();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(delim, start);
            if (end < 0) {
                end = text.length();
            }
            String token = text.substring(start, end).trim();
            if (token.length() > 0) {
                tokens.add(token);
            }
            start = end + delim.length();
        }
        return tokens;
    }

    /**
     * How many whole measure periods ago the file was last written; 0 for a fresh or missing file.
     */
    public int HowOldIsLatestFile(String path, int periodSeconds) {
        File file = new File(path.trim());
        if (!file.isFile() || periodSeconds <= 0) {
            return 0;
        }
        long age = System.currentTimeMillis() - file.lastModified();
        return (int) Math.max(0L, age / (periodSeconds * 1000L));
    }

    /**
     * The number in the text, or -5 (the tests' "no value") when it is not one.
     */
    public double toDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return -5;
        }
    }

    /**
     * The value stored for the key in the section of an ini-style data file, or "none" when the
     * file, section or key is missing.
     */
    public String readDatefromDataIniFile(String file, String key, String section) {
        String value = new IniFile(file).getValue(section, key);
        return value.length() == 0 ? "none" : value;
    }

    /**
     * Stores the value for the key in the section of an ini-style data file, keeping its other
     * lines; the file and its folders are made when missing.
     */
    public synchronized void writeToFile(String file, String section, String key, String value) {
        File target = new File(file);
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            List<String> lines = target.isFile() ? Files.readAllLines(target.toPath()) : new ArrayList<String>();
            int start = -1;
            int end = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    if (start >= 0) {
                        end = i;
                        break;
                    }
                    if (line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section)) {
                        start = i;
                    }
                }
            }
            if (start < 0) {
                lines.add("[" + section + "]");
                lines.add(key + "=" + value);
            } else {
                int at = -1;
                for (int i = start + 1; i < end; i++) {
                    String line = lines.get(i);
                    if (line.indexOf('=') > 0 && line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key)) {
                        at = i;
                    }
                }
                if (at >= 0) {
                    lines.set(at, key + "=" + value);
                } else {
                    lines.add(end, key + "=" + value);
                }
            }
            Files.write(target.toPath(), lines);
        } catch (IOException e) {
            System.err.println("[O365Util] Could not write " + file + ": " + e);
        }
    }
}
