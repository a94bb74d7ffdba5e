package com.eg;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Tells IPv4 from IPv6 addresses and resolves between names and addresses.
 */
public class IPV6Helper {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%.+)?");

    public static boolean validateIPV4(String text) {
        return text != null && IPV4.matcher(text.trim()).matches();
    }

    /**
     * True for an IPv6 address in any of its written forms (with "::", a zone or an IPv4 tail).
     */
    public static boolean validateIPV6(String text) {
        if (text == null) {
            return false;
        }
        String address = text.trim();
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        if (!IPV6.matcher(address).matches()) {
            return false;
        }
        try {
            InetAddress parsed = InetAddress.getByName(address);
            return parsed instanceof Inet6Address || parsed instanceof Inet4Address;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The host name of an IPv6 address, or null when it has none.
     */
    public static String getHostnameForIPV6(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);
            String name = inet.getCanonicalHostName();
            return name == null || name.equals(inet.getHostAddress()) ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An address of the host name, IPv4 first; null when it does not resolve.
     */
    public static String getValidIPForHostName(String hostName) {
        try {
            InetAddress[] all = InetAddress.getAllByName(hostName);
            for (InetAddress a : all) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
            return all.length > 0 ? all[0].getHostAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The host as it can be used in a connection address: an IPv6 address is put in brackets,
     * a name or an IPv4 address is returned trimmed.
     */
    public static String getValidIPAddress(String host) {
        if (host == null) {
            return null;
        }
        host = host.trim();
        if (host.indexOf(':') != host.lastIndexOf(':') && !host.startsWith("[")) {
            return "[" + host + "]";
        }
        return host;
    }
}
