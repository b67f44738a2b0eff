package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;

/**
 * <h1>com.zallador.is.apigateway.APIGHandler</h1>
 * Container for implementations of {@link APIGInvokeDecider} and {@link APIGRequestProcessor}.
 * <p/>
 * There can be <b>zero</b> or <b>one</b> {@link APIGInvokeDecider} and <b>zero</b> or <b>one</b> {@link APIGRequestProcessor} objects
 * registered at any given time.
 * <p/>
 * <b>Usage</b>
 * <pre>
 * APIGInvokeDecider invokeDecider = APIGHandler.getInstance().getAPIGInvokeDecider();
 * APIGRequestProcessor reqProc = APIGHandler.getInstance().getRegisteredReqProcessor();
 * if(invokeDecider != null && reqProc != null) {
 *     if(invokeDecider.isAPIGInvoke(httpState)) {
 *          newInvokeState = reqProc.processRequest(newInvokeState);
 *     }
 * }
 * </pre>
 * 
 */
public class APIGHandler {
    private APIGInvokeDecider apiGInvokeDecider;
    private APIGRequestProcessor reqProc;
    private static APIGHandler instance = new APIGHandler();

    private APIGHandler(){};

    /**
     * Gets a static instance of the {@code APIGHandler}
     * @return a static instance of the {@code APIGHandler}
     */
    public static APIGHandler getInstance() {
        return instance;
    }

    /**
     * Registers an {@link APIGInvokeDecider}.
     * <p/>
     * Assumes the {@code apiGInvokeDecider} parameter has properly set all of it's fields before passing it.
     * @param apiGInvokeDecider Registers an {@link APIGInvokeDecider}.
     */
    public void registerAPIGInvokeDecider(APIGInvokeDecider apiGInvokeDecider){
        this.apiGInvokeDecider = apiGInvokeDecider;
    }

    /**
     * Registers an {@link APIGRequestProcessor}.
     * <p/>
     * Assumes the {@code reqProc} parameter has properly set all of it's fields before passing it.
     * @param reqProc Registers an {@link APIGRequestProcessor}.
     */
    public void registerReqProcessor(APIGRequestProcessor reqProc){
        this.reqProc = reqProc;
    }

    /**
     * Gets the registered {@link APIGInvokeDecider}.
     * @return Gets the registered {@link APIGInvokeDecider}, or null if not registered.
     */
    public APIGInvokeDecider getAPIGInvokeDecider() {
        return apiGInvokeDecider;
    }

    /**
     * Gets the registered {@link APIGRequestProcessor}.
     * @return The registered {@link APIGRequestProcessor}, or null if not registered.
     */
    public APIGRequestProcessor getRegisteredReqProcessor() {
        return reqProc;
    }


    /**
     * De-registers an {@link APIGRequestProcessor}.
     * <p/>
     * Removes the {@link APIGRequestProcessor} registered with this APIGHandler.
     */
    public void deRegisterReqProcessor(){
        this.reqProc = null;
    }
}
