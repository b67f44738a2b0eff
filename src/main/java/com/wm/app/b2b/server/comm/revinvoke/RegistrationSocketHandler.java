package com.wm.app.b2b.server.comm.revinvoke;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.comm.WmMessageChecker;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

/**
 * A message handler for a registration socket.
 *
 * It waits for an authentication message to come in. If the presented user
 * is a member of Administrators, the connection is marked as authenticated
 * and, once the timeout has elapsed, handed to the connection manager;
 * otherwise the connection is closed.
 */
public class RegistrationSocketHandler implements com.wm.io.comm.IMessageHandler {

    private static final boolean log = false;

    private static final int REVINV0107 = 107;

    /**
     * One shared reply, built once by the static block, is sent to every client that
     * authenticates.
     */
    static IData _replyData = IDataFactory.create();

    private boolean _isAuthenticated = false;

    /**
     * Synchronized because the flag is set on the message thread and read on the TimeChecker
     * thread.
     */
    private synchronized boolean isAuthenticated() {
        return _isAuthenticated;
    }

    private synchronized void setAuthenticated(boolean auth) {
        _isAuthenticated = auth;
    }

    private IMessageHandler _realHandler;

    static {
        IDataCursor cr = _replyData.getCursor();
        cr.insertAfter("reply", "ok");
        cr.destroy();
    }

    /**
     * The amount of time to wait for authentication to succeed. If it doesn't,
     * close the connection.
     */
    private long _timeOut = 30000;

    private SocketConnection _conn;

    boolean _requireCerts;

    /**
     * Verifier used to authenticate the user.
     */
    wmChainVerifier _verifier;

    /**
     * The associated connection manager.
     */
    private ConnectionManager _connMgr;

    public RegistrationSocketHandler(ConnectionManager connMgr,
            SocketConnection conn, IMessageHandler realHandler,
            wmChainVerifier verifier, boolean requireCerts, long timeOut) {
        _connMgr = connMgr;
        _realHandler = realHandler;
        _conn = conn;
        _verifier = verifier;
        _requireCerts = requireCerts;
        _timeOut = timeOut;
        // The timer starts as soon as the handler is built, so the timeout counts from connection,
        // not from the first message.
        TimeChecker t = new TimeChecker();
        t.start();
    }

    /**
     * Waits for the timeout, then hands an authenticated connection to the
     * connection manager or closes an unauthenticated one.
     */
    class TimeChecker extends Thread {
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long wakeup = 0;
            long sleepTime = 0;
            // Sleeps again for the rest of the time if woken early, so the full timeout passes
            // unless interrupted.
            while (sleepTime < _timeOut) {
                try {
                    Thread.sleep(_timeOut - sleepTime);
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait at once and the auth check runs early.
                    break;
                }
                wakeup = System.currentTimeMillis();
                sleepTime = wakeup - start;
            }

            // The decision is made only once, at the end of the wait; a success after that point
            // is never used.
            if (isAuthenticated()) {
                JournalLogger.logDebugPlus(
                        2,
                        REVINV0107,
                        79);
                // hand the authenticated connection to the connection manager
                _connMgr.addConnection(_conn);
            } else {
                try {
                    _conn.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Handle received messages.
     */
    @Override
    public void handleMessage(ILink link, IMessage msg) {
        String cmd = null;
        IData out = null;
        NSName svcName = null;
        Session context = null;
        boolean isInvokeDirective = true;
        // Touches the current invoke state; the result is not kept.
        InvokeState.getCurrentState();
        WmMessage replyMsg = null;
        WmMessage requestMsg = null;
        try {
            requestMsg = (WmMessage) msg;
        } catch (ClassCastException cce) {
            return;
        }

        try {
            User u = WmMessageChecker.getPresentedUser(requestMsg.getHeader(), _verifier, _requireCerts);
            // A user outside Administrators gets no reply, and the connection is closed only when
            // the timeout expires.
            if (ACLManager.allow("Administrators", u)) {
                setAuthenticated(true);
                requestMsg.setData(_replyData);
                ((WmLink) link).send(requestMsg);
            }

        } catch (AccessException e) {

            try {
                // Falls back to sending the original message unchanged if building the error data
                // fails.
                requestMsg.setData(ServiceManager.handleError(e).getIData());
            } catch (Exception e2) {
                //drop this message
            }

            try {
                ((WmLink) link).send(requestMsg);
                // close the connection after sending the error reply
                _conn.disconnect();
            } catch (Exception e2) {
                // drop this message
            }

        } catch (Throwable e) {
            // Error info already on the invoke state is preferred; only when none exists is the
            // error logged and new data built.
            out = InvokeState.getCurrentErrorInfo();
            if (out == null) {
                Server.logError(e);
                out = ServiceManager.handleError(e, cmd).getIData();
            }

            if (requestMsg != null) {
                replyMsg = requestMsg;
                replyMsg.setData(out);
            } else {
                // Only reached if requestMsg is null; type 3 matches the IData message type.
                replyMsg = WmMessage.createMessage(UUID.generate(),
                        "wm.server:error", null, out, 3, null);
            }

            try {
                ((WmLink) link).send(replyMsg);
            } catch (Exception e2) {
                //drop this message
            }
        }
    }

}
