/*
 * Applies a service's HTTP response, and builds its HTTP request view, through the protocol state
 * that InvokeState.getCurrentState() exposes for the running invocation. setResponseAndHeaders
 * takes the "$httpResponse" document from the pipeline and calls setResponseHeaders,
 * setResponseCode and setResponse2 in that order. setResponse2 sets the body first, then sends its
 * entity headers through the same header validation as caller-supplied headers, and finally clears
 * Content-Length. Problems are reported by putting a "PubSvcErrorType" string array, an error
 * number followed by details, into the document being processed; when isSetFromPipeline is true, a
 * missing or refused status code, a missing body and encoding failures go unreported. A static
 * table maps status codes to reason phrases for lookups and defaults, and the request side copies
 * the transport's http details into "$httpRequest".
 */
package com.wm.app.b2b.server;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.jms.consumer.JMSProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.net.HttpHeader;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

/**
 * Class HTTPServerUtil.
 *
 */
public class HTTPServerUtil
{
    // HTTP status codes mapped to their recommended reason phrases
    private static HashMap<String, String> statuses = initStatusMap();
    
    /** Constant HEADER_CONTENT_TYPE */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    
    /** Constant CHAR_SET_ENCODING */
    public static final String CHAR_SET_ENCODING = "charset";
    
    /** Constant $httpResponse */
    public static final String HTTP_RESPONSE_VARIABLE_NAME = "$httpResponse";
    /**
     * Pipeline key under which setRequestHeadersAndUrlinPipeline stores the request document. It
     * is also the input field that isRequestHeadersInputPresent looks for, together with the
     * HTTP_REQUEST_DOC_REF record reference.
     */
    public static final String HTTP_REQUEST_VARIABLE_NAME = "$httpRequest";
    public static final String HTTP_REQUEST_DOC_REF = "pub.flow:HTTPRequest";
    /**
     * Key of the transport document, both as the protocol property read by getTransportInfo and as
     * the top-level entry it writes.
     */
    public static final String TRANSPORT_DOC_NAME = "transport";
    
    /** Constant Method Not Allowed */
    public static final String HTTP_MESSAGE_METHOD_NOT_ALLOWED = "Method Not Allowed";
    
    /** Constant 405 */
    public static final String HTTP_STATUS_CODE_405 = "405";
    
    /** Constant 503 */
    public static final String HTTP_STATUS_CODE_503 = "503";
    
    // **************************** private utility methods for this class ****************************
    /**
     * Method initStatusMap.
     *
     * @return HashMap
     */
    private static HashMap<String, String> initStatusMap() 
    {
        // Filled once at class initialization and not changed afterwards by the code here. Codes
        // missing from it, such as 306 or 418, give null from getRecomendedReason and false from
        // validStatusCode.
        HashMap<String, String> temp = new HashMap();
        temp.put("100", "Continue");
        temp.put("101", "Switching Protocols");
        temp.put("200", "OK");
        temp.put("201", "Created");
        temp.put("202", "Accepted");
        temp.put("203", "Non-Authoritative Information");
        temp.put("204", "No Content");
        temp.put("205", "Reset Content");
        temp.put("206", "Partial Content");
        temp.put("300", "Multiple Choices");
        temp.put("301", "Moved Permanently");
        temp.put("302", "Found");
        temp.put("303", "See Other");
        temp.put("304", "Not Modified");
        temp.put("305", "Use Proxy");
        temp.put("307", "Temporary Redirect");
        temp.put("308", "Permanent Redirect");
        temp.put("400", "Bad Request");
        temp.put("401", "Unauthorized");
        temp.put("402", "Payment Required");
        temp.put("403", "Forbidden");
        temp.put("404", "Not Found");
        temp.put("405", "Method Not Allowed");
        temp.put("406", "Not Acceptable");
        temp.put("407", "Proxy Authentication Required");
        temp.put("408", "Request Time-out");
        temp.put("409", "Conflict");
        temp.put("410", "Gone");
        temp.put("411", "Length Required");
        temp.put("412", "Precondition Failed");
        temp.put("413", "Request Entity Too Large");
        temp.put("414", "Request-URI Too Large");
        temp.put("415", "Unsupported Media Type");
        temp.put("416", "Requested range not satisfiable");
        temp.put("417", "Expectation Failed");
        temp.put("500", "Internal Server Error");
        temp.put("501", "Not Implemented");
        temp.put("502", "Bad Gateway");
        temp.put("503", "Service Unavailable");
        temp.put("504", "Gateway Time-out");
        temp.put("505", "HTTP Version not supported");
        return temp;
    }

