package com.wm.app.b2b.server.auth;

import com.wm.util.Config;

/**
 * DigestAuthenticator is a wrapper class over all digest authentication
 * related stuff.
 *
 *
 */

public class DigestAuthenticator {

    // Opaque value used int the challenge
    private static String opaque;

    // QOP in the challenge
    private static final String QOP = "auth";

    // Server generated key
    private static String key;

    // variable used for generating unique time stamp values
    protected static long lastTimestamp = 0;

    // variable used for synchronizing access to timeStamp variable
    protected static final Object lastTimestampLock = new Object();


    private DigestAuthenticator() {

    }

    /**
     * Construct the authenticate header with a newly generated nonce. If the
     * supplied nonce is stale, the header is marked stale.
     *
     * @param remoteHost host who wants to be authenticated
     * @param nonce Nonce generated in the earlier request
     *
     * @return Authenticate header
     */
    public static String getAuthenticationHeader(String remoteHost, String nonce) {
        // Check for staleness of nonce
        boolean isNonceStale = false;
        // A null nonce means no earlier challenge, so it is never treated as stale.
        if(nonce != null) {
            isNonceStale = isNonceStale(nonce);
        }
        String authenticateHeader = null;
        if(isNonceStale) {
            // stale=true lets the client retry with the new nonce without asking the user for
            // credentials again.
            authenticateHeader = "Digest realm=\"" + Config.getHttpSecurityRealm() + 
            "\", qop=\"auth\", nonce=\"" + generateNonce(remoteHost) + "\", opaque=\"" + getOpaque()
            + "\", stale=true";
        } else {
            authenticateHeader = "Digest realm=\"" + Config.getHttpSecurityRealm() + 
            "\", qop=\"auth\", nonce=\"" + generateNonce(remoteHost) + "\", opaque=\"" + getOpaque()
            + "\"";
        }
        return authenticateHeader;
    }

    /**
     * Generates a unique nonce for a client.
     *
     * @param remoteHost host to who the nonce being sent
     * @return nonce to be sent to the client
     */
    public static String generateNonce(String remoteHost) {
        // Nonces embed this timestamp; uniqueness comes from bumping it under the lock.
        long currentTime = System.currentTimeMillis();
        // Make the time stamp unique across calls
        synchronized (lastTimestampLock) {
            // Two calls in the same millisecond get T and T+1, so the time stamp, and therefore
            // the nonce, never repeats within this process.
            if (currentTime > lastTimestamp) {
                lastTimestamp = currentTime;
            } else {
                currentTime = ++lastTimestamp;
            }
        }

        String hostTimeStampKey = remoteHost + ":" + currentTime + ":" + getKey();

        byte[] buffer = DigestUtil.getDigest(hostTimeStampKey.getBytes());

        // Format is "<timestamp>:<digest>", which isNonceStale parses back apart.
        String nonce = currentTime +  ":" + DigestUtil.encode(buffer);

        NonceInfo info = new NonceInfo(currentTime, 100);
        NonceCacheManager.getInstance().put(nonce, info);

        return nonce;
    }

    /**
     * Returns an opaque value.
     *
     * @return opaque value key used in the challenge
     */
    public static String getOpaque() {
        // Created lazily without locking, so concurrent first calls may each generate a value and
        // the last write wins.
        if(opaque == null) {
            opaque = DigestUtil.generateUniqueRandomNumber();
        }
        return opaque;
    }

    /**
     * Returns key used in generating the nonce.
     *
     * @return key used to generate nonce
     */
    public static String getKey() {
        if(key == null) {
            key = DigestUtil.generateUniqueRandomNumber();
        }
        return key;
    }

    /**
     * Authenticate return the unauthenticated userName.
     *
     * @param credentials Digest credentials
     *
     * @return unauthenticated userName
     */
    public static String authenticate(ISCredentials credentials) {
        DigestInfo digestInfo = credentials.getDigestInfo();
        // The validation uses the fields directly, so it only matches once getOpaque and getKey
        // have populated them through an earlier challenge.
        if (digestInfo.validate(opaque, key, QOP)) {
            return digestInfo.authenticate();
        }
        return null;
    }

    /**
     * Checks if the nonce is stale.
     *
     * @param nonce Nonce value
     * @return true if stale, otherwise false
     */
    private static boolean isNonceStale(String nonce) {
        // NonceFormat <timestamp>:<digest>
        // Extracting timestamp
        int i = nonce.indexOf(":");
        // A missing separator or an empty digest part is reported as not stale, not as an error.
        if((i < 0) || (i+1 == nonce.length())) {
            return false;
        }
        long nonceTime = 0;
        try {
            nonceTime = Long.parseLong(nonce.substring(0, i));
        } catch (NumberFormatException nfe) {
            return false;
        }
        return DigestUtil.isNonceStale(nonceTime);
    }

    /**
     * Returns quality of protection.
     *
     * @return qop value used in the challenge.
     */
    public static String getQop() {
        return QOP;
    }
}
