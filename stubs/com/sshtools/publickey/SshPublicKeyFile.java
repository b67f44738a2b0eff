// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Base64;

/** A public key file: the key and its comment, written in the OpenSSH or the SECSH (RFC 4716) form. */
public class SshPublicKeyFile {

    private final byte[] encoded;
    private final String comment;
    private final int format;

    SshPublicKeyFile(byte[] encoded, String comment, int format) {
        this.encoded = encoded;
        this.comment = comment;
        this.format = format;
    }

    public SshPublicKey toPublicKey() throws IOException {
        return new SshPublicKey(encoded);
    }

    public String getComment() {
        return comment;
    }

    public String toString() {
        String b64 = Base64.getEncoder().encodeToString(encoded);
        if (format == SshPublicKeyFileFactory.SECSH_FORMAT) {
            StringBuilder sb = new StringBuilder("---- BEGIN SSH2 PUBLIC KEY ----\n");
            if (comment != null) {
                sb.append("Comment: \"").append(comment).append("\"\n");
            }
            for (int i = 0; i < b64.length(); i += 70) {
                sb.append(b64, i, Math.min(b64.length(), i + 70)).append('\n');
            }
            return sb.append("---- END SSH2 PUBLIC KEY ----\n").toString();
        }
        try {
            String line = toPublicKey().getAlgorithm() + " " + b64;
            return comment == null ? line : line + " " + comment;
        } catch (IOException e) {
            return b64;
        }
    }
}
