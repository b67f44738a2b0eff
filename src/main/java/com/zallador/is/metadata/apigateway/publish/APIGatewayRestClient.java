/*
 * Publishes one API descriptor to API Gateway over its REST interface and looks up API data there.
 * invoke builds a multipart/form-data body (prepareMimeStream, then getMimeData), reads the
 * envelope headers back off the front of that stream (prepareHttpHeader), and sends the rest
 * through makeRestCall. makeRestCall first checks any existing identifier, then either POSTs a new
 * API or PUTs an update, and processResponse extracts the returned API id. The ctx and
 * apiGatewayIdentifier fields are shared across these steps, and cloud beans get the HTTP response
 * code and API id written back to them. testConnection and getApiNameAndVersion are separate GET
 * lookups that each open and release their own context.
 */
package com.zallador.is.metadata.apigateway.publish;

import com.ibm.icu.text.MessageFormat;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.exception.AbstractException;
import com.zallador.is.metadata.api.exception.AuthorizationException;
import com.zallador.is.metadata.api.exception.PublishException;
import com.zallador.is.metadata.api.exception.StreamCreationException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.mime.MimeData;
import com.wm.net.mime.MimeDataException;
import com.wm.net.mime.MimeDataUtil;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLHandshakeException;

/**
 * 
 * REST Client used to invoke webMethods API Gateway REST-APIs.
 */
public class APIGatewayRestClient {
	private APIConnection connection;
	/**
	 * Descriptor content that is sent as the "file" part of the multipart body.
	 */
	private InputStream inputStream;
	/**
	 * Null or empty means a non-cloud bean is created with a POST; otherwise the API is updated
	 * with a PUT. checkApiIdentifierStatus sets it to null when the gateway answers 404 for it.
	 */
	private String apiGatewayIdentifier;
	/**
	 * Set in invoke, used by makeRestCall and processResponse, and released in makeRestCall's
	 * finally block.
	 */
	private HttpContext ctx;
	/**
	 * Read for the type, names and version. For cloud APIs, processResponse and the status check
	 * write the response code and API id back into it.
	 */
	private APIBean apiBean;
	/*
	 * Http constants
	 */
	public static final int HTTP_200 = 200;
	public static final int HTTP_201 = 201;
	public static final int HTTP_400 = 400;
	public static final int HTTP_401 = 401;
	/**
	 * A 404 from a GET by id is taken to mean the API no longer exists on the gateway.
	 */
	public static final int HTTP_404 = 404;
	public static final int HTTP_500 = 500;

	/**
	 * Constructor for publishing; invoke and getMimeData need the bean and stream given here.
	 */
	public APIGatewayRestClient(APIConnection connection, InputStream inputStream, String apiGatewayIdentifier, APIBean apiBean) {
		this.connection = connection;
		this.inputStream = inputStream;
		this.apiGatewayIdentifier = apiGatewayIdentifier;
		this.apiBean=apiBean;
	}
	/**
	 * Sets only the connection, so apiBean and inputStream stay null; getApiNameAndVersion reads
	 * only the connection.
	 */
	public APIGatewayRestClient(APIConnection connection) {
		this.connection = connection;
	}
	/**
	 * Returns the gateway id from a successful create or update response, or null if the response
	 * status is not SUCCESS.
	 */
	public String invoke() throws AbstractException {
		// The context gets the connection's credentials before any request is made on it.
		ctx = Session.getHttpContext(true, "(httpclient)");
		ctx.setAuth(this.connection.getUserName(), this.connection.getPassword());
		String identifier = null;
		InputStream mimeStream = null;
		try {
			mimeStream = prepareMimeStream();
			// InternetHeaders consumes the header block up to the blank line, so the stream is
			// left at the body; the POST or PUT then sends only the body, with the parsed headers,
			// including the multipart boundary, sent as HTTP headers.
			Values headers = prepareHttpHeader(mimeStream);
			identifier = makeRestCall(headers, mimeStream);
		} catch (MessagingException | IOException e) {
			// Stream and parsing failures are wrapped with the descriptor name; AbstractExceptions
			// from the call pass through unchanged.
			throw new StreamCreationException(e, "API_GATEWAY", this.apiBean.getDescriptorName());
		} catch (Exception e){
			throw e;
		}
		// Null here means no identifier was given or a 404 cleared it, so the API was created;
		// otherwise it was updated.
		if (null == apiGatewayIdentifier) {
			APLog.info(APMessageBundle.API_GATEWAY_PUBLISH_SUCCESS, this.apiBean.getDescriptorName(), identifier);
		} else {
			APLog.info(APMessageBundle.API_GATEWAY_UPDATE_SUCCESS, this.apiBean.getDescriptorName());
		}
		return identifier;
	}
	
	

