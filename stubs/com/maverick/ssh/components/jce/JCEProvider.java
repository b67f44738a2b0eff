// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh.components.jce;

/** Whether the library prefers the BouncyCastle provider; the stand-in keeps the flag only. */
public final class JCEProvider {

    private static volatile boolean bcEnabled;

    private JCEProvider() {
    }

    public static boolean isBCEnabled() {
        return bcEnabled;
    }

    public static void disableBouncyCastle() {
        bcEnabled = false;
    }

    public static void enableBouncyCastle(boolean required) {
        bcEnabled = true;
    }
}
