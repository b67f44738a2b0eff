/*
 * Handles SOAP requests that arrive either over HTTP, through the ProtocolState entry point, or as
 * a WmMessage on a WmLink. Both entry points set the SOAPUtil legacy-RPC flag from the URL suffix,
 * hand off to _process, and reset the flag in a finally block. _process checks the session and
 * splits the request URL into a directive and a handler name. It resolves the handler through
 * SOAPHandlerRegistry and Namespace to a service, builds input Values, invokes the service with
 * access checks forced on, and requires a saaj SOAPMessage under soapResponseData. A SOAPException
 * becomes fault text under soapResponseData with a 500 status or ReturnCode. The HTTP caller then
 * writes raw bytes, encodes the envelope with an ISoapCoder, or prints it; encodeMessage does the
 * same into a message body for link callers.
 */
package com.wm.app.b2b.server;

import com.zallador.is.monitor.api.ApiCategory;
import com.zallador.msc.Features;
import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.comm.WmMessageDecoder;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPElement;
import com.wm.app.b2b.server.saaj.SOAPHeader;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Node;
import com.wm.net.HttpHeader;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.SOAPUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPFault;

public class HTTPSOAPHandler implements HTTPHandler {

    private static final boolean debug = false;
    public static final String XML_INPUT_FIELD = "$xmldata";
    public static final String DEFAULT_INVOKE_DIRECTIVE = "soap";

    // requests ending with these directives are treated as 4.6 RPC SOAP requests
    static final String LEGACY_46_DIRECTIVE = "rpc46";
    /**
     * Matching is a plain endsWith on the whole URL, so the trailing-slash form needs its own
     * constant: a URL ending in "rpc46/" does not end with "rpc46".
     */
    static final String LEGACY_46_DIRECTIVE_2 = "rpc46/";
    
    /**
     * Configuration key read on every request with a default of false; when true, the faults built
     * in process and _process get an empty string in place of the SOAP actor.
     */
    static final String HIDE_FAULT_REASON = "watt.server.SOAP.hideFaultReason";

    /**
     * Link entry point: marks the message and the current ContentInfo as application/wm-soap, runs
     * _process with no ProtocolState so that _process takes its link branch, writes the result
     * back into the same message object through encodeMessage and sends that object on the link.
     * The legacy flag is reset in finally, so it is cleared even when _process or the send throws.
     */
    public void process(
        WmLink link,  // the caller's link
        WmMessage msg // the request that has been received
    ) throws Exception {

        Values out = null;
        
        WmMessage requestMsg = msg;
        String reqUrl = requestMsg.getCommand();
        requestMsg.setContentType("application/wm-soap");
        // The ContentInfo is updated as well as the message, because _process reads the current
        // ContentInfo for document messages to pick the content handler that decodes the body;
        // with this set, that lookup asks ServerAPI for the application/wm-soap handler.
        ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();
        if (cInfo != null) {
            cInfo.setContentType("application/wm-soap");
        }

        try
        {	
        	// For example, a command ending "/rpc46" or "/rpc46/" turns the legacy flag on, and
        	// any other ending turns it off, so a value left by an earlier request is always
        	// overwritten here.
        	if(reqUrl.endsWith(LEGACY_46_DIRECTIVE) || reqUrl.endsWith(LEGACY_46_DIRECTIVE_2)){
        		SOAPUtil.setIS46SOAPRequest(true);
        	}else{
        		SOAPUtil.setIS46SOAPRequest(false);
        	}

            // Both state and content handler are passed as null; for a document message _process
            // chooses its own handler from the content type.
            out = _process(reqUrl, null, requestMsg, null);
        	// The reply is written into the request object itself and then sent, so the caller's
        	// message is reused as the response.
        	encodeMessage(requestMsg, out);
	        link.send( requestMsg );
	               
        }
        finally
        {
        	SOAPUtil.setIS46SOAPRequest(false);
        }
    }

