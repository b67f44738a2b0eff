/*
 * Stand-in for the Broker client library's BrokerFieldNotFoundException (COM.activesw.api.client), which no public
 * registry serves: raised when an event has no field of the given name.
 */
package COM.activesw.api.client;

public class BrokerFieldNotFoundException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 206;

    public BrokerFieldNotFoundException(String msg) {
        super(CODE, 0, msg);
    }
}