    // ************************** public utility methods **************************

    
    /** Method setResponseStatus.
     *
     * @param code
     */
    public static final void setResponseStatus(final String code)
    {
        // A null code is ignored; a code absent from the table, such as "418", is still applied
        // but with a null reason.
        if (code != null)
        {
            final String reason = getRecomendedReason(code);
            setResponseStatus(code, reason);
        }
    }

    
    /** Method setResponseStatus.
     *
     * @param code
     * @param reason
     */
    public static final void setResponseStatus(final String code, final String reason)
    {
        final InvokeState state = InvokeState.getCurrentState();
        if (state != null)
        {
            final ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
            if (protocolInfo instanceof ProtocolState)
            {
            	final ProtocolState protocolState = (ProtocolState) protocolInfo;
                // Only ProtocolState carries a status line, so any other protocol info makes this
                // a no-op; parseInt throws NumberFormatException for a non-numeric code such as
                // "OK".
                protocolState.setResponse(Integer.parseInt(code), reason); // set the response
            }
        }
    }
    
    /** Method getRecomendedReason.
     *
     * @param code
     * @return String
     */
    public static String getRecomendedReason(String code) 
    {
        if (statuses == null) 
        {
            return null;
        }
        // Exact-string lookup, so " 200" or "200 " return null.
        return statuses.get(code);
    }

    /** Method validStatusCode.
     *
     * @param code
     * @return boolean
     */
    public static boolean validStatusCode(String code)
    {
        // Reports "100", "101" and "505" as valid even though setResponseCode refuses to send
        // them.
        return statuses.containsKey(code);
    }
    
    /**
     * @param contentType
     * @return String
     */
    public static String obtainCharset(String contentType)
    { 
    	final Header header = new Header(HEADER_CONTENT_TYPE,contentType);
    	String charSetEnc = null;
    	if(header!=null)
    	{
    	    // Each comma-separated element is scanned and the last one carrying a charset
    	    // parameter wins; "text/xml; charset=UTF-8" yields "UTF-8", and a value with no
    	    // charset yields null.
    	    final HeaderElement[] headers = header.getElements();
    	    for(int i=0;i<headers.length;i++) 
    	    {
              final NameValuePair charsetEnc = headers[i].getParameterByName(CHAR_SET_ENCODING);
                if(charsetEnc!=null)
                {
                      charSetEnc = charsetEnc.getValue();
                }
            }
    	}
        return charSetEnc;
    }

    /**
     * @return HTTP Method
     */
    public static final String getHTTPMethod() 
    {
        InvokeState is = InvokeState.getCurrentState();
        Object protocolInfo = is.getProtocolInfoIf();
        String type = "";
        // Any other protocol, or an HTTP state with no parsed request header, leaves the result as
        // the empty string.
        if (protocolInfo != null && protocolInfo instanceof HTTPState)
        {
        	HTTPState httpState = (HTTPState)protocolInfo;
        	if(httpState.getReqHdr() != null)
        	{
        		type = httpState.getRequestTypeAsString();
        	}
        }
        return type;
    }
    
