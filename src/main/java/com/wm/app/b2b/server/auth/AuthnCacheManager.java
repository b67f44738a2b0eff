package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds authenticated users keyed by a SHA-256 hash of username and password, so a repeat login
 * with the same credentials can skip full authentication.
 */
public class AuthnCacheManager {

    private static final String PROP_AUTHN_CACHE_ENABLED = "watt.server.auth.cache.enabled";
    private static final String PROP_AUTHN_CACHE_CAPACITY = "watt.server.auth.cache.capacity";
    private static final String PROP_AUTHN_CACHE_TIMEOUT = "watt.server.auth.cache.timeout";

    public static final int DEFAULT_CACHE_CAPACITY = 250;
    public static final int DEFAULT_CACHE_TIMEOUT = 300000;
    public static final int CACHE_SWEEPER_INTERVAL = 60000;

    private static AuthnCacheManager _instance = null;
    private static CacheMonitor _monitor = null;
    private static Object sync = new Object();

    private ConcurrentHashMap<HashKey, AuthnRecord> authnCache = new ConcurrentHashMap<HashKey, AuthnRecord>();

    private final byte[] keySalt = newKeySalt();

    private static byte[] newKeySalt() {
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /**
     * These settings are read once at class load; changing the properties afterwards has no effect
     * on this cache.
     */
    static boolean cachingEnabled = Config.getBooleanProperty(true,
            PROP_AUTHN_CACHE_ENABLED);
    static int cacheCapacity = Config.getIntProperty(DEFAULT_CACHE_CAPACITY,
            PROP_AUTHN_CACHE_CAPACITY);
    static int cacheTimeout = Config.getIntProperty(DEFAULT_CACHE_TIMEOUT,
            PROP_AUTHN_CACHE_TIMEOUT);

    /**
     * Returns the shared AuthnCacheManager instance, creating it on first use.
     * 
     * @return instance of AuthnCacheManager
     */
    public static AuthnCacheManager getInstance() {
        // Creation and monitor start share one lock so that only one instance and one sweeper
        // thread are ever created.
        synchronized (sync) {
            if (_instance == null) {
                _instance = new AuthnCacheManager();

                if (cachingEnabled) {
                    // Only create and start the CacheMonitor if caching has
                    // been enabled.
                    _monitor = new CacheMonitor();
                    // Daemon status keeps the sweeper from holding the JVM open at exit.
                    _monitor.setDaemon(true);
                    _monitor.start();
                }
            }

            return _instance;
        }
    }

    /**
     * Basic check to see if we have caching enabled. Saves us writing a getter
     * for info we won't alter.
     * 
     * @return <code>true</code> if caching is enabled, <code>false</code>
     *         otherwise.
     */
    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Kicks off the shutdown process.
     */
    public void shutdown() {
        // Only stops the sweeper; cached entries stay in the map.
        if (_monitor != null) {
            _monitor.interrupt();
        }
    }

    /**
     * Returns a cached User if the supplied password matches the cached value,
     * null otherwise.
     * 
     * @param username
     * @param password
     * @return the cached value if the username/password combination matches a
     *         cached entry, null otherwise.
     * @throws NoSuchAlgorithmException
     */
    public User getCached(String username, String password)
            throws NoSuchAlgorithmException {

        if (!cachingEnabled)
            return null;

        // The key hashes username and password together, so a wrong password yields a different
        // key and misses rather than matching another entry.
        HashKey key = makeKey(username, password);

        AuthnRecord record = authnCache.get(key);
        if (record == null)
            return null;

        // We have been accessed, update the timer.
        record.touch();

        if (JournalLogger.isLogEnabled(12, 7)) {
            JournalLogger.log(9999, 12, 7,
                    "AuthnCacheManager returning cached result for user "
                            + record.getAuthenticatedUser().getSourceName());
        }

        return record.getAuthenticatedUser();
    }

    /**
     * Places a authenticated user object in the cache.
     * 
     * @param username
     * @param password
     * @param authenticatedUser
     * @throws NoSuchAlgorithmException
     */
    public void cache(String username, String password, User authenticatedUser)
            throws NoSuchAlgorithmException {
        // If you didn't bother to provide both a username and non-null
        // password, I'm not caching you. Sorry.
        if (Strings.isEmpty(username) || Strings.isEmpty(password))
            return;

        // If this guy is currently in the cache, let's update it with a fresh
        // set of data.
        clearCache(username);

        // If caching is not enabled, or the cache is full, just return.
        if (!cachingEnabled || (authnCache.size() >= cacheCapacity))
            return;

        HashKey key = makeKey(username, password);
        AuthnRecord record = new AuthnRecord(username, key, authenticatedUser);
        authnCache.put(key, record);

        if (JournalLogger.isLogEnabled(12, 7)) {
            JournalLogger.log(9999, 12, 7,
                    "AuthnCacheManager caching record for user "
                            + record.getAuthenticatedUser().getSourceName());
        }
    }

    /**
     * Removes every cached record that has not been accessed within the cache
     * timeout.
     */
    public void removeExpiredElements() {
        // The concurrent map's iterator tolerates concurrent puts and removals while the sweep
        // runs.
        Collection<AuthnRecord> values = authnCache.values();
        Iterator<AuthnRecord> iterator = values.iterator();

        boolean log = JournalLogger.isLogEnabled(12, 7);

        // Walk the list of cached records, removing any that are older than
        // the cache expiry timeout.
        while (iterator.hasNext()) {
            AuthnRecord record = iterator.next();
            // With the default 300000 ms timeout, an entry last touched at time T is removed by
            // the first sweep after T + 300000.
            if ((System.currentTimeMillis() > (record.getLastAccessed() + cacheTimeout))) {
                iterator.remove();

                // Only creating the strings if we need to.
                if (log) {
                    JournalLogger.log(9999,
                            12,
                            7,
                            "AuthnCacheManager removed expired entry for user "
                                    + record.getUsername());
                }
            }
        }
    }

    /**
     * Removes all cached records for the given user.
     *
     * @param userName
     */
    public void clearCache(String userName) {
        // Scans every entry, because keys are hashes and cannot be looked up by username alone.
        Collection<AuthnRecord> values = authnCache.values();
        Iterator<AuthnRecord> iterator = values.iterator();

        while (iterator.hasNext()) {
            AuthnRecord record = iterator.next();
            if ((record != null) && (record.getUsername().equals(userName))) {
                iterator.remove();
                JournalLogger.log(9999, 12, 7,
                        "AuthnCacheManager removed entry for user "
                                + record.getUsername() + ".");
            }
        }
    }

    public void clearAuthenticationCache() {
        authnCache.clear();
    }
    
    /**
     * Executes the SHA-256 hashing function on the username and password, and
     * places the returned byte array into a new HashKey object for use in the
     * cache.
     * 
     * @param username
     * @param password
     * @return the hashed username and password.
     * @throws NoSuchAlgorithmException
     *             if this digest algorithm isn't implemented.
     */
    private HashKey makeKey(String username, String password)
            throws NoSuchAlgorithmException {
        // A new digest is taken on each call, so no digest state is shared between threads.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A per-instance random salt and a length prefix on the username keep distinct pairs
        // apart; bytes use UTF-8.
        digest.update(keySalt);
        byte[] user = String.valueOf(username).getBytes(StandardCharsets.UTF_8);
        digest.update((user.length + ":").getBytes(StandardCharsets.UTF_8));
        digest.update(user);
        return new HashKey(digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Simple cache monitor class. Once started, will trigger the cache to
     * remove any expired elements once every minute.
     * 
     * 
     */
    static class CacheMonitor extends Thread {
        @Override
        public void run() {
            // The interrupt may land either during the sweep or during sleep; both paths end the
            // loop.
            while (!isInterrupted()) {
                try {
                    AuthnCacheManager.getInstance().removeExpiredElements();
                    // Sweeps run once a minute, so entries can outlive the timeout by up to that
                    // interval.
                    Thread.sleep(CACHE_SWEEPER_INTERVAL);
                } catch (InterruptedException ie) {
                    // We've been interrupted.
                    break;
                } catch (Throwable t) {
                    // Keep sweeping despite unexpected errors.
                }
            }
        }
    }

    /** Provides the hashCode() and equals() operations for use of the
     * cache's backing store.
     *
     */
    static class HashKey {
        private byte[] keys = null;

        /**
         * Constructs a new HashKey object with the requested array of bytes.
         *
         * @param keys to use.
         */
        public HashKey(byte[] keys) {
            this.keys = keys;
        }

        /**
         * Returns the hash code value for this HashKey object.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(keys);
            return result;
        }

        /**
         * Checks this HashKey object for equality with the specified object.
         *
         * @param obj to compare to.
         * @return <code>true</code> if the objects are equal, <code>false</code>
         * otherwise.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            HashKey other = (HashKey) obj;
            if (!Arrays.equals(keys, other.keys))
                return false;

            return true;
        }
    }
}
