package com.zallador.is.metadata.apiportal.publish;

import com.ibm.icu.text.MessageFormat;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.APIPortalConstants;
import com.zallador.is.metadata.api.exception.AbstractException;
import com.zallador.is.metadata.api.exception.AuthorizationException;
import com.zallador.is.metadata.api.exception.InvalidSwaggerException;
import com.zallador.is.metadata.api.exception.PublishException;
import com.zallador.is.metadata.api.exception.StreamCreationException;
import com.zallador.is.metadata.api.exception.UUIDException;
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
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLHandshakeException;

/**
 * REST client which invokes the API portal service through the server's HTTP context.
 */
public class APIPortalRestClient {

	public static final int HTTP_200 = 200;

	public static final int HTTP_401 = 401;
	
	public static final int HTTP_404 = 404;
	
	public static final int HTTP_500 = 500;

	private String apiportalIdentifier;

	private InputStream swaggerStream;
	
	private HttpContext ctx;
	
	private APIConnection connection;
	
	
	private String rsdName;
	
	private String type;

	/**
	 * Creates a client that publishes the given swagger specification of a descriptor.
	 */
	public APIPortalRestClient(APIConnection connection, InputStream swaggerStream, String apiportalIdentifier, String type, String rsdName) {
		this.connection = connection;
		this.swaggerStream = swaggerStream;
		this.apiportalIdentifier = apiportalIdentifier;
		this.rsdName = rsdName;
		this.type=type;
	}

	/**
	 * Invoke and make the service call. Performs following actions :
	 * <ul>
	 * <li>Sets the context along with authentication</li>
	 * <li>Prepares the Mime Stream</li>
	 * <li>Prepare and copy input HTTP Headers</li>
	 * <li>Makes the post call</li>
	 * <li>Processes the response based on the http status codes</li>
	 * </ul>
	 * @return returns API Portal identifier returned by API portal system
	 */
	public String invoke() throws AbstractException{

		// Each call takes a fresh client context, which makeRestCall releases in its finally
		// block.
		ctx = Session.getHttpContext(true, "(httpclient)");
		ctx.setAuth(connection.getUserName(), connection.getPassword());

		try {
			InputStream mimeStream = prepareMimeStream();
			Values headers = prepareHttpHeader(mimeStream);
			return makeRestCall(headers, mimeStream);
		} catch (MessagingException | IOException e) {
			throw new StreamCreationException(e, "API_PORTAL", this.rsdName);
		}
		
	}

	/**
	 * Creates the InputStream for HTTP entity. It includes the swagger specification
	 * 
	 * @return Mime input stream
	 * @throws MimeDataException 
	 */
	private InputStream prepareMimeStream() throws MimeDataException {
	
			IData headerIData = IDataFactory.create();
			IDataUtil.put(headerIData.getCursor(), "Content-type", "multipart/form-data");
			// The outer message is multipart/form-data. The header map is then reused for the
			// single part, which is why Content-type is removed and put again.
			MimeData mimeData = (MimeData) MimeDataUtil.createMimeMessage(null, null, headerIData);
			IDataUtil.remove(headerIData.getCursor(), "Content-type");
			IDataUtil.put(headerIData.getCursor(), "Content-type", "text/json");
			IDataUtil.put(headerIData.getCursor(), "Content-Disposition", "form-data; name=\"api-package\";filename=\"api-package.json\"");
			MimeDataUtil.addBodyPart(mimeData, this.swaggerStream, null, null, null, true, true, headerIData, false);
			// The envelope is built fully in memory as bytes, so the stream is always a
			// ByteArrayInputStream and the buffering branch below never runs.
			InputStream mimestream = new ByteArrayInputStream(MimeDataUtil.getEnvelopeStream(mimeData, null, true).getBytes());
			if (!(mimestream instanceof ByteArrayInputStream) && !(mimestream instanceof BufferedInputStream)) {
				mimestream = new BufferedInputStream(mimestream);
			}
			return mimestream;
	}

	/**
	 * Prepares HTTP headers from the given MIME Stream.
	 * @param in Mime stream
	 * @return Values with the HTTP header populated from MIME Stream
	 * @throws MessagingException
	 */
	private Values prepareHttpHeader(InputStream in) throws MessagingException {
			// Reading the headers uses up the header block of the stream, so the same stream
			// passed on as the payload starts at the body.
			InternetHeaders mimeheaders = new InternetHeaders(in);
			Enumeration headers = mimeheaders.getAllHeaders();
			IData hdr = IDataFactory.create();
			IDataCursor idhc_hdr = hdr.getCursor();
			while (headers.hasMoreElements()) {
				Header mHdr = (Header) headers.nextElement();
				// Each header is appended after the last entry, so the order and any duplicate
				// names are kept as they appear in the MIME envelope.
				idhc_hdr.last();
				idhc_hdr.insertAfter(mHdr.getName(), mHdr.getValue());
			}
			idhc_hdr.destroy();

			return Values.use(hdr);
	}

