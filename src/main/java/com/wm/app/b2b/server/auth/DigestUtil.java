/*
 * Static MD5 helpers for digest authentication: the raw digest, lower-case hex text, 16 random
 * bytes as a hex nonce part, and a staleness check against a configured timeout.
 */
package com.wm.app.b2b.server.auth;

import com.wm.util.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * MD5 helpers of HTTP digest authentication (RFC 2617).
 */
public class DigestUtil {

    /**
     * One SecureRandom shared by all callers.
     */
    private static final SecureRandom random = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DigestUtil() {
    }

    public static byte[] getDigest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex. */
    public static String encode(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Writes the high nibble, then the low one. The masks undo sign extension, so byte -1
            // (0xff) gives "ff".
            sb.append(HEX[(x >> 4) & 0xf]).append(HEX[x & 0xf]);
        }
        return sb.toString();
    }

    /** The hex MD5 of the UTF-8 text. */
    public static String md5Hex(String s) {
        return encode(getDigest(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String generateUniqueRandomNumber() {
        // 16 bytes give 32 hex characters.
        byte[] b = new byte[16];
        random.nextBytes(b);
        return encode(b);
    }

    /** A nonce is stale after watt.server.auth.digest.nonceTimeout seconds (default 300). */
    public static boolean isNonceStale(long nonceTime) {
        // The setting is in seconds. With the default 300, the timeout is 300000 ms, and a nonce
        // made 301 seconds ago is stale.
        long timeout = Config.getPositiveIntProperty(300, "watt.server.auth.digest.nonceTimeout") * 1000L;
        return System.currentTimeMillis() - nonceTime > timeout;
    }
}
