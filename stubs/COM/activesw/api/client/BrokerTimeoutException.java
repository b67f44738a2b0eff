/*
 * Stand-in for the Broker client library's BrokerTimeoutException (COM.activesw.api.client), which no public
 * registry serves: raised when the request timed out.
 */
package COM.activesw.api.client;

public class BrokerTimeoutException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 110;

    public BrokerTimeoutException(String msg) {
        super(CODE, 0, msg);
    }
}
