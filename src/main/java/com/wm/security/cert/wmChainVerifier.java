package com.wm.security.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks a certificate chain (the peer's certificate first, each next one its issuer): that it
 * hangs together and is within its validity (verifyChain), and that it ends at one of the trusted
 * certificates (isTrustedChain). With no trusted certificate added, a chain is trusted only when
 * trust by default is set.
 */
public class wmChainVerifier {

    private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
    private boolean allowExpired = false;
    private boolean trustByDefault = false;

    public wmChainVerifier() {
    }

    /** Adds a trusted certificate (an authority); null is ignored. */
    public synchronized void addTrustedCertificate(X509Certificate cert) {
        if (cert != null && !trusted.contains(cert)) {
            trusted.add(cert);
        }
    }

    public void allowExpiredChains(boolean allow) {
        allowExpired = allow;
    }

    public void setTrustByDefault(boolean trust) {
        trustByDefault = trust;
    }

    /**
     * Whether each certificate is issued and signed by the next one and (unless expired chains
     * are allowed) every certificate is valid now.
     * @throws CertificateException when a certificate cannot be checked
     */
    public boolean verifyChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            return false;
        }
        Date now = new Date();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate c = chain[i];
            if (c == null) {
                return false;
            }
            if (!allowExpired && (now.after(c.getNotAfter()) || now.before(c.getNotBefore()))) {
                return false;
            }
            if (i + 1 < chain.length && !signedBy(c, chain[i + 1])) {
                return false;
            }
        }
        return true;
    }

    /** Whether a certificate of the chain is trusted or the last one is signed by a trusted one. */
    public synchronized boolean isTrustedChain(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return false;
        }
        if (trusted.isEmpty()) {
            return trustByDefault;
        }
        for (X509Certificate c : chain) {
            if (trusted.contains(c)) {
                return true;
            }
        }
        X509Certificate last = chain[chain.length - 1];
        for (X509Certificate t : trusted) {
            if (signedBy(last, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
