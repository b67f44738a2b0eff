/*
 * Encrypts and decrypts strings with AES in GCM mode under one process-wide key. Both directions
 * get the key through getKey, which loads it from a Base64 file or creates and stores a random
 * one, then caches it in the static field for the life of the class. The encrypted form is the
 * prefix followed by Base64 of a 12-byte random IV, then the ciphertext with its 128-bit tag
 * appended; decrypt splits that layout apart again.
 */
package com.talrero.deployer.common.cipher;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secret values (passwords in deployment descriptors, stored client secrets) with AES-GCM.
 * Encrypted values carry the prefix {@value #PREFIX}; the key is kept in the file named by the
 * system property deployer.cipher.keyfile, else deployer.key in the server's config folder, and is
 * made on first use.
 */
public final class CipherUtil {

    public static final String PREFIX = "{AES}";
    private static final String KEY_FILE_PROPERTY = "deployer.cipher.keyfile";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey key;

    private CipherUtil() {
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encrypt(String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        // Each call draws a new random IV, so encrypting the same text twice gives different
        // outputs.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout is IV, then ciphertext plus tag; e.g. 5 bytes of UTF-8 give 12 + 5 + 16 = 33
        // bytes before Base64.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return PREFIX + Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String encrypted) throws Exception {
        if (!isEncrypted(encrypted)) {
            throw new IllegalArgumentException("Value is not encrypted");
        }
        byte[] in = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        // A value of 12 bytes or fewer has no room for ciphertext after its IV.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted value is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are taken as the IV and the rest as ciphertext plus tag. doFinal
        // throws AEADBadTagException when the key or the data do not match the tag.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Synchronized, so concurrent first calls read or create the key only once and all callers
     * share the same cached instance.
     */
    private static synchronized SecretKey getKey() throws Exception {
        if (key == null) {
            String path = System.getProperty(KEY_FILE_PROPERTY);
            // The system property, when set, takes precedence over deployer.key in the server's
            // config folder.
            File file = path != null ? new File(path) : new File(Server.getConfDir(), "deployer.key");
            byte[] raw;
            if (file.exists()) {
                // The file holds the key as Base64 text; surrounding white space, such as a
                // trailing newline, is trimmed before decoding.
                raw = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
            } else {
                // A newly made key is 16 random bytes, i.e. AES-128.
                raw = new byte[16];
                RANDOM.nextBytes(raw);
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                Files.write(file.toPath(), Base64.getEncoder().encode(raw));
                // Removes read permission for everyone, then grants it back to the owner only.
                file.setReadable(false, false);
                file.setReadable(true, true);
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
