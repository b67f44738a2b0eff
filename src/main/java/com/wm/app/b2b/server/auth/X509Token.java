package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

/**
 * A client certificate chain presented to log in.
 */
public class X509Token implements Token {

    private final X509Certificate[] chain;

    public X509Token(X509Certificate[] chain) {
        this.chain = chain;
    }

    /** The x.509 mechanism (X509Module). */
    public String getType() {
        return X509Module.MECHANISM_NAME;
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }
}
