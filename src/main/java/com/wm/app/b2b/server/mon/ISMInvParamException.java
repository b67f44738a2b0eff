package com.wm.app.b2b.server.mon;

/**
 * A value passed to the monitoring interface is out of its range.
 */
public class ISMInvParamException extends ISMException {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public ISMInvParamException(Object value) {
        super("Invalid parameter value: " + value);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
