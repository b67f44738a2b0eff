// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.utils;

/**
 * Stand-in for the IAIK toolkit's utilities (iaik.utils), which no registry serves. It keeps the
 * character encoding that the toolkit is to use when it turns strings into bytes.
 */
public final class Util {

    private static volatile String encoding = "ISO8859_1";

    static {
        // The toolkit's classes are first used here (before the certificate map loads), so its
        // provider is registered with them.
        iaik.security.provider.IAIK.addAsProvider();
    }

    private Util() {
    }

    public static void setEncoding(String enc) {
        encoding = enc;
    }

    public static String getEncoding() {
        return encoding;
    }
}