	public InputStream prepareMimeStream() throws MimeDataException {
		MimeData mimeData = getMimeData();
		return getMimeStream(mimeData);
	}
	
	
	/**
	 * Builds an outer multipart message with the parts "file", "type", "apiName" and, only when a
	 * version is set, "apiVersion". Each text field goes in its own nested message carrying its
	 * Content-Disposition name.
	 */
	public MimeData getMimeData() throws MimeDataException {
		IData contentTypeHeaderIData = IDataFactory.create();
		
		IDataUtil.put(contentTypeHeaderIData.getCursor(), "Accept","application/json");
		
		IDataUtil.put(contentTypeHeaderIData.getCursor(), "Content-type","multipart/form-data");

		// These two headers become the envelope headers that prepareHttpHeader later turns into
		// HTTP headers.
		MimeData mimeData=(MimeData)MimeDataUtil.createMimeMessage(null, null, contentTypeHeaderIData);
		
		// The same IData is reused for the file part's headers, so the outer entries are removed
		// first.
		IDataUtil.remove(contentTypeHeaderIData.getCursor(), "Accept");
		IDataUtil.remove(contentTypeHeaderIData.getCursor(), "Content-type");
		InputStream isType=null;
		// The type check ignores case. "WSD" sends the file as octet-stream "wsd.wsdl" with type
		// "wsdl"; any other type sends text/json "swagger.json", with type "openapi" for
		// RAD_OPENAPI_PRODUCER and "swagger" otherwise.
		if("WSD".equalsIgnoreCase(apiBean.getType())){
				IDataUtil.put(contentTypeHeaderIData.getCursor(), "Content-type","application/octet-stream");
				IDataUtil.put(contentTypeHeaderIData.getCursor(), "Content-Disposition","form-data; name=\"file\";filename=\"wsd.wsdl\"");
				isType=new ByteArrayInputStream("wsdl".getBytes());
		}else {
	    		IDataUtil.put(contentTypeHeaderIData.getCursor(), "Content-type","text/json");
	    		IDataUtil.put(contentTypeHeaderIData.getCursor(), "Content-Disposition","form-data; name=\"file\";filename=\"swagger.json\"");
	    		if("RAD_OPENAPI_PRODUCER".equalsIgnoreCase(apiBean.getType())){
	    			isType=new ByteArrayInputStream("openapi".getBytes());
	    		}else{
	    			isType=new ByteArrayInputStream("swagger".getBytes());
	    		}
	    	}
		MimeDataUtil.addBodyPart(mimeData, inputStream, null,null, null, true, true, contentTypeHeaderIData, false);
		
		
		
		IData keyIData = IDataFactory.create();
		IDataUtil.put(keyIData.getCursor(), "Content-Disposition","form-data; name=\"type\"");
		MimeData mimeData2=(MimeData)MimeDataUtil.createMimeMessage(null, null, keyIData);
		MimeDataUtil.addBodyPart(mimeData2, isType, null,null, null, true, true, null, false);
		MimeDataUtil.addBodyPart(mimeData, mimeData2, null,null, null, true, false, null, false);
		IData keyIData3 = IDataFactory.create();
		IDataUtil.put(keyIData3.getCursor(), "Content-Disposition","form-data; name=\"apiName\"");
		MimeData mimeData3=(MimeData)MimeDataUtil.createMimeMessage(null, null, keyIData3);
		String temp;
		// With no API name, the descriptor name is used with ':' turned into '.', so "a.b:svc"
		// becomes "a.b.svc". The value is trimmed either way.
		if(!ValidationsUtil.isNullOREmpty(this.apiBean.getApiName()))
			temp=this.apiBean.getApiName();
		else{
			temp=this.apiBean.getDescriptorName();
			temp=temp.replace(':', '.');
		}
		InputStream is = new ByteArrayInputStream(temp.trim().getBytes());
		MimeDataUtil.addBodyPart(mimeData3, is, null,null, null, true, true, null, false);
		MimeDataUtil.addBodyPart(mimeData, mimeData3, null,null, null, true, false, null, false);
		
		if(!ValidationsUtil.isNullOREmpty(this.apiBean.getApiVersion())) {
			IData keyIData2 = IDataFactory.create();
			IDataUtil.put(keyIData2.getCursor(), "Content-Disposition","form-data; name=\"apiVersion\"");
			MimeData mimeData4=(MimeData)MimeDataUtil.createMimeMessage(null, null, keyIData2);
			InputStream is2 = new ByteArrayInputStream(this.apiBean.getApiVersion().trim().getBytes());
			MimeDataUtil.addBodyPart(mimeData4, is2, null,null, null, true, true, null, false);
			MimeDataUtil.addBodyPart(mimeData, mimeData4, null,null, null, true, false, null, false);
		}
		return mimeData;
	}
	private InputStream getMimeStream(MimeData mimeData) throws MimeDataException {
		// The whole envelope, headers included, is rendered to a string and turned into bytes with
		// the platform default charset.
		InputStream mimestream =new ByteArrayInputStream(MimeDataUtil.getEnvelopeStream(mimeData, null, true).getBytes());
		if (!(mimestream instanceof ByteArrayInputStream) && !(mimestream instanceof java.io.BufferedInputStream))
			mimestream = new BufferedInputStream(mimestream);
		return mimestream;
	}
	/**
	 * Copies each header in the order it was read by appending at the cursor's end, so duplicate
	 * names are kept.
	 */
	public Values prepareHttpHeader(InputStream mimeStream)
			throws MessagingException {
		InternetHeaders mimeheaders = new InternetHeaders(mimeStream);
		Enumeration headers = mimeheaders.getAllHeaders();
		IData hdr = IDataFactory.create();
		IDataCursor idhc_hdr = hdr.getCursor();
		while (headers.hasMoreElements()) {
			Header mHdr = (Header) headers.nextElement();
			idhc_hdr.last();
			idhc_hdr.insertAfter(mHdr.getName(), mHdr.getValue());
		}
		idhc_hdr.destroy();
		return Values.use(hdr);
	}
	/**
	 * Make REST call 
	 *
	 * @param headers
	 * @param mimeStream
	 * @return API Gateway identifier
	 * @throws AbstractException 
	 */
	private String makeRestCall(Values headers, InputStream mimeStream) throws AbstractException, IOException {
		InputStream is = null;
		String identifier = null;
		try {
			// Runs before the branch below because it may clear apiGatewayIdentifier, which turns
			// an update into a create.
			boolean isApiActive = checkApiIdentifierStatus(headers);
			ctx.setTempHdr(headers);
			// Creates when a non-cloud bean has no identifier, or when a cloud bean's operation is
			// "create"; every other case updates. Example: a non-cloud bean with identifier "abc"
			// that is found inactive is sent as a PUT to .../apis/abc.
			if ((ValidationsUtil.isNullOREmpty(this.apiGatewayIdentifier) && !this.apiBean.isCloudApi()) || 
					(this.apiBean.isCloudApi() && this.apiBean.getOperation().equals("create"))) {
				final String url = MessageFormat.format("{0}/rest/apigateway/apis", this.connection.getHost());
				// For https URLs an empty connection context is attached before the request.
				if (url.startsWith("https")) {
					setConnectionContext( ctx);
				}
				is = ctx.post(url, mimeStream, null);
			} else {
				// A cloud update needs an API id; without one it fails before any request is sent.
				if (this.apiBean.isCloudApi() && (this.apiBean.getApiID() == null) && this.apiBean.getOperation().equals("update")) {
					throw new PublishException(connection, "CLOUD_API", this.apiBean.getDescriptorName());
				}
				// An active API is not overwritten; cloud beans are marked with 500 before the
				// exception is thrown.
				if(isApiActive) {
					if(this.apiBean.isCloudApi()) {
						this.apiBean.setResponseCode(500);
					}
					throw new PublishException(connection, "API_GATEWAY", "UPDATE", this.apiBean.getDescriptorName());
				}
				final String url = MessageFormat.format("{0}/rest/apigateway/apis/{1}", this.connection.getHost(),
						this.apiGatewayIdentifier);
				if (url.startsWith("https")) {
					setConnectionContext( ctx);
				}
				is = ctx.put(url, mimeStream, null);
			}
			identifier = processResponse(is, ctx);
		} catch(Exception e) {
			throw e;
		} finally {
			// The context is released whether the call returned or threw.
			releaseContext(ctx);
		}
		return identifier;
	}
	private static void setConnectionContext( HttpContext ctx) {
		Values v = new Values();
    	ctx.setConnectionContext(v);
	}
	/**
	 * Process Http Response
	 *
	 * @param stream
	 * @param ctx
	 * @return
	 * @throws AbstractException 
	 * @throws IOException 
	 */
	private String processResponse(InputStream stream, HttpContext ctx) throws AbstractException, IOException {
		// The code is stored on cloud beans before any check, so failing codes stay visible to the
		// caller. 401 raises AuthorizationException, and any code other than 200 or 201 raises
		// PublishException carrying it, for example "404".
		HttpHeader httpHeader = ctx.getResponseHeader();
		int returnCode = httpHeader.getResponseCode();
		if(this.apiBean.isCloudApi()) {
			this.apiBean.setResponseCode(returnCode);
		}
		if ((returnCode != HTTP_200) && (returnCode != HTTP_201) && (returnCode != HTTP_401)) {
			throw new PublishException(connection, "API_GATEWAY", "PUBLISH", this.apiBean.getDescriptorName(), String.valueOf(returnCode));
		}
		if (returnCode == HTTP_401) {
			throw new AuthorizationException(connection, "API_GATEWAY", this.apiBean.getDescriptorName());
		} else {
			IDataJSONCoder jsonCoder = new IDataJSONCoder();
			IData responseObject = jsonCoder.decode(stream);
			IDataCursor cursor = responseObject.getCursor();
			String apiIDFromResponse = getAPIIDFromResponse(cursor);
			if(this.apiBean.isCloudApi()) {
				this.apiBean.setApiID(apiIDFromResponse);
			}
			return apiIDFromResponse;
		}
	}
	/**
	 * Reads apiResponse.api.id only when apiResponse.responseStatus is exactly "SUCCESS";
	 * otherwise it returns null.
	 */
	public String getAPIIDFromResponse(IDataCursor cursor) {
		String identifier = null;
		IData response = IDataUtil.getIData(cursor, "apiResponse");
		if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
			IData api = IDataUtil.getIData(response.getCursor(), "api");
			identifier = IDataUtil.getString(api.getCursor(), "id");
		}
		return identifier;
	}
	/**
	 * Disconnects and closes the context, then removes "http-ctx" from the current session if
	 * there is one. The idle timeout is reset only for a session the context created.
	 */
	private void releaseContext(HttpContext ctx) {
		ctx.disconnect();
		ctx.close();
		Session sess = Service.getSession();
		if (sess != null) {
			sess.remove("http-ctx");
			if (ctx.isNewlyCreatedSession())
				Session.setIdleTimeoutForHttpClientSession(sess);
		}
	}
	/**
	 * Sends a GET for the API listing and returns the HTTP code, logging a host error for any code
	 * other than 200. Any exception returns -1: a message containing "Unauthorized" logs invalid
	 * credentials, an SSLHandshakeException cause logs a connection error, and anything else logs
	 * unknown host. isSearchApi only selects the search variant of these messages.
	 */
	public static int testConnection(APIConnection connection, boolean isSearchApi) {
		HttpContext ctx = Session.getHttpContext(true,"(httpclient)");
		try {
			String url = MessageFormat.format("{0}/rest/apigateway/apis", connection.getHost());
			if (url.startsWith("https")) {
				setConnectionContext(ctx);
			}
			ctx.setAuth(connection.getUserName(), connection.getPassword());
		    ctx.get(url);
		    HttpHeader httpHeader = ctx.getResponseHeader();
	    	int returnCode = httpHeader.getResponseCode();
	    	if(returnCode != HTTP_200) {
	    		if(isSearchApi)
	    			APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_UNKNOWN_HOST, connection.getHost());
	    		else
		    		APLog.error(APMessageBundle.API_GATEWAY_UNKNOWN_HOST, connection.getHost());
	    	}
	    	return returnCode;
		} catch (Exception e) {
			if(e.getMessage() != null && e.getMessage().contains("Unauthorized")) {
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_AUTH, connection.getHost(), connection.getUserName());
				return -1;
			} else if(e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
	    		if(isSearchApi)
	    			APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_CONNECTION_ERROR, connection.getHost());
	    		else
	    			APLog.error(APMessageBundle.API_GATEWAY_CONNECTION_ERROR, connection.getHost());
				return -1;
			}
    		if(isSearchApi)
    			APLog.error(APMessageBundle.API_GATEWAY_SEARCH_API_UNKNOWN_HOST, connection.getHost());
    		else
    			APLog.error(APMessageBundle.API_GATEWAY_UNKNOWN_HOST, connection.getHost());
	    	return -1;
		} finally {
			// Same cleanup as releaseContext, done inline because this method is static and has no
			// instance context.
			ctx.disconnect();
			ctx.close();
			Session sess = Service.getSession();
			if (sess != null) {
				sess.remove("http-ctx");
				if (ctx.isNewlyCreatedSession())
					Session.setIdleTimeoutForHttpClientSession(sess);
			}
		}
	}
	/**
	 * Makes a request only when an identifier is set, and uses a context of its own. A 404 clears
	 * the identifier and returns false; for a cloud "update" it also clears the bean's API id and
	 * records the 404. Otherwise it returns the API's isActive flag when the status is SUCCESS,
	 * and false in all other cases.
	 */
	private boolean checkApiIdentifierStatus(Values headers) throws IOException {
		InputStream stream = null;
		boolean isApiActive = false;
		if(!ValidationsUtil.isNullOREmpty(this.apiGatewayIdentifier)) { //to check if the API ID is not null belonging to this connection
			final String getUrl = MessageFormat.format("{0}/rest/apigateway/apis/{1}", this.connection.getHost(), this.apiGatewayIdentifier);
			HttpContext ctx = Session.getHttpContext(true,"(httpclient)");
			ctx.setAuth(this.connection.getUserName(), this.connection.getPassword());
			ctx.setTempHdr(headers);
			try {
				stream = ctx.get(getUrl);
				if(ctx.getResponseHeader().getResponseCode() == HTTP_404) {
					this.apiGatewayIdentifier = null;
					if(this.apiBean.isCloudApi() && this.apiBean.getOperation().equals("update")) {
						this.apiBean.setApiID(null);
						this.apiBean.setResponseCode(ctx.getResponseHeader().getResponseCode());
					}
					return isApiActive;
				}
				else {
					IDataJSONCoder jsonCoder = new IDataJSONCoder();
					IData responseObject = jsonCoder.decode(stream);
					IDataCursor cursor = responseObject.getCursor();
					IData response = IDataUtil.getIData(cursor, "apiResponse");
					if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
						IData api = IDataUtil.getIData(response.getCursor(), "api");
						isApiActive = IDataUtil.getBoolean(api.getCursor(), "isActive");
					}
				}
			} finally {
				releaseContext(ctx);
			}
		}
		return isApiActive;
	}


	/**
	 * Returns a bean with the given descriptor name and with empty name and version by default.
	 * These are filled in only when a non-empty apiID resolves with status SUCCESS. A 404 is
	 * logged and the defaults are returned.
	 */
	public APIBean getApiNameAndVersion(String descriptorName, String apiID) throws IOException {
		InputStream stream = null;
		APIBean resultBean = new APIBean();
		resultBean.setDescriptorName(descriptorName);
		resultBean.setApiName("");
		resultBean.setApiVersion("");
		if(!ValidationsUtil.isNullOREmpty(apiID)) { //to check if the API ID is not null belonging to this connection
			final String getUrl = MessageFormat.format("{0}/rest/apigateway/apis/{1}", this.connection.getHost(), apiID);
			HttpContext ctx1 = Session.getHttpContext(true,"(httpclient)");
			if (getUrl.startsWith("https")) {
				setConnectionContext(ctx1);
			}
			ctx1.setAuth(this.connection.getUserName(), this.connection.getPassword());
			// These fixed JSON headers replace the multipart headers used by the publish calls.
			IData headerIData = IDataFactory.create();			
			IDataUtil.put(headerIData.getCursor(), "Accept","application/json");			
			IDataUtil.put(headerIData.getCursor(), "Content-type","text/json");
			ctx1.setTempHdr(Values.use(headerIData));
			try {
				stream = ctx1.get(getUrl);
				if(ctx1.getResponseHeader().getResponseCode() == HTTP_404) {
					APLog.error(APMessageBundle.API_GATEWAY_GET_API_DATA_ERROR, descriptorName, this.connection.getHost());
				}
				else {
					IDataJSONCoder jsonCoder = new IDataJSONCoder();
					IData responseObject = jsonCoder.decode(stream);
					IDataCursor cursor = responseObject.getCursor();
					IData response = IDataUtil.getIData(cursor, "apiResponse");
					if ("SUCCESS".equals(IDataUtil.getString(response.getCursor(), "responseStatus"))) {
						IData api = IDataUtil.getIData(response.getCursor(), "api");
						resultBean.setApiName(IDataUtil.getString(api.getCursor(), "apiName"));
						resultBean.setApiVersion(IDataUtil.getString(api.getCursor(), "apiVersion"));
					}
				}
			} finally {
				releaseContext(ctx1);
			}
		}
		return resultBean;
	}
}
