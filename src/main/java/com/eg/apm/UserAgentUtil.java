/*
 * Reads a browser's User-Agent header into a table of device kind, operating system, browser and
 * browser version, with "-" for anything it cannot recognise. Each part comes from its own ordered
 * list, and the first row that matches wins.
 */
package com.eg.apm;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the device kind, operating system and browser from a browser's User-Agent header.
 */
public class UserAgentUtil {
    /**
     * Edge and Opera come before Chrome because their headers also carry a Chrome token. Trident
     * covers Internet Explorer 11, which has no MSIE token.
     */
    private static final String[][] BROWSERS = {
            {"Edge", "Edg(?:e|A|iOS)?/([\\d.]+)"}, {"Opera", "OPR/([\\d.]+)"}, {"Firefox", "Firefox/([\\d.]+)"},
            {"Chrome", "Chrome/([\\d.]+)"}, {"Safari", "Version/([\\d.]+).*Safari/"},
            {"Internet Explorer", "MSIE ([\\d.]+)"}, {"Internet Explorer", "Trident/.*rv:([\\d.]+)"}};
    /**
     * Android is listed before Linux, and iOS before Mac OS X, because their headers also contain
     * "Linux" or "like Mac OS X".
     */
    private static final String[][] SYSTEMS = {
            {"Windows 10", "Windows NT 10"}, {"Windows 8.1", "Windows NT 6.3"}, {"Windows 8", "Windows NT 6.2"},
            {"Windows 7", "Windows NT 6.1"}, {"Android", "Android"}, {"iOS", "iPhone|iPad|iPod"},
            {"Mac OS X", "Mac OS X"}, {"Linux", "Linux"}};

    /** Keys DEVICE (Mobile, Tablet or Desktop), OS, BROWSER and Browser_version; "-" when unknown. */
    public static Hashtable getUserAgentDetails(String userAgent) {
        String agent = userAgent == null ? "" : userAgent;
        Hashtable details = new Hashtable();
        // Tablet is tested before Mobile. For example, an iPad header that also says "Mobile"
        // gives Tablet, and its OS comes out as iOS.
        details.put("DEVICE", agent.matches(".*(iPad|Tablet).*") ? "Tablet"
                : agent.matches(".*(Mobile|iPhone|Android).*") ? "Mobile" : agent.matches(".*(Windows|Macintosh|X11).*") ? "Desktop" : "-");
        details.put("OS", "-");
        for (String[] system : SYSTEMS) {
            if (Pattern.compile(system[1]).matcher(agent).find()) {
                details.put("OS", system[0]);
                break;
            }
        }
        details.put("BROWSER", "-");
        details.put("Browser_version", "-");
        for (String[] browser : BROWSERS) {
            Matcher matcher = Pattern.compile(browser[1]).matcher(agent);
            if (matcher.find()) {
                details.put("BROWSER", browser[0]);
                // Group 1 is the version digits captured by the pattern, for example
                // "120.0.6099.71" from "Chrome/120.0.6099.71".
                details.put("Browser_version", matcher.group(1));
                break;
            }
        }
        return details;
    }
}
