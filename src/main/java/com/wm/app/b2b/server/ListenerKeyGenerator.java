package com.wm.app.b2b.server;

import com.wm.net.email.EMailTLSType;

/**
 * Builds the keys under which listeners (ports) are registered, so that a port described in a
 * deployment can be matched to a running one. Keys are of the form NAMEListener@PORT, or
 * NAMEListener@PORT@BIND_ADDRESS for a listener bound to one address (as InvokeState reads them).
 */
public final class ListenerKeyGenerator {

    private ListenerKeyGenerator() {
    }

    /** Key of a socket listener (HTTP, HTTPS, FTP, FTPS, WebSocket...) of the given protocol. */
    public static String getHttpPortKey(String protocol, String bindAddress, int port) {
        String key = protocol.toUpperCase() + "Listener@" + port;
        if (bindAddress != null && bindAddress.trim().length() > 0) {
            key = key + "@" + bindAddress.trim();
        }
        return key;
    }

    /** Key of an e-mail listener of the given type (POP3, IMAP) polling user@host:port (EmailPOP3Listener@user@host:port). */
    public static String getEmailPortKey(String type, String user, String host, int port, EMailTLSType tlsType) {
        StringBuilder key = new StringBuilder();
        key.append("Email").append(type == null ? "" : type.toUpperCase()).append("Listener@").append(user).append('@').append(host);
        if (port > 0) {
            key.append(':').append(port);
        }
        if (tlsType != null && tlsType != EMailTLSType.None) {
            key.append('@').append(tlsType);
        }
        return key.toString();
    }

    /** Key of a file polling listener watching monitorDir for files matching fileNameFilter. */
    public static String getFilePollingPortKey(String fileNameFilter, String monitorDir) {
        String key = "FilePollingListener@" + monitorDir;
        if (fileNameFilter != null && fileNameFilter.length() > 0) {
            key = key + "@" + fileNameFilter;
        }
        return key;
    }
}
