package com.wm.app.b2b.server.cds;

import com.wm.app.b2b.server.User;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate mappings of the central user directory (CDS), consulted when the local certificate
 * mappings have none. The directory session this server uses offers principals, groups and roles
 * but no certificates, so every lookup here finds nothing: null, and the local mappings decide.
 */
public final class CDSCertificateManager {

    private CDSCertificateManager() {
    }

    /** The central user mapped to the certificate, or null. */
    public static User getMapping(X509Certificate cert) {
        return null;
    }

    public static Certificate getCertificateByUser(String userName, int usage) throws CertificateException {
        return null;
    }

    public static Certificate getCertificateByIssuerSerial(String issuer, BigInteger serialNumber) throws CertificateException {
        return null;
    }

    public static Certificate getCertificateBySKI(byte[] ski) throws CertificateException {
        return null;
    }

    public static Certificate getCertificateByThumbprint(byte[] thumbprint) throws CertificateException {
        return null;
    }
}
