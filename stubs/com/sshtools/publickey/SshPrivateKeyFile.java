// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.publickey;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

/** A private key file (PEM/OpenSSH), read with the JSch key parser. */
public class SshPrivateKeyFile {

    private final byte[] data;

    SshPrivateKeyFile(byte[] data) {
        this.data = data;
    }

    /** Decrypts the key with the pass phrase (null for an unencrypted key). */
    public SshKeyPair toKeyPair(String passphrase) throws IOException {
        try {
            KeyPair kp = KeyPair.load(new JSch(), data, null);
            try {
                if (kp.isEncrypted() && (passphrase == null || !kp.decrypt(passphrase))) {
                    throw new IOException("The pass phrase of the private key is wrong");
                }
                byte[] blob = kp.getPublicKeyBlob();
                if (blob == null) {
                    throw new IOException("The public key cannot be derived from the private key");
                }
                SshPublicKey pub = new SshPublicKey(blob);
                return new SshKeyPair(new SshPrivateKey(data, passphrase, pub.getAlgorithm()), pub);
            } finally {
                kp.dispose();
            }
        } catch (JSchException e) {
            throw new IOException("Invalid private key: " + e.getMessage(), e);
        }
    }
}
