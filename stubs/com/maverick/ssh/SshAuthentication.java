// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

/** A way of authenticating the user of an SSH connection. */
public interface SshAuthentication {

    int COMPLETE = 1;
    int FAILED = 2;

    String getMethod();
}