	/**
	 * HTTP entry point. It returns true once the response body has been written; AccessException
	 * and IOException from _process or from writing propagate to the caller instead.
	 */
	@Override
	public boolean process (
        ProtocolState state   // holds the result
    ) throws IOException, AccessException {
       
        // The feature check comes first, so a server without the WebServices feature rejects the
        // request before any header or state is changed.
        if (!Features.isAvailable("WebServices")) {
            throw new NotFoundException(Features.getExceptionMessage("WebServices"));
        }

        Values in = null;
        Values out = null;
        String reqUrl = state.getReqUrl();
        InvokeState invokeState = state.getInvokeState();
        state.getReqHdr();
        HttpHeader respHdr = state.getRespHdr();
        boolean hideFaultReason = Config.getBooleanProperty(false, HIDE_FAULT_REASON);
        
        // default ....
        if(state.getProtocolProperty("apicat")==null){
        	// These defaults only fill properties that are missing, so values already set on the
        	// state by earlier processing are kept.
        	state.setProtocolProperty("apicat", ApiCategory.API_SOAP.name());
        }
        if(state.getProtocolProperty("origin")==null){
        	state.setProtocolProperty("origin", reqUrl);
        }
        
        // see if we can get one of those
        //
        ContentHandler cHandler = ServerAPI.getContentHandler("application/wm-soap");
        // A charset is added only when the handler's content type has none; a type X becomes
        // X;charset=utf-8, and this may be overwritten later if the envelope uses another
        // encoding.
        if (cHandler.getContentType().indexOf("charset")==-1) {
            respHdr.setField("Content-Type", cHandler.getContentType()+";charset=utf-8");
        }

        
        // The actor is computed once per request and stored through SOAP.setSOAPActor; the
        // SOAPException constructors in this class read it back through SOAP.getSOAPActor.
        String actor = getSOAPActorInfo();
        SOAP.setSOAPActor(actor);

        try
        {	
        	if(reqUrl.endsWith(LEGACY_46_DIRECTIVE) || reqUrl.endsWith(LEGACY_46_DIRECTIVE_2)){
        		SOAPUtil.setIS46SOAPRequest(true);
        	}else{
        		SOAPUtil.setIS46SOAPRequest(false);
        	}

            // On return, soapResponseData in out holds either a saaj SOAPMessage from the service
            // or a String of fault text built by _process.
            out = _process(reqUrl, state, null, cHandler);
        
            // Raw bytes left in the private data under $msgBytesOut take priority over everything
            // in out, and are written without any change to the Content-Type header.
            byte[] raw = (byte[])invokeState.getPrivateData("$msgBytesOut");
            
            /* If the raw soap is set in the private data,
             * use that value to write to the client.
             */
            if(raw != null){
            	state.getResponse().write(raw);
            }else{
            
	            OutputStream os = state.getResponse().getOutputStream();
	            
	            Object response = out.get("soapResponseData");
	            if (response != null) {
	                    
	                if (response instanceof com.wm.app.b2b.server.saaj.SOAPMessage) {
	        
	                    com.wm.app.b2b.server.saaj.SOAPMessage envelope = (com.wm.app.b2b.server.saaj.SOAPMessage)response;
	                    
	                    // An RPC pipeline means the envelope must be built from pipeline data by a
	                    // coder; with no pipeline, the envelope already holds its content and is
	                    // printed as text.
	                    IData pipe = envelope.getRPCPipeline();
	        
	                        // examine content-encoding
	        
	                        if (pipe!=null) {
	                                // use the right encoder
	        
	                            ISoapCoder soapCoder = SoapCoderFactory.create(0);
	                            soapCoder.setProviderSideCoder(true);
	        
	                               // write it out
	       
	                            String encoding = envelope.getContentEncoding();
	                            // For a non-UTF-8 envelope both the coder and the response charset
	                            // are switched; the content type keeps only the text before the
	                            // existing charset.
	                            if (!encoding.equalsIgnoreCase("utf-8")) {
	                                soapCoder.setUseUTF8(false);
	                                soapCoder.setEncoding(encoding);
	                                int charsetLocation = cHandler.getContentType().indexOf("charset");
	                                if (charsetLocation==-1) {
	                                    respHdr.setField("Content-Type", cHandler.getContentType()+";charset="+encoding);
	                                } else {
	                                    // Worked example: a handler type of
	                                    // "text/xml;charset=utf-8" with envelope encoding
	                                    // ISO-8859-1 gives "text/xml;" plus "charset=ISO-8859-1".
	                                    // Anything after the old charset value is dropped.
	                                    String str = cHandler.getContentType().substring(0,charsetLocation)+"charset="+encoding;
	                                    respHdr.setField("Content-Type",str);
	                                }
	                            }
	                            NSRecord outputSig = envelope.getOutputSig();
	                            QName root = envelope.getResponseName();
	                            Name nominatedURI = envelope.getNominatedURI();
	                            NSRecord inputSig = envelope.getInputSig();

	                            try {
	                               // The coder writes directly into the response stream, using the
	                               // envelope's input and output signatures, its response name and
	                               // its nominated URI.
	                               soapCoder.encode(os, pipe, inputSig, outputSig, root, nominatedURI);
	                               
	                            } catch (Throwable e) {
	        
	                                SOAPException se = new SOAPException("Client", SOAPExceptionBundle.ENCODE, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, null, e, null);
	                                // Encoding failures are reported with fault code Client and a
	                                // 500 status, carrying the Throwable as the cause.
	                                respHdr.setResponse(500, "Internal Server Error");
	                                
	                                // write the exception message in place of the envelope
	                                ((ByteOutputBuffer)os).reset();
	                                // The stream is cast to ByteOutputBuffer and reset just above
	                                // so that no partial envelope remains; the fault text alone is
	                                // written, in the envelope's encoding.
	                                Writer stream = new OutputStreamWriter(os, envelope.getContentEncoding());
	                                stream.write(se.getMessage());
	                                stream.flush();
	                                
	                            }
	                        } else {
	        
	                                // just print it
	                                            
	                            String encoding = envelope.getContentEncoding();
	                            // The printed form is written in the envelope's own content
	                            // encoding, matching the charset chosen for the response header.
	                            Writer stream = new OutputStreamWriter(os, encoding);
	                            String s = envelope.toString();
	                            stream.write(s);
	                            stream.flush();
	        
	                        }
	                          

	        
	                } else if (response instanceof String) {                   
	                	
	                    // A String response is the fault text stored by _process, and it is always
	                    // written as UTF8 whatever charset the header names.
	                    Writer stream = new OutputStreamWriter(os, "UTF8");
	                    stream.write((String)response);
	                    stream.flush();
	                }
	            }	            	
            }            
        }
        finally
        {
        	SOAPUtil.setIS46SOAPRequest(false);
        }

        return true;
    }

