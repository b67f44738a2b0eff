/*
 * Holds issued digest nonces in one shared concurrent map keyed by nonce string. Every put first
 * sweeps out entries that DigestUtil judges stale, so a stale entry stays no later than the next
 * put.
 */
package com.wm.app.b2b.server.auth;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The digest nonces handed out by DigestAuthenticator; stale ones are dropped as new ones come.
 */
public class NonceCacheManager {

    private static final NonceCacheManager instance = new NonceCacheManager();

    private final Map<String, NonceInfo> nonces = new ConcurrentHashMap<String, NonceInfo>();

    private NonceCacheManager() {
    }

    public static NonceCacheManager getInstance() {
        return instance;
    }

    public void put(String nonce, NonceInfo info) {
        for (Iterator<NonceInfo> it = nonces.values().iterator(); it.hasNext();) {
            if (DigestUtil.isNonceStale(it.next().getCreated())) {
                it.remove();
            }
        }
        nonces.put(nonce, info);
    }

    public NonceInfo get(String nonce) {
        // A null nonce answers null without reaching the map, which rejects null keys.
        return nonce == null ? null : nonces.get(nonce);
    }
}
