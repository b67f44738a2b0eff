/*
 * Plain-text content handler. It reads the whole request body and first tries to decode it as
 * IData JSON; if that fails, it keeps the body as a string under $rootValue. On output, a
 * $rootValue entry is written back as raw text. Otherwise the values go through the service's
 * template when one resolves, or through a JSONCoder configured from the invoke state.
 */
package com.wm.app.b2b.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.net.HttpInputStream;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataJSONCoder.JSON_ENCODING;
import com.wm.util.coder.JSONCoder;
import com.wm.util.template.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Handles plain text content.
 */
public class ContentHandler_Plain
   implements ContentHandler
{
	@Override
	public String getContentType() {
		return "text/plain";
	}
	
    /** Read the input values from the input stream for this upload.
     */
    @Override
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
          
    	Values pipeline = null;    	
    	// The fallback branch adds $rootValue to this empty pipeline, because pipeline is only
    	// replaced when JSON decoding succeeds.
    	pipeline = new Values();    	
    	// The body is buffered whole so the same bytes can be reused as a string if the JSON
    	// decode fails.
    	byte[] stream = Streams.readFully(is);    	

    	try {    
    		//Try thinking the stream to be an IData JSON node
    		IDataJSONCoder jsonCoder = new IDataJSONCoder();            
    		// Any exception from the decode, not only parse errors, sends control to the string
    		// fallback.
    		pipeline = Values.use(jsonCoder.decodeFromBytes(stream));
    	} catch (Exception e) {    		
    		//wrap the stream in to pipeline 
    		//use the platform default encoding
    		String data = new String(stream);
    		// For example, a body of hello that the JSON decoder rejects yields a pipeline holding
    		// only $rootValue = "hello".
    		pipeline.put("$rootValue", data);
    	}
        return pipeline;
    }
    
    private boolean isValidJson(String inputString) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.readTree(inputString);
            return true;
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    /** Write the output values to the result stream for this upload.
     */
    @Override
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
    	// $rootValue takes precedence: only that value is written, via toString() and the platform
    	// default charset, and every other key in out is ignored.
    	if ( out.containsKey("$rootValue")) {
    		os.write(out.get("$rootValue").toString().getBytes());    		
    	} else {
    		boolean prettyPrint = state.getJsonPrettyPrint();	
    		String jsonEncoding = state.getClientJsonEncoding();
    		String dateEncoding  = state.getJsonDateEncoding();
    		Object coder = null;
    		// The template lookup is shared with the XML handler, so a $template key in out or a
    		// template set on the service overrides JSON output.
    		Reporter template = ContentHandler_XML.getServiceTemplate(out, state);

    		if (template != null) { 	                
    			coder = template;
    		} else {
    			// Without a template, pretty printing, JSON encoding and date encoding all come
    			// from the invoke state of this request.
    			coder =  new JSONCoder();     	
    			((JSONCoder) coder).setPrettyPrint(prettyPrint);
    			((JSONCoder) coder).setEncoding(JSON_ENCODING.fromString(jsonEncoding));
    			((JSONCoder) coder).setDateEncoding(dateEncoding);    			    	
    		}
    		
    		((Coder) coder).encode(os, out);
    	}
    }
    
    private String getEncoding(InputStream is) throws IOException {    	
    	String encoding = "UTF-8";
		if ( HttpInputStream.class.isAssignableFrom(is.getClass())) {				      
	    	HttpInputStream his = (HttpInputStream)is;
	    	if (his.markSupported()) {
				try {
					his.mark(4);        	
					byte bytes[] = new byte[4];
					int bytesRead = is.read(bytes, 0, 4);
					if ( bytesRead == 4 ) {
						if ( bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] != 0 ) { 
							encoding = JSON_ENCODING.UTF32_BE.toString(); 
						} else if ( bytes[0] == 0 && bytes[1] != 0 && bytes[2] == 0 && bytes[3] != 0 ) { 
							encoding = JSON_ENCODING.UTF16_BE.toString();
						} else if ( bytes[0] != 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0 ) { 
							encoding = JSON_ENCODING.UTF32_LE.toString();
						} else if ( bytes[0] != 0 && bytes[1] == 0 && bytes[2] != 0 && bytes[3] == 0 ) { 
							encoding =  JSON_ENCODING.UTF16_LE.toString();
						} else if ( bytes[0] != 0 && bytes[1] != 0 && bytes[2] != 0 && bytes[3] != 0 ) {
							encoding = JSON_ENCODING.UTF8.toString();
						} else {
							encoding = JSON_ENCODING.UTF8.toString();
						}        		
					} 
				} finally {
					his.reset();
				}
	    	}
	    }
    	    	
    	return encoding;
    }    
}
