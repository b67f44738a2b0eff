package com.wm.net;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP client kept in a server session between calls: credentials, request headers and
 * connection settings ("connectTimeout", "readTimeout" in ms), the headers of the last request
 * and response. Temporary credentials and headers apply to the next request only. Session
 * hands out clones, so each holder changes its own copy.
 */
public class HttpContext {

    private String user;
    private String password;
    private String tempUser;
    private String tempPassword;
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> tempHeaders = new LinkedHashMap<String, String>();
    private Values connectionContext = new Values();
    private boolean newlyCreatedSession = false;

    private HttpURLConnection conn;
    /** The correlation id of the request the outbound interceptor saw; its answer goes to the interceptor too. */
    private String interceptedId;
    private HttpHeader lastRequest = new HttpHeader(HttpHeader.REQUEST);
    private HttpHeader lastResponse = new HttpHeader(HttpHeader.RESPONSE);

    public HttpContext() {
    }

    public HttpContext(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** A copy with the same credentials, request headers and connection settings. */
    public HttpContext getClone() {
        HttpContext c = new HttpContext(user, password);
        c.requestHeaders.putAll(requestHeaders);
        c.connectionContext = connectionContext;
        c.newlyCreatedSession = newlyCreatedSession;
        return c;
    }

    /** Marks whether the session holding this context was created for it. */
    public void setNewlyCreatedSession(boolean b) {
        newlyCreatedSession = b;
    }

    public boolean isNewlyCreatedSession() {
        return newlyCreatedSession;
    }

    public void setAuth(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTempAuth(String user, String password) {
        this.tempUser = user;
        this.tempPassword = password;
    }

    public void setRequestHeader(String name, String value) {
        if (value == null) {
            requestHeaders.remove(name);
        } else {
            requestHeaders.put(name, value);
        }
    }

    /** Header fields (name to value) for the next request only. */
    public void setTempHdr(Values hdr) {
        if (hdr == null) {
            return;
        }
        for (java.util.Enumeration<String> e = hdr.keys(); e.hasMoreElements();) {
            String k = e.nextElement();
            Object v = hdr.get(k);
            if (v != null) {
                tempHeaders.put(k, v.toString());
            }
        }
    }

    public void setConnectionContext(Values v) {
        connectionContext = v == null ? new Values() : v;
    }

    // ------------------------------------------------------------------ requests

    private HttpURLConnection open(String method, String url) throws IOException {
        disconnect();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(true);
        int ct = connectionContext.getInt("connectTimeout", 0);
        int rt = connectionContext.getInt("readTimeout", 0);
        if (ct > 0) {
            c.setConnectTimeout(ct);
        }
        if (rt > 0) {
            c.setReadTimeout(rt);
        }
        lastRequest = new HttpHeader(HttpHeader.REQUEST, url);
        Map<String, String> headers = new LinkedHashMap<String, String>(requestHeaders);
        headers.putAll(tempHeaders);
        tempHeaders.clear();
        String u = tempUser != null ? tempUser : user;
        String p = tempUser != null ? tempPassword : password;
        tempUser = null;
        tempPassword = null;
        if (u != null) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (u + ":" + (p == null ? "" : p)).getBytes(StandardCharsets.UTF_8)));
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
            lastRequest.addField(h.getKey(), h.getValue());
        }
        conn = c;
        interceptedId = null;
        return c;
    }

    /** The outbound interceptor manager, when its init ran and the feature is on. */
    private static com.zallador.is.interceptor.IHttpOutboundInterceptorManager interceptor() {
        com.zallador.is.interceptor.IHttpOutboundInterceptorManager m =
                com.zallador.is.interceptor.HttpOutboundInterceptorManagerProxy.getInstance().getOutBoundInterceptorManager();
        return m != null && m.isEnabled() ? m : null;
    }

    /** Hands the request the connection was opened for to the outbound interceptor, when it is on. */
    private void intercept(byte[] body) throws IOException {
        com.zallador.is.interceptor.IHttpOutboundInterceptorManager m = interceptor();
        if (m == null || conn == null) {
            return;
        }
        interceptedId = UUID.randomUUID().toString();
        try {
            m.preProcess(conn.getURL().toString(), conn.getRequestMethod(), "HTTP/1.1", lastRequest.getFieldsMap(), body, interceptedId);
        } catch (com.zallador.is.interceptor.HttpInterceptorException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads the status and fields of the answer; the body stream (the error body for 4xx/5xx). */
    private InputStream response() throws IOException {
        HttpURLConnection c = conn;
        int code = c.getResponseCode();
        HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
        h.setResponse(code, c.getResponseMessage());
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            for (String v : e.getValue()) {
                h.addField(e.getKey(), v);
            }
        }
        lastResponse = h;
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        is = is == null ? new ByteArrayInputStream(new byte[0]) : is;
        com.zallador.is.interceptor.IHttpOutboundInterceptorManager m = interceptor();
        if (m != null && interceptedId != null) {
            byte[] body = is.readAllBytes();
            String id = interceptedId;
            interceptedId = null;
            m.postProcess(code, c.getResponseMessage(), h.getFieldsMap(), body, id);
            is = new ByteArrayInputStream(body);
        }
        return is;
    }

    public InputStream get(String url) throws IOException {
        open("GET", url);
        intercept(null);
        return response();
    }

    public InputStream del(String url) throws IOException {
        open("DELETE", url);
        intercept(null);
        return response();
    }

    public InputStream options(String url) throws IOException {
        open("OPTIONS", url);
        intercept(null);
        return response();
    }

    public InputStream post(String url, String data) throws IOException {
        return post(url, data == null ? null : new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** Posts the stream's bytes; correlationID, when given, is sent as the "X-Correlation-ID" field. */
    public InputStream post(String url, InputStream data, String correlationID) throws IOException {
        return send("POST", url, data, correlationID);
    }

    /** Puts the stream's bytes; correlationID as for post. */
    public InputStream put(String url, InputStream data, String correlationID) throws IOException {
        return send("PUT", url, data, correlationID);
    }

    private InputStream send(String method, String url, InputStream data, String correlationID) throws IOException {
        if (correlationID != null) {
            tempHeaders.put("X-Correlation-ID", correlationID);
        }
        HttpURLConnection c = open(method, url);
        c.setDoOutput(true);
        if (data != null && interceptor() != null) {
            byte[] body = data.readAllBytes();
            intercept(body);
            data = new ByteArrayInputStream(body);
        }
        OutputStream os = c.getOutputStream();
        try {
            if (data != null) {
                data.transferTo(os);
            }
        } finally {
            os.close();
        }
        return response();
    }

    /** Starts a request whose body the caller writes (method by HttpHeader.reqStrType number). */
    public OutputStream getOutputStream(int method, String url, String contentType) throws IOException {
        if (contentType != null) {
            tempHeaders.put("Content-Type", contentType);
        }
        HttpURLConnection c = open(HttpHeader.reqStrType[method], url);
        c.setDoOutput(true);
        c.setChunkedStreamingMode(8192);
        return c.getOutputStream();
    }

    /**
     * Hands the request that getOutputStream started (its body, url and method) to the outbound
     * interceptor when it is on; the correlation id, which getFinalInputStream reports back with
     * the answer.
     */
    public String executeOutboundInterceptorPreProcess(byte[] body, String url, String method) {
        try {
            intercept(body);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return interceptedId != null ? interceptedId : UUID.randomUUID().toString();
    }

    /** Ends the body written to getOutputStream and reads the answer. */
    public InputStream getFinalInputStream(String correlationID) throws IOException {
        if (conn == null) {
            throw new IOException("No request was started");
        }
        conn.getOutputStream().close();
        InputStream is = response();
        if (correlationID != null) {
            lastResponse.setField("X-Correlation-ID", correlationID);
        }
        return is;
    }

    public HttpHeader getRequestHeader() {
        return lastRequest;
    }

    public HttpHeader getResponseHeader() {
        return lastResponse;
    }

    public String getResponseHeader(String name) {
        return lastResponse.getFieldValue(name);
    }

    /** Ends the current connection. */
    public void disconnect() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }

    /** Ends the connection and forgets the one-request settings. */
    public void close() {
        disconnect();
        tempHeaders.clear();
        tempUser = null;
        tempPassword = null;
    }
}
