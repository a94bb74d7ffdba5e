package com.eg;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Checks and resolves IPv4 and IPv6 addresses.
 */
public class IPV6Helper {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("\\[?[0-9a-fA-F:]*:[0-9a-fA-F:.]*(%\\w+)?\\]?");

    public static boolean validateIPV4(String text) {
        return text != null && IPV4.matcher(text.trim()).matches();
    }

    public static boolean validateIPV6(String text) {
        return text != null && text.indexOf(':') > -1 && IPV6.matcher(text.trim()).matches();
    }

    /**
     * The address the host name resolves to, the name itself when it does not resolve.
     */
    public static String getValidIPForHostName(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }
}
