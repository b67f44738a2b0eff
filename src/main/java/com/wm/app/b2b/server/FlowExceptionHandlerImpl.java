/*
 * Connects flow execution to the calling thread's invoke state. handleError builds an error map
 * through ErrorManager and stores it with setFirstErrorInfo, getException returns the stored
 * formatted record, and resetException clears it. Each method assumes the thread has an invoke
 * state.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowExceptionHandler;
import com.wm.util.Values;

public class FlowExceptionHandlerImpl extends FlowExceptionHandler {

public IData getException() {
    if (FlowElement.staticTrace) System.out.println("-===> call to getException");
    InvokeState is = InvokeState.getCurrentState();
    IData v= (is.getErrorInfoFormatted());
    return v;
}

public void resetException() {
    if (FlowElement.staticTrace) System.out.println("-===> call to resetException");
    InvokeState is = InvokeState.getCurrentState();
    is.clearErrorInfo();
}

public void handleError(Exception e, Values data) {
    if (FlowElement.staticTrace) System.out.println("-===> call to handleError with: "+e);
    InvokeState is = InvokeState.getCurrentState();
    Values v = ErrorManager.handleError(e,"",((BaseService)is.getService()),data);
    is.setFirstErrorInfo(v,false);
}

}
