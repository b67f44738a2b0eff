package com.wm.app.b2b.server;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.net.Socket;

/**
 * <code>HTTPServerListenerIf</code> abstracts the global information
 * relating to a specific HTTP server instance which is shared by
 * all its connections.
 */
public interface HTTPServerListenerIf {

    // Basic and digest authentication settings
    public String AUTH_BASIC = "none";
    public String AUTH_DIGEST = "digest";

    // HTTPS clientAuth settings
    public String AUTH_CERT_REQUIRED  = "require";
    public String AUTH_CERT_REQUESTED = "request";

    //HTTPS Kerberos authentication settings
    public String AUTH_KRB_REQUIRED = "requireKrb";
    public String AUTH_KRB_REQUESTED = "requestKrb";


    // HTTPS idProvider settings
    public String AUTH_ID_PROVIDER = "idProvider";


    // Test whether the server provides an TLS-encrypted HTTP service.
    boolean isSSL();

    // Return the socket factory used to construct sockets for this
    // HTTP server instance.
    ISocketFactory getSocketFactory();

    boolean isReverseInvokeListener();
    boolean isRegularInternalListener();
    boolean isReverseInvokeInternalListener();
    /**
     * Two overloads let a connection close be reported by socket or by dispatcher.
     */
    void handleConnectionClose(Socket socket);
    void handleConnectionClose(Dispatch dispatch);


    boolean isEnabled();
    String getClientAuth();
    String getIdProvider();

    int getPort();

    // Return the settings for Integrated Windows Authentication (Kerberos)
    Values getKerberosSettings();

}
