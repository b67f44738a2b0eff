/*
 * XML content handler. For the webMethods user agent, input is decoded by an XMLCoder. For other
 * agents, the state's XML format chooses among four results: the raw stream under xmlStream, its
 * bytes under xmlBytes, or a parsed Document or cached document under node. Parse errors are
 * turned into error values instead of exceptions. For REST requests, output is serialized through
 * RecordToDocumentService as UTF-8 XML when the responseAsXML property or setter enables it;
 * otherwise it goes through a service template or the XMLCoder. getServiceTemplate is static and
 * also used by the plain-text handler.
 */
package com.wm.app.b2b.server;

import com.zallador.is.rest.RequestUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.cacheddom.CachedDocumentCoderImpl;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.Document;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Handles XML content.
 */
public class ContentHandler_XML 
	extends BaseContentHandler
{

    /**
     * Overwritten on each stream read with the service from the invoke state.
     */
    NSService   service;
    /**
     * Built once per handler in the no-arg constructor and used for both webMethods decoding and
     * default encoding.
     */
    XMLCoder    coder;
    String      contentType = "text/xml";

    public static final String NEW_APPLICATION_XML_CODER_ENABLED = "watt.server.coder.responseAsXML";
    
    /**
     * Read from the system property once, when each handler instance is created; the setter below
     * can change it afterwards.
     */
    private boolean isNewXMLCodderEnabled = Boolean.valueOf(System.getProperty(ContentHandler_XML.NEW_APPLICATION_XML_CODER_ENABLED,"false"));
    
    
    public ContentHandler_XML()
    {
        coder = new XMLCoder(true);
    }
    
    public ContentHandler_XML(String ct)
    {
        // this() runs first so the coder exists before the content type is replaced.
        this();
        contentType = ct;
    }

    public String getContentType()
    {
        return contentType;
    }
    
    /** Read the input values from the input stream for this upload.
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException
    {
        // Passing true lets a webMethods user agent take the XMLCoder decode path.
        return getInputValues(is, state, true);
    }

    /** Read the input values from the input stream for this upload.
     */
    private Values getInputValues(InputStream is, InvokeState state, boolean checkWm)
	throws IOException
    {
        String  agent;
        Values  input;
        String  charset;
        int     xmlFormat;

        
        agent = state.getUserAgent();        
        service = state.getService();
        
        // Transmission-rate enforcement brackets the whole read, including any parsing done below.
        startTransmissionRateEnforcement(is);

        // The agent name is compared ignoring case; any other agent, or no agent, falls through to
        // the format switch.
        if (checkWm && agent != null && agent.equalsIgnoreCase("webMethods")) {
            input = coder.decode(is);
        }
        else {
            input = new Values();
            xmlFormat = state.getXmlFormat();
            // Formats 1 and 2 do no parsing; 0 and 3 parse into a node. Any other value leaves
            // input empty.
            switch (xmlFormat) {
                // stream
                case 1:
                    input.put("xmlStream", is);
                    break;

                // bytes
                case 2:
                    // read in the XML
                    byte[] bytes = Streams.readFully(is);
                    input.put("xmlBytes", bytes);
                    break;

                // node
                case 0:
                    try {
                        // get the incoming charset {it's assumed the sender
                        // thoughtfully included this parameter in their
                        // Content-Type header}
                        charset = state.getContentEncoding();
                     
                        // get the node
                        if ( null == charset) {
	                        // With no charset on the request, the configured XML encoding is
	                        // trimmed and mapped to a Java charset name, which may still come out
	                        // null.
	                        String encoding = EncUtil.getXmlEncoding();	                		                		                        
	                        if (null != encoding) {
	                        	encoding = encoding.trim();
	                        }                        	
	                        charset = EncodingNames.getJavaName(encoding);	                        

							// The chosen encoding is logged only when a charset was resolved and
							// this debug category is enabled.
							if ( null != charset  && JournalLogger.isLogEnabledDebug(3, 13) ) {
								JournalLogger.logDebug(3, 13, new String[]{encoding});                	
							}
	                        
                        }
                        Document doc = new Document(is, null, charset, false, true);
                        input.put("node", doc);
                    }
                    catch (Exception e) {
                        // something went wrong
                        input.copyFrom(ErrorManager.handleError(e));
                    }
                    // A parse failure does not escape: the error values from ErrorManager are
                    // copied into input, so callers find them in the returned Values.
                    break;
                    
                // cached document
                case 3:
                	try {
                    	
                	    CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl(); 	
                	    // External entities and DTDs are turned off on the parser before this
                	    // cached-document parse.
                	    dc.setInputIsSupportingExternalEntities(false);
                	    dc.setInputSupportDTD(false);
                	    // Here a null charset is passed to the parser, whereas the embedded-string
                	    // path below passes the state's content encoding.
                	    input.put("node", dc.parse(is, null, ParsingManager.getInstance().getXMLStore()));
                    	
	                } catch (Exception e) {	                	
	                    input.copyFrom(ErrorManager.handleError(e));
	                }
                    break;
            }
        }

        stopTransmissionRateEnforcement(is);

        return input;
    }
    
    /** Write the output values to the result stream for this upload.
     */
    public void putOutputValues(OutputStream os, Values out, InvokeState state)
	throws IOException
        
    {
    	// Only a ProtocolState can mark a request as REST; any other protocol keeps this false.
    	boolean isRestrquest = false;
    	
    	if(state.getProtocolInfoIf() instanceof ProtocolState){
    	 isRestrquest = RequestUtil.isRestRequest((ProtocolState)state.getProtocolInfoIf());
    	}    	

    	// All three conditions must hold for the RecordToDocumentService path; otherwise the
    	// template or the XMLCoder is used.
    	if(out != null && isNewXMLCodderEnabled && isRestrquest){
    		//Not to write isRestRequest value as part of xml response.
        	out.remove("isRestRequest");
        	//convert the output document to XML with RecordToDocumentService
        	IDataMap map = new IDataMap();
        	// The output is wrapped under "document" as the input RecordToDocumentService expects
        	// here.
        	map.put("document", out);
        	try {
        		
                String xml = RecordToDocumentService.getDocument(map.getIData(),false);
            	// The writer is flushed but not closed, so the caller's stream stays open.
            	Writer stream = new OutputStreamWriter(os, "UTF8");
                stream.write(xml);
                stream.flush();
	  		} catch (Exception e) {
	  			// A serialization error is logged and not rethrown, so the caller gets no
	  			// exception and the response may be incomplete.
	  			Server.logError(e);
	  		}
        }else{
        	// A resolved service template replaces the XMLCoder for this response only.
        	Object coder = this.coder;
        Reporter template = getServiceTemplate(out, state);

        if (template != null) {
            coder = template;
        }

        ((Coder)coder).encode(os, out);
        }
    }

    /** Read the input values from the input stream embedded in the HTML form.
     */
    public Values getEmbeddedInput(String instr, InvokeState state) throws IOException
    {
        Values  input;
        int     xmlFormat;
        ByteArrayInputStream is;
        
        // Builds the same four input shapes as the stream path, but from an XML string embedded in
        // an HTML form; the user-agent check and rate enforcement are not applied.
        input = new Values();
        
        xmlFormat = state.getXmlFormat();
        switch (xmlFormat) {
            // stream
            case 1:
                // get the bytes and wrap them in a byte array input stream
                byte[] netBytes = EncUtil.getNetBytes(instr);
                is = new ByteArrayInputStream(netBytes);
                // pass the IS
                input.put("xmlStream", is);
                break;

            // bytes
            case 2:
				// The string is converted to bytes with EncUtil.getNetBytes for every format.
				byte[] bytes = EncUtil.getNetBytes(instr) ;                

               	input.put("xmlBytes", bytes);
                break;

            // node
            case 0:
                // wrap the string in a byte array input stream
		bytes = EncUtil.getNetBytes(instr) ; 		

                is = new ByteArrayInputStream(bytes);
                // Unlike the stream path, no configured XML encoding is looked up when the request
                // carries no charset.
                String charSet = state.getContentEncoding();
                try {
					Document doc = new Document(is, null, charSet, false, true);
                    input.put("node", doc);
                    
                }
                catch (Exception e) {
                    // something went wrong
                    input.copyFrom(ErrorManager.handleError(e));
                }
                break;
            // cached document
            case 3:
				bytes = EncUtil.getNetBytes(instr) ; 
                is = new ByteArrayInputStream(bytes);
                charSet = state.getContentEncoding();
				try {

            	    CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl(); 	
            	    dc.setInputIsSupportingExternalEntities(false);
            	    dc.setInputSupportDTD(false);
            	    // Parsing here passes the request charset, with external entities and DTDs
            	    // disabled as on the stream path.
            	    input.put("node", dc.parse(is, charSet, ParsingManager.getInstance().getXMLStore()));
                    
                } catch (Exception e) {
                    input.copyFrom(ErrorManager.handleError(e));
                }
                break;                
        }

        return input;
    }

    /**
     * Returns null unless there is a service, a template name and an existing template file.
     */
    static Reporter getServiceTemplate(Values out, InvokeState state)
	throws FileNotFoundException
    {
        Reporter reporter = null;
        String tmplName;
        BaseService service;
        File tmpl;

        service = (BaseService)state.getService();
        if (service != null) {
            Package pkg = (Package)service.getPackage();
            PackageStore pkgstore = (PackageStore)pkg.getStore();
            String tmplType = service.getTemplateType();
            if (tmplType == null) {
                tmplType = "xml";
            }

            // A $template entry in the output overrides the service's own template name.
            tmplName = (out == null)? null : out.getString("$template");
            if (tmplName == null) {
                tmplName = service.getTemplate();
            }
            if (tmplName != null) {
                File tmplDir = pkgstore.getTemplateDir();
                // The template file is resolved per locale.
                tmpl = ContentHandler_CGI.getTemplateFile(service, tmplName, state.getLocale());
                // If the file is missing, null is returned and callers fall back to their own
                // coder instead of failing.
                if (tmpl.exists()) {
                    String tmplEncoding = service.getTemplateEncoding();
                    reporter = new Reporter(tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());
                    // The reporter is bound to the namespace that is current on this thread.
                    reporter.setNamespace(Namespace.current()); 
                }
            }
        }

        return reporter;
    }
    
    public boolean isNewXMLCodderEnabled() {
		return isNewXMLCodderEnabled;
	}

	/**
	 * Overrides the value taken from the system property for this handler instance only.
	 */
	public void setNewXMLCodderEnabled(boolean isNewXMLCodderEnabled) {
		this.isNewXMLCodderEnabled = isNewXMLCodderEnabled;
	}
    
}
