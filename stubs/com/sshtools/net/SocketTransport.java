// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.net;

import com.maverick.ssh.SshTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A plain TCP connection to the SSH server. */
public class SocketTransport implements SshTransport {

    protected final Socket socket;

    public SocketTransport(String host, int port) throws IOException {
        this(new Socket(), host, port, 0);
    }

    protected SocketTransport(Socket socket, String host, int port, int connectTimeout) throws IOException {
        this.socket = socket;
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
    }

    protected SocketTransport(Socket connected) {
        this.socket = connected;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }
}
