// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.utils;

/**
 * Stand-in for the IAIK toolkit's utilities (iaik.utils), which no registry serves. It keeps the
 * character encoding that the toolkit is to use when it turns strings into bytes.
 */
public final class Util {

    private static volatile String encoding = "ISO8859_1";

    private Util() {
    }

    public static void setEncoding(String enc) {
        encoding = enc;
    }

    public static String getEncoding() {
        return encoding;
    }
}
