/*
 * Stand-in for the Broker client library's BrokerFilterParseException (COM.activesw.api.client), which no public
 * registry serves: raised when a filter could not be parsed.
 */
package COM.activesw.api.client;

public class BrokerFilterParseException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 230;

    public BrokerFilterParseException(String msg) {
        super(CODE, 0, msg);
    }
}
