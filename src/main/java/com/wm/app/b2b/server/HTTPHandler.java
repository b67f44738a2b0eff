package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * Answers the HTTP requests of one URL directive (invoke, rest, ws, ...); HTTPDispatch picks
 * the handler by the first segment of the request's path.
 */
public interface HTTPHandler {

    /** Handles the request; false when it was not handled. */
    boolean process(ProtocolState state) throws IOException, AccessException;
}
