package com.zallador.is.interceptor;

import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.io.Streams;
import com.wm.util.text.UUID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * IS http interceptor feature implementation. Request and response data are
 * handed to the user defined implementation class.
 */
public class HttpInterceptorManager {
    /**
     * server config property -> boolean
     */
    public static final String WATT_SERVER_INTERCEPT_ENABLED      = "watt.server.http.interceptor.enabled";
    /**
     * IS config property -> String name of implementing class. the class must implement
     * the HttpInterceptorIFC and should be available to the IS server classloader
     */
    public static final String WATT_SERVER_INTERCEPT_IMPL         = "watt.server.http.interceptor.impl";
    /**
     * IS config property -> String maximum size of the request data cloned in preprocess.
     * a negative value means no limit
     */
    public static final String WATT_SERVER_INTERCEPT_SIZELIMIT    = "watt.server.http.interceptor.preprocess.sizeLimit";

    /**
     * Static state shared by all requests: written by init and the synchronized setters, read
     * without a lock on the request path.
     */
    static boolean isEnabled = false;
    /**
     * -1 means no limit on the bytes copied in preProcess.
     */
    static long    sizeLimit = -1;


    static HttpInterceptorIFC interceptorInstance = null;

    /**
     * Reads the server properties and creates the implementation instance. Without an instance the
     * feature stays disabled, whatever the enabled property says.
     */
    public synchronized static void init() {

        isEnabled = Config.getBooleanProperty(false, WATT_SERVER_INTERCEPT_ENABLED);

        String interceptorIMPLName = Config.getProperty(WATT_SERVER_INTERCEPT_IMPL);
        
        // no implementation class configured, the feature cannot be enabled
        if(interceptorIMPLName == null || interceptorIMPLName.equals("")) {
            // Enabled but no class configured, so log it and force the feature off.
            if(isEnabled) {
                JournalLogger.logDebug(5, 167);
                isEnabled = false;
            }
            return;
        }
        
        Exception fromClassForName = null;
        try {
            // Creation is tried first through Class.forName, then through the server classloader;
            // if the second attempt succeeds, its instance replaces the first.
            interceptorInstance = (HttpInterceptorIFC)Class.forName(interceptorIMPLName).getConstructor().newInstance();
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
            interceptorInstance = (HttpInterceptorIFC)ServerClassLoader.getCurrent().loadClass(interceptorIMPLName).getConstructor().newInstance();
        } catch (
                ClassNotFoundException | 
                IllegalAccessException | 
                InstantiationException | 
                NoSuchMethodException | 
                InvocationTargetException ifc) {
            fromServerClassLoader = ifc;
        }
        
        // The stored exceptions are logged only when neither attempt produced an instance.
        if(interceptorInstance == null) {
            isEnabled = false;
            
            // log stored exceptions as debug
            if(fromClassForName != null) {
                JournalLogger.logDebug(1, 167, fromClassForName);
                Server.logError(fromClassForName);
            }
            
            if(fromServerClassLoader != null) {
                JournalLogger.logDebug(1, 167, fromServerClassLoader);
                Server.logError(fromServerClassLoader);
            }
            return;
        }
        
        // set optional preprocess sizelimit in Bytes from server property
        String sizeLimitProp = Config.getProperty("0", WATT_SERVER_INTERCEPT_SIZELIMIT);
        if(sizeLimitProp != null && sizeLimitProp.trim().length() > 0) {
            sizeLimit = OptionConverter.toFileSize(sizeLimitProp,-1);
            // A result of zero or less is reported as an error only when the text was not one of
            // the explicit zero or minus-one spellings.
            if(sizeLimit <= 0 
                    && !sizeLimitProp.equals("-1") 
                    && !sizeLimitProp.equals("0") 
                    && !sizeLimitProp.equals("0KB")
                    && !sizeLimitProp.equals("0MB")
                    && !sizeLimitProp.equals("0GB")) {            
                
                String parms[] = {
                   WATT_SERVER_INTERCEPT_SIZELIMIT,
                   sizeLimitProp,
                   "\"\""
                };
                JournalLogger.logError(6, 77,parms);                
            }
        }
        // always log success to Debug level 2
        JournalLogger.logDebug(2, 167);

    }

    
    /**
     * returns the enable status of the Interceptor feature
     * @return true if the feature is enabled
     */
    public static boolean isEnabled() {
        return isEnabled;
    }
    
    /**
     * sets enabled status of the Interceptor feature
     * @param enable new enable status
     */
    public synchronized static void setEnabled(boolean enable) {
        // Enabling is refused without an instance, so the request path does not call into a null
        // interceptor.
        if(interceptorInstance == null) {
            isEnabled = false;
            return;
        }
        isEnabled = enable;
    }
    
