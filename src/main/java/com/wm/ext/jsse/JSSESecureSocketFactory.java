package com.wm.ext.jsse;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets through the JVM's own TLS implementation (its default context).
 */
public class JSSESecureSocketFactory implements ISocketFactory {

    /** The settings are those of the JVM's default TLS context. */
    public JSSESecureSocketFactory(Values settings) {
    }

    private static SSLSocketFactory factory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public Socket newSocket(String host, int port) throws IOException {
        return factory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, Values props) throws IOException {
        return factory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, Values props) throws IOException {
        return factory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort, Values props)
            throws IOException {
        return factory().createSocket(address, port, clientAddress, clientPort);
    }

    /**
     * Runs the server side of the handshake of an accepted connection; with clientAuth the client
     * is asked for a certificate (the listener then decides what it requires).
     */
    public void handleHandshake(Socket s, boolean clientAuth) throws IOException {
        if (s instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) s;
            if (clientAuth) {
                ssl.setWantClientAuth(true);
            }
            ssl.startHandshake();
        }
    }

    /** The certificate chain that the peer presented, or null; the handshake runs first when needed. */
    public X509Certificate[] getCertificateChain(Socket s) throws IOException {
        if (!(s instanceof SSLSocket)) {
            return null;
        }
        try {
            Certificate[] certs = ((SSLSocket) s).getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                chain[i] = (X509Certificate) certs[i];
            }
            return chain;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }
}
