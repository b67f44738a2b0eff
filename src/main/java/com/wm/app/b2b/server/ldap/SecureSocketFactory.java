/*
 * Hands out secure sockets for LDAP by passing each createSocket variant to a JSSE-based socket
 * factory built in the constructor with an empty Values object. One shared instance is built when
 * the class loads and returned by the static getDefault, which is the method the JNDI LDAP
 * provider calls on a named socket factory class.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * LDAP socket factory that creates its sockets through the
 *  server's JSSE based secure socket factory.
 */
public class SecureSocketFactory extends javax.net.SocketFactory{
    private static SecureSocketFactory gSingleton = new SecureSocketFactory();
    private ISocketFactory clientSockProv = null;

    protected SecureSocketFactory () {
       clientSockProv = new JSSESecureSocketFactory(new Values());
    }

    public Socket createSocket(InetAddress host, int port )
        throws IOException {
	return clientSockProv.createSocket(host, port, new Values());        
    }

    public Socket createSocket(InetAddress address, int port,
                               InetAddress clientAddress, int clientPort )
        throws IOException {
        
	return clientSockProv.createSocket(address, port, clientAddress, clientPort,
					   new Values());
    }
    
    /**
     * The cast holds because the constructor always stores a JSSESecureSocketFactory in
     * clientSockProv.
     */
    public Socket createSocket(String host, int port) throws IOException {
	return ((JSSESecureSocketFactory)clientSockProv).newSocket(host, port);
    }
    
    public Socket createSocket(String host, int port, InetAddress clientHost,
			       int clientPort) throws IOException {
	return ((JSSESecureSocketFactory)clientSockProv).createSocket(host, port, 
	    clientHost, clientPort, new Values());
    }

    /**
     * Every caller gets the same instance and so the same underlying JSSE factory.
     */
    public static SocketFactory getDefault() {
        return gSingleton;
    }
}
