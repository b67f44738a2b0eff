package com.wm.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, used to sign or to authenticate as a client.
 */
public class ISKeyAndCert {

    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    public ISKeyAndCert(X509Certificate[] chain, PrivateKey privateKey) {
        this.chain = chain;
        this.privateKey = privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
