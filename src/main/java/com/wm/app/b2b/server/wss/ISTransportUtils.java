package com.wm.app.b2b.server.wss;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

public class ISTransportUtils {


    /**
     * Reads the content-type from the formatted string provided on input
     * and sets the content-type and charset on the received message context,
     * or in a transport info map when there is no received message context.
     *
     * @param msgContext  - Axis MessageContext
     * @param tmp  - String of form: mimetype[+charset].  Note that this follows
     *                 the text/plain convention where only a single charset can be
     *                 provided.
     *                 e.g. "application/xml;charset=iso-8859-4"
     * @throws AxisFault
     */
    public static void setContentTypeInfo(MessageContext msgContext, String tmp)
        throws AxisFault {
        // A constructor never returns null, so this check never returns early.
        Header header = new Header("Content-Type", tmp);
        if (header == null) {
            return;
        }

        HeaderElement[] headers = header.getElements();
    
        // When a received message context exists the values go on it; otherwise they go into a new
        // TransportInfoMap on msgContext, replacing any earlier map.
        MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
       
        Object contentType = null;
        Object charSetEnc = null;
        // The full header value, parameters included, is stored as ContentType, for example
        // "application/xml;charset=iso-8859-4".
        contentType = header.getValue();
        // When several elements carry a charset, the last one wins; with none, null is stored.
        for (int i = 0; i < headers.length; i++) {
            NameValuePair charsetEnc = headers[i].getParameterByName(HTTPConstants.CHAR_SET_ENCODING);
            if (charsetEnc != null) {
                charSetEnc = charsetEnc.getValue();
            }
        }

        if (inMessageContext != null) {
            inMessageContext.setProperty("ContentType", contentType);
            inMessageContext.setProperty("CHARACTER_SET_ENCODING", charSetEnc);
        } else {
            HashMap<Object, Object> transportInfoMap = new HashMap<Object, Object>();
            transportInfoMap.put("ContentType", contentType);
            transportInfoMap.put("CHARACTER_SET_ENCODING", charSetEnc);
            msgContext.setProperty("TransportInfoMap", transportInfoMap);
        }  
    }

	// Only reads the charset: first from the transport info map,
	// then from the received message context.
	public static String getCharsetEncoding(MessageContext msgContext) throws AxisFault {
		String charset = null;
		Map transportInfoMap = (Map) msgContext.getProperty("TransportInfoMap");
		if (transportInfoMap != null) {
			charset = (String) transportInfoMap.get("CHARACTER_SET_ENCODING");
		}
		
		
		// The received message context is consulted only when the map has no charset; the result
		// is null when neither has one.
		if (charset == null) {
			MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
			if (inMessageContext != null) {
				charset = (String) inMessageContext.getProperty("CHARACTER_SET_ENCODING");
			}
		}
		return charset;
	}
}