	/**
	 * Makes the API Portal Rest Call to invoke http post service. It takes in ordered ID's as part of URL.
	 * If optionalUUId is provided, it updates an existing API, otherwise creates a new API
	 * and returns an valid identifier.
	 * @param hdr Http headers
	 * @param payload HTTP body payload
	 * @param optionalUUId existing Identifier
	 * @return API Portal Identifier
	 * @throws AbstractException for error codes not equal to 200,401,500
	 * @throws IOException
	 */
	private String makeRestCall(Values hdr, InputStream payload, String optionalUUId) throws AbstractException, IOException {
		String identifier = null;
		ctx.setTempHdr(hdr);
		InputStream is = null;
		// A null identifier leaves the path part empty, which creates an API. Otherwise "/" plus
		// the identifier is added, which updates that API.
		String url = MessageFormat.format(APIPortalConstants.API_PORTAL_UPSERT_URL, connection.getHost(),(optionalUUId == null ? "" : "/" + optionalUUId),type,connection.getTenant());
		// Only https URLs get a connection context. Plain http is posted without one.
		if (url.startsWith("https")) {
			setConnectionContext(ctx);
		}
		try {
			is = ctx.post(url, payload, null);
			identifier = processResponse(is, ctx);
		}finally{
			releaseContext(ctx);
		}
		return identifier;
	}
	
	/**
	 * Makes the API Portal Rest Call to invoke http post service. It takes in ordered UUID as part of URL.
	 * If UUID is provided, it updates an existing API, otherwise creates a new API
	 * and returns an valid identifier.
	 * @param hdr
	 * @param payload
	 * @return API Portal Identifier
	 * @throws AbstractException
	 * @throws IOException
	 */
	private String makeRestCall(Values hdr, InputStream payload) throws AbstractException, IOException {
		String identifier = null;
		
			try{
				// This runs first so that a stored identifier the portal answers with 404 is
				// dropped before the upsert, and a new API is created.
				cleanUpObsoleteIdentifier(hdr);
				payload.mark(Integer.MAX_VALUE);
				identifier = makeRestCall(hdr, payload, apiportalIdentifier);
			}catch(UnknownHostException | InvalidSwaggerException e){
				throw e;
			}catch (UUIDException e) {
				// the stored identifier is unknown to the API portal, so publish as a new API
				apiportalIdentifier = null;
				payload.reset();
				ctx = Session.getHttpContext(true, "(httpclient)");
				ctx.setAuth(connection.getUserName(), connection.getPassword());
				identifier = makeRestCall(hdr, payload, null);
			}
			// The identifier may have been cleared by cleanUpObsoleteIdentifier, so a 404 cleanup
			// is logged as a creation, not an update.
			if(apiportalIdentifier == null){
				APLog.info(APMessageBundle.API_PORTAL_SUCCESS, this.rsdName,identifier);
			}else{
				APLog.info(APMessageBundle.API_PORTAL_UDPATE_SUCCESS, this.rsdName);
			}
		
		return identifier;
	}
	
	/**
	 * Clears the stored identifier if the API portal no longer knows the API (HTTP 404).
	 * @param hdr
	 * @throws IOException
	 */
	private void cleanUpObsoleteIdentifier(Values hdr) throws IOException {
		if (!ValidationsUtil.isNullOREmpty(apiportalIdentifier)) {
			// Only a 404 clears the identifier. Any other status leaves it as it is, and an
			// IOException from the GET is passed to the caller.
			String getUrl = MessageFormat.format("{0}/abs/apirepository/apis/{1}?tenantName={2}", connection.getHost(),apiportalIdentifier,connection.getTenant());
			HttpContext getCtx = Session.getHttpContext(true, "(httpclient)");
			getCtx.setAuth(connection.getUserName(), connection.getPassword());
			getCtx.setTempHdr(hdr);
			try{
				getCtx.get(getUrl);
				if (getCtx.getResponseHeader().getResponseCode() == HTTP_404) {
					apiportalIdentifier = null;
				}
			}finally{
				releaseContext(getCtx);
			}
		}
	}
	
