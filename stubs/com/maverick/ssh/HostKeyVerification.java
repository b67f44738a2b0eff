// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

/** Decides whether the host key that a server presents is accepted. */
public interface HostKeyVerification {

    boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
