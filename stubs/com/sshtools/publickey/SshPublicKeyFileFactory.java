// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reads and writes public key files in the OpenSSH ("algorithm base64 comment") and SECSH forms. */
public final class SshPublicKeyFileFactory {

    public static final int OPENSSH_FORMAT = 0;
    public static final int SECSH_FORMAT = 1;

    private SshPublicKeyFileFactory() {
    }

    public static SshPublicKeyFile parse(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("---- BEGIN SSH2 PUBLIC KEY ----")) {
                StringBuilder b64 = new StringBuilder();
                String comment = null;
                boolean continued = false;
                String[] lines = text.split("\\r?\\n");
                for (int i = 1; i < lines.length; i++) {
                    String l = lines[i].trim();
                    if (l.startsWith("---- END SSH2 PUBLIC KEY ----")) {
                        byte[] enc = Base64.getDecoder().decode(b64.toString());
                        return new SshPublicKeyFile(enc, comment, SECSH_FORMAT);
                    }
                    if (continued || l.contains(":")) {
                        continued = l.endsWith("\\");
                        if (l.regionMatches(true, 0, "Comment:", 0, 8)) {
                            comment = l.substring(8).trim().replaceAll("^\"|\"$", "");
                        }
                    } else {
                        b64.append(l);
                    }
                }
                throw new IOException("The SSH2 public key has no end line");
            }
            String[] parts = text.split("\\s+", 3);
            if (parts.length < 2) {
                throw new IOException("Unknown public key format");
            }
            byte[] enc = Base64.getDecoder().decode(parts[1]);
            SshPublicKeyFile f = new SshPublicKeyFile(enc, parts.length > 2 ? parts[2] : null, OPENSSH_FORMAT);
            if (!f.toPublicKey().getAlgorithm().equals(parts[0])) {
                throw new IOException("The key algorithm does not match " + parts[0]);
            }
            return f;
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid public key encoding", e);
        }
    }

    public static SshPublicKeyFile create(SshPublicKey key, String comment, int format) throws IOException {
        if (format != OPENSSH_FORMAT && format != SECSH_FORMAT) {
            throw new IOException("Unknown public key file format " + format);
        }
        return new SshPublicKeyFile(key.getEncoded(), comment, format);
    }
}
