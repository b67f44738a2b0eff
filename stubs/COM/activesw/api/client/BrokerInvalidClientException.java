/*
 * Stand-in for the Broker client library's BrokerInvalidClientException (COM.activesw.api.client), which no public
 * registry serves: raised when the client is not valid.
 */
package COM.activesw.api.client;

public class BrokerInvalidClientException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 108;

    public BrokerInvalidClientException(String msg) {
        super(CODE, 0, msg);
    }
}
