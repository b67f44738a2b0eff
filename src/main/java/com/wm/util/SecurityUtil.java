package com.wm.util;

import java.security.Provider;
import java.security.Security;

/**
 * FIPS mode (watt.security.fips.mode) and the provider that serves it.
 */
public class SecurityUtil {

    private SecurityUtil() {
    }

    public static boolean isInFipsMode() {
        return Config.getBooleanProperty(false, "watt.security.fips.mode");
    }

    /** Whether the JVM allows AES keys longer than 128 bits (the unlimited strength policy). */
    public static boolean isJCEUnlimitedPolicyFound() {
        try {
            return javax.crypto.Cipher.getMaxAllowedKeyLength("AES") > 128;
        } catch (java.security.NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** The name of the installed FIPS provider (one whose name contains "FIPS"), or null. */
    public static String getFipsProvider() {
        for (Provider p : Security.getProviders()) {
            if (p.getName().toUpperCase().contains("FIPS")) {
                return p.getName();
            }
        }
        return null;
    }
}
