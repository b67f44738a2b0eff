/*
 * Sends SOAP and REST messages over HTTP for an Apache Axis2 engine, both as a client request and
 * as a server reply. invoke picks the path. When a TransportURL property or a non-anonymous To
 * address gives an endpoint, writeMessageWithWebM configures a session-bound HttpContext and sends
 * the request. handleResponse and processResponse then hand the response stream, gunzipped if
 * needed, to the operation context as TRANSPORT_IN. Otherwise sendUsingOutputStream writes the
 * reply envelope, optionally gzipped, to the server's TRANSPORT_OUT stream. Two thread-locals
 * carry the HttpContext and a new-session flag from getHttpContext to cleanup, so cleanup must run
 * on the same thread after each send.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.NetException;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;

import org.apache.axiom.mime.impl.javamail.JavaMailMultipartWriterFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.AxisRequestEntity;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.util.MultiValueMap;
import org.apache.commons.httpclient.Header;
import org.apache.http.HttpVersion;

public class HTTPTransportSender extends AbstractHandler implements TransportSender {

    /**
     * Key under which addRequestHeaders stores the request header map inside the response
     * transport headers. setRequestHeaders skips this key, and the same literal in its List
     * branch, so that map is never sent as an HTTP header.
     */
    private static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";
    /**
     * Name of a system property read in getHttpContext. When it is "true", the caller's current
     * session is ignored and every call creates a fresh session, which cleanup later kills.
     */
    private static final String NEW_SESSION_CONTEXT = "watt.server.new.http.session.context";

    /**
     * Read once when the class loads. new Boolean(String) is true only for "true" in any letter
     * case, so an unset property gives false. When true, obtainHTTPHeaderInformation turns a
     * text/plain or text/html reply to a SOAP client into a fault that carries the body text.
     */
    private static final boolean convertPlainTextHTTPResponseIntoSOAPFault = new Boolean(System
        .getProperty("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault")).booleanValue();

    /**
     * sendRequest compares this with the HTTP/1.1 constant, and only while they match may an
     * outgoing request get a chunked Transfer-Encoding header.
     */
    protected String httpVersion = HTTPConstants.HEADER_PROTOCOL_11;

    /**
     * Loaded in the constructor. getMessage formats fault text from it, so every makeFault variant
     * that takes a message key depends on it.
     */
    protected ResourceBundle bundle;

    public HTTPTransportSender() {
        bundle = ResourceBundle.getBundle(WebServiceStackExceptionBundle.class.getName());
    }

    /**
     * Holds the HttpContext that getHttpContext last handed to this thread, so that cleanup can
     * disconnect it. It stays null until a context is handed out, and cleanup removes it again.
     */
    private static ThreadLocal<HttpContext> localContext = new ThreadLocal<HttpContext>() {
        protected HttpContext initialValue() {
            return null;
        }
    };
    /**
     * getHttpContext sets this to TRUE when it had to create a session for this thread. cleanup
     * reads it to kill that session, and remove() makes the next read return FALSE again.
     */
    private static ThreadLocal<Boolean> newSession = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.axis2.transport.TransportSender#init(org.apache.axis2.context
     * .ConfigurationContext, org.apache.axis2.description.TransportOutDescription)
     */
    public void init(ConfigurationContext confContext, TransportOutDescription transportOut) throws AxisFault {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.axis2.transport.TransportSender#stop()
     */
    public void stop() {
    }

    /**
     * Must run on the thread that sent the message, because both the context and the new-session
     * flag are thread-local. The context is disconnected and forgotten first. Then, only for a
     * session that getHttpContext created, the session is killed and detached from the
     * InvokeState.
     */
    public void cleanup(MessageContext msgContext) throws AxisFault {
        HttpContext context = localContext.get();
        // cleanup the http context if used
        if (context != null) {
            context.disconnect();
            localContext.remove();
        }
        if (newSession.get().booleanValue()) {
            Session currentSession = Service.getSession();
            if (currentSession != null) {
                try {
                    // Kills the session context under its ID so that a session created only for
                    // this send does not outlive it.
                    StateManager.killContext(currentSession.getSessionID());
                } catch (Exception e) {
                    // don't care - just making sure it is not leaked
                }
                InvokeState.setCurrentSession(null);
            }
            newSession.remove();
        }
    }

    /**
     * Method invoke *
     * 
     * (non-Javadoc)
     * 
     * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
     */
    public InvocationResponse invoke(final MessageContext msgContext) throws AxisFault {
        // Runs the outbound callback service first, then builds the OMOutputFormat, then chooses
        // between the client send and the server reply. Whichever path runs, the finally block
        // clears the key and chain that writeMessageWithWebM may have placed on the InvokeState.
        try {
            NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
            // The callback runs only for a descriptor with a non-empty callback service name; a
            // null descriptor skips it.
            if (wsd != null && wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName())) {
                // this can be null if request is from mediator
                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, true);
            }
            OMOutputFormat format = new OMOutputFormat();
            // Boolean.parseBoolean is true only for "true" in any case. Any other value keeps the
            // format's default multipart writer factory.
            boolean useMailWriter = Boolean.parseBoolean(Config.getProperty("false", "watt.server.SOAP.HTTP.useMailWriter"));
            if (useMailWriter) {
                format.setMultipartWriterFactory(JavaMailMultipartWriterFactory.INSTANCE);
            }

            // These three flags must be set on the message context before the format copies
            // isDoingMTOM and isDoingSwA from it below. Reversing the order would give the format
            // stale values.
            msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
            msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
            msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));

            format.setSOAP11(msgContext.isSOAP11());
            format.setDoOptimize(msgContext.isDoingMTOM());
            format.setDoingSWA(msgContext.isDoingSwA());
            format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));

            // A mimeBoundary property, cast to String, replaces the boundary the format would
            // otherwise use for multipart output.
            Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
            if (mimeBoundaryProperty != null) {
                format.setMimeBoundary((String) mimeBoundaryProperty);
            }

            // Logs which multipart writer factory the format ended up with, reflecting the
            // useMailWriter setting.
            JournalLogger.logDebugPlus(9999, 88, "HTTPTransportSender: Mailwriter :using instance of "
                    + format.getMultipartWriterFactory().getClass().toString());

            /**
             * we have to handle two main cases here, the first is a standard out
             * pipe, which has a standard transport mechanism like http, smtp etc.
             * each with its own address endpoint, the second (more generic case) is
             * where we just have a registered transport out stream. Axis2 does not
             * know how this stream should be processed
             * 
             * To see if we have a standard web based transport mechanism we should
             * look at the "TransportURL" header, if this header is present, we
             * assume that we are dealing with a standard/HTTP transport where the
             * TransportURL defines it's physical endpoint.
             * 
             * If this is not present, then we assume that the user has requested a
             * different transport, if a claim on this transport has been made then
             * use the registered stream, otherwise a fault is thrown
             */

            EndpointReference epr = null;
            // A TransportURL property takes precedence over the To address, and an anonymous To
            // address is ignored. Example: an anonymous To and no TransportURL leave epr null, so
            // the reply goes through sendUsingOutputStream on the caller's own connection.
            String transportURL = (String) msgContext.getProperty("TransportURL");
            if (transportURL != null) {
                epr = new EndpointReference(transportURL);
            } else if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress()) {
                epr = msgContext.getTo();
            }

            // create EPR add it into message context property
            if (epr != null) {
                // A none address means nothing is written, and the response is not marked as
                // written.
                if (!epr.hasNoneAddress()) { // if the message is dual targetted to
                                             // TRANSPORT_OUT via
                    // message context properties such as
                    // OUTGOING_TRANSPORT_INFO
                    // then do not follow the below procedure for writing the
                    // message to TRANSPORT_OUT

                    writeMessageWithWebM(msgContext, epr, format);
                    TransportUtils.setResponseWritten(msgContext, true);
                }
            } else {
                // no EPR found and no TRANSPORT_OUT available
                if (msgContext.getProperty(MessageContext.TRANSPORT_OUT) == null) {
                    // On the server side, with neither an endpoint nor a TRANSPORT_OUT stream
                    // there is nowhere to write, so this fails with NO_ENDPOINT.
                    throw makeFault(WebServiceStackExceptionBundle.NO_ENDPOINT);
                }

                // clear the cookie of the request for stateless services
                MessageContext reqMsgContext = (MessageContext) msgContext.getProperty("axis2.inMsgContext");
                // The request's HTTP state cookie is cleared when there is no descriptor, or when
                // the current invoke state reports a stateless SOAP service. getCurrentState() is
                // reached only when wsd is non-null.
                if (reqMsgContext != null) {
                    ProtocolState httpState = (ProtocolState) reqMsgContext.getProperty("transport.http.State");
                    if (httpState != null && (wsd == null || InvokeState.getCurrentState().isSOAPServiceStateless())) {
                        httpState.clearCookieID();
                    }
                }

                sendUsingOutputStream(msgContext, format);
                TransportUtils.setResponseWritten(msgContext, true);
            }
        } catch (FactoryConfigurationError e) {
            throw makeFault(e);
        } catch (IOException e) {
            // AxisFault extends IOException, so faults raised by the helpers below also reach this
            // catch and pass through makeFault(Throwable), which logs them.
            throw makeFault(e);
        } finally {
            // Pairs with is.setKeyAndChain(kac) in writeMessageWithWebM. It runs after success and
            // after failure, so the client key and chain are not left on the thread's InvokeState
            // once this message is done.
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                // wipe out the references to credentials for security
                is.setKeyAndChain(null);
            }
        }

        // CONTINUE lets the handler chain carry on after the message has been written.
        return InvocationResponse.CONTINUE;
    }

    /**
     * we should write the message to the OutputStream if processing server side
     * 
     * @param msgContext
     * @param format
     * @throws AxisFault
     */
    private void sendUsingOutputStream(MessageContext msgContext, OMOutputFormat format) throws AxisFault {
        // invoke calls this only when TRANSPORT_OUT is set, so out starts non-null. For an
        // AxisHttpResponseAdapter it is swapped for the response's own stream when chunking
        // applies.
        OutputStream out = (OutputStream) msgContext.getProperty(MessageContext.TRANSPORT_OUT);
        OutTransportInfo transportInfo = (OutTransportInfo) msgContext.getProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO);

        // Transport info is required because the Content-Type is set through it before any body
        // byte is written.
        if (transportInfo == null) { // we can't proceed since the transport has
                                     // not provided enough information to
            // continue
            throw makeFault(WebServiceStackExceptionBundle.NO_TRANSPORT);
        }
        // Set to false below for a 204 status, and later for an OPTIONS request. When false, only
        // headers go out and the formatter writes nothing.
        boolean sendContent = true;
        ServletBasedOutTransportInfo servletBasedOutTransportInfo = null;
        // For servlet transports only the HTTP_HEADERS list is copied onto the reply.
        // TRANSPORT_HEADERS and the status-code property are not applied on this path.
        if (transportInfo instanceof ServletBasedOutTransportInfo) {
            servletBasedOutTransportInfo = (ServletBasedOutTransportInfo) transportInfo;

            // adding http headers set by user to ServletBasedOutTransportInfo.
            List<Object> customHeaders = (List<Object>) msgContext.getProperty(HTTPConstants.HTTP_HEADERS);

            if (customHeaders != null) {
                Iterator<Object> iter = customHeaders.iterator();
                while (iter.hasNext()) {
                    // Every list element is cast to a commons-httpclient Header, and null entries
                    // are skipped.
                    Header header = (Header) iter.next();
                    if (header != null) {
                        servletBasedOutTransportInfo.addHeader(header.getName(), header.getValue());
                    }
                }
            }
        } else if (transportInfo instanceof AxisHttpResponseAdapter) {
            final AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
            final MessageContext msgContext2 = msgContext;

            // Strips Connection, Transfer-Encoding, Date, Server, Content-Type, Content-Length and
            // User-Agent from TRANSPORT_HEADERS. This happens before setRequestHeaders, which
            // reads HTTP_HEADERS or, when that is null, TRANSPORT_HEADERS, may copy them onto this
            // response.
            removeUnwantedHeaders(msgContext);

            // set the transfer-encoding
            if (response.getHttpVersion() == HttpVersion.HTTP_1_1 && isTransferEncodingChunked(msgContext)) {
                // Chunking applies only when the response uses the HTTP/1.1 version object and
                // isTransferEncodingChunked allows it. The body then goes to the response's stream
                // instead of TRANSPORT_OUT.
                response.setHeader(HTTPConstants.HEADER_TRANSFER_ENCODING,
                        HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
                out = response.getOutputStream();
            }

            // A fault in the body, or a context marked as processing a fault, gets its status from
            // WSStackUtils first. An Integer MC_HTTP_STATUS_CODE property applied further down is
            // set afterwards and so decides the final status.
            if (msgContext.getEnvelope().getBody().hasFault() || msgContext.isProcessingFault()) {
                MessageContext inMsgContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
                WSStackUtils.setResponseStatus(response, msgContext.getFailureReason(), inMsgContext);
            }

            /**
             * Trying to update any header which is coming from the message
             * context props *
             */
            setRequestHeaders(new PropertyGetter() {
                public Object getProperty(String key) {
                    return msgContext2.getProperty(key);
                }
            }, new PropertySetter() {
                public void setProperty(String key, Object value) {

                    // Null values are skipped. addHeader adds rather than replaces, so a name that
                    // is already present on the response can appear twice.
                    if (value != null) {
                        response.addHeader(key, value.toString());
                    }
                };
            });

            // Only an Integer is honoured; a status held as a String or any other type is ignored.
            // Example: Integer 204 sets the status and suppresses the body, gzip or not.
            Object rspCode = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);

            if (rspCode instanceof Integer) {
                response.setStatus(((Integer) rspCode).intValue(), (String) msgContext
                        .getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                if (((Integer) rspCode).intValue() == HttpURLConnection.HTTP_NO_CONTENT) {
                    sendContent = false;
                }
            }

        }
        // Lets the formatter close its writer once the envelope is serialised.
        format.setAutoCloseWriter(true);
        MessageFormatter messageFormatter = TransportUtils.getMessageFormatter(msgContext);

        // Without a formatter neither the Content-Type nor the body can be produced, so the reply
        // fails with NO_FORMATTER.
        if (messageFormatter == null) {
            throw makeFault(WebServiceStackExceptionBundle.NO_FORMATTER);
        }
        try {
            // The Content-Type must be set through the transport info before any body byte is
            // written to out.
            transportInfo.setContentType(messageFormatter.getContentType(msgContext, format,
                    findSOAPAction(msgContext)));
            // Compression is decided in this order: an explicit gzipResponse option; then an
            // Accept-Encoding option that must equal "gzip" ignoring case; then the incoming
            // request's transport headers, where "gzip" anywhere in the value counts. Example:
            // "gzip, deflate" as an option is ignored, but the same header on the request sets
            // gzip to true.
            Object gzip = msgContext.getOptions().getProperty("gzipResponse");

            // Consider Accept-Encoding:gzip or charset=XXX from transport
            // headers
            if (gzip == null) {
                // Note: here we expect the Option property Accept-Encoding to
                // be String, since it is
                // send as a String HTTP header value.
                String acceptEncoding = (String) msgContext.getOptions().getProperty(
                        HTTPConstants.HEADER_ACCEPT_ENCODING);
                if (acceptEncoding != null) {
                    if (acceptEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP)) {
                        gzip = acceptEncoding;
                    }
                } else {
                    // Information might be buried further in the In message
                    // context (if not SOAP/HTTP)
                    if (msgContext != null) {
                        // The request's transport headers are reached through the operation
                        // context's "In" message. Without an operation context or an In message,
                        // gzip stays null.
                        OperationContext operationcontext = msgContext.getOperationContext();
                        if (operationcontext != null) {
                            MessageContext reqMsgContext = operationcontext.getMessageContext("In");
                            if (reqMsgContext != null) {
                                Map<String, String> transportHeaders = (Map<String, String>) reqMsgContext
                                        .getProperty("TRANSPORT_HEADERS");
                                if (transportHeaders != null
                                        && (transportHeaders.containsKey(HTTPConstants.HEADER_ACCEPT_ENCODING) || transportHeaders
                                                .containsKey(HTTPConstants.HEADER_ACCEPT_ENCODING.toLowerCase()))) {
                                    // Looks the header up under its canonical spelling and under
                                    // its lower-case form. The canonical key is used when both are
                                    // present.
                                    String compression = transportHeaders.get(HTTPConstants.HEADER_ACCEPT_ENCODING) == null ? transportHeaders
                                            .get(HTTPConstants.HEADER_ACCEPT_ENCODING.toLowerCase())
                                            : transportHeaders.get(HTTPConstants.HEADER_ACCEPT_ENCODING);

                                    if (compression != null && compression.contains(HTTPConstants.COMPRESSION_GZIP)) {
                                        gzip = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The incoming request's method decides the OPTIONS case. With no In context,
            // httpMethod is null and content is sent.
            MessageContext inMsgContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
            String httpMethod = inMsgContext == null ? null : (String) inMsgContext
                    .getProperty("HTTP_METHOD");
            // OPTIONS responses carry only headers, compressed or not.
            if ("OPTIONS".equals(httpMethod)) {
                sendContent = false;
            }
            // The collected value, whether Boolean, String or other, is tested with
            // JavaUtils.isTrueExplicitly. A null value always skips compression.
            if (gzip != null && JavaUtils.isTrueExplicitly(gzip)) {
                // On the servlet path Content-Encoding is added unconditionally. On the adapter
                // path it is added only when absent, so the header is not doubled.
                if (servletBasedOutTransportInfo != null) {
                    servletBasedOutTransportInfo.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, "gzip");
                } else if (transportInfo != null && transportInfo instanceof AxisHttpResponseAdapter) {
                    AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;

                    if (!response.containsHeader(HTTPConstants.HEADER_CONTENT_ENCODING)) {
                        response.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, "gzip");
                    }
                }

                if (sendContent) {
                    try {
                        // finish() writes the gzip trailer without closing the underlying stream,
                        // and flush pushes the compressed bytes on.
                        out = new GZIPOutputStream(out);
                        messageFormatter.writeTo(msgContext, format, out, false);
                        ((GZIPOutputStream) out).finish();
                        out.flush();
                    } catch (IOException e) {
                        // A compression failure is reported with UNABLE_TO_COMPRESS_RESPONSE, and
                        // the IOException is kept as the cause.
                        throw makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_COMPRESS_RESPONSE);
                    }
                }
            } else {
                // This branch writes uncompressed and honours sendContent, so a 204 without gzip
                // has no envelope written.
                if (sendContent) {
                    messageFormatter.writeTo(msgContext, format, out, false);
                }
            }
        } catch (AxisFault axisFault) {
            // Any AxisFault raised while writing is wrapped with UNABLE_TO_WRITE_RESPONSE, and the
            // original fault is kept as the cause.
            throw makeFault(axisFault, WebServiceStackExceptionBundle.UNABLE_TO_WRITE_RESPONSE);
        }
    }

    /**
     * This method will use webMethods HTTP stack to send the request over HTTP.
     */
    private void writeMessageWithWebM(final MessageContext messageContext, final EndpointReference toEPR,
            final OMOutputFormat format) throws AxisFault {
        // The context is fetched before the try blocks so that every catch below can record its
        // headers and disconnect it. getHttpContext has also stored it in localContext for
        // cleanup.
        HttpContext httpContext = getHttpContext();
        boolean isException = false;
        boolean isMediatorRequest = false;

        WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(messageContext);
        // No descriptor marks a mediator request. For such a request, a failure during the send
        // step leaves the context connected.
        if (WSStackUtils.getNSWSDescriptor(property) == null) {
            isMediatorRequest = true;
        }

        URL url;
        String httpMethod;
        String soapActionString;
        MessageFormatter messageFormatter;

        /** Prepare the SOAP Request **/
        try {

            // Options supply the socket timeout. The service context supplies the TLS protocol
            // list, and it must be non-null, or the resulting exception ends as a 900 preparing
            // fault.
            Options o = messageContext.getOptions();

            ServiceContext serviceContext = messageContext.getServiceContext();

            // connection context props used by IS HttpContext
            Values context = new Values();

            String jsseEnabled = (String) serviceContext.getProperty("is_jsseEnabledProtocols");

            context.put("jsseEnabledProtocols", jsseEnabled);
            // set the authentication to HttpContext
            HttpTransportProperties.Authenticator auth = (HttpTransportProperties.Authenticator) messageContext
                    .getProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_");

            // The EPR address must parse as a URL; otherwise MalformedURLException leads to the
            // 900 fault below. The formatter may still replace this URL further down.
            url = new URL(toEPR.getAddress());

            // The first listed scheme is used, and Basic is the default when the list is empty.
            // Digest credentials travel in the connection context map. NTLM sets both a context
            // flag and temporary credentials. Any other scheme is handled as Basic.
            if (auth != null) {
                String authType = "Basic";
                List authSchemes = auth.getAuthSchemes();
                if (!authSchemes.isEmpty()) {
                    authType = (String) authSchemes.get(0);
                }
                if ("Digest".equalsIgnoreCase(authType)) {
                    context.put("isDigestAuthentication", Boolean.valueOf(true));
                    context.put("digestUser", auth.getUsername());
                    context.put("digestPassword", auth.getPassword());
                } else if ("NTLM".equalsIgnoreCase(authType)) {
                    // injecting authentication information for NTLM authentication
                    context.put("NTLM", authType);
                    httpContext.setTempAuth(auth.getUsername(), auth.getPassword());
                } else {
                    // for BASIC authentication
                    httpContext.setTempAuth(auth.getUsername(), auth.getPassword());
                }
            }

            // A negative timeout adds no "timeout" entry. Example: 30000 ms is stored as the
            // String "30000".
            long timeout = o.getTimeOutInMilliSeconds();
            if (timeout > -1)
                context.put("timeout", Long.toString(timeout));

            // load connect timeout if present
            String connectTimeout = (String) messageContext.getProperty("connectTimeout");
            // A blank connectTimeout property counts as absent. The fallback stores the socket
            // timeout as a Long rather than as a String.
            if (connectTimeout != null && connectTimeout.trim().length() > 0) {
                context.put("connectTimeout", connectTimeout);
            } else {
                // fall back to the socket timeout
                context.put("connectTimeout", timeout);
            }

            String proxyAlias = (String) messageContext.getProperty("proxyAlias");
            if (proxyAlias != null && proxyAlias.trim().length() > 0)
                context.put("proxyAlias", proxyAlias);

            // A key and chain passed in the message context are used as they are, unless both
            // keystore and key aliases are given, in which case they are replaced below.
            ISKeyAndCert kac = (ISKeyAndCert) messageContext.getProperty("$IS.HTTPS.KEY.AND.CERT");
            ClientSecurityCredentials clientCreds = (ClientSecurityCredentials) messageContext
                    .getProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS");
            if (clientCreds != null)
                context.put("clientSecurityCredentials", clientCreds);

            String keyStoreAlias = (String) messageContext.getProperty("keyStoreAlias");
            String keyAlias = (String) messageContext.getProperty("keyAlias");

            // Both aliases must be non-empty. The private key entry is read from the named
            // keystore, and its certificate chain and key form a new ISKeyAndCert that replaces
            // any kac taken from the message context.
            if (!Strings.isEmpty(keyStoreAlias) && !Strings.isEmpty(keyAlias)) {
                context.put("keyStore", keyStoreAlias);
                context.put("alias", keyAlias);

                // get the PrivateKeyEntry from the WM Keystore
                KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);

                // build IAIK Certs
                kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates((X509Certificate[]) keyEntry
                        .getCertificateChain()), keyEntry.getPrivateKey());
            }

            // The key and chain travel through the thread's InvokeState rather than the context
            // map, so an InvokeState must already exist. invoke clears it again in its finally
            // block.
            if (kac != null) {
                InvokeState is = InvokeState.getCurrentState();
                if (is == null) {
                    throw makeFault(new IllegalStateException(
                            "IS InvokeState is not defined so far; unable to set SSL properties"));
                }
                is.setKeyAndChain(kac);
            }

            // The trust store alias is optional; an empty alias adds no entry.
            String trustStoreAlias = (String) messageContext.getProperty("trustStoreAlias");
            if (!Strings.isEmpty(trustStoreAlias)) {
                context.put("trustStore", trustStoreAlias);
            }

            // set connection context into the HttpContext
            httpContext.setConnectionContext(context);

            // get the http method
            httpMethod = (String) messageContext.getProperty("HTTP_METHOD");

            // get the SOAP action
            soapActionString = findSOAPAction(messageContext);

            // get the MessageFormatter
            messageFormatter = TransportUtils.getMessageFormatter(messageContext);

            // The SOAP action found by findSOAPAction is passed through the formatter, and only a
            // non-null result becomes a SOAPAction header.
            String soapAction = messageFormatter.formatSOAPAction(messageContext, format, soapActionString);

            // if url was not set, see if we have one from the message
            url = messageFormatter.getTargetAddress(messageContext, format, url);

            // A final copy so the anonymous PropertyGetter below can read the message context.
            final MessageContext ctx2 = messageContext;
            // drop unwanted transport headers before they are copied into the request
            removeUnwantedHeadersMediator(messageContext);
            // Headers come from HTTP_HEADERS, or from TRANSPORT_HEADERS when that is null.
            // Hop-by-hop entries were removed just above.
            setRequestHeaders(new PropertyGetter() {
                public Object getProperty(String key) {
                    return ctx2.getProperty(key);
                }
            }, new PropertySetter() {
                // All headers collect in this one Values. After each addition the whole collection
                // is handed to setTempHdr again, so after the last call the context holds every
                // header.
                Values v = new Values();

                public void setProperty(String key, Object value) {
                    v.put(key, value);
                    httpContext.setTempHdr(v);
                };
            });

            // Set after the custom headers have been handed over.
            if (soapAction != null) {
                httpContext.setRequestHeader(HTTPConstants.HEADER_SOAP_ACTION, soapAction);
            }
        } catch (MalformedURLException e) {
            // A preparation failure records status 900 with override, replacing any status a
            // previous response left on the message context. The finally block then disconnects
            // the context whether or not this is a mediator request.
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while preparing SOAP request", true);
            isException = true;
            throw makeFault(e);
        } catch (IOException e) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while preparing SOAP request", true);
            isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while preparing SOAP request", true);
            isException = true;
            throw makeFault(t);
        } finally {
            if (isException) {
                if (httpContext != null) {
                    httpContext.disconnect();
                }
            }
        }

        /** Send SOAP request **/
        InputStream responseInputStream;

        try {
            // The content type is computed for every method. GET, OPTIONS and DELETE send it only
            // as a header, with no body.
            String contentType = getRequestContentType(messageContext, messageFormatter, format, soapActionString);
            if (HTTPConstants.HEADER_GET.equalsIgnoreCase(httpMethod)) {
                httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream = httpContext.get(url.toString());
            } else if ("OPTIONS".equalsIgnoreCase(httpMethod)) {
                httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream = httpContext.options(url.toString());
            } else if ("DELETE".equalsIgnoreCase(httpMethod)) {
                httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream = httpContext.del(url.toString());
            } else if ("PUT".equalsIgnoreCase(httpMethod)) {
                // PUT uses request type 1, and every other method, including a null HTTP_METHOD,
                // uses 2. sendRequest uses the same number to index HttpHeader.reqStrType.
                responseInputStream = sendRequest(1, messageContext, format, httpContext, url,
                        soapActionString, messageFormatter, contentType);
            } else {
                responseInputStream = sendRequest(2, messageContext, format, httpContext, url,
                        soapActionString, messageFormatter, contentType);
            }
        } catch (NetException ne) {
            // A NetException keeps the real status where one is known (override false).
            // makeFault(ne, messageContext) also publishes the error response body as
            // TRANSPORT_IN.
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(ne, messageContext);
        } catch (SocketTimeoutException e) {
            // A timeout is recorded as 408 "Timeout", replacing any status the context already
            // holds.
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 408, "Timeout", true);
            isException = true;
            throw makeFault(e);
        } catch (IOException e) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900,
                    "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(t);
        } finally {
            if (isException) {
                // close the HttpContext only if this was not a mediator request
                if (!isMediatorRequest) {
                    if (httpContext != null) {
                        httpContext.disconnect();
                    }
                }
            }
        }

        try {
            // Any AxisFault from status handling disconnects the context, mediator request or not,
            // before it is rethrown.
            handleResponse(messageContext, httpContext, responseInputStream);
        } catch (AxisFault af) {
            if (httpContext != null) {
                httpContext.disconnect();
            }
            throw af;
        }
    }
    /**
     * A CUSTOM_CONTENT_TYPE option replaces the formatter's Content-Type for the request header.
     * The formatter still produces the body.
     */
    private String getRequestContentType(MessageContext messageContext, MessageFormatter messageFormatter, OMOutputFormat format,
            String soapActionString) {

        String contentType = null;
        String userSpecifiedContentTypeInTransportHeader = (String) messageContext.getOptions().getProperty(
                "CUSTOM_CONTENT_TYPE");
        // Set the custom Content-Type if there is one otherwise use
        // the one obtained by the MessageFormatter
        if (userSpecifiedContentTypeInTransportHeader != null) {
            contentType = userSpecifiedContentTypeInTransportHeader;
        } else {
            contentType = messageFormatter.getContentType(messageContext, format, soapActionString);
        }
        return contentType;
    }

    /**
     * Writes the body through an AxisRequestEntity to the stream from getOutputStream. The stream
     * that getFinalInputStream returns is the response, which handleResponse reads.
     */
    private InputStream sendRequest(int httpMethod, MessageContext messageContext, OMOutputFormat format,
            HttpContext httpContext, URL url, String soapActionString, MessageFormatter messageFormatter,
            String contentType) throws IOException {
        // This header is set before getOutputStream opens the request, so it goes out with the
        // request line.
        if (HTTPConstants.HEADER_PROTOCOL_11.equals(httpVersion) && isTransferEncodingChunked(messageContext)) {
            httpContext.setRequestHeader(HTTPConstants.HEADER_TRANSFER_ENCODING,
                    HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
        }

        AxisRequestEntity entity = new AxisRequestEntity(messageFormatter, messageContext, format, soapActionString,
                true, false);
        // With the outbound interceptor enabled, the whole body is first serialised into memory so
        // the interceptor's pre-process step sees the exact bytes. The id it returns is passed to
        // getFinalInputStream. Large attachments are then held in memory in full.
        if (Config.getBooleanProperty(false, "watt.server.http.interceptor.outbound.enabled")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeRequest(baos);
            byte[] osBytes = baos.toByteArray();

            // The output stream is opened before pre-processing, and the buffered bytes are
            // written only after it.
            OutputStream outputStream = httpContext.getOutputStream(httpMethod, url.toString(), contentType);
            String uuidStr = httpContext.executeOutboundInterceptorPreProcess(osBytes, url.toString(),
                    HttpHeader.reqStrType[httpMethod]);
            outputStream.write(osBytes);

            return httpContext.getFinalInputStream(uuidStr);
        } else {
            OutputStream outputStream = httpContext.getOutputStream(httpMethod, url.toString(), contentType);
            entity.writeRequest(outputStream);
            // No interceptor ran on this path, so no id is passed.
            return httpContext.getFinalInputStream(null);
        }
    }

    /**
     * Returns true only when the MTOM streaming setting is on and attachments are involved. With a
     * descriptor, attachments must be enabled and the operation must report an XOP object. Without
     * a descriptor, the SwA or MTOM flag decides. A descriptor with attachments disabled gives
     * false.
     */
    private boolean isTransferEncodingChunked(MessageContext messageContext) {
        boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(
                WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
        if (isMtomStreamingEnabled) {
            WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(messageContext);
            NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
            if (wsd != null && wsd.isAttachmentEnabled()) {
                WSOperation operation = WSStackUtils.getWSOperation(property);
                // The flag passed is true on the client side and false on the server side.
                if (operation != null && operation.isXOPObjectPresent(!messageContext.isServerSide())) {
                    return true;
                }
            } else if (wsd == null && (messageContext.isDoingSwA() || messageContext.isDoingMTOM())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mediator variant: removes Connection, Transfer-Encoding, Date, Server, Content-Type and
     * Content-Length, but keeps User-Agent, so a User-Agent in TRANSPORT_HEADERS can still be
     * copied into the outgoing request.
     */
    private void removeUnwantedHeadersMediator(MessageContext msgContext) {
        Map<?, ?> headers = (Map<?, ?>) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
        if (headers != null && !headers.isEmpty()) {
            Iterator<?> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String headerName = (String) iter.next();
                if (HTTPConstants.HEADER_CONNECTION.equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_TRANSFER_ENCODING.equalsIgnoreCase(headerName)
                        || "Date".equalsIgnoreCase(headerName)
                        || "Server".equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_CONTENT_TYPE.equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_CONTENT_LENGTH.equalsIgnoreCase(headerName)) {
                    // Removing through the key-set iterator deletes the entry from the map held in
                    // the message context, so later readers of TRANSPORT_HEADERS no longer see it.
                    iter.remove();
                }
            }

        }

    }

    /**
     * Reply variant: removes the same names as the mediator version plus User-Agent, so none of
     * them is copied from TRANSPORT_HEADERS onto the response.
     */
    private void removeUnwantedHeaders(MessageContext msgContext) {
        Map<?, ?> headers = (Map<?, ?>) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
        if (headers != null && !headers.isEmpty()) {
            Iterator<?> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String headerName = (String) iter.next();
                if (HTTPConstants.HEADER_CONNECTION.equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_TRANSFER_ENCODING.equalsIgnoreCase(headerName)
                        || "Date".equalsIgnoreCase(headerName)
                        || "Server".equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_CONTENT_TYPE.equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_CONTENT_LENGTH.equalsIgnoreCase(headerName)
                        || HTTPConstants.HEADER_USER_AGENT.equalsIgnoreCase(headerName)) {
                    iter.remove();
                }
            }

        }

    }

    /**
     * HTTP_HEADERS wins, and TRANSPORT_HEADERS is read only when HTTP_HEADERS is null. A List of
     * Header, a MultiValueMap or a plain Map is accepted, and any other type is ignored. Each
     * surviving name and value pair goes to the setter, which decides where it lands.
     */
    private void setRequestHeaders(PropertyGetter getter, PropertySetter setter) {

        Object customHeaders = null;
        customHeaders = getter.getProperty(HTTPConstants.HTTP_HEADERS);
        if (customHeaders == null) {
            customHeaders = getter.getProperty(MessageContext.TRANSPORT_HEADERS);
        }

        if (customHeaders != null) {

            if (customHeaders instanceof List) {
                // adding HTTP Header to IS HttpContext
                List<Object> headers = (List<Object>) customHeaders;
                Iterator<Object> i = headers.iterator();
                while (i.hasNext()) {
                    Object next = i.next();
                    if (next instanceof Header) {
                        Header header = (Header) next;
                        // The literal is the same marker as WM_RESPONSE_TRANSPORT_HEADERS_MAP, so
                        // the stored request header map is skipped here too.
                        if (header != null && !"WM_RESPONSE_TRANSPORT_HEADERS_MAP".equals(header.getName())) {
                            setter.setProperty(header.getName(), header.getValue());
                        }
                    }
                }
            }
            // MultiValueMap is tested before the plain Map branch so that each value of a key
            // reaches the setter separately. Example: two Accept values produce two setter calls.
            // Only String keys and String values are passed.
            if (customHeaders instanceof MultiValueMap) {
                MultiValueMap<?, ?> transportHeaders = (MultiValueMap<?, ?>) customHeaders;
                if (transportHeaders != null && !transportHeaders.values().isEmpty()) {
                    for (Iterator iter = transportHeaders.keySet().iterator(); iter.hasNext();) {
                        Object header = iter.next();
                        if (header instanceof String) {
                            List<?> values = ((MultiValueMap<?, ?>) transportHeaders).getAll(header);
                            for (Object cValue : values) {
                                if (cValue != null && header instanceof String && cValue instanceof String) {
                                    setter.setProperty((String) header, (String) cValue);
                                }
                            }
                        }
                    }
                }
            } else if (customHeaders instanceof Map) {
                // Keys and values are converted with toString. Pairs with a null side, and the
                // marker key that addRequestHeaders inserts, are skipped.
                Map<Object, Object> headers = (Map<Object, Object>) customHeaders;
                Set<Object> keySet = headers.keySet();
                for (Object keyObj : keySet) {
                    Object valueObj = headers.get(keyObj);
                    String key = null;
                    String value = null;
                    if (keyObj != null && valueObj != null) {
                        if (!WM_RESPONSE_TRANSPORT_HEADERS_MAP.equals(keyObj)) {
                            key = keyObj.toString();
                            value = valueObj.toString();
                            setter.setProperty(key, value);
                        }
                    }
                }
            }
        }

    }

    /**
     * handle-response.
     * 
     * @param msgContext message-context
     * @param httpContext http-context
     * @param responseInputStream response inputstream
     * @throws org.apache.axis2.AxisFault
     */
    private void handleResponse(MessageContext msgContext, HttpContext httpContext, InputStream responseInputStream)
            throws AxisFault {

        // 200, or any status for REST, is processed as a normal response. 202 and 204 record
        // headers and status only, and set no TRANSPORT_IN. Any other 4xx and 500 are handled as
        // fault replies. Everything else, such as 302 or 503, fails with TRANSPORT_ERROR.
        int statusCode = httpContext.getResponseHeader().getResponseCode();

        if (statusCode == HttpURLConnection.HTTP_OK || msgContext.isDoingREST()) {
            processResponse(httpContext, msgContext, responseInputStream);
        } else if (statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // no content is served back to the client
            obtainHTTPHeaderInformation(httpContext, msgContext, responseInputStream);
        } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                || (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR)) {

            // Only 400 and 500 get the text/plain default. Example: a 404 without a Content-Type
            // leaves value null and ends in TRANSPORT_ERROR, while a 404 with text/xml is
            // processed below.
            if ((statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR || statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    && httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE) == null) {
                // treat a response without Content-Type as plain text
                httpContext.getResponseHeader().setField(HTTPConstants.HEADER_CONTENT_TYPE, "text/plain");
            }

            String value = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE);

            // mark the in message context as processing a fault
            MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
            // Flags the inbound context so the body that follows is handled as a fault.
            if (inMessageContext != null) {
                inMessageContext.setProcessingFault(true);
            }
            if (value == null) {
                obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
                throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, Integer.valueOf(statusCode), httpContext
                        .getResponseHeader().getResponseMessage());
            }

            // The error body is still published as TRANSPORT_IN so a SOAP fault inside it can be
            // read. With the plain-text conversion on, a client call fails inside this step
            // instead.
            processResponse(httpContext, msgContext, responseInputStream);

            // Non-blocking clients additionally get an AxisFault, after the body has been
            // published; the cast assumes a Boolean value.
            Object isTransportNonBlocking = msgContext.getProperty("ClientApiNonBlocking");
            if (isTransportNonBlocking != null && ((Boolean) isTransportNonBlocking).booleanValue()) {
                // non-blocking clients get the failure as an AxisFault
                obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
                throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, Integer.valueOf(statusCode), httpContext
                        .getResponseHeader().getResponseMessage());
            }
        } else {
            obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
            throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, Integer.valueOf(statusCode), httpContext
                    .getResponseHeader().getResponseMessage());
        }
    }

    /**
     * Method processResponse *
     * 
     * @param httpContext httpContext
     * @param msgContext msgContext
     * @param responseInput responseinput
     * @throws org.apache.axis2.AxisFault
     */
    protected void processResponse(HttpContext httpContext, MessageContext msgContext, InputStream responseInput)
            throws AxisFault {
        // Headers and status are recorded first, so they are present on the message context even
        // when a fault follows.
        try {
            obtainHTTPHeaderInformation(httpContext, msgContext, responseInput);
            // The raw response header object is kept under WEBM_RESPONSE_HEADER for later stages.
            msgContext.setProperty(HTTPTransportSender.WEBM_RESPONSE_HEADER, httpContext.getResponseHeader());
            InputStream in = responseInput;
            if (in == null) {
                throw makeFault(WebServiceStackExceptionBundle.RESPONSE_CANNOT_BE_NULL);
            }
            // Check for GZIP to expand
            String contentEncoding = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_ENCODING);
            // A missing or identity encoding passes the stream through unchanged. gzip wraps it in
            // a GZIPInputStream, which reads the gzip header as soon as it is built. Any other
            // coding, such as deflate, fails with UNSUPPORTED_ENCODING.
            if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                if (contentEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP)) {
                    in = new GZIPInputStream(in);

                } else {
                    throw makeFault(WebServiceStackExceptionBundle.UNSUPPORTED_ENCODING, contentEncoding);
                }
            }
            OperationContext opContext = msgContext.getOperationContext();
            // Without an operation context the stream is not published, and nothing downstream can
            // read the response.
            if (opContext != null) {
                opContext.setProperty(MessageContext.TRANSPORT_IN, in);
            }
        } catch (AxisFault af) {
            // Processing failures record 900 with override, replacing the real status recorded
            // moments before.
            obtainHTTPHeaderInformationForException(httpContext, msgContext, 900,
                    "Error occurred while processing SOAP response", true);
            throw af;
        } catch (Throwable t) {
            obtainHTTPHeaderInformationForException(httpContext, msgContext, 900,
                    "Error occurred while processing SOAP response", true);
            throw makeFault(t);
        }
    }

    /**
     * Method buildResponseHeaders *
     * 
     * @param httpContext httpContext
     */
    protected Header[] buildResponseHeaders(HttpContext httpContext) {
        // Copies each field by index into a Header array, in the order the response header holds
        // them. With no header or no fields it returns an empty array, never null.
        Header[] retval = null;
        HttpHeader responseHeader = httpContext.getResponseHeader();

        if (responseHeader != null) {
            int size = responseHeader.getNumFields();

            if (size > 0) {
                retval = new Header[size];
                for (int i = 0; i < size; i++) {
                    String name = responseHeader.getFieldName(i);
                    String value = responseHeader.getFieldValue(i);

                    retval[i] = new Header(name, value);
                }
            }
        }
        if (retval == null) {
            retval = new Header[0];
        }

        return retval;
    }

    /**
     * This method will add the request headers to the message context so that they are available to the receiving stage
     * 
     * @param httpContext
     * @param transportHeaders
     */
    protected void addRequestHeaders(HttpContext httpContext, Map<Object, Object> transportHeaders) {
        // Stores the whole request header map under WM_RESPONSE_TRANSPORT_HEADERS_MAP in the given
        // transport headers, so receivers can see what was sent. Without a request header or a
        // field map this does nothing.
        HttpHeader requestHeader = httpContext.getRequestHeader();
        if (requestHeader == null) {
            return;
        }
        final Map<String, String> reqHeaders = requestHeader.getFieldsMap();
        if (reqHeaders == null) {
            return;
        }

        transportHeaders.put(WM_RESPONSE_TRANSPORT_HEADERS_MAP, reqHeaders);
    }

    protected void obtainHTTPHeaderInformation(HttpContext httpContext, MessageContext msgContext, InputStream is)
            throws AxisFault {
        // A new CommonsTransportHeaders is built from the response fields plus the request map,
        // and it replaces any TRANSPORT_HEADERS on the message context.
        Map<Object, Object> transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(httpContext));
        addRequestHeaders(httpContext, transportHeaders);

        msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(httpContext.getResponseHeader()
                .getResponseCode()));
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, httpContext.getResponseHeader()
                .getResponseMessage());

        // When a TransportInfoBean is present it receives the same headers, status code and
        // message.
        TransportInfoBean transportInfoBean = (TransportInfoBean) msgContext
                .getProperty("$IS.TRANSPORT.INFO.BEAN");
        if (transportInfoBean != null) {
            transportInfoBean.setTranportInfo(transportHeaders, httpContext.getResponseHeader().getResponseCode(),
                    httpContext.getResponseHeader().getResponseMessage());

        }

        // Set the Content-Type
        String tmp = (String) httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE);
        // The content type info is set before the plain-text check, so the charset lookup below
        // can use it.
        ISTransportUtils.setContentTypeInfo(msgContext, tmp);

        // if so configured, a plain text or HTML response to a SOAP client is turned into a fault
        if (tmp != null && !msgContext.isServerSide() && !msgContext.isDoingREST() && convertPlainTextHTTPResponseIntoSOAPFault
                && ((tmp.trim().toLowerCase().startsWith("text/plain"))
                   || 
                    tmp.trim().toLowerCase().startsWith("text/html")
                )
            ) {
            // The whole body is read, decoded with the message charset or the platform default
            // when none is known, and always thrown as a SERVER_NON_SOAP_RESPONSE fault. Example:
            // an HTML error page sent to a SOAP client becomes a fault carrying that HTML text.
            String charset = ISTransportUtils.getCharsetEncoding(msgContext);
            String httpResponseContent = null;
            try {
                if (charset != null) {
                    httpResponseContent = new String(Streams.readFully(is), charset);
                } else {
                    httpResponseContent = new String(Streams.readFully(is));
                }
                throw makeFault(WebServiceStackExceptionBundle.SERVER_NON_SOAP_RESPONSE, httpResponseContent);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name raises UnsupportedEncodingException, which is caught
                // before the general IOException branch because it is a subclass.
                throw makeFault(e);
            } catch (IOException e) {
                // AxisFault is itself an IOException, so the fault thrown just above lands in this
                // catch and must be rethrown unchanged rather than wrapped again.
                if (e instanceof AxisFault) {
                    throw (AxisFault) e;
                }
                throw makeFault(e);
            }
        }
    }

    /**
     * Use this method to get any available transport headers to include in Axis2 faults for better diagnostics.
     * 
     * @param httpContext
     * @param msgContext
     */
    protected void obtainHTTPHeaderInformationForException(HttpContext httpContext, MessageContext msgContext,
            Integer defaultStatus, String defaultStatusMessage, boolean override) throws AxisFault {
        // Nothing is recorded without a message context.
        if (msgContext == null) {
            return;
        }

        Integer status = null;
        String statusMessage = null;
        Map<Object, Object> transportHeaders = null;

        // Headers are rebuilt only when a context exists. Otherwise TRANSPORT_HEADERS is left as
        // it was, and the TransportInfoBean receives a null map.
        if (httpContext != null) {
            transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(httpContext));
            addRequestHeaders(httpContext, transportHeaders);
            msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);

            HttpHeader header = httpContext.getResponseHeader();
            if (header != null) {
                status = Integer.valueOf(header.getResponseCode());
                statusMessage = header.getResponseMessage();
            }
        }

        // override true replaces even a known status, while false uses the defaults only where
        // none is known. Example: handleResponse passes null and false, so a real 404 stays; a
        // timeout passes 408 and true, so 408 wins.
        if (status == null || override) {
            status = defaultStatus;
        }

        if (statusMessage == null || override) {
            statusMessage = defaultStatusMessage;
        }

        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);

        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);

        // The bean, when present, receives the same status and message that were just stored on
        // the message context.
        TransportInfoBean transportInfoBean = (TransportInfoBean) msgContext
                .getProperty("$IS.TRANSPORT.INFO.BEAN");
        if (transportInfoBean != null) {
            transportInfoBean.setTranportInfo(transportHeaders, status, statusMessage);

        }
    }

    /**
     * Method findSOAPAction *
     * 
     * @param messageContext messageContext
     */
    private static String findSOAPAction(MessageContext messageContext) {
        String soapActionString = null;

        // If the OMIT_SOAP12_ACTION option is set to true, an empty swa value should
        // be set (see SOAP 1.2 Specification)
        Parameter parameter = messageContext.getTransportOut().getParameter("OmitSOAP12Action");

        // SOAP 1.2 with OmitSOAP12Action explicitly true gets a quoted empty string at once,
        // whatever the other settings. The message context must have a transport-out description.
        if (parameter != null && JavaUtils.isTrueExplicitly(parameter.getValue()) && !messageContext.isSOAP11()) {
            return "\"\"";
        }

        // If the disableSoapAction option is set to true, the action is not looked up
        Object disableSoapAction = messageContext.getOptions().getProperty("disableSoapAction");

        // When disableSoapAction is explicitly true, no lookup is done. Otherwise the first
        // non-empty value wins, in this order: explicit SOAP action, WS-Addressing action, then
        // the operation's own SOAP action.
        if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
            // If SOAPAction was set as a property then use that value.
            soapActionString = messageContext.getSoapAction();
            if (soapActionString == null || soapActionString.length() == 0) {
                soapActionString = messageContext.getWSAAction();

                if (messageContext.getAxisOperation() != null && (soapActionString == null || soapActionString.length() == 0)) {
                    soapActionString = messageContext.getAxisOperation().getSoapAction();
                }
            }
        }

        // Only a null result becomes a quoted empty string, and only for SOAP 1.1. An empty string
        // from the lookup is returned as it is, and SOAP 1.2 may return null.
        if (soapActionString == null && messageContext.isSOAP11()) {
            soapActionString = "\"\"";
        }

        return soapActionString;
    }

    /**
     * PropertyGetter and PropertySetter let setRequestHeaders read from a message context and
     * write either onto a response adapter or into an HttpContext.
     */
    interface PropertyGetter {
        Object getProperty(String key);
    }

    interface PropertySetter {
        void setProperty(String key, Object value);
    }

    /**
     * Returns the context that is also stored in localContext. Outside a running server it is
     * always new. Inside, it comes from the session, which is created when missing and then
     * flagged for cleanup to kill.
     */
    private final HttpContext getHttpContext() {

        // if this being called in a runtime other than Server just return New HttpContext
        if (!Server.isRunning()) {
            // Outside a running server each call gets its own context, so threads do not share
            // auth, headers or connection settings. It is stored in localContext so cleanup()
            // disconnects it.
            HttpContext standalone = new HttpContext();
            localContext.set(standalone);

            return standalone;
        }

        // if server is running then get Current session and see if it has HttpContext in session
        // if session ==null create a new session and set into InvokeState
        Session ssn = null;
        // Unless the new-session property is "true", the caller's current session is reused, so
        // its stored context settings carry over.
        if (!(new Boolean(System.getProperty(NEW_SESSION_CONTEXT, false + "")).booleanValue())) {
            ssn = Service.getSession();
        }

        // A new session named "(wss-httpclient)" is created and set as current on the thread's
        // InvokeState, which is created first when absent. The flag tells cleanup to kill this
        // session afterwards.
        if (ssn == null) {
            // create a new session
            ssn = StateManager.createContext("(wss-httpclient)");
            // if its not already set..set it
            InvokeState state = InvokeState.getCurrentState();
            if (state == null) {
                state = new InvokeState();
                InvokeState.setCurrentState(state);
            }
            InvokeState.setCurrentSession(ssn);
            newSession.set(Boolean.TRUE);
        } else {
            // Reset explicitly, because a TRUE left by an earlier call without cleanup would
            // otherwise make cleanup kill a session it did not create.
            newSession.set(Boolean.FALSE);
        }

        HttpContext ctx = null;
        // Locking the session keeps concurrent callers sharing it from interleaving the read,
        // clone and write-back of its context.
        synchronized (ssn) {

            // get HttpContext from session
            ctx = (HttpContext) ssn.get("http-ctx");
            if (ctx == null) {
                // create a new HttpContext
                ctx = new HttpContext();
            } else {
                // A stored context is not handed out directly. The object from getClone is
                // returned and written back, so the next call on this session starts from it.
                ctx = ctx.getClone();
            }
            ssn.put("http-ctx", ctx); // always write back
        }
        localContext.set(ctx);

        return ctx;
    } // getHttpContext

    /**
     * Method getMessage *
     * 
     * @param key
     * @param parameters
     */
    protected String getMessage(String key, Object... parameters) {
        // The key itself is returned when the bundle yields null. Otherwise MessageFormat fills
        // {0}, {1} and so on from the parameters. Example: TRANSPORT_ERROR with 404 and "Not
        // Found".
        String retval = key;
        String msg = bundle.getString(key);
        if (msg != null) {
            retval = MessageFormat.format(msg, parameters);
        }
        return retval;
    }

    /**
     * Method makeFault *
     * 
     * @param ne
     * @param msgContext
     */
    protected AxisFault makeFault(NetException ne, MessageContext msgContext) {

        // With an operation context, the error response body from the NetException is published as
        // TRANSPORT_IN after the header read check is turned off. The cast assumes the stream is
        // an HttpInputStream.
        OperationContext opContext = msgContext.getOperationContext();
        if (opContext != null) {
            InputStream inputStream = ne.getResponseInputStream();
            if (inputStream != null) {
                ((HttpInputStream) inputStream).setIgnoreHeaderReadCheck(true);
                opContext.setProperty(MessageContext.TRANSPORT_IN, inputStream);
            }
        }

        return makeFault(ne);
    }

    /**
     * Method makeFault *
     * 
     * @param t
     */
    protected AxisFault makeFault(Throwable t) {
        // AxisFault.makeFault wraps the throwable, and every makeFault variant logs its fault
        // through logFault before returning it.
        AxisFault fault = AxisFault.makeFault(t);
        logFault(fault);
        return fault;
    }

    /**
     * Method makeFault *
     * 
     * @param key
     * @param parameters
     */
    protected AxisFault makeFault(String key, Object... parameters) {
        // Builds a fault from the formatted bundle message alone, with no cause.
        String msg = getMessage(key, parameters);
        AxisFault fault = new AxisFault(msg);
        logFault(fault);
        return fault;
    }

    /**
     * Method makeFault *
     * 
     * @param t
     * @param reason
     * @param parameters
     */
    protected AxisFault makeFault(Throwable t, String reason, Object... parameters) {
        // Same message lookup as above, but the throwable is kept as the fault's cause.
        String msg = getMessage(reason, parameters);
        AxisFault fault = new AxisFault(msg, t);
        logFault(fault);
        return fault;
    }

    /**
     * Method logFault *
     * 
     * @param f
     */
    protected void logFault(AxisFault f) {
        // Faults are logged only while the server runs; outside it they are just returned.
        if (Server.isRunning()) {
            Server.logError(f);
        }
    }

    private static final boolean DEBUG = false;

    //--------------------------------------------------------------------
    // Constants Public
    public static final String WEBM_RESPONSE_HEADER = "webMethodsResponseHeader";
}
