package com.wm.app.b2b.server.ldap;

import com.wm.util.Config;

/**
 * Helpers of the LDAP user manager: distinguished names made safe as JNDI names, the LDAPS URL
 * form and the switch for detailed error messages.
 */
public class LDAPUtil {

    private LDAPUtil() {
    }

    /** Whether the server's own explanation of a failed bind is logged (watt.server.ldap.extendedMessages). */
    public static boolean extendedMessages() {
        return Config.getBooleanProperty(false, "watt.server.ldap.extendedMessages");
    }

    /**
     * The DN as a JNDI name: surrounding quotes removed (watt.server.ldap.DNstripQuotes), the
     * pairs of watt.server.ldap.DNescapePairs ("from=to", comma separated) replaced, and each
     * character of watt.server.ldap.DNescapeChars (JNDI's '\' and '/') escaped with '\'.
     */
    public static String escapeDN(String dn) {
        if (dn == null) {
            return null;
        }
        String s = dn;
        if (Config.getBooleanProperty(true, "watt.server.ldap.DNstripQuotes") && s.length() >= 2
                && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        String pairs = Config.getProperty("", "watt.server.ldap.DNescapePairs");
        for (String pair : pairs.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                s = s.replace(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String chars = Config.getProperty("\\/", "watt.server.ldap.DNescapeChars");
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (chars.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** "ldaps://host[:port]/..." as "ldap://host:port/..." (636 when no port is given), for JNDI with SSL. */
    public static String fixLdapsUrl(String url) {
        if (url == null || !url.regionMatches(true, 0, "ldaps://", 0, 8)) {
            return url;
        }
        String rest = url.substring(8);
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        boolean hasPort = hostPort.startsWith("[") ? hostPort.indexOf("]:") > 0 : hostPort.indexOf(':') > 0;
        return "ldap://" + hostPort + (hasPort ? "" : ":636") + path;
    }
}
