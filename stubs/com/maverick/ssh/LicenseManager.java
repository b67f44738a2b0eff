// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

/** Keeps the licence key that the program registers; the stand-in grants nothing for it. */
public final class LicenseManager {

    private static volatile String licence;

    private LicenseManager() {
    }

    public static void addLicense(String key) {
        licence = key;
    }
}
