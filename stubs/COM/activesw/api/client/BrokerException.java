/*
 * Stand-in for the Broker client library's base exception (COM.activesw.api.client), which no
 * public registry serves. It carries the Broker's major and minor error codes.
 */
package COM.activesw.api.client;

import java.util.Locale;

public class BrokerException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The code of a failure to reach a Broker: callers treat it as "Broker unavailable". */
    public static final int NO_BROKER = 101;

    /** The code of an argument that the library does not accept. */
    public static final int BAD_ARGUMENT = 113;

    private final int code;
    private final int minorCode;

    public BrokerException(String msg) {
        this(NO_BROKER, 0, msg);
    }

    public BrokerException(int code, int minorCode, String msg) {
        super(msg);
        this.code = code;
        this.minorCode = minorCode;
    }

    public int getCode() {
        return code;
    }

    public int getMinorCode() {
        return minorCode;
    }

    /** The message; this stand-in has its messages in one language only. */
    public String getMessage(Locale locale) {
        return getMessage();
    }

    public String toString(Locale locale) {
        return toString();
    }

    public String toString() {
        return getClass().getName() + " (" + code + "-" + minorCode + "): " + getMessage();
    }

    /** The exception that every connect of this stand-in ends in. */
    static BrokerException unreachable(String host, String broker) {
        return new BrokerException(NO_BROKER, 0, "Cannot connect to Broker \"" + broker + "\" on " + host
                + ": no Broker is available to this client library");
    }
}
