// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.security.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

/**
 * Stand-in for the IAIK toolkit's security provider (iaik.security.provider.IAIK), which no
 * registry serves. Its X.509 certificate factory hands on to the JDK's.
 */
public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK provider: X.509 certificates through the JDK");
        put("CertificateFactory.X.509", X509Factory.class.getName());
    }

    /** Registers the provider once; a second call leaves the registered one. */
    public static void addAsProvider() {
        Security.addProvider(new IAIK());
    }

    /** The X.509 certificate factory, handing on to the JDK's. */
    public static final class X509Factory extends CertificateFactorySpi {

        private final CertificateFactory jdk;

        public X509Factory() throws CertificateException {
            jdk = CertificateFactory.getInstance("X.509");
        }

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return jdk.generateCertificate(in);
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            return jdk.generateCertificates(in);
        }

        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return jdk.generateCRL(in);
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            return jdk.generateCRLs(in);
        }
    }
}
