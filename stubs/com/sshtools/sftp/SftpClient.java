// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.sftp;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

/** The SFTP subsystem on an authenticated SSH connection. */
public class SftpClient {

    private final SshClient ssh;
    private boolean closed;

    public SftpClient(SshClient ssh) throws SshException {
        if (!ssh.isAuthenticated()) {
            throw new SshException("The SSH connection is not authenticated");
        }
        this.ssh = ssh;
    }

    public boolean isClosed() {
        return closed || !ssh.isConnected();
    }

    public void quit() throws SshException {
        closed = true;
    }
}
