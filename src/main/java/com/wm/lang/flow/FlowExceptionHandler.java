package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Told of the errors of a flow, so the runtime can record them for the steps after.
 */
public abstract class FlowExceptionHandler {

    /** The last error recorded, as data. */
    public abstract IData getException();

    public abstract void resetException();

    public abstract void handleError(Exception e, Values data);
}
