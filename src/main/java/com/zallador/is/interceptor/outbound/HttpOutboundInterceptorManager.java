package com.zallador.is.interceptor.outbound;

import com.zallador.is.interceptor.HttpInterceptorException;
import com.zallador.is.interceptor.HttpInterceptorOutboundIFC;
import com.zallador.is.interceptor.HttpOutboundInterceptorManagerProxy;
import com.zallador.is.interceptor.IHttpOutboundInterceptorManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * IS outbound http interceptor feature implementation. Request and response data are
 * handed to the user defined implementation class.
 */
public class HttpOutboundInterceptorManager implements IHttpOutboundInterceptorManager{
    /**
     * server config property -> boolean
     */
    public static final String WATT_SERVER_OUT_INTERCEPT_ENABLED      = "watt.server.http.interceptor.outbound.enabled";
    /**
     * IS config property -> String name of implementing class. the class must implement
     * the HttpInterceptorOutboundIFC and should be available to the IS server classloader
     */
    public static final String WATT_SERVER_OUT_INTERCEPT_IMPL         = "watt.server.http.interceptor.outbound.impl";
  

    /**
     * Static state shared by all callers, and the single manager instance below exposes it through
     * the proxy.
     */
    static boolean isEnabled = false;


    static HttpInterceptorOutboundIFC interceptorInstance = null;
    /**
     * The sole instance registered with the proxy in init, and its instance methods read the
     * static state.
     */
    static IHttpOutboundInterceptorManager interceptorManagerInstance = new HttpOutboundInterceptorManager();
    Map<String, String> reqHeaders = null;

    public synchronized static void init() {
        // Registration comes first, so the proxy holds the manager even when the feature ends up
        // disabled.
        HttpOutboundInterceptorManagerProxy.getInstance().setOutBoundInterceptorManager(interceptorManagerInstance);
        
        isEnabled = Config.getBooleanProperty(false, WATT_SERVER_OUT_INTERCEPT_ENABLED);

        String interceptorIMPLName = Config.getProperty(WATT_SERVER_OUT_INTERCEPT_IMPL);
        
        // no implementation class configured, the feature cannot be enabled
        if(interceptorIMPLName == null || interceptorIMPLName.equals("")) {
            if(isEnabled) {
                JournalLogger.logDebug(5, 167);
                isEnabled = false;
            }
            return;
        }
        
        Exception fromClassForName = null;
        try {
            // Unlike the inbound manager, the class is created only when the enabled property is
            // true. Otherwise no creation is attempted, and without an earlier instance init ends
            // with the feature off.
            if(isEnabled)
                interceptorInstance = (HttpInterceptorOutboundIFC)Class.forName(interceptorIMPLName).getConstructor().newInstance();
        } catch (
                ClassNotFoundException | 
                IllegalAccessException | 
                InstantiationException | 
                NoSuchMethodException | 
                InvocationTargetException ifc) {
            fromClassForName = ifc;
        }

        Exception fromServerClassLoader = null;
        try {
            // The second attempt uses the server classloader, and if it succeeds, its instance
            // replaces the one from Class.forName.
            if(isEnabled)
                interceptorInstance = (HttpInterceptorOutboundIFC)ServerClassLoader.getCurrent().loadClass(interceptorIMPLName).getConstructor().newInstance();
        } catch (
                ClassNotFoundException | 
                IllegalAccessException | 
                InstantiationException | 
                NoSuchMethodException | 
                InvocationTargetException ifc) {
            fromServerClassLoader = ifc;
        }
        
        // The stored exceptions are logged only when no instance exists.
        if(interceptorInstance == null) {
            isEnabled = false;
            
            // log stored exceptions as debug
            if(fromClassForName != null) {
                JournalLogger.logDebug(6, 167, fromClassForName);
                Server.logError(fromClassForName);
            }
            
            if(fromServerClassLoader != null) {
                JournalLogger.logDebug(6, 167, fromServerClassLoader);
                Server.logError(fromServerClassLoader);
            }
            return;
        }
        
        

        // always log success to Debug level 2
        JournalLogger.logDebug(2, 167);
       
    }
    /**
     * returns the enable status of the Interceptor feature
     * @return true if the feature is enabled
     */
    public  boolean isEnabled() {
   
        return isEnabled;

    }
   
    /**
     * sets enabled status of the Interceptor feature
     * @param enable new enable status
     */
    public synchronized static void setEnabled(boolean enable) {
        // Enabling is refused without an instance, so preProcess and postProcess do not call into
        // a null interceptor.
        if(interceptorInstance == null) {
            isEnabled = false;
            return;
        }
        isEnabled = enable;
    }
    
	    // call the preprocess step for an outbound request
    public void preProcess(String requestURL, String method,String httpVersion, Map<String, String> headers, byte[] data, String correlationID) throws HttpInterceptorException {
        
        // no registrated worker
        if(!isEnabled) {
            return;
        }        
        
        preProcessIFC(requestURL, method,httpVersion, headers, data, correlationID);
    }
    
    // call external interface if internal preprocessor returns successful
    static void preProcessIFC(String requestURL, String requestType, String httpVersion, Map<String,String> headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {
        // HttpInterceptorException is logged and then rethrown to the outbound caller, while other
        // runtime exceptions pass through without logging.
        try {
        	//call user defined implementation for pre-processing
            interceptorInstance.preProcess(requestURL, requestType, httpVersion, headers, streamBytes, correlationID);
        } catch(HttpInterceptorException hIE) {
            JournalLogger.logDebug(3, 167, hIE);
            Server.logError(hIE);
            throw hIE;
        } 
    }

     /**
      * Called through the proxy, and it returns without action when the feature is disabled or
      * there is no correlation ID.
      */
     public void postProcess(int responseCode, String responseMessage, Map<String,String> headers, byte[] data, String correlationID) throws IOException {

        // no registrated worker
        if(!isEnabled) {
            return;
        }

        // no correlation-id, no work to do
        if(correlationID == null) {
            // Without an ID there is no matching pre-processing step, so nothing is handed on.
            return;
        }
        
        postProcessIFC(responseCode, responseMessage, headers, data, correlationID);
    }

    // call external interface 
    static void postProcessIFC(int responseCode,String responseMessage,Map<String,String> headers, byte[] bytes, String correlationID) throws IOException {
        
        // An IOException from the implementation is logged and rethrown, so unlike inbound
        // post-processing it reaches the caller.
        try {
        	//call user defined implementation for post-processing
            interceptorInstance.postProcess(responseCode, responseMessage, headers, bytes, correlationID);
        } catch (IOException r) {
            JournalLogger.logDebug(4, 167, r);
            Server.logError(r);
            throw r;
        }
    }
}
