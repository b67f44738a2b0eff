/*
 * Stand-in for the Broker client library's BrokerUnknownClientIdException (COM.activesw.api.client), which no public
 * registry serves: raised when no client has the given id.
 */
package COM.activesw.api.client;

public class BrokerUnknownClientIdException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 320;

    public BrokerUnknownClientIdException(String msg) {
        super(CODE, 0, msg);
    }
}
