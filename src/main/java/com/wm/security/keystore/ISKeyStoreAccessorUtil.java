package com.wm.security.keystore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens the keystores and truststores of ISKeyStoreManager's aliases and reads their entries.
 */
public class ISKeyStoreAccessorUtil {

    private ISKeyStoreAccessorUtil() {
    }

    private static KeyStore open(IData settings, WmSecureString password, String alias) throws ServerException {
        if (settings == null) {
            throw new ServerException("No keystore alias " + alias);
        }
        IDataCursor c = settings.getCursor();
        String location = IDataUtil.getString(c, "keyStoreLocation");
        String type = IDataUtil.getString(c, "keyStoreType");
        String provider = IDataUtil.getString(c, "keyStoreProvider");
        c.destroy();
        try {
            KeyStore ks = (provider == null || provider.length() == 0)
                    ? KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type)
                    : KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type, provider);
            InputStream is = new FileInputStream(location);
            try {
                ks.load(is, password == null ? null : password.getChars());
            } finally {
                is.close();
            }
            return ks;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public static KeyStore getKeyStore(String alias) throws ServerException {
        return open(ISKeyStoreManager.getInstance().getKeyStoreAsIData(alias), ISKeyStoresHelper.getKeystorePassword(alias), alias);
    }

    public static KeyStore getTrustStore(String alias) throws ServerException {
        return open(ISKeyStoreManager.getInstance().getTrustStoreAsIData(alias), ISKeyStoresHelper.getTrustStorePassword(alias), alias);
    }

    /** The key managers of a TLS endpoint that presents the key entry of a keystore alias. */
    public static KeyManager[] getKeyManagers(String keyStoreAlias, String keyAlias)
            throws ServerException, GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry entry = getPrivateKeyEntry(keyStoreAlias, keyAlias);
        char[] pw = new char[0];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, pw);
        keys.setKeyEntry(keyAlias, entry.getPrivateKey(), pw, entry.getCertificateChain());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        return kmf.getKeyManagers();
    }

    /** The trust managers that check a peer's certificates against those of a truststore alias. */
    public static TrustManager[] getTrustManagers(String trustStoreAlias) throws ServerException, GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(getTrustStore(trustStoreAlias));
        return tmf.getTrustManagers();
    }

    /** The certificates of a truststore alias; null for no alias. */
    public static java.security.cert.Certificate[] getTrustedCertificates(String alias) throws ServerException {
        if (alias == null || alias.trim().length() == 0) {
            return null;
        }
        KeyStore ks = getTrustStore(alias);
        try {
            java.util.List<java.security.cert.Certificate> certs = new java.util.ArrayList<java.security.cert.Certificate>();
            for (java.util.Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                java.security.cert.Certificate c = ks.getCertificate(e.nextElement());
                if (c != null) {
                    certs.add(c);
                }
            }
            return certs.toArray(new java.security.cert.Certificate[0]);
        } catch (java.security.KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    /**
     * The private key entry of a keystore alias; the key's password is kept under
     * "&lt;keystore handle&gt;.&lt;key alias&gt;", else it is the keystore's password.
     */
    public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
        KeyStore ks = getKeyStore(keyStoreAlias);
        WmSecureString pw = null;
        try {
            pw = com.wm.app.b2b.server.OutboundPasswordManager.retrievePassword(ISKeyStoresHelper.keystoreHandle(keyStoreAlias) + "." + keyAlias);
        } catch (Exception e) {
            pw = null;
        }
        if (pw == null) {
            pw = ISKeyStoresHelper.getKeystorePassword(keyStoreAlias);
        }
        try {
            KeyStore.Entry e = ks.getEntry(keyAlias, new KeyStore.PasswordProtection(pw == null ? new char[0] : pw.getChars()));
            if (!(e instanceof KeyStore.PrivateKeyEntry)) {
                throw new ServerException("No private key " + keyAlias + " in keystore " + keyStoreAlias);
            }
            return (KeyStore.PrivateKeyEntry) e;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public static boolean isCertificateExpired(X509Certificate cert) {
        return cert != null && cert.getNotAfter().before(new Date());
    }

    /** The days until the certificate expires when that is within the given days, else -1. */
    public static int isCertificateExpiringSoon(X509Certificate cert, int days) {
        if (cert == null) {
            return -1;
        }
        long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
        int leftDays = (int) (left / 86400000L);
        return left >= 0 && leftDays <= days ? leftDays : -1;
    }

    /** The chain as the certificate library's certificates, each built from its encoding. */
    public static iaik.x509.X509Certificate[] getIaikCertificates(java.security.cert.Certificate[] chain) throws ServerException {
        if (chain == null) {
            return null;
        }
        iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[chain.length];
        try {
            for (int i = 0; i < chain.length; i++) {
                certs[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
            }
        } catch (Exception e) {
            throw new ServerException(e);
        }
        return certs;
    }

    /** The X.509 certificate under certAlias in the truststore alias, or null. */
    public static X509Certificate getCertifcate(String trustStoreAlias, String certAlias) throws ServerException {
        return (X509Certificate) ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certAlias);
    }
}
