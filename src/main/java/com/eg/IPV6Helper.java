package com.eg;

/**
 * Host address helpers for targets given by name, IPv4 or IPv6 address.
 */
public class IPV6Helper {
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
