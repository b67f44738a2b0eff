package com.wm.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes: "{PBKDF2-SHA256}iterations:salt:hash" (Base64 salt and hash).
 */
public class PasswordUtil {

    public static final String PREFIX = "{PBKDF2-SHA256}";
    private static final int ITERATIONS = 210000;
    private static final SecureRandom random = new SecureRandom();

    private PasswordUtil() {
    }

    /** Whether the stored value is a hash of a format this class knows. */
    public static boolean isPasswordSupported(String stored) {
        return stored != null && stored.startsWith(PREFIX) && stored.substring(PREFIX.length()).split(":").length == 3;
    }

    /** A new salted hash of the text (in the given encoding); provider names a JCE provider or is null. */
    public static String getPasswordHash(String text, String encoding, String provider) throws Exception {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] hash = derive(text, encoding, salt, ITERATIONS, provider);
        Base64.Encoder b64 = Base64.getEncoder();
        return PREFIX + ITERATIONS + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(hash);
    }

    /** Whether the text hashes to the stored value. */
    public static boolean checkPassword(String text, String stored, String encoding, String provider) throws Exception {
        if (!isPasswordSupported(stored) || text == null) {
            return false;
        }
        String[] parts = stored.substring(PREFIX.length()).split(":");
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] expected = b64.decode(parts[2]);
        byte[] actual = derive(text, encoding, b64.decode(parts[1]), Integer.parseInt(parts[0]), provider);
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] derive(String text, String encoding, byte[] salt, int iterations, String provider)
            throws GeneralSecurityException, java.io.UnsupportedEncodingException {
        // the text is taken through the given encoding so that the same bytes are hashed everywhere
        char[] chars = new String(text.getBytes(encoding == null ? "UTF-8" : encoding), "ISO-8859-1").toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 256);
        SecretKeyFactory f = provider == null ? SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", provider);
        return f.generateSecret(spec).getEncoded();
    }
}
