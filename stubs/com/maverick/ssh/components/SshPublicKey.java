// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh.components;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/** A public key in the SSH wire encoding (string algorithm, then the key's own fields). */
public class SshPublicKey {

    private final byte[] encoded;
    private final String algorithm;

    public SshPublicKey(byte[] encoded) throws java.io.IOException {
        this.encoded = encoded.clone();
        try {
            ByteBuffer b = ByteBuffer.wrap(encoded);
            int len = b.getInt();
            if (len <= 0 || len > b.remaining()) {
                throw new java.io.IOException("Invalid SSH public key encoding");
            }
            byte[] name = new byte[len];
            b.get(name);
            this.algorithm = new String(name, StandardCharsets.US_ASCII);
        } catch (RuntimeException e) {
            throw new java.io.IOException("Invalid SSH public key encoding", e);
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    /** The SHA-256 fingerprint in the OpenSSH form "SHA256:base64". */
    public String getFingerprint() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(encoded);
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof SshPublicKey && Arrays.equals(encoded, ((SshPublicKey) o).encoded);
    }

    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
