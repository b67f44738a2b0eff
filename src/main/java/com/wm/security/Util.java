/*
 * Reads an RSA private key (PEM or DER, PKCS#8 or PKCS#1) and X.509 certificates, singly, as a
 * chain or from a whole directory, and computes SHA-1 digests. All certificate loading goes
 * through loadCertificates, which fails on data holding no certificate; the directory loader
 * relies on that to skip other files. The key factory is fed only PKCS8EncodedKeySpec, so a PKCS#1
 * key is first rewrapped by pkcs1ToPkcs8 and derWrap.
 */
package com.wm.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Digests of the old password format, and loading of RSA private keys and X.509 certificates
 * from PEM or DER files.
 */
public class Util {

    private Util() {
    }

    /** The SHA-1 digest of the bytes (old "{SHA}" password entries). */
    public static byte[] getDigest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** The RSA private key of a PEM or DER file (PKCS#8, or PKCS#1 "RSA PRIVATE KEY"). */
    public static PrivateKey loadRSAPrivateKey(String fileName) throws IOException, InvalidKeyException {
        return loadRSAPrivateKey(new File(fileName));
    }

    public static PrivateKey loadRSAPrivateKey(File file) throws IOException, InvalidKeyException {
        // The whole file is read into memory; a missing or unreadable file throws IOException.
        return loadRSAPrivateKey(Files.readAllBytes(file.toPath()));
    }

    public static PrivateKey loadRSAPrivateKey(byte[] data) throws InvalidKeyException {
        if (data == null) {
            throw new InvalidKeyException("no key data");
        }
        byte[] der = data;
        boolean pkcs1 = false;
        // ISO-8859-1 maps each byte to one char, so binary DER can be searched for the PEM marker
        // without a decoding error.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.contains("-----BEGIN")) {
            // Only the PEM label tells the forms apart; any other BEGIN block is read under the
            // PKCS#8 label, and pemBody gives null when that label is absent, e.g. for a
            // certificate-only PEM.
            pkcs1 = text.contains("BEGIN RSA PRIVATE KEY");
            der = pemBody(text, pkcs1 ? "RSA PRIVATE KEY" : "PRIVATE KEY");
            if (der == null) {
                throw new InvalidKeyException("no private key in the PEM data");
            }
        }
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            try {
                // Raw DER carries no label, so PKCS#8 is tried first.
                return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs1 ? pkcs1ToPkcs8(der) : der));
            } catch (java.security.spec.InvalidKeySpecException e) {
                if (pkcs1) {
                    // A labelled PKCS#1 key was already converted, so a retry would fail the same
                    // way; the outer catch wraps the exception.
                    throw e;
                }
                // a DER file may hold a PKCS#1 key
                return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)));
            }
        } catch (NoSuchAlgorithmException | java.security.spec.InvalidKeySpecException e) {
            // Factory lookup and key-spec failures both reach callers as InvalidKeyException.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** The certificates of one file, in file order. */
    public static X509Certificate[] loadCertificateFromFile(String fileName) throws IOException, CertificateException {
        return loadCertificates(Files.readAllBytes(new File(fileName).toPath()));
    }

    /**
     * The certificates of every file in the directory (the trusted authorities); files that
     * hold no certificate are skipped. None for a missing or empty directory name.
     */
    public static X509Certificate[] loadCertificatesFromDir(String dirName) throws IOException {
        List<X509Certificate> certs = new ArrayList<>();
        // listFiles gives null for a missing path or a non-directory, which leads to an empty
        // array.
        File[] files = dirName == null || dirName.isEmpty() ? null : new File(dirName).listFiles();
        if (files != null) {
            // Sorting by path keeps the certificate order the same on every file system.
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                try {
                    // An IOException while reading a file is not caught and ends the whole load.
                    for (X509Certificate c : loadCertificates(Files.readAllBytes(f.toPath()))) {
                        certs.add(c);
                    }
                } catch (CertificateException e) {
                    // not a certificate file
                }
            }
        }
        return certs.toArray(new X509Certificate[0]);
    }

    /** The certificates of the files, in order (a chain, end entity first). */
    public static X509Certificate[] loadX509Chain(String[] fileNames) throws IOException, CertificateException {
        List<X509Certificate> chain = new ArrayList<>();
        // A file may hold several certificates, appended in file order, so callers must list files
        // end entity first; a file with no certificate fails the whole chain.
        for (String f : fileNames) {
            for (X509Certificate c : loadCertificateFromFile(f)) {
                chain.add(c);
            }
        }
        return chain.toArray(new X509Certificate[0]);
    }

    public static X509Certificate[] loadX509Chain(byte[][] certs) throws IOException, CertificateException {
        List<X509Certificate> chain = new ArrayList<>();
        for (byte[] b : certs) {
            for (X509Certificate c : loadCertificates(b)) {
                chain.add(c);
            }
        }
        return chain.toArray(new X509Certificate[0]);
    }

    private static X509Certificate[] loadCertificates(byte[] data) throws CertificateException {
        // generateCertificates reads every PEM or DER certificate in the stream, not only the
        // first.
        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(data));
        List<X509Certificate> list = new ArrayList<>();
        for (Certificate c : certs) {
            list.add((X509Certificate) c);
        }
        // An empty result becomes an exception so the directory loader can skip the file and the
        // chain loaders reject it.
        if (list.isEmpty()) {
            throw new CertificateException("no certificate in the data");
        }
        return list.toArray(new X509Certificate[0]);
    }

    private static byte[] pemBody(String text, String label) {
        String begin = "-----BEGIN " + label + "-----";
        int start = text.indexOf(begin);
        int end = text.indexOf("-----END " + label + "-----");
        // The first footer is used; end < start also rejects a footer that comes before the
        // header.
        if (start < 0 || end < start) {
            return null;
        }
        // The MIME decoder skips the line breaks between Base64 lines.
        return Base64.getMimeDecoder().decode(text.substring(start + begin.length(), end));
    }

    /** Wraps a PKCS#1 RSAPrivateKey into a PKCS#8 PrivateKeyInfo. */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        // The fixed bytes are used as they stand: version, this algorithm block and the key as an
        // octet string are joined in that order, then wrapped as one sequence.
        byte[] algId = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
        byte[] version = { 0x02, 0x01, 0x00 };
        byte[] octet = derWrap(0x04, pkcs1);
        byte[] body = new byte[version.length + algId.length + octet.length];
        System.arraycopy(version, 0, body, 0, version.length);
        System.arraycopy(algId, 0, body, version.length, algId.length);
        System.arraycopy(octet, 0, body, version.length + algId.length, octet.length);
        return derWrap(0x30, body);
    }

    private static byte[] derWrap(int tag, byte[] content) {
        int len = content.length;
        byte[] lenBytes;
        // DER short form holds lengths up to 127 in one byte; longer contents get 0x81, 0x82 or
        // 0x83 and then one to three big-endian length bytes, e.g. 300 bytes (0x012C) give 82 01
        // 2C and an output of 1 + 3 + 300 = 304 bytes.
        if (len < 0x80) {
            lenBytes = new byte[] { (byte) len };
        } else if (len < 0x100) {
            lenBytes = new byte[] { (byte) 0x81, (byte) len };
        } else if (len < 0x10000) {
            lenBytes = new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
        } else {
            lenBytes = new byte[] { (byte) 0x83, (byte) (len >> 16), (byte) (len >> 8), (byte) len };
        }
        byte[] out = new byte[1 + lenBytes.length + len];
        out[0] = (byte) tag;
        System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
        System.arraycopy(content, 0, out, 1 + lenBytes.length, len);
        return out;
    }
}