    /**
     * @param pipeline
     * @throws ServiceException
     */
    public static final void setResponseAndHeaders(final IData pipeline) throws ServiceException 
    {
    	final IDataMap pipelineMap = new IDataMap(pipeline);

        final IData httpResponse = pipelineMap.getAsIData(HTTP_RESPONSE_VARIABLE_NAME);
        if(httpResponse != null)
        {
            // All three steps run with isSetFromPipeline true, so a "$httpResponse" without
            // responseCode or without a body changes nothing for that part and reports no error.
            setResponseHeaders(httpResponse, true);
            setResponseCode(httpResponse, true);
            setResponse2(httpResponse, true);
        }
        else
        {
        	//httpResponse not present in the pipeline.
        	return;
        }
    }
    
        
   	/**
	 * @param pipeline
	 */
    public static final void setResponseHeaders(final IData pipeline, boolean isSetFromPipeline) 
	{
    	final IDataMap pipe = new IDataMap(pipeline);
		String[][] nameValuePairs = null;
		boolean isHeaderPresent = false;
			
		if(isSetFromPipeline)
		{
			// From the pipeline, "headers" is a flat document whose keys are header names and
			// whose values are cast to String, so a non-String value fails with
			// ClassCastException.
			final IDataMap headers = pipe.getAsIDataMap("headers");
			if (headers != null) 
			{
				isHeaderPresent = true;
				nameValuePairs = new String[headers.size()][2];
				final Set<Map.Entry<String, Object>> entrySet = headers.entrySet();
				int i=0;
				for(final Map.Entry<String, Object> entry : entrySet)
				{
					nameValuePairs[i][0] = entry.getKey();
                    nameValuePairs[i][1] = (String) entry.getValue();
					i++;
				}
			}
		}
		else
		{
			// Otherwise "headers" is an array of documents, each holding fieldName and fieldValue.
			final IData[] headers = pipe.getAsIDataArray("headers");
			if (headers != null)
            {
				isHeaderPresent = true;
				nameValuePairs = new String[headers.length][2];
				int i = 0;
                for (final IData header : headers)
                {
					nameValuePairs[i][0] = new IDataMap(header).getAsNonEmptyString("fieldName");
					nameValuePairs[i][1] = new IDataMap(header).getAsNonEmptyString("fieldValue");

					// A blank name aborts the whole call with error "1" before any header is sent,
					// even if earlier entries were valid.
					if (nameValuePairs[i][0] == null || nameValuePairs[i][0].trim().length() == 0)
                    {
                        final String[] returnVal = {"1", "fieldName"};
						pipe.put("PubSvcErrorType", returnVal);
                        // Can't do anything without a name!
						return;
					}
					i++;
				}
			}
		}

		if(isHeaderPresent)
		{
			// The array overload validates all names as a batch; a non-empty result such as {"2",
			// "Connection"} is stored as "PubSvcErrorType".
			final String[] returnVal = setResponseHeaders(nameValuePairs, isSetFromPipeline);
			if (returnVal != null && returnVal.length > 0)
            {
				pipe.put("PubSvcErrorType", returnVal);
			}
		}
	}
    
    /**
     * @param nameValuePairs
     * @return String[]
     */
    // Variant of setResponseHeaders that takes name/value string pairs instead of IData documents.
    public static String[] setResponseHeaders(String[][] nameValuePairs, boolean isSetFromPipeline)
    {
        final InvokeState state = InvokeState.getCurrentState();
        if (state == null) 
        {
            // Without an invocation state there is nothing to write to, so the empty array,
            // meaning no error, is returned.
            return new String[0];
        }

        // Validate header field names.
        final ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();

        // Reject headers that are restricted for the transport
        if (protocolInfo instanceof ProtocolState)
        {
            // Every name is checked before the loop below sets any header, so one rejected name
            // leaves all headers unset. Over HTTP, names matching Allow, Connection,
            // Content-Length, WWW-Authenticate or Upgrade in any case give error "2".
            for (final String[] nameValuePair : nameValuePairs)
            {
                final String name = nameValuePair[0];
                if (name.equalsIgnoreCase("Allow") || name.equalsIgnoreCase("Connection")
                        || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("WWW-Authenticate")
                        || name.equalsIgnoreCase("Upgrade"))
                {
                    return new String[]{"2", name};
                }
            }
        }
        else if (protocolInfo instanceof JMSProtocolInfoIf)
        {
            for (final String[] nameValuePair : nameValuePairs) {
                final String name = nameValuePair[0];
                // Names starting with lowercase "jms." skip all checks below; other names must
                // pass each in turn, e.g. "my-prop" fails with "3", "AND" with "4" and
                // "JMSXUserID" with "5".
                if (!name.startsWith("jms."))
                {
                    // Property names must obey the rules for a message selector identifier and not
                    // equal "NULL", "TRUE", "FALSE", "NOT", "AND", "OR", "BETWEEN", "LIKE",
                    // "IN", "IS", "ESCAPE"
                    if (!isValidJavaIdentifier(name))
                    {
                        return new String[]{"3", name};
                    }
                    // Compared case-sensitively, so "and" or "Null" pass this check.
                    if (name.equals("NULL") || name.equals("TRUE") || name.equals("FALSE") || name.equals("NOT") || name.equals("AND")
                            || name.equals("OR") || name.equals("BETWEEN") || name.equals("LIKE")
                            || name.equals("IN") || name.equals("IS") || name.equals("ESCAPE")) {
                        return new String[]{"4", name};
                    }
                    // Property name can't start with JMS (not even JMSX) with some exceptions
                    if (name.toUpperCase().startsWith("JMS") && !name.equalsIgnoreCase("JMSXGroupID")
                            && !name.equalsIgnoreCase("JMSXGroupSeq") && !name.equalsIgnoreCase("JMSType")) {
                        // The JMS prefix test ignores case, so "jmsPriority" is rejected here too;
                        // JMSXGroupID, JMSXGroupSeq and JMSType are the only JMS-prefixed names
                        // let through.
                        return new String[]{"5", name};
                    }
                    else if(name.toUpperCase().startsWith("SOAPJMS"))
                    {
                        // SOAPJMS-prefixed names get the same error number "5".
                        return new String[]{"5", name};
                    }
                }

            }
        }
        // Set the headers
        for (final String[] nameValuePair : nameValuePairs)
        {
            // Pairs go to whichever protocol owns the invocation; for a protocol that is neither
            // ProtocolState nor JMSProtocolInfoIf they are dropped and the empty array is still
            // returned.
            final String name = nameValuePair[0];
            final String val = nameValuePair[1];
            if (protocolInfo instanceof ProtocolState)
            {
            	final ProtocolState protocolState = (ProtocolState) protocolInfo;
                protocolState.setResponseFieldValue(name, val);
            }
            else if (protocolInfo instanceof JMSProtocolInfoIf)
            {
            	final JMSProtocolInfoIf protocolinfo = (JMSProtocolInfoIf) protocolInfo;
            	protocolinfo.setResponseFieldValue(name, val);
            }
        }
        return new String[0];
    }
    
