/*
 * Names a client identity by two aliases, a keystore and a key within it, and resolves them on
 * demand into the private key and X.509 chain presented when connecting out.
 */
package com.wm.security;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The client identity for an outbound call: a keystore alias and the alias of the key in it.
 */
public class ClientSecurityCredentials {

    /**
     * Both aliases stay null after the no-argument constructor until set; getKeyAndCert passes
     * them as they stand to the keystore lookup.
     */
    private String keystoreAlias;
    private String keyAlias;

    public ClientSecurityCredentials() {
    }

    public ClientSecurityCredentials(String keystoreAlias, String keyAlias) {
        this.keystoreAlias = keystoreAlias;
        this.keyAlias = keyAlias;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    /** The key and chain that the aliases name. */
    public ISKeyAndCert getKeyAndCert() throws Exception {
        KeyStore.PrivateKeyEntry e = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreAlias, keyAlias);
        Certificate[] certs = e.getCertificateChain();
        // The chain is copied into an X509Certificate array because ISKeyAndCert takes that type;
        // a non-X.509 certificate makes the cast throw ClassCastException.
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            chain[i] = (X509Certificate) certs[i];
        }
        return new ISKeyAndCert(chain, e.getPrivateKey());
    }
}
