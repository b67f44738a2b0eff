package com.wm.app.b2b.server.wss;

import java.util.Map;

/**
 * What the transport answered to a web service client call (its headers, status code and
 * message), kept on the call's options so that the client reads it after the exchange.
 */
public class TransportInfoBean {

    private Map<?, ?> transportHeadersMap;
    private int transportStatus;
    private String transportStatusMessage;

    public void setTranportInfo(Map<?, ?> headers, int status, String statusMessage) {
        transportHeadersMap = headers;
        transportStatus = status;
        transportStatusMessage = statusMessage;
    }

    public Map<?, ?> getTransportHeadersMap() {
        return transportHeadersMap;
    }

    public int getTransportStatus() {
        return transportStatus;
    }

    public String getTransportStatusMessage() {
        return transportStatusMessage;
    }
}
