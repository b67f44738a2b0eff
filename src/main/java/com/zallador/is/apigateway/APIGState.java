package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGRequestDispatch;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

import java.io.InputStream;

/**
 * A request under mediation by API Gateway: the dispatcher and protocol state it came with, the
 * request header and body as mediated, and the response header and body of the server.
 */
public class APIGState {

    private APIGRequestDispatch dispatch;
    private ProtocolState protocolState;
    private HttpHeader reqHeader;
    private InputStream request;
    private HttpHeader respHeader;
    private InputStream response;

    public APIGRequestDispatch getAPIGReqDispatchInstance() {
        return dispatch;
    }

    public void setAPIGReqDispatchInstance(APIGRequestDispatch dispatch) {
        this.dispatch = dispatch;
    }

    public ProtocolState getProtocolState() {
        return protocolState;
    }

    public void setProtocolState(ProtocolState protocolState) {
        this.protocolState = protocolState;
    }

    public HttpHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(HttpHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    public InputStream getRequest() {
        return request;
    }

    public void setRequest(InputStream request) {
        this.request = request;
    }

    public HttpHeader getRespHeader() {
        return respHeader;
    }

    public void setRespHeader(HttpHeader respHeader) {
        this.respHeader = respHeader;
    }

    public InputStream getResponse() {
        return response;
    }

    public void setResponse(InputStream response) {
        this.response = response;
    }
}
