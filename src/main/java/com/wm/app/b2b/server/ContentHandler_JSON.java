package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.JSONCoder;
import com.wm.util.template.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content handler for JSON content.
 * Processes JSON data with support for various JSON formats and encodings.
 * 
 * <b>Usage Example:</b>
 * <pre>
 * ContentHandler_JSON handler = new ContentHandler_JSON();
 * Values jsonData = handler.getInputValues(inputStream, invokeState);
 * </pre>
 */
public class ContentHandler_JSON extends BaseContentHandler {

    /**
     * Gets the content type for this handler.
     * 
     * @return JSON content type
     */
    @Override
    public String getContentType() {
        return "application/json";
    }
    
    /**
     * Gets input values from an InputStream.
     * Handles both empty and non-empty JSON content.
     * 
     * @param is input stream containing JSON data
     * @param state invocation state for context
     * @return Values object containing processed JSON data
     * @throws IOException if stream processing fails
     */
    @Override
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        Values pipeline = null;
        HttpHeader hdr = (HttpHeader) state.getProtocolInfoIf().getProtocolProperty("Req_Header");

        if (hdr != null) {
            String contentLength = hdr.getFieldValue("Content-Length");
            String chunkedStr = hdr.getFieldValue("Transfer-Encoding");
            boolean chunked = (chunkedStr != null) && chunkedStr.equals("chunked");

            if ((contentLength != null && !contentLength.isEmpty() && !"0".equals(contentLength)) || chunked) {
                pipeline = processJsonStream(is, state);
            } else {
                pipeline = new Values();
            }
        } else {
            // no HTTP header: always process the stream
            pipeline = processJsonStream(is, state);
        }

        return pipeline;
    }
    
    /**
     * Processes the JSON stream based on JSON format configuration.
     * Supports raw stream, binary bytes, and structured IData formats.
     * 
     * @param is input stream containing JSON data
     * @param state invocation state for context
     * @return Values object containing processed JSON data
     * @throws IOException if stream processing fails
     */
    private Values processJsonStream(InputStream is, InvokeState state) throws IOException {
        Values pipeline = null;

        String agent = state.getUserAgent();
        boolean wmClient = "webMethods".equalsIgnoreCase(agent);
        
        if(wmClient == false && state.getProtocolInfoIf() instanceof ProtocolState ) {
            HttpHeader rqstHdr = ((ProtocolState)state.getProtocolInfoIf()).getReqHdr();
            if(rqstHdr != null && "true".equals(rqstHdr.getFieldValue("X-wM-AdminUI"))) {
                wmClient = true;
            }
        }
        // 0 = IData, 1 = raw stream, 2 = bytes
        int jsonFormat = wmClient ? 0 : state.getJsonFormat();
        state.setClientJsonEncoding(getEncoding(is));

        switch(jsonFormat) {
            case 1 : {
                pipeline = new Values();
                pipeline.put("jsonStream", is);
                break;
            }
            case 2: {
                pipeline = new Values();
                startTransmissionRateEnforcement(is);
                pipeline.put("jsonBytes", Streams.readFully(is));
                stopTransmissionRateEnforcement(is);
                break;
            }
            default : {
                IDataJSONCoder jsonCoder = new IDataJSONCoder();
                startTransmissionRateEnforcement(is);
                pipeline = Values.use(jsonCoder.decode(is));
                stopTransmissionRateEnforcement(is);
                break;
            }
        }
        return pipeline;
    }
    
    /**
     * Outputs values to an OutputStream.
     * Encodes the output values to JSON format with configured options.
     * 
     * @param os output stream for writing response
     * @param out values to encode
     * @param state invocation state for context
     * @throws IOException if stream processing fails
     */
    @Override
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        boolean prettyPrint = state.getJsonPrettyPrint();
        String jsonEncoding = state.getClientJsonEncoding();
        String dateEncoding = state.getJsonDateEncoding();
        Coder coder = null;

        Reporter template = ContentHandler_XML.getServiceTemplate(out, state);
        coder = template != null ? template : new JSONCoder();
        if (template == null) {
            ((JSONCoder) coder).setPrettyPrint(prettyPrint);
            ((JSONCoder) coder).setEncoding(IDataJSONCoder.JSON_ENCODING.fromString(jsonEncoding));
            ((JSONCoder) coder).setDateEncoding(dateEncoding);
        }
        coder.encode(os, out);
    }

    /**
     * Detects the encoding of the data from the pattern of zero bytes
     * in its first four bytes. Returns UTF-8 by default.
     * @param is		InputStream of the data
     *
     * @return			detected encoding of the data in string format (UTF-8 by default)
     *
     * @throws IOException If an error occurs while reading the data from InputStream.
     */
    private String getEncoding(InputStream is) throws IOException
	{
    	String encoding;

	    encoding = "UTF-8"; // default

	    if (!HttpInputStream.class.isAssignableFrom(is.getClass()))
	    	return(encoding);

	    HttpInputStream his = (HttpInputStream) is;

	    if (!his.markSupported())
	    	return(encoding);

    	his.mark(4);
    	try {
    		byte[]	b = new byte[4];

    		int nread;

    		if ((nread = is.read(b, 0, 4)) == 4) // enough bytes read from the input stream to detect the encoding
    		{
    			// check the zero byte pattern & set the proper encoding of the data
    			if ((b[0] == 0) && (b[1] == 0) && (b[2] == 0) && (b[3] != 0))
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF32_BE.toString();
    			else if ((b[0] == 0) && (b[1] != 0) && (b[2] == 0) && (b[3] != 0))
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF16_BE.toString();
    			else if ((b[0] != 0) && (b[1] == 0) && (b[2] == 0) && (b[3] == 0))
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF32_LE.toString();
    			else if ((b[0] != 0) && (b[1] == 0) && (b[2] != 0) && (b[3] == 0))
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF16_LE.toString();
    			else if ((b[0] != 0) && (b[1] != 0) && (b[2] != 0) && (b[3] != 0))
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF8.toString();
    			else // no known pattern
    				encoding = IDataJSONCoder.JSON_ENCODING.UTF8.toString();
    		}
    	} finally {
    		his.reset(); // return the InputStream to the original reading position
    	}

    	return(encoding);
	}

}
