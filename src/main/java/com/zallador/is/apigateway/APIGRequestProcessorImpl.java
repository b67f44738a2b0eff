/*
 * Forwards each API gateway request to an internal server port and streams the internal server's
 * reply back to the client, with request and response mediation as pass-throughs. On any failure
 * it logs the error, sets an error status on the original request's protocol state and returns
 * that original state.
 */
package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGRequestDispatch;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpOutputStream;

import java.io.InputStream;

/**
 * <h1>com.zallador.is.apigateway.APIGRequestProcessorImpl</h1>
 */
public final class APIGRequestProcessorImpl implements APIGRequestProcessor {
    private final APIGRequestDispatch dispatch;
    private final int internalPortNumber;

    public APIGRequestProcessorImpl(APIGRequestDispatch dispatch, int internalPortNumber) {
        this.dispatch = dispatch;
        this.internalPortNumber = internalPortNumber;
    }

    @Override
    public APIGState processRequest(APIGState beforeRequestMediation) {
        try {
            // Request mediation does nothing yet, so the incoming state is forwarded unchanged.
            APIGState afterRequestMediation = beforeRequestMediation;

            // Dispatch the request to the Internal server.
            APIGState beforeResponseMediation = dispatch.forwardToInternalServer(afterRequestMediation, internalPortNumber);

            // Response mediation likewise passes the returned state through as is.
            APIGState afterResponseMediation = beforeResponseMediation;

            // Write response back to the client.
            ProtocolState protocolState = afterResponseMediation.getProtocolState();
            // Headers are copied onto the protocol state before any body bytes are written to the
            // client stream.
            protocolState.setResponseHeader(afterResponseMediation.getRespHeader());

            HttpOutputStream clientOutputStream = protocolState.getOutStream();
            HTTPResponse response = new HTTPResponse(clientOutputStream);
            InputStream inputStream = afterResponseMediation.getResponse();
            // The body length passed along is whatever available() reports for the response stream
            // at this moment.
            response.setOutputByStream(inputStream, inputStream.available());
            return afterResponseMediation;
        }  catch (HttpFormatException e) {
            System.out.println(Server.getErrorText(e));
            Server.logError(e);
            ProtocolState protocolState = beforeRequestMediation.getProtocolState();
            protocolState.setResponse(e.getCode(), e.getLocalizedMessage());
            return beforeRequestMediation;
        } catch (Exception e) {
            System.out.println(Server.getErrorText(e));
            Server.logError(e);
            ProtocolState protocolState = beforeRequestMediation.getProtocolState();
            protocolState.setResponse(500, e.getLocalizedMessage());
            return beforeRequestMediation;
        }
    }

    /**
     * Every request is treated as a mediator request.
     */
    @Override
    public boolean isMediatorRequest(String reqURL) {
        return true;
    }
}