	/**
	 * Disconnects and closes the given HTTP context and cleans up the session.
	 * @param ctx
	 */
	private void releaseContext(HttpContext ctx){
		ctx.disconnect();
		ctx.close();
		// Removes the session's cached "http-ctx" entry so a later call does not reuse a context
		// that is already closed.
		Session session = Service.getSession();
		if (session != null) {
			session.remove("http-ctx");
			if (ctx.isNewlyCreatedSession()) {
				Session.setIdleTimeoutForHttpClientSession(session);
			}
		}
	}

	/**
	 * Processes the response of the make API portal service call.
	 * <ul>
	 * <li><code>HTTP_401 (401)</code> responses indicates authorization error</li>
	 * <li><code>HTTP_500 (500)</code> responses indicates swagger specification errors or invalid UUID headers</li>
	 * <li>Status codes other than 200, 401 and 500 result in a PublishException</li>
	 * </ul>
	 * @param in Response input stream
	 * @param ctx http context
	 * @return API Portal identifier
	 * @throws AbstractException for error codes not equal to 200,401,500
	 * @throws IOException 
	 */
	private String processResponse(InputStream in, HttpContext ctx) throws AbstractException, IOException {
			String identifier = null;
			HttpHeader httpHeader = ctx.getResponseHeader(); 
			int returnCode = httpHeader.getResponseCode();
			// Only 200, 401 and 500 are read as JSON. Any other status ends here without the body
			// being read.
			if(returnCode != HTTP_200 && returnCode != HTTP_401 && returnCode != HTTP_500){
				throw new PublishException(connection,"API_PORTAL",this.rsdName,String.valueOf(returnCode));
			}
				IDataJSONCoder jsonCoder=new IDataJSONCoder();
				IDataCursor temp =jsonCoder.decode(in).getCursor();
				if(returnCode == HTTP_401){
					throw new AuthorizationException(connection, "API_PORTAL", this.rsdName);
				}else if(returnCode == HTTP_500 && IDataUtil.getString(temp, "message")!=null){
					String msg=IDataUtil.getString(temp, "message");
					if(msg.contains("Invalid UUID")){
						throw new UUIDException(connection,rsdName,apiportalIdentifier);
					}else{
						throw new InvalidSwaggerException(connection,rsdName);
					}
				} else{
				// Only the first array element is used. When "status" is not "SUCCEEDED", null is
				// returned and no exception is thrown.
				IData[] tempArray=IDataUtil.getIDataArray(temp, "$rootArray");
				IData response=tempArray[0];
				if("SUCCEEDED".equals(IDataUtil.getString(response.getCursor(),"status"))){
					String link=IDataUtil.getString(response.getCursor(),"link");
					// The identifier is the last path segment of the link. For example,
					// ".../apis/abc-123" yields "abc-123".
					identifier=link.substring(link.lastIndexOf('/')+1,link.length());
				}	
				
			}
			return identifier;
	}
	
	/**
	 * Sets an empty https connection context on the given HTTP context.
	 * @param ctx HTTP context
	 */
	private static void setConnectionContext(HttpContext ctx) {
		Values v = new Values();
		ctx.setConnectionContext(v);
	}

	/**
	 * Returns the HTTP status code, or -1 when the POST throws. Any status other than 200 is
	 * logged as an auth problem.
	 */
	public static int testConnection(APIConnection connection) {
		HttpContext ctx = Session.getHttpContext(true, "(httpclient)");
		try {
			String url = MessageFormat.format("{0}/umc/rest/users?tenant={1}", connection.getHost(),
					connection.getTenant());
			if (url.startsWith("https")) {
				setConnectionContext(ctx);
			}
			ctx.setAuth(connection.getUserName(), connection.getPassword());
			ctx.post(url, (String) null);
			HttpHeader httpHeader = ctx.getResponseHeader();
			int returnCode = httpHeader.getResponseCode();
			if (returnCode != 200) {
				APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(),
						connection.getTenant());
			}
			return returnCode;
		} catch (IOException e) {
			// getMessage() may be null here, in which case contains() throws a
			// NullPointerException.
			if (e.getMessage().contains("Unauthorized")) {
				APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(),
						connection.getTenant());
				return -1;
			} else if ((e.getCause() != null) && (e.getCause() instanceof SSLHandshakeException)) {
				APLog.error(APMessageBundle.API_PORTAL_CONNECTION_ERROR, connection.getHost());
				return -1;
			} else {
				APLog.error(APMessageBundle.API_PORTAL_UNKNOWN_HOST, connection.getHost());
				return -1;
			}
		} finally {
			ctx.disconnect();
			ctx.close();
			Session session = Service.getSession();
			if (session != null) {
				session.remove("http-ctx");
				if (ctx.isNewlyCreatedSession()) {
					Session.setIdleTimeoutForHttpClientSession(session);
				}
			}
		}
	}
}
