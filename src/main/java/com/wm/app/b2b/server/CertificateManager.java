package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cds.CDSCertificateManager;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class to provide utility methods to get Certificates and Map between
 * Certificate and Users and perform operations on them
 */

public class CertificateManager{

    /**
     * Returns the mapping user associated with the passed in x509 certificate
     *
     * @param cert
     *        the x509 certificate object to get mapping for
     * @return
     *        the User associated with the certificate  or null
     */
    public static User getMapping(X509Certificate cert) {
        // A null certificate maps to no user, and no store is queried.
        if(cert == null){
            return null;
        }
        User user=null;
        //first check local store
        user = CertificateMapper.current().getMapping(cert);
        // The central store is asked only on a local miss. Its failures are swallowed, giving
        // null, and logged only when that log level is on.
        if(user==null) { // not found, see if defined in the command central store
            AuthenticationManager.logTrace("Certificate mapping is not found locally so attempting to check CDS");
            try{
                user = CDSCertificateManager.getMapping(cert);
            } catch(Throwable t) {
                if(JournalLogger.isLogEnabled(12, 8)){
                    // A NullPointerException may carry no message, so its type name is logged
                    // instead.
                    AuthenticationManager.logTrace("CDSCertMapper failed with exception: "+(t instanceof NullPointerException ? "NullPointerException":t.getMessage()));
                    Server.logError(t);
                }
            }
            if(user!=null)
                AuthenticationManager.logTrace("Certificate mapping is found in CDS and the user is "+user.getName());
            else
                AuthenticationManager.logTrace("Certificate mapping is not found in CDS as well");
        }
        // if the user is found, need to verify that the user exists locally
        else {
            AuthenticationManager.logTrace("Certificate mapping found locally and the user is "+user.getName());
            // A local mapping counts only if the user still exists locally; a user found in the
            // central store is not checked this way.
            if(UserManager.getUser(user.getName())==null)
                user = null;
        }
        return user;
    }

    /**
     * Returns the X509 Certificate associated with the passed user
     *
     * @param user
     *        the user to get mapping for
     * @param usage
     *        the usage for which the certificate is needed
     * @return
     *        the Certificate object associated with the user or null
     */
    public static Certificate getCertificateByUser(User user,int usage) throws CertificateException {
        if(user==null) {
            return null;
        }

        Certificate cert=null;
        // first check the local store
        cert = CertificateMapper.current().getMapping(user, usage);
        if (cert!=null) {
            return cert;
        }
        // The central store is searched only for users whose source is 4; others get null after a
        // local miss.
        if (user.getSource()==4) {  // is it defined in the command central store?
            return CDSCertificateManager.getCertificateByUser(user.getName(), usage);
        }
        return null;
    }

    /**
     * Returns the X509 Certificate with a matching issuer and serial number
     *
     * @param issuer
     *        the string format distinguished name of the certificate issuer
     * @param serialNumber
     *        the certificate serial number
     * @return
     *        the Certificate object associated with the issuer and serial number or null
     */
    public static Certificate getCertificateByIssuerSerial(String issuer, BigInteger serialNumber) throws CertificateException {
        // The local store wins; the central store is tried only when nothing matches locally.
        Certificate cert=null;
        // first check local store
        cert = CertificateMapper.current().getX509CertByIssuer(issuer, serialNumber);
        if(cert!=null)
            return cert;

        // not found locally, check the command central store

        return CDSCertificateManager.getCertificateByIssuerSerial(issuer, serialNumber);
    }

    /**
     * Returns the X509 Certificate with a matching Subject Keyidentifer
     *
     * @param skiBytes
     *        the skiBytes of the certificate to retrieve
     * @return
     *        the Certificate object associated with the Subject Keyidentifer or null
     */

    public static Certificate getCertificateBySKI(byte[] skiBytes) throws CertificateException{
        Certificate cert=null;
        // first check local store
        cert = CertificateMapper.current().getX509CertBySKI(skiBytes);
        if(cert!=null)
            return cert;

        // not found locally, check in the command central store

        return CDSCertificateManager.getCertificateBySKI(skiBytes);
    }

    /**
     * Returns the X509 Certificate with a matching Thumbprint
     *
     * @param thumbPrint
     *        thumbprint of the certificate to retrieve
     * @return
     *        the Certificate object associated with the given Thumbprint or null
     */
    public static Certificate getCertificateByThumbprint(byte[] thumbPrint) throws CertificateException{
        Certificate cert=null;
        // first check local store
        cert = CertificateMapper.current().getX509CertByThumbprint(thumbPrint);
        if(cert!=null)
            return cert;

        // not found locally, check in the command central store
        return CDSCertificateManager.getCertificateByThumbprint(thumbPrint);
    }

    /**
     * Returns two sets under the keys "expiring" and "expired", each present even when empty. Only
     * locally mapped certificates are checked.
     */
    public static Map<String,Set<ISKeyStoreManager.CertificateDetail>> getCertificatesOnExpiration(int expiryWarningInDays)
            throws CertificateException{
        Map<String,Set<ISKeyStoreManager.CertificateDetail>> certMap = new HashMap<String, Set<ISKeyStoreManager.CertificateDetail>>();
        Set<ISKeyStoreManager.CertificateDetail> expiringCertificates = new HashSet<ISKeyStoreManager.CertificateDetail>();
        Set<ISKeyStoreManager.CertificateDetail> expiredCertificates = new HashSet<ISKeyStoreManager.CertificateDetail>();
        CertificateMapEntry[] allCertsEntry = CertificateMapper.current().listMappings();
        for(CertificateMapEntry certEntry : allCertsEntry){
            X509Certificate certificate = certEntry.getCertificate();
            if(ISKeyStoreAccessorUtil.isCertificateExpired(certificate))  {
                expiredCertificates.add(new ISKeyStoreManager.CertificateDetail(certificate,null));
            } else {
                int days = ISKeyStoreAccessorUtil.isCertificateExpiringSoon(certificate,expiryWarningInDays);
                // A result of -1 means not expiring within the warning window.
                if(days>-1){
                    expiringCertificates.add(new ISKeyStoreManager.CertificateDetail(certificate,null,days));
                }
            }
        }

        certMap.put("expiring", expiringCertificates);
        certMap.put("expired", expiredCertificates);

        return certMap;
    }


    //X509 certificate usage types
    public static final int CERT_USAGE_VERIFY=10;
    public static final int CERT_USAGE_ENCRYPT=20;
    public static final int CERT_USAGE_VERIFYENCRYPT=30;
    public static final int CERT_USAGE_MESSAGEAUTH=40;
    /**
     * Integer.MAX_VALUE, which keeps it apart from the spaced values above.
     */
    public static final int CERT_USAGE_SSL=0x7FFFFFFF;

}
