// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * Stand-in for the IAIK toolkit's X.509 certificate (iaik.x509), which no registry serves. It
 * reads a DER or PEM certificate with the JDK's certificate factory and answers through it.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(InputStream in) throws CertificateException, IOException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /** A DER or PEM certificate, or the bare base64 text of one (as XML signatures carry it). */
    public X509Certificate(byte[] encoded) throws CertificateException {
        byte[] data = encoded;
        if (data.length > 0 && data[0] != 0x30
                && !new String(data, 0, Math.min(data.length, 64), java.nio.charset.StandardCharsets.US_ASCII).contains("-----BEGIN")) {
            try {
                data = java.util.Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw new CertificateException("Neither DER, PEM nor base64: " + e.getMessage());
            }
        }
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(data));
    }

    /** The extension of the OID; only the subject alternative name is decoded, others give null. */
    public V3Extension getExtension(iaik.asn1.ObjectID oid) throws X509ExtensionInitException {
        if (!iaik.x509.extensions.SubjectAltName.oid.equals(oid)) {
            return null;
        }
        try {
            java.util.Collection<java.util.List<?>> names = cert.getSubjectAlternativeNames();
            return names == null ? null : new iaik.x509.extensions.SubjectAltName(names);
        } catch (java.security.cert.CertificateParsingException e) {
            throw new X509ExtensionInitException(e.getMessage());
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    /** The issuer as a Name; its getName() is the text of the JDK's issuer DN. */
    public iaik.asn1.structures.Name getIssuerDN() {
        return new iaik.asn1.structures.Name(cert.getIssuerX500Principal(), cert.getIssuerDN().getName());
    }

    /** The subject as a Name, or null for an empty subject (then the SubjectAltName names it). */
    public iaik.asn1.structures.Name getSubjectDN() {
        if (cert.getSubjectX500Principal().getEncoded().length <= 2) {
            return null;
        }
        return new iaik.asn1.structures.Name(cert.getSubjectX500Principal(), cert.getSubjectDN().getName());
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
