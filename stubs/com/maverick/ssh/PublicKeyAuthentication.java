// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

public class PublicKeyAuthentication implements SshAuthentication {

    private SshPrivateKey privateKey;
    private SshPublicKey publicKey;

    public void setPrivateKey(SshPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public SshPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPublicKey(SshPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    public String getMethod() {
        return "publickey";
    }
}
