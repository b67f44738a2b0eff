package com.wm.app.b2b.server.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.util.coder.IDataBinCoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new home whose service results go to the repository store: the key-value store keeps them in
 * the ISInternal database, where a restart reads them back.
 */
class RepositoryStoreTest {

    @TempDir
    static Path home;

    /** The stored cache entries of counter:count whose input holds key, as text. */
    static String stored(String key) throws Exception {
        StringBuilder text = new StringBuilder();
        Connection c = JDBCConnectionManager.getConnection("ISInternal");
        try (PreparedStatement s = c.prepareStatement("SELECT VALUESOBJECT FROM IS_KV_STORE WHERE ENTRYNAME LIKE ?")) {
            s.setString(1, "ServiceCache/%counter:count%");
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    String entry = new IDataBinCoder().decode(r.getBinaryStream(1)).toString();
                    if (entry.contains("key=" + key)) {
                        text.append(entry);
                    }
                }
            }
        } finally {
            JDBCConnectionManager.releaseConnection("ISInternal", c);
        }
        return text.toString();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void cachedResultsAreKeptInTheKeyValueStore() throws Exception {
        ServiceResultsCacheTest.counterPackage(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.cache.storeType=repository\n");
        BehindLicence.start(home);
        // a new home gets the cache managers' files
        assertTrue(Files.exists(home.resolve("config/Caching/ZallaDor-IS-Services.xml")));
        assertTrue(CacheManager.isInitialized(), BehindLicence.log(home));
        assertEquals("1", ServiceResultsCacheTest.calls("a"));
        assertEquals("2", ServiceResultsCacheTest.calls("b"));
        assertEquals("2", ServiceResultsCacheTest.calls("b"));
        // what a restart reads back: b's result in the ISInternal database
        assertTrue(stored("b").contains("2"), stored("b"));
    }
}
