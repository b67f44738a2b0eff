/*
 * Holds the per-connection and per-request state shared by the server's protocol handlers, with
 * concrete subclasses supplying header reading, certificate chains and protocol names. A
 * connection is bound through initSocket or the individual setters, and the request and response
 * headers, URL parts, locale context and session cookie are then set on the same object while a
 * request is handled. Output passes through write, which lets the HTTP interceptor see the payload
 * before it goes to the attached response. Protocol properties are built lazily into one Values
 * map the first time they are asked for. clear resets the per-request fields so the
 * connection-level fields stay in place.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.text.AcceptLanguage;
import com.zallador.g11n.util.iContext;
import com.zallador.is.interceptor.HttpInterceptorManager;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.IOUtils;

public abstract class ProtocolState implements ProtocolInfoIf, Cloneable {
    
    private static final boolean _debug = false;

    public boolean isSSOConnect() {
        return isSSOConnect;
    }
    
    public void setSSOConnect(boolean isSSOConnect) {
        this.isSSOConnect = isSSOConnect;
    }
    
    public String getNonce() {
        return nonce;
    }
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
    public abstract void readHeader() throws IOException, AccessException;
    public abstract void processHeader() throws IOException, AccessException;
    public abstract X509Certificate[] getCertificateChain();
    public abstract void setCertificateChain(X509Certificate[] chain);
    public abstract String getProtocol();
    public abstract String getSubProtocol();
    
    public void setListenerTruststore(String trustAlias){
        listenerTruststore = trustAlias;
    }

    public String getListenerTruststore(){
        return listenerTruststore;
    }

    public String getPresentedLocale(){
        return gPresentedLocale;
    }
    /**
     * Expects gReqUrl to be set. The directive is the text before the first slash: "web/foo/bar"
     * gives "web", while a URL with no slash, such as "invoke", is returned whole.
     */
    protected String getDirective() {
        String url = gReqUrl;
        int slash = url.indexOf('/');
        if (slash >= 0) {
        url = url.substring(0, slash);
        }
        return url;
    }



    /**
     * An empty or null id produces a deletion cookie whose expiry is the epoch date. Otherwise the
     * flags depend on the two class-level switches, and "secure" is only added when the protocol
     * is exactly "HTTPS". For example, id "abc" with HttpOnly on, secure on and protocol "HTTP"
     * falls to the second HttpOnly branch and yields "ssnid=abc; path=/; HttpOnly".
     */
    public void setCookieID(String id, String protocol) {
    String cookieString;
    if (id == null || id.length() == 0) {
        cookieString = Strings.cat( "ssnid", "=; path=/; expires=", DateUtil.formatDate(new Date(0)), ";" );
    } else if (HTTPONLY && SECURE && "HTTPS".equals(protocol)) {
        cookieString = Strings.cat( "ssnid", "=", id, "; path=/; secure; HttpOnly" );
    } else if (HTTPONLY) {
        cookieString = Strings.cat( "ssnid", "=", id, "; path=/; HttpOnly" );
    } else if (SECURE && "HTTPS".equals(protocol)) {
        cookieString = Strings.cat( "ssnid", "=", id, "; path=/; secure" );
    } else {
        cookieString = Strings.cat( "ssnid", "=", id, "; path=/;" );
    }

        // Scopes the cookie to /web for requests under the web directive. For example, "ssnid=abc;
        // path=/;" becomes "ssnid=abc; path=/web;". The replace only matches when "path=/;"
        // appears with its semicolon, which every branch above produces.
        if( getDirective().equals( "web" ) )
            cookieString = cookieString.replace( "path=/;", "path=/web;" );

        // addField rather than setField, so repeated calls append further Set-Cookie lines instead
        // of replacing the earlier one.
        gRespHdr.addField("Set-Cookie", cookieString);
    }


    public ProtocolState()
    {
        init();
    }

    /**
     * Sets the default flags and invoke state before binding the socket, because initSocket does
     * not touch them.
     */
    public ProtocolState(Socket conn) throws IOException
    {
        init();
        initSocket(conn);
    }

    private void init()
    {
        gLoop = true;
        gSkipClientAuth = false;
        gDidReadHeader = false;
        gDidReadHeaderFail = false;
        // The invoke state is captured once here, so a state object created on one thread keeps
        // that thread's invoke state until setInvokeState replaces it.
        gInvokeState =  InvokeState.getCurrentState();
    }

    /**
     * Wraps the raw socket streams. The output side is buffered, so bytes reach the socket only
     * when the stream is flushed or its buffer fills. The local and remote ports are copied now,
     * while the host names are looked up lazily by getLocalHost and getRemoteHost.
     */
    public void initSocket(Socket conn) throws IOException
    {
        gSocket = conn;
        gInStream = new HttpInputStream(conn.getInputStream(), null);
        gOutStream = new HttpOutputStream(new BufferedOutputStream(conn.getOutputStream()), null);
        gHostAddr = conn.getInetAddress().getHostAddress();
            this._localPort = gSocket.getLocalPort();
        this.setRemotePort(gSocket.getPort());
    }
    
    public boolean isSSL() {
        // Any SSLSocket, whatever its handshake state, counts as SSL; a null or plain socket gives
        // false.
        return ((gSocket instanceof SSLSocket) ? true: false);
    }

    public void setUserName(String userName) {
        gUserName = userName;
    }

    public void setUserPass(String userPass) {
        gUserPass = userPass;
    }

    public String getUserName() {
        return gUserName;
    }

    public String getUserPass() {
        return gUserPass;
    }

    public int getResponseCode() {
        // Unlike the response-message accessors, this does not check for a missing response
        // header.
        return getResponseHeader().getResponseCode();
    }
    
    public void setResponseMessage(String msg) {
        if (getResponseHeader() != null) getResponseHeader().setResponseMessage(msg);
    }

    public String getResponseMessage() {
        if (getResponseHeader() != null) return getResponseHeader().getResponseMessage();
        return null;
    }

    /**
       Set the locale of the client connected to this port.
       <p>
     @param loc The java locale representing the locale of the connected client.
    */
    public void setLocale(Locale loc)
        {
            giContext = new iContext(loc);
            gLocale = giContext.getJavaLocale(true);
        }
    
    /**
     * Normalises an Accept-Language style value to an RFC 3066 tag. Input that iContext rejects
     * leaves an empty string rather than null, so callers can tell "presented but unusable" from
     * "never set".
     */
    public void setPresentedLocale(String loc)
        {
            try{
                String l = AcceptLanguage.getLanguage(loc);
                iContext ic = new iContext(l);
                gPresentedLocale = ic.getRfc3066();
            }catch(IllegalArgumentException iax){
                gPresentedLocale = "";
            }
        }

    /**
       Set the locale of the client connected to this port.
       <p>
     @param rfc3066 An iContext string representing the locale of the connected client.
    */
    public void setIContext(String rfc3066)
        {
            giContext = new iContext(rfc3066);
            gLocale = giContext.getJavaLocale(true);
        }

    /**
       Utility routine to set the locale of the client using a java
       locale construct.  If null Locale is given, the neutral
       context is used.
       <p>
     @param loc The java locale representing the locale of the connected client.
    */
    public void setIContext(Locale loc)
        {
            if (loc == null) {
                giContext = iContext.getNeutral();
            }
            else {
                giContext = new iContext(loc);
            }
            gLocale = giContext.getJavaLocale(true);
        }

    public void setIContext(iContext ic)
        {
            giContext = ic;
            gLocale = giContext.getJavaLocale(true);
        }

    public void setHostAddr(String addr)
    {
        gHostAddr = addr;
    }

    public void setSocket(Socket conn)
    {
        gSocket = conn;
    }

    public void setInStream(HttpInputStream is)
    {
        gInStream = is;
    }

    public void setOutStream(HttpOutputStream os)
    {
        gOutStream = os;
    }

    public void setLocalPort(int port)
    {
        this._localPort = port;
    }

    public void setRemotePort(int port)
    {
        this._remotePort = port;
    }

    public void setRemoteHost(String host)
    {
        this._remoteHost = host;
    }
    
    public void setLocalHost(String host)
    {
    	this._localHost = host;
     }

    public void setHttpRequestUrl(String url)
    {
        gReqUrl = url;
    }

    public void setHttpRequestUrlQuery(String query)
    {
        gURLQuery = query;
    }

    public String getHostAddr()
    {
        return gHostAddr;
    }

    public java.net.Socket getSocket()
    {
        return gSocket;
    }

    /**
     * The stream of an attached HTTPRequest takes precedence over the socket stream, so callers
     * read whatever the request object exposes once one is set.
     */
    public HttpInputStream getInStream()
    {
        if (getRequest() != null) {
            return getRequest().getInputStream();
        }
        else {
            return gInStream;
        }
    }

    public HttpOutputStream getOutStream()
    {
        return gOutStream;
    }

    public int getLocalPort()
    {
        return this._localPort;
    }

    public int getRemotePort()
    {
        return this._remotePort;
    }

    public String getHttpRequestUrl()
    {
        return gReqUrl;
    }

    public String getHttpRequestUrlQuery()
    {
        return gURLQuery;
    }

    public String getHttpRequestUrlAnchor()
    {
        return gURLAnchor;
    }

    public void setHttpRequestUrlAnchor(String anc)
    {
        gURLAnchor = anc;
    }

    public void setRequestHeader(HttpHeader header)
    {
        gReqHdr = header;
    }

    public HttpHeader getRequestHeader()
    {
        return gReqHdr;
    }

    /**
     * Keeps the cached protocol properties pointing at the new header if they were already built.
     * Before initProtocolProps has run there is nothing to update.
     */
    public void setResponseHeader(HttpHeader header)
    {
        gRespHdr = header;
        if (gProp != null) {
            gProp.put("Res_Header", gRespHdr);
        }
    }

    public HttpHeader getResponseHeader()
    {
        return gRespHdr;
    }

    public void setPresentedSsnID(String id)
    {
        gPresentedSsnID = id;
    }

    public boolean skipClientAuth()
    {
        return gSkipClientAuth;
    }

    public void setSkipClientAuth(boolean b)
    {
        gSkipClientAuth = b;
    }

    public int getRequestType()
    {
        return gReqHdr.getRequestType();
    }

    /**
     * Maps the numeric request type to its name through HttpHeader.reqStrType. It returns null
     * when there is no request header or when the type falls outside the table, for example a
     * negative type.
     */
    public String getRequestTypeAsString()
    {
        String sType = null;
        if (gReqHdr != null)
        {
            int iType = gReqHdr.getRequestType();
            if (iType >= 0 && iType < HttpHeader.reqStrType.length)
            {
                sType = HttpHeader.reqStrType[iType];
            }
        }
        return sType;
    }

    /**
    * Returns the response field value.
    */
    public String getResponseFieldValue(String key)
    {
        if (gRespHdr != null)
        {
            return gRespHdr.getFieldValue(key);
        }
        else
        {
            return null;
        }
    }

    public String getRequestFieldValue(String key)
    {
        if (gReqHdr != null)
        {
            return gReqHdr.getFieldValue(key);
        }
        else
        {
            return null;
        }
    }

    public void setResponseFieldValue(String key, String val)
    {
        if (gRespHdr != null)
        {
            gRespHdr.setField(key, val);
        }
    }

    /**
     * Sets the response code and message.
     */
    public void setResponse(int ret, String msg)
    {
        if (gRespHdr != null)
        {
            gRespHdr.setResponse(ret, msg);
        }
    }

    /**
     * The interceptor runs first and sees every payload on HTTP states, even when no response is
     * attached. The bytes are then written only if an HTTPResponse exists; otherwise nothing is
     * written.
     */
    public void write(byte[] bytes) throws IOException {

        if (this instanceof HTTPState && HttpInterceptorManager.isEnabled()) {
            HttpInterceptorManager.postProcess((HTTPState)this, bytes);
        }

        if (getResponse() != null) {
            getResponseOutputStream().write(bytes);
        }

    }

    /**
     * Same order as the byte-array variant. IOUtils.copyLarge copies the stream to its end into
     * the response stream, without closing either one.
     */
    public void write(InputStream stream) throws IOException {
        
        if (this instanceof HTTPState && HttpInterceptorManager.isEnabled()) {
            HttpInterceptorManager.postProcess((HTTPState)this, stream);
        }

        if (getResponse() != null) {
            IOUtils.copyLarge(stream, getResponseOutputStream());
        }
    }

    public OutputStream getResponseOutputStream() throws IOException {
        HTTPResponse hr = getResponse();
        if (hr != null) {
            return hr.getOutputStream();
        }
        return null;
    }

    /**
     * Resets the per-request fields, the cached protocol properties and the certificate chain. The
     * socket, streams, host address, ports, user name and password, and locale are left as they
     * were. The invoke state object is cleared in place rather than replaced.
     */
    public void clear()
    {
        gResponse = null;
        gRequest = null;
        gReqHdr = null;
        gRespHdr = null;
        gURLQuery = null;
        gURLAnchor = null;
        gContentInfo = null;
        gProp = null;
        gSkipClientAuth = false;
        gDidReadHeader = false;
        gDidReadHeaderFail = false;
        chain = null;
        if (getInvokeState() != null)
            getInvokeState().clear();
    }

    /**
     * Get the locale for the client connected over this port, or null
     * if no client context has been set.
     */
    public Locale getLocale()
    {
        if (giContext == null)
            return null;
        return giContext.getJavaLocale(true);
    }

    public iContext getIContext()
    {
        return giContext;
    }

    /**
     * This is true if a new session was created for this particular request
     * for the currently executing thread. If this returns FALSE, then either
     * a session was restored or no session exists for request (non-svckey request).
     */
    public final boolean isNewSession() {
        // Fate 10 is counted by both this method and badSidPresented, and fate 30 by both
        // badSidPresented and isRestoredSession. A single session can therefore satisfy two of
        // these checks at once.
        Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        return ((ssn.getSessionFate() == 10) || (ssn.getSessionFate() == 0));
    }

    /**
     * This is true if an invalid session id was presented for this request
     * for the currently executing thread. If this returns FALSE, and no session exists
     * for request (nor any new sessions for this request,) then no session id was present.
     */
    public final boolean badSidPresented() {
        Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        return ((ssn.getSessionFate() == 10) || (ssn.getSessionFate() == 30));
    }


    /**
     * This is true if a purged session was restored.
     */
    public final boolean isRestoredSession() {
        Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        return  (ssn.getSessionFate() == 30);
    }

    public void clearCookieID()
    {
        // Removes a Set-Cookie line already queued for ssnid from the response header. It expects
        // gRespHdr to be set.
        gRespHdr.clearSessionCookie("Set-Cookie", "ssnid=");
    }


    /**
     * Kills the session only when it is not marked to be kept and has at most one call on it, so
     * shared or retained sessions survive. A null session does nothing.
     */
    public void safeCleanupSession(Session session) {
        if ( ( session != null ) && ( ( !session.isKeepSession() ) && ( session.getCalls() <= 1 ) ) ) {
            getSessionMgr().killContext(session);
            clearCookieID();
        }
    }

    /**
     * Unconditional version of safeCleanupSession. After removing any queued ssnid cookie, it adds
     * a deletion cookie through setCookieID(null, null), which tells the client to drop its
     * session id.
     */
    public void cleanUpSession(Session session) {
        getSessionMgr().killContext(session);
    clearCookieID();
        setCookieID(null, null);
    }

    /**
       Get information about the content being presented on the
       request.

     @return an object with information about the content.  This can
     return null if there is no information which is known about the
     content.
    */
    public ContentInfo getContentInfo()
        {
            return gContentInfo;
        }

    public void setContentInfo(ContentInfo ci)
        {
            gContentInfo = ci;
        }

    public String getContentType()
        {
            return (gContentInfo != null) ? gContentInfo.getContentType() : null;
        }

    /**
     * Presented value in the cookie.
     */
    public String getPresentedSsnID()
    {
        return gPresentedSsnID;
    }

    public HTTPResponse getResponse() {
            return gResponse;
    }

    public void setResponse(HTTPResponse resp) {
            gResponse = resp;
    }

    public InvokeState getInvokeState()
    {
        return gInvokeState;
    }

    public void setInvokeState(InvokeState is)
    {
        gInvokeState = is;
    }

    public HttpHeader getReqHdr()
    {
        return gReqHdr;
    }

    public HttpHeader getRespHdr()
    {
        return gRespHdr;
    }

    public HTTPRequest getRequest() {
            return gRequest;
    }

    public void setRequest(HTTPRequest req) {
            gRequest = req;
    }

    public String getReqUrl()
    {
        return gReqUrl;
    }

    public String getUrlQuery()
    {
        return gURLQuery;
    }

    public String getRemoteAddr() {
        return this.gHostAddr;
    }

    /**
     * Reads the port from the socket each time, whereas getLocalPort returns the stored value that
     * setLocalPort may have overridden.
     */
    public int getPort() {
        return this.gSocket.getLocalPort();
    }

    /**
     * Resolves the remote address from the socket on first use and caches it. A value given
     * through setRemoteHost is returned as is, without touching the socket.
     */
    public String getRemoteHost() {
        if (this._remoteHost == null) {
            this._remoteHost = this.gSocket.getInetAddress().getHostAddress();
        }
        return this._remoteHost;
    }

    /**
     * Same lazy caching as getRemoteHost, but using the socket's local address.
     */
    public String getLocalHost() {
        if (this._localHost == null) {
            this._localHost = this.gSocket.getLocalAddress().getHostAddress();            
        }
        return this._localHost;
    }

    public String getBasicAuthInfo() {
        return null;
    }

    public String getRequestUrl() {
        if (gReqHdr == null) {
            return null;
        }
        return gReqHdr.getRequestUrl();
    }

    /**
     * Copies the request header into a Values map, one put per field index, keyed by field name.
     * It returns null when there is no request header.
     */
    public Values getRequestHeaderAsValues() {
        if (gReqHdr == null) {
            return null;
        }
        Values hdr = new Values();
        for (int i = 0; i < gReqHdr.getNumFields(); i++) {
            hdr.put(gReqHdr.getFieldAttribute(i), gReqHdr.getFieldValue(i));
        }
        return hdr;
    }

    /**
     * Builds the protocol property map. gProp is assigned first, so the getProtocolProperty calls
     * further down read this new map instead of starting the build again. If no client context was
     * set, the default context is stored in giContext as a lasting side effect. The "transport"
     * entry nests a map under the protocol name, holding URL, query, method and headers for HTTP
     * states, or filename and mimetype for FTP states, plus an ipInfo map.
     */
    protected void initProtocolProps() {
        gProp = new Values(NO_PROT_PROPS);
        gProp.put("Req_Header", gReqHdr);
        gProp.put("Res_Header", gRespHdr);
        if (giContext == null) {
            giContext = iContext.getDefault();
        }
        gProp.put("clientLocale", giContext.getJavaLocale(true));
        gProp.put("client_iContext", giContext.toString());
        gProp.put("Localhost_Ip", getLocalHost());
        gProp.put("Local_Port", getLocalPort());
        gProp.put("Remotehost_ip", getHostAddr());
        gProp.put("Remote_Port", getRemotePort());

        Values transport = new Values();
        Values values = new Values();

        transport.put("protocol", getProtocol());
        transport.put("subprotocol", getSubProtocol());

        if (this instanceof HTTPState) {
            // The URL and query are filtered for HTML script content before being exposed, because
            // these values may be shown back to users.
            values.put("requestUrl", EncUtil.filterXSSHTML(getRequestUrl()));
            if (getHttpRequestUrlQuery() != null) {
                values.put("query", EncUtil.filterXSSHTML(getHttpRequestUrlQuery()));
            }
            values.put("method", getRequestTypeAsString());
            values.put("requestHdrs", getRequestHeaderAsValues());
        }

        if (this instanceof FTPState) {
            values.put("filename", getProtocolProperty("filename"));
            values.put("mimetype", getProtocolProperty("mimetype"));
        }
        Values ipInfo = new Values();
        ipInfo.put("localIp", getLocalHost());
        ipInfo.put("localPort", getLocalPort());
        // The remote IP uses getRemoteHost here, whereas the top-level Remotehost_ip entry uses
        // getHostAddr. The two can differ if either was set explicitly.
        ipInfo.put("remoteIp", getRemoteHost());
        ipInfo.put("remotePort", getRemotePort());
        values.put("ipInfo", ipInfo);
        transport.put(getProtocol(), values);
        gProp.put("transport", transport);
    }

    /**
     * The first call on a cleared or new state builds the whole property map. Later calls read
     * from the cache until clear discards it.
     */
    @Override
    public Object getProtocolProperty(String property)
    {
        if (gProp == null) {
            initProtocolProps();
        }
        return gProp.get(property);
    }
    
    @Override
    public boolean setProtocolProperty(String property, String value) {
        if (gProp == null) {
            initProtocolProps();
        }
        // Second check returns false if the build left no map; values are stored as given,
        // overwriting any built-in key of the same name.
        if (gProp == null) {
            return false;
        }
        gProp.put(property, value);
        return true;
    }

    @Override
    public String[] getProtocolPropertyList() {
        if (gProp == null) {
            initProtocolProps();
        }
        return gProp.getValueKeys();
    }

    @Override
    public IData getResponseProtocolProperties()
    {
        return null;
    }

    public void setLoop(boolean loop)
    {
        gLoop = loop;
    }
    
    


    /**
     * Expects a request header with a request URL. No WWW-Authenticate challenge is added when
     * either marker header is present, or when the path starts with /WmAdmin.
     */
    public void checkAndAddWWWAuthHeader() {
        if (getReqHdr().getFieldValue("SAG-Authentication-Not-Required") != null ||
            getReqHdr().getFieldValue("X-wM-AdminUI") != null ||
            getReqHdr().getRequestUrl().startsWith("/WmAdmin")) {
                return;
            }
        setResponseFieldValue("WWW-Authenticate", getWWWAuthenticateHeaderValue());
    }

    /**
     * With realm "IS" and encoding "UTF-8" configured, this yields: Basic realm="IS",
     * encoding="UTF-8".
     */
    public String getWWWAuthenticateHeaderValue() {
        StringBuilder val = new StringBuilder();
        val.append("Basic realm=\"");
        val.append(Config.getHttpSecurityRealm()).append("\"");
        val.append(", encoding=\"").append(Config.getHttpAuthEncoding()).append("\"");
        return val.toString();
    }

    /**
     * Creates the shared session manager on first use. If creation throws, the error is logged and
     * null is returned, and the next call tries again.
     */
    protected static final SessionManager getSessionMgr()
    {
        if (sessMgr == null) {
            try {
                sessMgr = SessionManager.create();
            }
            catch (Exception e) {
                JournalLogger.logError(9998, 98, e);
            }
        }
        return sessMgr;
    }

    /**
     * Passed to the Values constructor when the property map is built.
     */
    static final int NO_PROT_PROPS = 8;
    /**
     * Lazily built protocol property map; null until first requested and again after clear.
     */
    Values gProp;                   // Protocol properties

    protected static SessionManager sessMgr;
    /**
     * Both header-read flags start false in init and are reset by clear; subclasses set them while
     * reading headers.
     */
    protected boolean gDidReadHeader;
    protected boolean gDidReadHeaderFail;       // TRUE if failed reading the header

    protected ContentInfo gContentInfo;   // content being presented

    /**
       The username given with the incoming request header of the
       call from the client.
     */
    protected String gUserName;

    /**
       The password given with the incoming request header of the
       call from the client.
     */
    protected String gUserPass;

    /**
     * Reset to false by init and clear, so skipping client authentication applies to one request
     * at a time.
     */
    protected boolean gSkipClientAuth;

    protected InvokeState gInvokeState;

    /**
     * Remote address string, taken from the socket in initSocket or set directly; getRemoteAddr
     * returns it as well.
     */
    protected String gHostAddr;
    protected java.net.Socket gSocket;
    protected HttpOutputStream gOutStream;
    protected HttpInputStream gInStream;

    /**
       The rfc3066 string the client used on this connection.
     */
    protected String gPresentedLocale;
    /**
       The value of the sessionId cookie as received.
     */
    protected String gPresentedSsnID;

    /**
       The locale of the client connected to this port.
     */
    protected Locale gLocale;

    /**
       The locale of the client connected to this port.
     */
    protected iContext giContext;

    protected HTTPResponse gResponse;
    protected HTTPRequest gRequest;
    protected HttpHeader gReqHdr;
    protected HttpHeader gRespHdr;
    protected String gReqUrl;
    protected String gURLQuery;
    protected String gURLAnchor;

    /**
     * Set true at construction and changed only through setLoop in this class.
     */
    protected boolean gLoop;
        protected int _localPort;
        /**
         * Lazily filled from the socket by getLocalHost unless set explicitly.
         */
        private String _localHost;
        private int _remotePort;
        private String _remoteHost;
    /**
     * Certificate chain storage for subclasses; clear drops it with the rest of the request state.
     */
    protected X509Certificate[] chain;
    protected String listenerTruststore = null;

    protected String nonce;

    /**
     * Indicates whether this request is an SSO Connection
     */
    protected boolean isSSOConnect = false;
    
    private static final String HTTPONLY_PROPERTY = "watt.server.http.header.useHttpOnly";
    private static final boolean HTTPONLY_DEFAULT = true;
    /**
     * Read once when the class loads, defaulting to true. Changing the property afterwards does
     * not affect cookies built by setCookieID.
     */
    private static final boolean HTTPONLY = Config.getBooleanProperty(HTTPONLY_DEFAULT, HTTPONLY_PROPERTY.trim());

    private static final boolean SECURE_DEFAULT = true;
    private static final String SECURE_PROPERTY = "watt.server.http.header.useSecure";
    /**
     * Also fixed at class load and defaulting to true. It only takes effect for HTTPS in
     * setCookieID.
     */
    private static final boolean SECURE = Config.getBooleanProperty(SECURE_DEFAULT, SECURE_PROPERTY.trim());
}
