/*
 * Discards every request; the factory returns it for any unrecognised log format.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.HTTPState;

public class HttpNoopLogger extends HttpLogger {
    @Override
    public void log(HTTPState httpState, long startTime) {
        // do nothing
    }
}