    /**
     * @param name
     * @return boolean
     */
    private static boolean isValidJavaIdentifier(String name)
    {
        // Null and "" are not allowed.
        if (name == null || name.length() == 0) {
            return false;
        }
        // First char must be a valid Java identifier start.
        if (!Character.isJavaIdentifierStart(name.charAt(0))) {
            // For example "1abc" fails here, while "_abc" and "$abc" pass.
            return false;
        }
        // Other chars must be valid Java identifier parts.
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param pipeline
     * @throws ServiceException
     */
    public static final void setResponseCode(final IData pipeline, boolean isSetFromPipeline) throws ServiceException
    {
        // Errors are written through this cursor, so "PubSvcErrorType" lands in the same document
        // that holds responseCode.
        final IDataCursor id = pipeline.getCursor();

        String code = null, reason = null;
        if (id.first("responseCode"))
        {
            code = (String) id.getValue();
        }
        // Inform user if they did not include a responseCode
        if (code == null || code.length() == 0)
        {
            if(!isSetFromPipeline) // case when called from setResponse()
            {
                final String[] returnVal = {"6", ""};
                IDataUtil.put(id, "PubSvcErrorType", returnVal);
            }
        }
        // Inform user if they call with a forbidden response code
        else if (code.equals("100") || code.equals("101") || code.equals("505"))
        {
            // Codes "100", "101" and "505" are never applied, so the status set before this call
            // stays in place.
            if(!isSetFromPipeline) // case when called from setResponse()
            {
                final String[] returnVal = {"7", code};
                IDataUtil.put(id, "PubSvcErrorType", returnVal);
            }
        }
        else
        {
            // reason phrase is optional
            if (id.first("reasonPhrase"))
            {
                reason = (String) id.getValue();
            }
            if (reason == null || reason.length() == 0)
            {
                // Example: responseCode "404" with no reasonPhrase sends 404 "Not Found"; an
                // unlisted "418" sends a null reason.
                reason = getRecomendedReason(code);
            }
            // Over HTTP, a non-numeric code such as "abc" makes this throw NumberFormatException.
            setResponseStatus(code, reason);
            id.destroy();
        }
    }

    /**
     * @param pipeline
     */
    public static final void setResponse2(IData pipeline, boolean isSetFromPipeline)
    {
        final IDataCursor id = pipeline.getCursor();

        String responseString = null;
        byte[] responseBytes = null;
        InputStream responseStream = null;
        String transferEncoding = null;

        // Only the first present key among responseString, responseBytes and responseStream is
        // read, in that order. A present but empty responseString therefore hides a responseBytes
        // entry and ends in error "8".
        if (id.first("responseString"))
        {
            responseString = (String) id.getValue();

        }
        else
            if (id.first("responseBytes"))
            {
                responseBytes = (byte[]) id.getValue();

            }
            else
                if (id.first("responseStream"))
                {
                    responseStream = (InputStream) id.getValue();
                    // The transfer encoding is read only for the stream form.
                    if (id.first("responseStreamTransferEncoding"))
                    {
                        transferEncoding = (String) id.getValue();
                    }
                }

        if (responseBytes == null && responseStream == null && (responseString == null || responseString.length() == 0))
        {
            if(!isSetFromPipeline) // case when called from setResponse()
            {
                final String[] returnVal = {"8", "responseString", "responseBytes", "responseStream"};
                IDataUtil.put(id, "PubSvcErrorType", returnVal);
            }
            return;
        }

        // Entity headers collected in order and applied after the response body is set.
        final Vector<String[]> headers = new Vector<String[]>();
        String contentType = null;

        if (id.first("contentType"))
        {
            contentType = (String) id.getValue();
        }
        String encoding = null;
        if (id.first("encoding"))
        {
            encoding = (String) id.getValue();
        }
        // Autodetection applies only to responseString; for bytes or a stream the value
        // "autodetect" is passed on unchanged.
        if (encoding != null && encoding.equalsIgnoreCase("autodetect") && responseString != null)
        {
            //have to try to figure out the encoding from the contents
            boolean isXml = false;
            // A content type ending in "xml", for example "text/xml", marks the text as XML;
            // otherwise it counts as XML only if it begins with "<?xml".
            if (contentType != null && contentType.endsWith("xml"))
            {
                isXml = true;
            }
            else
            {
                isXml = responseString.startsWith("<?xml");
            }

            int e = -1;
            // Try looking at the first XML_SNIFF_BYTES*2 characters...
            final int XML_SNIFF_BYTES = 500;
            // Only a prefix of at most 1000 characters is sampled: a 3000-character string gives e
            // = 1000, and a 200-character one gives e = 200.
            if (responseString.length() > XML_SNIFF_BYTES * 2)
            {
                e = XML_SNIFF_BYTES * 2;
            }
            else
            {
                e = responseString.length();
            }

            final char binaryData[] = new char[e];
            responseString.getChars(0, e, binaryData, 0);
            encoding = EncUtil.getDocEncoding(binaryData, isXml);
        }

        if (encoding != null)
        {
            // The normalized name goes into the charset parameter, while its getJavaName form
            // picks the charset for converting the string. For example, contentType "text/plain"
            // becomes "text/plain; charset=" plus that name.
            encoding = EncodingNames.getIANAName(encoding);
            //we have an explicitly specified encoding
            if (contentType != null)
            {
                headers.addElement(new String[]
                { HEADER_CONTENT_TYPE, contentType + "; " + CHAR_SET_ENCODING + "=" + EncodingNames.getIANAName(encoding) });
            }
            try
            {
                if (responseString != null)
                {
                    // A charset Java does not know throws UnsupportedEncodingException. That
                    // reports "9" only outside the pipeline path and returns before any entity
                    // header is applied or Content-Length is cleared.
                    Service.setResponse(responseString.getBytes(EncodingNames.getJavaName(encoding)));
                }
                else
                    if (responseBytes != null)
                    {
                        Service.setResponse(responseBytes);
                    }
                    else
                        if (responseStream != null)
                        {
                            Service.setResponse(responseStream);
                            if (transferEncoding != null)
                            {
                                headers.addElement(new String[]
                                { "Transfer-Encoding", transferEncoding });
                            }
                        }
            }
            catch (UnsupportedEncodingException e)
            {
                if(!isSetFromPipeline) // case when called from setResponse()
                {
                    final String[] returnVal = {"9", e.toString()};
                    IDataUtil.put(id, "PubSvcErrorType", returnVal);
                }
                return;
            }

        }
        else
        {
            //we do not have an explicitly specified encoding
            if (contentType != null)
            {
                headers.addElement(new String[]
                { HEADER_CONTENT_TYPE, contentType });
            }
            if (responseString != null)
            {
                // Without an encoding, the string is converted with EncUtil.getNetBytes and
                // Content-Type is sent exactly as given.
                Service.setResponse(EncUtil.getNetBytes(responseString));
            }
            else
                if (responseBytes != null)
                {
                    Service.setResponse(responseBytes);
                }
                else
                    if (responseStream != null)
                    {
                        Service.setResponse(responseStream);
                        if (transferEncoding != null)
                        {
                            headers.addElement(new String[]
                            { "Transfer-Encoding", transferEncoding });
                        }
                    }
        }

        // restore the headers and we are done.
        setHeadersForEntity(headers);
        // Runs last on each path that set a body, after the entity headers.
        clearHttpContentLengthResponseHeader();
        id.destroy();
    }

    private static void setHeadersForEntity(Vector<String[]> nvPairs)
    {
        // Copies the collected pairs into the two-column array the validating overload expects;
        // with nothing collected the call is skipped.
        final String[][] headers = new String[nvPairs.size()][2];
        int i = 0;
        for (final String[] nvPair : nvPairs)
        {
            headers[i][0] = nvPair[0];
            headers[i][1] = nvPair[1];
            i++;
        }
        if (headers.length > 0)
        {
            setResponseHeaders(headers, true);
        }
    }

    // The response entity was replaced, so drop any Content-Length already set.
    private static void clearHttpContentLengthResponseHeader()
    {
        final HttpHeader headers = Service.getHttpResponseHeader();
        if (headers != null)
        {
            headers.clearField("Content-Length");
        }
    }

    public static final boolean isRequestHeadersInputPresent(BaseService service)
    {
        boolean isHttpRequestPresent = false;

        // True only when the input signature has a "$httpRequest" field that is a record reference
        // to "pub.flow:HTTPRequest". A missing signature, a missing input or a field of another
        // type gives false.
        final NSSignature svcSignature = service.getSignature();
        if (svcSignature != null)
        {
            final NSRecord inputSig = svcSignature.getInput();
            if (inputSig != null)
            {
                if (NSRecord.isRecordType(4))
                {
                    final NSField httpRequestField = inputSig.getFieldByName(HTTPServerUtil.HTTP_REQUEST_VARIABLE_NAME);
                    if (httpRequestField != null && httpRequestField instanceof NSRecordRef)
                    {
                        final NSRecordRef httpRequestRef = (NSRecordRef) httpRequestField;
                        final String docRefString = httpRequestRef.getTargetName().getFullName();
                        if (HTTPServerUtil.HTTP_REQUEST_DOC_REF.equals(docRefString))
                        {
                            isHttpRequestPresent = true;
                        }
                    }
                }
            }
        }
        return isHttpRequestPresent;
    }

    public static final void setRequestHeadersAndUrlinPipeline(IData in, boolean isSetFromPipeline)
    {
        // Transport info is gathered into a scratch document, so no "transport" entry is added to
        // the caller's document.
        IData transportDetail = IDataFactory.create();
        getTransportInfo(transportDetail, isSetFromPipeline);

        final IDataMap pipelineMap = new IDataMap(transportDetail);
        // Keys are renamed on the way: requestUrl becomes requestURL and requestHdrs becomes
        // headers, with missing values defaulting to "" and an empty document. With no
        // transport/http entry, nothing is put into in.
        final IData httpinfo = (IData) pipelineMap.getNested(new Object[]
        { TRANSPORT_DOC_NAME, "http" });

        if (httpinfo != null)
        {
            final IDataMap httpInfoMap = new IDataMap(httpinfo);
            final String requestUrl = httpInfoMap.getAsString("requestUrl", "");
            final String method = httpInfoMap.getAsString("method", "");
            final IData requestHdrs = httpInfoMap.getAsIData("requestHdrs", IDataFactory.create());

            final IDataMap httpDetailMap = new IDataMap();
            httpDetailMap.put("requestURL", requestUrl);
            httpDetailMap.put("method", method);
            httpDetailMap.put("headers", requestHdrs);

            IDataUtil.put(in.getCursor(), HTTP_REQUEST_VARIABLE_NAME, httpDetailMap.getIData());
        }
    }

    public static final void getTransportInfo(IData pipeline, boolean isSetFromPipeline)
    {
        // Nothing is written when there is no invocation state, no protocol info or no "transport"
        // property.
        final InvokeState is = InvokeState.getCurrentState();

        if (is != null)
        {
            final ProtocolInfoIf protocolInfo = is.getProtocolInfoIf();

            if (protocolInfo != null)
            {
                final IData transport = (IData) protocolInfo.getProtocolProperty(TRANSPORT_DOC_NAME);
                if (transport != null)
                {
                    final IDataCursor idhc = pipeline.getCursor();
                    // An existing "transport" entry is replaced in place; otherwise the entry is
                    // appended at the end of the document.
                    if (idhc.first(TRANSPORT_DOC_NAME))
                    {
                        idhc.setValue(transport);
                    }
                    else
                    {
                        idhc.last();
                        idhc.insertAfter(TRANSPORT_DOC_NAME, transport);
                    }
                    idhc.destroy();
                }
            }
        }
    }
}
