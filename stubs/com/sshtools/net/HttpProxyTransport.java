// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A connection to the SSH server through an HTTP proxy's CONNECT method. */
public class HttpProxyTransport extends SocketTransport {

    private static volatile int connectionTimeout;

    private HttpProxyTransport(Socket s) {
        super(s);
    }

    /** The connect timeout in milliseconds of all HTTP proxy transports made afterwards (0: none). */
    public static void setConnectionTimeout(int millis) {
        connectionTimeout = millis;
    }

    public static HttpProxyTransport connectViaProxy(String host, int port, String proxyHost, int proxyPort,
            String username, String password, String userAgent) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        try {
            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
            req.append("User-Agent: ").append(userAgent).append("\r\n");
            if (username != null && !username.isEmpty()) {
                String cred = username + ":" + (password == null ? "" : password);
                req.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String status = readHeaders(s.getInputStream());
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2")) {
                throw new IOException("The HTTP proxy refused the connection: " + status);
            }
            return new HttpProxyTransport(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /** Reads the response headers up to the empty line and returns the status line. */
    private static String readHeaders(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String status = null;
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String l = line.toString().trim();
                if (status == null) {
                    status = l;
                } else if (l.isEmpty()) {
                    return status;
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        throw new IOException("The HTTP proxy closed the connection");
    }
}
