package com.wm.app.b2b.server.mon;

/**
 * The operation is part of the monitoring interface but this server does not carry it out.
 */
public class ISMUnimplementedException extends ISMException {

    private static final long serialVersionUID = 1L;

    public ISMUnimplementedException() {
        super("Operation not implemented");
    }
}
