// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.publickey;

import java.io.IOException;
import java.io.InputStream;

public final class SshPrivateKeyFileFactory {

    private SshPrivateKeyFileFactory() {
    }

    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        try {
            return new SshPrivateKeyFile(in.readAllBytes());
        } finally {
            in.close();
        }
    }
}
