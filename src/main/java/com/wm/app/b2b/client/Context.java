package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A client's connection to a server: services are invoked over HTTP at
 * /invoke/folder/service with the pipeline coded as application/x-wmidatabin. When set with
 * Service.setContext, the server's own doInvoke calls go through it.
 */
public class Context {

    private String server;
    private String user;
    private String password;
    private String sessionCookie;

    public Context() {
    }

    /** Connects to host:port (or a full http URL) as the given user. */
    public void connect(String server, String user, String password) {
        this.server = server.startsWith("http://") || server.startsWith("https://") ? server : "http://" + server;
        this.user = user;
        this.password = password;
    }

    public IData invoke(NSName name, IData input) throws Exception {
        if (server == null) {
            throw new IOException("Not connected");
        }
        URL url = new URL(server + "/invoke/" + name.getInterfaceName().toString() + "/" + name.getNodeName().toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-wmidatabin");
        conn.setRequestProperty("Accept", "application/x-wmidatabin");
        if (user != null) {
            String auth = user + ":" + (password == null ? "" : password);
            conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(auth.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII));
        }
        if (sessionCookie != null) {
            conn.setRequestProperty("Cookie", sessionCookie);
        }
        OutputStream os = conn.getOutputStream();
        try {
            new IDataBinCoder().encode(os, input == null ? new Values() : input);
        } finally {
            os.close();
        }
        int code = conn.getResponseCode();
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null && cookie.startsWith("ssnid=")) {
            sessionCookie = cookie.split(";")[0];
        }
        if (code >= 400) {
            throw new ServiceException("Invoking " + name + " failed: " + code + " " + conn.getResponseMessage());
        }
        InputStream is = conn.getInputStream();
        try {
            return new IDataBinCoder().decode(is);
        } finally {
            is.close();
        }
    }

    /** The server's session cookie (ssnid=...) that the calls send back, or null before the first answer. */
    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String cookie) {
        sessionCookie = cookie;
    }

    public Values invoke(NSName name, Values input) throws Exception {
        return Values.use(invoke(name, (IData) input));
    }
}
