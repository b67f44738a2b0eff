/*
 * Multipart/related content handler built on ContentHandler_Multipart. Input is decoded by a
 * MultipartRelatedCoder using the request's content type and length. Output is always encoded with
 * the same coder. When the output asks for it, a MimeMessage carried in the output values is then
 * written to the protocol's response stream with chunked transfer encoding.
 */
package com.wm.app.b2b.server;

import com.zallador.is.multipart.MultipartProcessorException;
import com.zallador.util.IDataMap;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartRelatedCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.axis2.transport.http.HTTPConstants;

public class ContentHandler_MultipartRelated extends ContentHandler_Multipart{
	
	
    /** Read the input values from the input stream for this upload.
     */
    public Values getInputValues(InputStream is, InvokeState state)
	throws IOException
    {
    	// Runs before getContentType() is read for the decode call below, so the decode sees the
    	// type set from this request's state.
    	setContentType(state);
 	    Coder coder = new MultipartRelatedCoder(); 
 	    Values val =((MultipartRelatedCoder) coder).decode(is, getContentType(),getContentLength(state)); 
    	return val;    	
    }
    
    /** Write the output values to the result stream for this upload.
     */
    public void putOutputValues(OutputStream os, Values out, InvokeState state)
	throws IOException
    {

        MultipartRelatedCoder coder = new MultipartRelatedCoder();
        coder.encode(os, out);
        IDataMap outDataMap = new IDataMap(out);
        // The flag defaults to false when the key is absent, so by default only the coder's
        // encoding is produced.
        boolean sendChunkedResponse = outDataMap.getAsBoolean("sendChunkedResponse" , false);
        if (sendChunkedResponse) {
        	ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
    		
    		// The chunked write needs a ProtocolState for the header and the response stream; for
    		// any other protocol the flag has no further effect.
    		if (protocolInfo instanceof ProtocolState) {
    			ProtocolState protocolState = (ProtocolState)protocolInfo;
    			protocolState.setResponseFieldValue(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
    			// From here on, the MimeMessage goes to the protocol's response stream rather than
    			// the stream passed in, after the header has been set.
    			os = protocolState.getResponseOutputStream();
    			MimeMessage mimeMessage = (MimeMessage) outDataMap.get("mimeMessage");
    			try {
    				mimeMessage.writeTo(os);
    			} catch (MessagingException e) {
    				throw new MultipartProcessorException("Error occured while writing MultipartRelated response", e);
    			}
    		}
    	}
        coder = null;
        
       
    }
	
}
