package com.wm.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the old password format.
 */
public class Util {

    private Util() {
    }

    /** The SHA-1 digest of the bytes (old "{SHA}" password entries). */
    public static byte[] getDigest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
