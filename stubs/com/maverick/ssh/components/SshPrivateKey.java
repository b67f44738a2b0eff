// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh.components;

/** A decrypted private key, kept as the key file text and its pass phrase. */
public class SshPrivateKey {

    private final byte[] keyFile;
    private final String passphrase;
    private final String algorithm;

    public SshPrivateKey(byte[] keyFile, String passphrase, String algorithm) {
        this.keyFile = keyFile.clone();
        this.passphrase = passphrase;
        this.algorithm = algorithm;
    }

    public byte[] getKeyFile() {
        return keyFile.clone();
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
