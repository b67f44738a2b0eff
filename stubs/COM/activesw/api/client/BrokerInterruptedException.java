/*
 * Stand-in for the Broker client library's BrokerInterruptedException (COM.activesw.api.client), which no public
 * registry serves: raised when the wait for events was interrupted.
 */
package COM.activesw.api.client;

public class BrokerInterruptedException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public static final int CODE = 107;

    public BrokerInterruptedException(String msg) {
        super(CODE, 0, msg);
    }
}
