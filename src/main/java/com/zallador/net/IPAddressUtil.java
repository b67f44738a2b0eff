package com.zallador.net;

/**
 * Joins and splits "host:port", with IPv6 addresses in brackets ("[::1]:5555").
 */
public class IPAddressUtil {

    private IPAddressUtil() {
    }

    public static String concatHostAndPortString(String host, String port) {
        String h = host == null ? "" : host;
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        return (port == null || port.length() == 0) ? h : h + ":" + port;
    }

    public static String concatHostAndPortString(String host, int port) {
        return concatHostAndPortString(host, Integer.toString(port));
    }

    /** {host, port}; the port is null when none is given. Brackets of IPv6 hosts are removed. */
    public static String[] splitHostAndPortString(String s) {
        if (s == null) {
            return new String[] { null, null };
        }
        String t = s.trim();
        if (t.startsWith("[")) {
            int close = t.indexOf(']');
            if (close > 0) {
                String host = t.substring(1, close);
                String rest = t.substring(close + 1);
                return new String[] { host, rest.startsWith(":") && rest.length() > 1 ? rest.substring(1) : null };
            }
        }
        int first = t.indexOf(':');
        if (first >= 0 && first == t.lastIndexOf(':')) {
            return new String[] { t.substring(0, first), first + 1 < t.length() ? t.substring(first + 1) : null };
        }
        // no colon, or a bare IPv6 address
        return new String[] { t, null };
    }
}
