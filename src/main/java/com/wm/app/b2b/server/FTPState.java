package com.wm.app.b2b.server;

/**
 * The state of a request that arrived over FTP (a file put to a service's directory); the FTP
 * listener supplies the protocol's reading of the request.
 */
public abstract class FTPState extends ProtocolState {

    @Override
    public String getProtocol() {
        return "FTP";
    }
}
