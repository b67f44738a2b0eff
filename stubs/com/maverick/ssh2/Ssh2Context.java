// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshContext;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentFactory;

/** The settings of SSH2 connections: algorithms, host key check, DH group sizes, timeouts. */
public class Ssh2Context implements SshContext {

    private static final String KEX = "curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp256,"
            + "ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group-exchange-sha256,"
            + "diffie-hellman-group16-sha512,diffie-hellman-group18-sha512,diffie-hellman-group14-sha256,"
            + "diffie-hellman-group14-sha1";
    private static final String CIPHERS = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,"
            + "aes256-gcm@openssh.com,chacha20-poly1305@openssh.com";
    private static final String MACS = "hmac-sha2-256,hmac-sha2-512,hmac-sha2-256-etm@openssh.com,"
            + "hmac-sha2-512-etm@openssh.com,hmac-sha1";

    private final ComponentFactory kex = new ComponentFactory(KEX);
    private final ComponentFactory ciphersCS = new ComponentFactory(CIPHERS);
    private final ComponentFactory ciphersSC = new ComponentFactory(CIPHERS);
    private final ComponentFactory macsCS = new ComponentFactory(MACS);
    private final ComponentFactory macsSC = new ComponentFactory(MACS);
    private HostKeyVerification hostKeyVerification;
    private int minDHGroupSize = 1024;
    private int maxDHGroupSize = 8192;
    private int idleConnectionTimeoutSeconds;
    private int socketTimeout;
    private boolean compression;

    public void setHostKeyVerification(HostKeyVerification verification) {
        this.hostKeyVerification = verification;
    }

    public HostKeyVerification getHostKeyVerification() {
        return hostKeyVerification;
    }

    public ComponentFactory supportedKeyExchanges() {
        return kex;
    }

    public ComponentFactory supportedCiphersCS() {
        return ciphersCS;
    }

    public ComponentFactory supportedCiphersSC() {
        return ciphersSC;
    }

    public ComponentFactory supportedMacsCS() {
        return macsCS;
    }

    public ComponentFactory supportedMacsSC() {
        return macsSC;
    }

    public void setKeyExchangePreferredPosition(String name, int position) throws SshException {
        kex.setPreferredPosition(name, position);
    }

    public void setCipherPreferredPositionCS(String name, int position) throws SshException {
        ciphersCS.setPreferredPosition(name, position);
    }

    public void setCipherPreferredPositionSC(String name, int position) throws SshException {
        ciphersSC.setPreferredPosition(name, position);
    }

    public void setMacPreferredPositionCS(String name, int position) throws SshException {
        macsCS.setPreferredPosition(name, position);
    }

    public void setMacPreferredPositionSC(String name, int position) throws SshException {
        macsSC.setPreferredPosition(name, position);
    }

    public void setMinDHGroupSize(int size) {
        this.minDHGroupSize = size;
    }

    public void setMaxDHGroupSize(int size) {
        this.maxDHGroupSize = size;
    }

    public void setIdleConnectionTimeoutSeconds(int seconds) {
        this.idleConnectionTimeoutSeconds = seconds;
    }

    public void setSocketTimeout(int millis) {
        this.socketTimeout = millis;
    }

    public void enableCompression() {
        compression = true;
    }

    public void disableCompression() {
        compression = false;
    }
}
