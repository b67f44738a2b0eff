// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh.components;

public class SshKeyPair {

    private final SshPrivateKey privateKey;
    private final SshPublicKey publicKey;

    public SshKeyPair(SshPrivateKey privateKey, SshPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public SshPrivateKey getPrivateKey() {
        return privateKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }
}
