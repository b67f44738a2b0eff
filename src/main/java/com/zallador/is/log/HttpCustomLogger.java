/*
 * Writes a space-separated line per request: output size, milliseconds elapsed since startTime,
 * host address, invoking user and request URL. A request started 250 ms before logging shows 250.
 */
package com.zallador.is.log;

import com.wm.app.b2b.server.HTTPState;

public class HttpCustomLogger extends HttpLogger {
    @Override
    public void log(HTTPState httpState, long startTime) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        StringBuilder sb = new StringBuilder();
        sb.append(httpState.getResponse().getOutputSize()).append(' ')
                .append(elapsedTime).append(' ')
                .append(httpState.getHostAddr()).append(' ')
                .append(httpState.getInvokeState().getUser()).append(' ')
                .append(httpState.getHttpRequestUrl());
        write(sb.toString());
    }
}