    // common code for invoke from link or from HTTP handler
    //
    private Values _process(
    	String reqUrl, 
    	ProtocolState state, 
    	WmMessage requestMsg, 
    	ContentHandler cHandler) 
        throws IOException, AccessException {

        // Shared work for both entry points; a null state marks a link call, and this decides
        // whether failures are reported through HTTP headers or a ReturnCode protocol property.
        Values out = null,
               in = null;

        HttpHeader reqHdr = null;
        HttpHeader respHdr = null;
        String startTime = "" + System.currentTimeMillis();
        String handler = "";
        String directive = "";
        Session context = null;
        BaseService service = null;
        InvokeState invokeState;
        boolean revinvoke;

        // With a ProtocolState the request and response headers are available and revinvoke is
        // false; without one, the thread's current InvokeState is used and there are no HTTP
        // headers to read or set.
        if (state!=null) {
            reqHdr = state.getReqHdr();
            respHdr = state.getRespHdr();
            invokeState = state.getInvokeState();
            revinvoke = false;
        } else {
            invokeState = InvokeState.getCurrentState();
            revinvoke = true;
        }

        String validateSoapData = null;

        // The outer try turns any SOAPException into fault text in out; the inner try sorts every
        // other failure into either a rethrown AccessException or a SOAPException.
        try {

                // the session

            context = invokeState.getSession();

            boolean hideFaultReason = Config.getBooleanProperty(false, HIDE_FAULT_REASON);
            
            try {

                boolean failed = false;

                // the handler
    
                NSName svcName = null;
    
                // Without a session the HTTP path answers 401 and clears the cookie when the
                // client presented a session id, 403 when the server is quiesced, and 403
                // otherwise. On the link path nothing is set and out stays null.
                if (context==null) {
                    if (!revinvoke && state.getPresentedSsnID() != null) {
                        // An empty ssnid cookie replaces the one the client sent, so that the
                        // stale id is not presented again.
                        respHdr.addField("Set-Cookie", "ssnid=; path=/;");
                        respHdr.setResponse(401, HTTPMessages.getClientMessage("2"));
                        state.checkAndAddWWWAuthHeader();
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                                AccessExceptionBundle.INVALID_SESSION_ID, ""));
                    } else if (!revinvoke && StateManager.isQuiesced()) {
                        respHdr.setResponse(403, HTTPMessages.getClientMessage("3"));
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                                AccessExceptionBundle.NOT_ACCEPT_REQS, ""));
                    } else if (!revinvoke) {
                        respHdr.setResponse(403, HTTPMessages.getClientMessage("4"));
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                                AccessExceptionBundle.SERVER_REACH_LIMIT, ""));
                    }
                } else {
    
                    // The URL is split on both '/' and ':', and empty tokens are skipped. For
                    // example, "soap/rpc46" and "/soap/rpc46" both give directive "soap" and
                    // handler "rpc46". With a single token the handler stays "" and is looked up
                    // as such.
                    StringTokenizer st = new StringTokenizer(reqUrl, "/:");

                    // No token at all occurs only for an empty URL or one made only of '/' and ':'
                    // characters.
                    if (st.countTokens()<1) {                          
                        throw new SOAPException("Server", SOAPExceptionBundle.MISSING_DIRECTIVE, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, new Object[] {reqUrl, SOAP.getSOAPdirective()}, null, null);
                    }
                        
                    directive = st.nextToken();
                    SOAP.getSOAPdirective();
                         
                    boolean isStreamHandler = false;
                    if (st.hasMoreTokens()) { 
                        handler = st.nextToken();
                        // A stream handler receives the raw body stream instead of a parsed
                        // envelope, which also skips request validation further down.
                        isStreamHandler = SOAPHandlerRegistry.isStreamHandler(handler);
                    }                                    
                    svcName = SOAPHandlerRegistry.findNSName(handler);
                    if (svcName==null) {                          
                        throw new SOAPException("Server", SOAPExceptionBundle.UNKNOWN_SOAP_HANDLER, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, new Object[] {handler}, null, null);
                    }

                    service = Namespace.getService(svcName);

                    if (service == null) {                          
                        throw new SOAPException("Server", SOAPExceptionBundle.ILLEGAL_SOAP_HANDLER, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, new Object[] {svcName.toString()}, null, null);
                    }
                        // check if we need to validate input and output of this service for SOAP
                    validateSoapData = SOAPHandlerRegistry.findDoValidate(handler);
                    // Only the exact string "false" turns validation off; a null or any other
                    // value from the registry leaves it on.
                    invokeState.setValidateSOAPData(!"false".equals(validateSoapData));

                    // Only an HTTP request whose header reports request type 2 has its body read;
                    // other HTTP requests fall through to the HTTP_GET fault below.
                    if (reqHdr!=null && (reqHdr.getRequestType() == 2) ) {
                        // handle the input stream

                        InputStream ins = state.getRequest().getInputStream();
        
                        if (ins == null) {
        
                                // someone forgot the body
        
		                   throw new SOAPException("Client", SOAPExceptionBundle.EMPTY_STREAM, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, null, null, null);
        
                        } else {
        	                if (isStreamHandler){
        	                	in = getStreamInputValues(ins, invokeState); 	                
        	                }
        	                else{
                               in = cHandler.getInputValues(ins, invokeState);
                            }
        	                
        	                // If decoding already placed a response message in the input, its
        	                // content type, when present, is copied to the response header before
        	                // the service runs.
        	                com.wm.app.b2b.server.saaj.SOAPMessage response = (com.wm.app.b2b.server.saaj.SOAPMessage)in.get("soapResponseData");
        	                if (response!=null) {
        	                    if (response.getContentType()!=null) {
        	                        state.getRespHdr().setField("Content-Type", response.getContentType().toString());
        	                    }
        	                }
         	
        
        	                // $error is how decoding reports failure, for example from
        	                // getStreamInputValues; it becomes a Client fault carrying that text.
        	                String err = (String)in.get("$error");
        	                
        	                if (err!=null) {
		                   
		                   throw new SOAPException("Client", SOAPExceptionBundle.CLIENT_EXCEPTION, !hideFaultReason ? SOAP.getSOAPActor() : "" , err, new Object[] {err}, null, null);
        
        	                }
                            
                        }
        
                    } else if (!revinvoke) {

                        throw new SOAPException("Client", SOAPExceptionBundle.HTTP_GET, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, null, null, null);
                        
                    } else {
                        // derive the input values from the request message
                        int type = requestMsg.getMsgType();
                        // For a document message the content type comes from the current
                        // ContentInfo, or from the message when there is none, and selects the
                        // decoding handler. For other types the handler passed in is used
                        // unchanged.
                        if (type == 4) {
                            DocumentMessage docMsg = (DocumentMessage)requestMsg;
                             String contentType  = null;
                            ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();
                            if(cInfo == null) {
                                cInfo = new ContentInfo(docMsg.getContentType());
                            }                            
                            contentType  = cInfo.getContentType();
                            cHandler = ServerAPI.getContentHandler(contentType);
                            
                        }
                        IData inData = WmMessageDecoder.decodeMessage(requestMsg,cHandler);
                        // A null decode result is replaced by an empty IData, so later lookups
                        // such as soapRequestData run against an empty set instead of null.
                        if(inData == null) {
                            inData = IDataFactory.create(0);
                        }
                        in = Values.use(inData);


                    }
                    // Parsed requests must carry a saaj SOAPMessage under soapRequestData, which
                    // is validated with the handler's validation flag before the service is
                    // invoked.
                    if (!isStreamHandler){                                                                                   
                    	com.wm.app.b2b.server.saaj.SOAPMessage request = (com.wm.app.b2b.server.saaj.SOAPMessage)in.get("soapRequestData");                    
                        request.validate(1, validateSoapData);
		            }
        
                        // invoke the handler service
                        //
        
                    invokeState.setService(service);
                    // The stateless status is stored on the InvokeState because the finally block
                    // below reads it back to decide on cookie clearing and session saving.
                    invokeState.setSOAPServiceStatelessStatus(service.isStateless());
                    invokeState.setInput(in);
                    if((in) == null){
                        in = new Values();
                    }
                    
                    // The HTTP headers go in as private values, so the service can read the
                    // request header and set fields on the response header; the Content-Type check
                    // below sees anything it sets.
                    if (reqHdr!=null) {
                        in.setPrivate("$httpreqhdr", reqHdr);
                    }
                    if (respHdr!=null) {
                        in.setPrivate("$httprsphdr", respHdr);
                    }

                    // Access checking is forced on for this invoke and the previous setting is put
                    // back after a normal return.
                    boolean origCheckAccess = invokeState.needAccessCheck();
                    invokeState.setCheckAccess(true);

                    out = ServiceManager.invoke(service, in, false);

                    invokeState.setCheckAccess(origCheckAccess);

                        // do the output type

                    Object o = out.get("soapResponseData");
                    
                    // The service must leave a saaj SOAPMessage under soapResponseData; a missing
                    // value gets the NO_RESPONSE fault and any other type gets NOT_A_SOAP_MESSAGE.
                    if (o==null) {

                                // no response!
                                
                        throw new SOAPException("Client", SOAPExceptionBundle.NO_RESPONSE, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, null, null, null);

                    } else if (o!=null && !(o instanceof com.wm.app.b2b.server.saaj.SOAPMessage)) {
                                
                                // response is not a SOAP message
                                
                        throw new SOAPException("Client", SOAPExceptionBundle.NOT_A_SOAP_MESSAGE, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, new Object[] {"soapResponseData"}, null, null);
                        
                    } else {
                            com.wm.app.b2b.server.saaj.SOAPMessage response = (com.wm.app.b2b.server.saaj.SOAPMessage)o;
                            // The response is validated the same way as the request, and
                            // checkUnableToUnderstand may then throw a MustUnderstand fault.
                            response.validate(1, validateSoapData);
                            checkUnableToUnderstand(out);
                            if (reqHdr!=null) {
                                out.setPrivate("$httpreqhdr", reqHdr);
                            }
                            if (respHdr!=null) {
                                out.setPrivate("$httprsphdr", respHdr);
                            }

                            // A Content-Type is chosen only if nothing set one yet: $temptype is
                            // upper-cased and mapped as a file extension through MimeTypes, and
                            // the handler's type is used when there is no $temptype or no mapping.
                            if (respHdr!=null && respHdr.getFieldValue("Content-Type") == null) {
                                String temptype=out.getString("$temptype");
                                String mt=null;
                                if (temptype!=null) {
                                    mt = MimeTypes.getTypeFromExtension(temptype.toUpperCase());
                                }
                                if (mt!=null) {
                                            respHdr.setField("Content-Type",mt);
                                } else {
                                    respHdr.setField("Content-Type", cHandler.getContentType());
                                }
                            }
                            
                    }
                }

                // these are known traps
                //
            } catch (SOAPException e) {

                // A SOAPException wrapping an AccessException writes error output through the
                // content handler and rethrows the AccessException itself, which the outer
                // SOAPException catch does not handle, so the caller sees an access failure.
                Throwable wrapped = e.getWrappedException();

                if (wrapped != null && (wrapped instanceof AccessException)) {
                    cHandler.putOutputValues(state.gResponse.getOutputStream(),ErrorManager.handleError(e,null,null, null),state.gInvokeState);

                    // pass wrapped exception to outer scope
                    throw (AccessException)wrapped;
                } else {
                    throw e;
                }

            } catch (AccessException e) {

                // Error output is written through the content handler before rethrowing, so the
                // client gets a body along with the propagated exception.
                cHandler.putOutputValues(state.gResponse.getOutputStream(),ServiceManager.handleError(e),state.gInvokeState);
                throw e;

                // these are unknown problems
                //
            } catch (Throwable t) {

                // Every other Throwable becomes a Server fault with the Throwable as cause, which
                // the outer catch below turns into fault text.
                SOAPException e = new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, !hideFaultReason ? SOAP.getSOAPActor() : "" , null, null, t, null);

                throw e;
            }
        } 
        catch (SOAPException soape) {
            // On the HTTP path the fault text is stored with a 500 status, so process writes it as
            // the String response.
            if(!revinvoke) {
        	    respHdr.setResponse(500, "Internal Server Error");
        	    
        	    String response = soape.getMessage();
        	    
        	    if(out == null) {
        	        out = new Values();
        	    }
        	    out.put("soapResponseData", response);
        	    
            }else {
        	    // On the link path the status goes into the ReturnCode protocol property, which
        	    // the link caller cannot set through HTTP headers.
        	    ProtocolInfoIf pif = InvokeState.getCurrentState().getProtocolInfoIf();
        	    pif.setProtocolProperty("ReturnCode", "500:Internal Server Error");
        	    
        	    String response = soape.getMessage();
        	    
                if(out == null) {
                    out = new Values();
                }
                // put replaces any earlier soapResponseData, so the fault text is what gets sent.
                out.put("soapResponseData", response);
	            
            }
        }
        
        finally {		
            // Session housekeeping runs only for a session that is not kept and has had at most
            // one call.
            if (context!=null) {
                if (!context.isKeepSession() && context.getCalls() <= 1) {
                    // check if this is a new session
                    if (context.isNewSession()) {
                        // if service is stateless, clear out the cookie ID
                        if(invokeState.isSOAPServiceStateless()) {
                            if(state != null) {
                                // protocol state - make sure we clear cookie header id
                                state.clearCookieID();
                            }
                        }
                        if(requestMsg != null) {
                            requestMsg.setSessionID(null);
                        }
                    }
                    
                    // If the service or the port is stateless, do not cache the session
                    // i.e by default it is stateful
                    if(!(invokeState.isSOAPServiceStateless() || invokeState.isStatelessPort())) {
                        context.save();
                    }
                    
                }
            }
        }
        
        // out may be null here only on the link path with no session, where none of the no-session
        // branches set it.
        return out;
    }        
	
    /**
     * utility to add a fault to a SOAP message
     *
     * @param message the SOAPMessage to receive the fault
     * @param faultcode the SOAPfaultcode
     * @param faultstring the SOAPfaultstring
     * @param detailentryname the name of the detailentry
     * @param detailentrytext the text of the detailentry
     */
    private static void addFault(com.wm.app.b2b.server.saaj.SOAPMessage message,String faultcode,String faultstring, String detailentryname, String detailentrytext){
        try{
        	String protocol = message.getProtocol();
            System.out.println("Protocol = " + protocol);

        	com.wm.app.b2b.server.saaj.Name fcode = null;
        	String prefix = "";
        	// The fault code is split at its first colon. For example, "ns:Client" gives prefix
        	// "ns" and local name "Client", while "Client" gives an empty prefix and local name
        	// "Client".
        	String localname = faultcode;
        	int indx = localname.indexOf(":");
            if (indx > -1) {
            	prefix = localname.substring(0, indx);
            	localname = localname.substring(indx+1);
            }
             fcode = (com.wm.app.b2b.server.saaj.Name) com.wm.app.b2b.server.saaj.Name.create(localname, prefix ,"");

    		// An existing fault is reused as it is, so faultcode and faultstring take effect only
    		// when the body had no fault yet.
    		SOAPFault fault = message.getSOAPBody().getFault();
    		if (fault == null)
    			fault = message.getSOAPBody().addFault((javax.xml.soap.Name) fcode, faultstring);
	
	        // StackTrace is in the detailentry
            if (detailentryname != null) {
		        Detail detail =  fault.getDetail();
		        // A detail created here is given the envelope's document as owner, and each new
		        // child below takes its owner from its parent, so all added nodes share one
		        // document.
		        if (detail == null){
        	        detail = fault.addDetail();
        	        ((Node)detail).setOwnerDocument((((Node)message.getSOAPPart().getEnvelope()).getDocument()));
		        }
                // The detail entry is named by detailentryname and holds one StackTrace child
                // whose text is detailentrytext.
                DetailEntry detailentry = detail.addDetailEntry(com.wm.app.b2b.server.saaj.Name.create(detailentryname));
                ((Node)detailentry).setOwnerDocument(((Node) detail).getDocument());
                SOAPElement detailmsg = (SOAPElement) detailentry.addChildElement(message.getSOAPPart().getEnvelope().createName("StackTrace"));
                detailmsg.setOwnerDocument(((Node) detailentry).getDocument());
                detailmsg.addTextNode(detailentrytext);
            }

            // Each not-understood header node is removed from the returned vector in order and
            // added to the header as a NotUnderstood element built from its local name and prefix,
            // until the vector is empty.
            if (message.getUnableToUnderstand()) {
                SOAPHeader header = null;
                try {
                    header = (SOAPHeader)message.getHeaderNode(true);
                } catch (SOAPException se) {
                    // mustUnderstand fault is reported as a header element
                }
                Vector notUnderstoodNodes = message.getUnableToUnderstandNodes();
                while (!notUnderstoodNodes.isEmpty()) {
                    SOAPHeaderElement headerelement = (SOAPHeaderElement)notUnderstoodNodes.remove(0);                
                    header.addNotUnderstoodHeaderElement(headerelement.createQName(headerelement.getLocalName(),headerelement.getPrefix()));
            }
            }


        }catch(javax.xml.soap.SOAPException e){
        }
    }	

    /**
     * Returns the actor information i.e. Protocol://host:port/directive
     * If SOAP is received in HTTP request, returns http(s)://req.host+path
     * @return SOAPActor
     */	
    public static String getSOAPActorInfo() {
    
        // Builds a URL-like actor string, preferring the current HTTP request and falling back to
        // the primary listener when the current state has no socket.
        StringBuffer sb = new StringBuffer(64);
        
        InvokeState is = InvokeState.getCurrentState();
        Socket conn = is.getSocket();
        if (is != null && conn != null) {
            
            // With a socket, the protocol info is cast to HTTPState; the protocol is lower-cased,
            // or "http" when it is null.
            HTTPState httpState = (HTTPState) is.getProtocolInfoIf();
            if (httpState != null) {
                if (httpState.getProtocol() != null) {
                    sb.append(httpState.getProtocol().toLowerCase());
                } else {
                    sb.append("http");
                }
                
                // get host and port from the message
                sb.append("://");
                try {
                    // The transport map is searched under the keys http, HTTP, HTTPS and https, in
                    // that order.
                    Values v = (Values) httpState.getProtocolProperty("transport");
                    Values httpProtocolInfo = (Values) v.get("http");
                    if (httpProtocolInfo == null) {
                        httpProtocolInfo = (Values) v.get("HTTP");
                        if (httpProtocolInfo == null) {
                            httpProtocolInfo = (Values) v.get("HTTPS");
                            if (httpProtocolInfo == null) {
                                httpProtocolInfo = (Values) v.get("https");
                            }
                        }
                    }
                    Values hdrs = (Values) httpProtocolInfo.get("requestHdrs");
                    // The client's Host header is used as given; otherwise the local address of
                    // the socket is used, with the port appended only when it is not the default
                    // for the connection (443 for SSL, 80 otherwise).
                    if (hdrs != null && hdrs.containsKey("Host")) {
                        sb.append(hdrs.get("Host"));
                    } else {
                        String host = conn.getLocalAddress().getHostName();
                        int port = conn.getLocalPort();
                        
                        // only append port if != default port
                        if (httpState.isSSL()) {
                            if (port != 443) {
                                host = IPAddressUtil.concatHostAndPortString(host, port);
                            }
                        } else {
                            if (port != 80) {
                                host = IPAddressUtil.concatHostAndPortString(host, port);
                            }
                        }
                        sb.append(host);
                    }
                    
                    // get path from the message
                    String reqUrl = (String) httpProtocolInfo.get("requestUrl");
                    if (reqUrl == null || reqUrl.length() == 0) {
                        sb.append("/");
                    } else {
                        sb.append(reqUrl);
                    }
                } catch (NullPointerException ne) {
                    sb = new StringBuffer("http://localhost:5555/");
                    sb.append(SOAP.getSOAPdirective());
                }
            }
            return sb.toString();
        }

        // use primary listener
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        String protocol = "http";
        int port = 5555;
        if (primary != null) {
            port = primary.getPort();
            protocol = primary.getProtocol().toLowerCase();
        }
                
        sb.append(protocol);
        sb.append("://");
        try {
            String localHostport = IPAddressUtil.concatHostAndPortString(Config.getLocalHost().getHostName(), port);
            sb.append(localHostport);
            sb.append("/");
            sb.append(SOAP.getSOAPdirective());
        } catch (UnknownHostException uhe) {
            // If the local host cannot be resolved, the listener's protocol is kept but the host
            // and port become "localhost:5555".
            sb.append("localhost:5555/");
            sb.append(SOAP.getSOAPdirective());
        }
        return sb.toString();
    }

   /**
    * throw a unable to understand
    *
    * @param nodes the nodes
    * @exception SOAPException unable to understand
    */
    private void throwUnableToUnderstand(Vector nodes)
       throws SOAPException
    {
        // A null vector returns quietly; for any non-null vector this method ends by throwing a
        // MustUnderstand fault.
        if (nodes==null) {
            return;
        }
        
        IData id = IDataFactory.create();
        IDataCursor idc = id.getCursor();

        // Each node becomes one "unableToUnderstand" entry whose text is the node's generated
        // markup wrapped in an unableToUnderstand element; entries with the same key are kept side
        // by side by insertAfter.
        for (int i=0;i<nodes.size();i++) {
            StringBuffer detail = new StringBuffer();
            Node node = (Node)nodes.elementAt(i);
            detail.append("        <unableToUnderstand>\n");
            try {
                node.appendGeneratedMarkup(detail);
            } catch (Exception e) {
                // If markup generation fails, placeholder text takes its place so that the other
                // nodes are still reported.
                detail.append("error computing header string");
            }
            detail.append("\n        </unableToUnderstand>\n");
            idc.insertAfter("unableToUnderstand", detail.toString());
        }
        idc.destroy();
            
        // The collected IData is passed as fault detail data; this fault always uses the stored
        // actor, whatever the hide-fault-reason setting.
        throw new SOAPException("MustUnderstand", SOAPExceptionBundle.MUST_UNDERSTAND, SOAP.getSOAPActor(), null, null, null, id);
    }

   /**
    * check unable to understand
    *
    * @param out the result of an invoke
    * @exception SOAPException unable to understand
    */
    private void checkUnableToUnderstand(Values out)
       throws SOAPException
    {
        Vector nodes;
        // The request is checked before the response, and the first non-null node vector throws,
        // so the response is not checked in that case.
        Object request = out.get("soapRequestData");

        if (request!=null && (request instanceof com.wm.app.b2b.server.saaj.SOAPMessage)) {

            nodes = ((com.wm.app.b2b.server.saaj.SOAPMessage)request).getUnableToUnderstandNodes();
            if (nodes!=null) {
                throwUnableToUnderstand(nodes);
            }
        }

        Object response = out.get("soapResponseData");

        if (response!=null && (response instanceof com.wm.app.b2b.server.saaj.SOAPMessage)) {

            nodes = ((com.wm.app.b2b.server.saaj.SOAPMessage)response).getUnableToUnderstandNodes();
            if (nodes!=null) {
	            throwUnableToUnderstand(nodes);
            }
        }
    }
    
    /**
     * encodeMessage
     *
     * @param requestMsg the message that receives the response
     * @param out the result of an invoke
     * @exception Exception if the response cannot be written
     */
    
    public void encodeMessage(WmMessage requestMsg,IData out) throws Exception {
        // Type 3 messages get the output IData directly; every other type is treated as a
        // DocumentMessage, whose body is filled with the encoded response.
        int type = requestMsg.getMsgType();
        if (type != 3) {
            DocumentMessage docMsg = (DocumentMessage)requestMsg;
            ProtocolInfoIf pi = InvokeState.getCurrentState().getProtocolInfoIf();
	        // The envelope is encoded into this buffer and not into a stream, so the body can be
	        // set once at the end, and an encoding failure can reset it.
	        ByteOutputBuffer tempOut =new ByteOutputBuffer();  
            IDataCursor cr = out.getCursor();
            
            Object response = null;
            if(cr.first("soapResponseData")){
                response = cr.getValue();
            }
	  
            if (response != null) {
                if (response instanceof com.wm.app.b2b.server.saaj.SOAPMessage) {
                    com.wm.app.b2b.server.saaj.SOAPMessage envelope = (com.wm.app.b2b.server.saaj.SOAPMessage)response;
                    IData pipe = envelope.getRPCPipeline();
        
                    if (pipe!=null) {
                        // use the right encoder
                        ISoapCoder soapCoder = SoapCoderFactory.create(0);
                        soapCoder.setProviderSideCoder(true);
        
                        // write it out
                        String encoding = envelope.getContentEncoding();
                        if (!encoding.equalsIgnoreCase("utf-8")) {
                            soapCoder.setUseUTF8(false);
                            soapCoder.setEncoding(encoding);
                        }
                        
                        NSRecord outputSig = envelope.getOutputSig();
                        QName root = envelope.getResponseName();
                        Name nominatedURI = envelope.getNominatedURI();
                        
                        try {
                            // Unlike the HTTP path, the coder is called without the input
                            // signature, and the response charset is not reported anywhere outside
                            // the body.
                            soapCoder.encode(tempOut, pipe, outputSig, root, nominatedURI);
                            
                        } 
                        catch (Throwable e) {
                            
                            SOAPException se= new SOAPException("Client",SOAPExceptionBundle.ENCODE,SOAP.getSOAPActor(),null,null,e,null);
        	        	    // An encoding failure sets ReturnCode on the protocol info, and the
        	        	    // fault text is written as UTF8 whatever the envelope encoding.
        	        	    pi.setProtocolProperty("ReturnCode", "500:Internal Server Error");
                            // write the exception message in place of the envelope
                            tempOut.reset();
                            Writer stream = new OutputStreamWriter(tempOut, "UTF8");
                            stream.write(se.getMessage());
                            stream.flush();
                        }
                    } else {
                        // just print it
                                    
                        String encoding = envelope.getContentEncoding();
                        Writer stream = new OutputStreamWriter(tempOut, encoding);
                        String s = envelope.toString();
                        stream.write(s);
                        stream.flush();
        
                    }

                } else if (response instanceof String) {
                    // A String response, which is fault text from _process, is written as UTF8.
                    Writer stream = new OutputStreamWriter(tempOut, "UTF8");
                    stream.write((String)response);
                    stream.flush();
                }
            }
            //  Setting the values again based on the response
	        if (pi != null) {
	            // Response headers are rebuilt from the Res_Header HttpHeader, when one is stored,
	            // on top of any existing response protocol properties.
	            IData responseHdrs = pi.getResponseProtocolProperties();
	            HttpHeader respHeader  = (HttpHeader) pi.getProtocolProperty("Res_Header");
	                // Create responseHdrs even if it is initially null
		        if (responseHdrs == null && respHeader != null) {
		            responseHdrs = IDataFactory.create();
		        }
	            int numFields;
	            // Overwrite any return code derived from the response header into the protocol properties
	            // as long as it is not the normal 200
		        if (respHeader != null) {
	                IDataCursor resHdrDataCr = responseHdrs.getCursor();
	                int i;
	                numFields =  respHeader.getNumFields();	                
	                int returnCode  = respHeader.getResponseCode();
	                // A non-200 code is written as ReturnCode "code message". For example, 500
	                // with "Internal Server Error" gives "500 Internal Server Error", and a null
	                // message gives "500 ".
	                if (returnCode != 200) {
	        	    String respMessage = respHeader.getResponseMessage();
	        	    if (respMessage == null) {
	        	        respMessage = "";
	        	        }
	        	    resHdrDataCr.insertAfter("ReturnCode", String.valueOf(returnCode)+ " " + respMessage);
	                }
	
	                // Every header field is appended in order with insertAfter, so repeated field
	                // names are kept as separate entries.
	                for (i = 0; i < numFields; ++i) {
	        	    resHdrDataCr.insertAfter(respHeader.getFieldName(i),
	        		    		     respHeader.getFieldValue(i));
	                }
	                resHdrDataCr.destroy();
	            }
	            // Store the responseHdr map in the response message
	            if (responseHdrs != null) {
	                docMsg.setResponseHeaders(responseHdrs);
		    }	                                    
        }
	    
        // The body is always set, and stays empty when soapResponseData is missing or is neither a
        // SOAPMessage nor a String.
        docMsg.setDocBody(tempOut.toByteArray());
	            
        }
        else {
            // For type 3 the result pipeline itself becomes the message data, with no SOAP
            // encoding.
            requestMsg.setData(out);
        }
    }

    /**
     * Builds stream-handler input: the unread body stream goes under "stream", and an empty saaj
     * message carrying the state's content encoding goes under soapResponseData for the handler to
     * fill.
     */
    public static Values getStreamInputValues(InputStream is, InvokeState state) throws IOException {

        Values input = new Values();
        String encoding = state.getContentEncoding();

        try {        	        	                        
            // The stream is stored before the message is created, so it is still present even if
            // creating the message fails.
            input.put("stream",is);
            MimeHeaders mhs = new MimeHeaders();
            mhs.addHeader("Content-Encoding", encoding);
            com.wm.app.b2b.server.saaj.SOAPMessage response = (com.wm.app.b2b.server.saaj.SOAPMessage)MessageFactory.newInstance().createMessage(mhs, null);
            input.put("soapResponseData", response);                
                        
        } catch (Exception e) {
            // A failure is reported only as $error text; _process turns a non-null $error into a
            // Client fault.
            input.put("$error", e.getMessage());
        }

        return input;

    }  
    /**
     * Captures the printStackTrace output of the Throwable, including any cause chain it prints,
     * as one String.
     */
    public static String stackTraceToString(Throwable t){
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		t.printStackTrace(printWriter);
		return writer.toString();
	}
}
