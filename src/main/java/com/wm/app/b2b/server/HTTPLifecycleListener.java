package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;

/**
 * Watches a service invoked over HTTP: when the invocation is cancelled, killed or times out,
 * the client gets 503 and the connection is closed, so the request thread stops waiting on it.
 */
public class HTTPLifecycleListener implements LifecycleListener {

    protected final ProtocolState state;

    public HTTPLifecycleListener(ProtocolState state) {
        this.state = state;
    }

    public void update(LifecycleEvent e) {
        if (e == null) {
            return;
        }
        JournalLogger.logInfo(9999, 70, "Request " + state.getHttpRequestUrl() + " ended: " + e);
        state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAVAILABLE, e.getLocalizedMessage());
        Socket s = state.getSocket();
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
                // the connection is gone either way
            }
        }
    }
}
