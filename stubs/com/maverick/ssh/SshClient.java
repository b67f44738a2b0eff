// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

/** An SSH connection to a server. */
public interface SshClient {

    /** Authenticates with the method; returns SshAuthentication.COMPLETE or FAILED. */
    int authenticate(SshAuthentication auth) throws SshException;

    boolean isAuthenticated();

    boolean isConnected();

    void disconnect();
}