    /**
     * returns the preprocess size limit in bytes. the value is set via serverconfig option on startup
     * @return size limit in bytes
     */
    public static long getPreProcessSizeLimit() {
        return sizeLimit;
    }

    
    /**
     * sets the preprocess size limit. the value overrides the serverconfig option set on startup
     * @param sizeLimitBytes size limit in bytes
     */
    public synchronized static void setPreProcessSizeLimit(long sizeLimitBytes) {
        sizeLimit = sizeLimitBytes;
    }

    
    // call the preprocess step from the http server
    public static void preProcess(HTTPState gState) throws HttpInterceptorException, IOException {
        
        // no registrated worker
        if(!isEnabled) {
            return;
        }
        
        // A fresh correlation ID is stored in the request state so the later postProcess hands the
        // same ID to the interceptor.
        String uuidStr = UUID.generate();
        gState.setHttpInterceptorCorrelationID(uuidStr);
        
        // calling with clone from inputstream
        HttpInputStream inStream = gState.getInStream();
        // The body handed to the interceptor comes from a clone of the request stream, not from
        // the stream itself.
        InputStream cloneStream = inStream.getClonedStream(-1);
        HttpHeader reqHeader = gState.getRequestHeader();
        String requestVersion = reqHeader.getVersion();
        String reqType = gState.getRequestTypeAsString();

        Map<String,String> headers = reqHeader.getFieldsMap();
        String reqURL = gState.getRequest().getRequestUrl();

        // With no clone the interceptor receives an empty array, never null.
        byte[] streamBytes = new byte[0];
        if(cloneStream != null) {
            // The length is taken from available() and capped by a non-negative limit. For
            // example, a limit of 1024 with 5000 bytes available gives a 1024-byte array, and a
            // limit of 0 gives an empty one.
            int fileSize = cloneStream.available();
            if(sizeLimit >= 0 && fileSize > sizeLimit) {
                fileSize = (int) sizeLimit;
            }
            streamBytes = new byte[fileSize];
            cloneStream.read(streamBytes);
        }

        preProcessIFC(reqURL, reqType, requestVersion, headers, streamBytes, uuidStr);
    }
    
    // call external interface if internal preprocessor returns successful
    static void preProcessIFC(String requestURL, String requestType, String httpVersion, Map<String,String> headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {
        // Only HttpInterceptorException reaches the HTTP server. Any other throwable from the
        // implementation is logged, and the request goes on.
        try {
            interceptorInstance.preProcess(requestURL, requestType, httpVersion, headers, streamBytes, correlationID);
        } catch(HttpInterceptorException hIE) {
            throw hIE;
        } catch (Throwable r) {
            // do not propagate 
            JournalLogger.logDebug(3, 167, r);
            Server.logError(r);
        }
    }


    // call the postprocess step from the http server
    public static void postProcess(HTTPState gState, InputStream respStream) throws IOException {

        // no registrated worker
        if(!isEnabled) {
            return;
        }
        
        byte[] bytes = getClonedBytes(respStream);
        postProcess(gState, bytes);
    }

    // call the postprocess step from the http server
    public static void postProcess(HTTPState gState, byte[] bytes) throws IOException {

        // no registrated worker
        if(!isEnabled) {
            return;
        }
        
        String correlationID = gState.getHttpInterceptorCorrelationID();
        
        postProcess(gState.getResponse(),bytes,correlationID);
    }

    // call the postprocess step using a netserver response instance to fetch the needed data
    public static void postProcess(HTTPResponse response, byte[] bytes,
            String correlationID) throws IOException {

        // no registrated worker
        if(!isEnabled) {
            return;
        }

        // no correlation-id, no work to do
        if(correlationID == null) {
            // Requests that got no ID in preProcess, for example because the feature was enabled
            // in between, are skipped.
            return;
        }
        
        HttpHeader responseHeader = response.getHeader();
        int responseCode = responseHeader.getResponseCode();
        String responseMsg = responseHeader.getResponseMessage();
        
        Map<String,String> headers = responseHeader.getFieldsMap();


        postProcessIFC(responseCode, responseMsg, headers, bytes, correlationID);
    }

    // call external interface 
    static void postProcessIFC(int responseCode,String responseMessage,Map<String,String> headers, byte[] bytes, String correlationID) throws IOException {
        
        // Every throwable from the implementation is logged and swallowed here, so post-processing
        // never throws to the caller.
        try {
            interceptorInstance.postProcess(responseCode, responseMessage, headers, bytes, correlationID);
        } catch (Throwable r) {
            JournalLogger.logDebug(4, 167, r);
            Server.logError(r);
        }
    }
    /**
     * Reads the response stream to its end into one array, and no size limit applies here.
     */
    static byte[] getClonedBytes(InputStream in) throws IOException {
        byte[] clonedBytes = Streams.readFully(in);
        new BufferedInputStream(new ByteArrayInputStream(clonedBytes));
        return clonedBytes;
    }
}
