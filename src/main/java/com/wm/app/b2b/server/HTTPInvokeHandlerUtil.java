/*
 * Static helpers for the HTTP invoke path. On the way in, they parse a request body into the
 * service input Values. On the way out, they write the response body from one of several sources:
 * raw bytes or a stream stored in the invoke state's private data, diagnostic or
 * system-information streams in the output, error output, or output serialized by a content
 * handler. A shared handler-selection routine picks the response ContentHandler and fills in
 * Content-Type when the service set none.
 */
package com.wm.app.b2b.server;

import com.zallador.is.rest.RequestUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class HTTPInvokeHandlerUtil {

	private static final String ERROR_DUMP_KEY = "$errorDump";
	private static final String ERROR_INFO_KEY = "$errorInfo";

	/**
	 * Only request types 2, 1, 8 and 6 are read. Any other type returns in unchanged, so a
	 * caller's null input stays null.
	 */
	public static Values getContentForPost_Put_Patch_Delete(ProtocolState state,
			ContentHandler cHandler, Values in, boolean debug) throws IOException   {

		// only request types that carry a body are read here
		int requestType = state.getRequestType();
		if (requestType == 2 || requestType == 1 || requestType == 8 || requestType == 6) {

			// A null stream, or a content type of x-content/samlassertion, leaves in untouched, so
			// the body stays unread for another parser.
			InputStream ins = state.getInStream();

			if (debug) {
				System.out.println("HTTPInvokeManager._process POST/PUT inputStream:(" + ins + ")"); //$NON-NLS-1$
			}

			// bypass default behavior to allow binary session token to be parsed by custom mechanism
			if (ins != null && !("x-content/samlassertion".equals(state.getContentType()))) {

				in = getPostParams(state, cHandler, in, ins);
			}
		} else {
			if (debug) {
				System.out.println("HTTPInvokeManager._process not POST or PUT or PATCH or DELETE :(" + requestType + ")"); //$NON-NLS-1$
			}
		}
		return in;
	}

	/**
	 * Output sources are tried in a fixed precedence: $msgBytesOut, then $msgStreamOut, then
	 * $diag_zipstream, then $diag_bytestream or $sysinfo__bytestream, and finally error or normal
	 * service output.
	 */
	public static void handleResponse(ProtocolState state, ContentHandler cHandler,
			String svcName, Values out, boolean isError)  throws IOException, AccessException {

		byte[] responseBytes = (byte[]) state.getInvokeState().getPrivateData("$msgBytesOut");
		InputStream responseStream = (InputStream) state
				.getInvokeState().getPrivateData("$msgStreamOut");

		if (responseBytes != null) {
			// The returned handler is ignored here; the call is made only so Content-Type gets
			// filled in before the raw body is written.
			getResponseContentHandler(cHandler, state);
			state.write(responseBytes);
		} else if (responseStream != null) {
			getResponseContentHandler(cHandler, state);
			state.write(responseStream);
			responseStream.close();
		} else {

				// The request locale is copied only when the invoke state has none, so a locale
				// set by the service wins.
				if (state.getInvokeState().getLocale() == null)
					state.getInvokeState().setLocale(state.getLocale());


			BufferedInputStream diag_bis = (BufferedInputStream) out.get("$diag_zipstream");
			ByteArrayOutputStream sysinfo_baos = null;
			boolean isSysInfoStream = false;

			// Byte streams are looked at only when there is no zip stream. $diag_bytestream wins
			// over $sysinfo__bytestream when both keys are present.
			if (diag_bis == null) {
				if (out.containsKey("$diag_bytestream"))
					sysinfo_baos = (ByteArrayOutputStream) out.get("$diag_bytestream");
				else if (out.containsKey("$sysinfo__bytestream")){
					sysinfo_baos = (ByteArrayOutputStream) out.get("$sysinfo__bytestream");
					isSysInfoStream = true;
				}
			}

			if (diag_bis != null){

				final int READ_BUFFER_SIZE = 40000;

				BufferedOutputStream bos = new BufferedOutputStream(state.gResponse.getOutputStream(), READ_BUFFER_SIZE);
				byte[] data = new byte[READ_BUFFER_SIZE];
				int bytesRead, count=0;

				// Copies until read returns a negative value. For a 90000-byte stream the reads
				// return 40000, 40000 and 10000, so count ends at 90000 and later becomes
				// Content-Length.
				while((bytesRead = diag_bis.read(data, 0, READ_BUFFER_SIZE)) >= 0) {
					bos.write(data, 0, bytesRead);
					count += bytesRead;
				}
				// The flush always runs, so buffered bytes reach the response stream even when the
				// stream is left open for compression.
				bos.flush();

				// close the output stream only when the response is not compressed
				if(!isResponseCompressionRequired(state)){
					bos.close();
				}

				// content type and disposition follow the generated diagnostic file name

				diag_bis.close();



				final String filename = (String) out.get("$diag_filename");

				// A name containing ".jar" anywhere, such as "x.jar.zip", gives application/jar;
				// every other name gives application/zip.
				if(filename.contains(".jar")){
					state.gRespHdr.setField("Content-Type", "application/jar");
				} else {
					state.gRespHdr.setField("Content-Type", "application/zip");
				}

				state.gRespHdr.setField("Content-Length", Integer.toString(count));

				state.gRespHdr.setField("Content-Disposition", "attachment; " + "filename=" + filename);

			} else if (sysinfo_baos != null) {
				OutputStream os = state.gResponse.getOutputStream();
				os.write(sysinfo_baos.toByteArray());

				// System information goes out as text/xml under the fixed name
				// SystemInformation.xml. Diagnostic bytes go out as text/plain, named
				// diagnostic_data.txt unless $diag_bytestream_filename supplies another name.
				if (isSysInfoStream)
					state.gRespHdr.setField("Content-Type", "text/xml");
				else
					state.gRespHdr.setField("Content-Type", "text/plain");
				state.gRespHdr.setField("Content-Length", Integer.toString(sysinfo_baos.size()));

				if (isSysInfoStream)
					state.gRespHdr.setField("Content-Disposition", "attachment; " + "filename=" + "SystemInformation.xml");
				else{
					String fileName =  "diagnostic_data.txt";
					if(out.containsKey("$diag_bytestream_filename")){
						fileName = out.getString("$diag_bytestream_filename");
					}
					state.gRespHdr.setField("Content-Disposition", "attachment; " + "filename=" + fileName);


				}

				// close the output stream only when the response is not compressed

				if(!isResponseCompressionRequired(state)){
					os.close();
				}

			} else {


				if (isError)
					handleExceptionMsg(state, cHandler, out);
				else {
					HttpHeader respHdr = state.getResponseHeader();
					// Without a response header, nothing is written for a successful call.
					if (respHdr != null) {
					    // the service call completed successfully 
					    if(respHdr.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
					    {
					        // no content: send an empty body
					        state.setResponseMessage("No Content");
					        // A 204 response code gets an empty body and the "No Content" message
					        // instead of serialized output.
					        state.write("".getBytes());
					    }
					    else
					    {
    						ContentHandler responseCHandler = getResponseContentHandler(cHandler, state);

    						// For OpenAPI requests whose accept type is text/plain, a plain
    						// handler replaces the one picked above. Content-Type was already set
    						// during that selection.
    						if (RequestUtil.isOpenAPIRequest(state)&& RequestUtil.getAcceptType(state).equalsIgnoreCase("text/plain")) {
    							responseCHandler = new ContentHandler_Plain();
    						}


    						// OpenAPI requests with empty output get no body
    						if(!RequestUtil.isOpenAPIRequest(state) || ! out.isEmpty()){
    							// Output is serialized unless the request is OpenAPI and out is
    							// empty, in which case no body is written.
    							responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state
    									.getInvokeState());
    						}
					    }
					}
				}
			}
		}
	}

	/**
	 * Returns null when the request has no Accept header. Otherwise the header's acceptable types
	 * are passed to ContentManager.
	 */
	private static ContentHandler getHandlerForAcceptHeader(HttpHeader rqstHdr) {


		ContentHandler responseHandler = null;
		String accept = rqstHdr.getFieldValue("Accept");
		if(accept!=null){
			HTTPAcceptParser parser = new HTTPAcceptParser();
			String[] acceptableTypes = parser.getAcceptableTypes(accept);
			responseHandler = ContentManager.getHandler(acceptableTypes);
		}
		return responseHandler;
	}

	/**
	 * Selection order: the response Content-Type, then the Accept header or the admin UI flag,
	 * then the request's handler, then the request content type, and finally text/html.
	 */
	public static ContentHandler getResponseContentHandler(
			ContentHandler requestHandler, ProtocolState state) {
		ContentHandler responseHandler = null;

		HttpHeader rspnsHdr = state.getResponseHeader();
		String contentType = rspnsHdr.getFieldValue("Content-Type");
		if (contentType!=null ) {
			// Parameters are stripped, so "application/json; charset=UTF-8" looks up
			// "application/json". Because idx must be above 0, a value that starts with ';' is
			// used as is.
			int idx = contentType.indexOf(';');
			if (idx > 0) {
				contentType = contentType.substring(0, idx);
			}
			responseHandler = ContentManager.getHandler(contentType);
		}

		if(responseHandler==null){
			// Boolean.getBoolean reads a JVM system property. When it is true, the X-wM-AdminUI
			// header is never consulted, even if the Accept lookup fails.
			if(Boolean.getBoolean("watt.server.http.useAcceptHeader")) {
				responseHandler = getHandlerForAcceptHeader(state.getRequestHeader());				
			} else if("true".equals(state.getRequestHeader().getFieldValue("X-wM-AdminUI"))) {
				responseHandler = ContentManager.getHandler("application/json");		
			}
			
			if(responseHandler==null && requestHandler!=null){
				responseHandler = requestHandler;
			}

			if(responseHandler==null){
				String requestContentType = state.getContentType();
				if (!Strings.isEmpty(requestContentType)){
					responseHandler = ContentManager.getHandler(requestContentType);
				}else{
					responseHandler  = ContentManager.getHandler("text/html");
				}

			}

		}

		// Content-Type is written only when the response had none. It is built as the handler's
		// type followed by "; charset=" and the IANA name of the network encoding.
		if (contentType == null) {
			StringBuilder ct = new StringBuilder();
			ct.append(responseHandler.getContentType());
			ct.append("; charset=");
			ct.append(EncodingNames.getIANAName(EncUtil.getNetEncoding()));
			state.setResponseFieldValue("Content-Type", ct.toString());
		}
		return responseHandler;
	}

	protected static void handleExceptionMsg(ProtocolState state,
			ContentHandler requestCHandler, Values out) throws IOException {
		
		ContentHandler responseCHandler = getResponseContentHandler(
				requestCHandler, state);
		
		// "true", the default, returns full output. "webMethods" returns full output only to a
		// User-Agent of "webMethods" or the value of watt.net.userAgent. Any other value strips
		// stack traces for every client.
		String returnException = System.getProperty("watt.server.http.returnException",
		"true");
		if (returnException.equals("true")) {
			responseCHandler.putOutputValues(state.getResponseOutputStream(), out,
					state.getInvokeState());
		} else if (returnException.equals("webMethods")) {
			String agent = state.getRequestHeader().getFieldValue("User-Agent");
			if ("webMethods".equals(agent)
					|| (agent != null && agent.equals(System.getProperty("watt.net.userAgent")))) {
				responseCHandler.putOutputValues(state.getResponseOutputStream(), out,
						state.getInvokeState());
			} else {
				responseCHandler.putOutputValues(state.getResponseOutputStream(),
						removeStackTrace(out), state
								.getInvokeState());
			}
		} else {
			responseCHandler.putOutputValues(state.getResponseOutputStream(), 
					removeStackTrace(out),
					state.getInvokeState());
		}
	}
	public static void log(String msg) {
		System.out.println(msg);
	}

	private static Values getPostParams(ProtocolState state,
			ContentHandler cHandler, Values in, InputStream ins) throws IOException{ 
		// When in is non-null, the parsed values are copied into the caller's object, so the
		// caller's Values is changed and returned.
		Values inAdd =cHandler.getInputValues(ins, state.getInvokeState());
		if (in == null) {
			in = inAdd;
		} else {
			in.copyFrom(inAdd);
		}
		return in;
	}

	/**
	 * Removes $errorDump in place, then recurses into nested $errorInfo, so traces at every
	 * nesting depth are dropped. The same object is returned.
	 */
	private static Values removeStackTrace(Values output) {
		output.remove(ERROR_DUMP_KEY);
		Values errorInfo = (Values)output.get(ERROR_INFO_KEY);
		if (errorInfo != null) {
			removeStackTrace(errorInfo);
		}
		return output;
	}

	private static boolean isResponseCompressionRequired(ProtocolState state) {
		// Compression counts as required only when the response flag is on and Accept-Encoding
		// resolves to a valid scheme. Callers use this to leave the stream open for the
		// compressor.
		boolean isResCompressionSupported = Config.getBooleanProperty(false,"watt.server.http.response.supportCompression");
		if(isResCompressionSupported){
	        String acceptEncoding = CompressionScheme.getValidScheme(state.getRequest().getHeader().getFieldValue("Accept-Encoding"));
	        if (acceptEncoding != null) {
	 	       return true;
	        }
		}
		return false;
	}
}
