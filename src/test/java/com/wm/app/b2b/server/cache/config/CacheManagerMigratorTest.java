package com.wm.app.b2b.server.cache.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An older core cache manager file brought to the current form. */
class CacheManagerMigratorTest {

    @TempDir
    Path dir;

    @Test
    void anOldCoreFileWithoutLockedAccountsGetsThePersistenceOfItsCaches() throws Exception {
        Path file = dir.resolve("ZallaDor-IS-Core.xml");
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ehcache name=\"ZallaDor.IS.Core\">\n"
                + "  <cache name=\"Sessions\" maxEntriesLocalHeap=\"100\" overflowToDisk=\"true\"/>\n</ehcache>\n");
        assertTrue(CacheManagerMigrator.migrateCacheManager(file.toFile()));
        String xml = Files.readString(file);
        assertTrue(xml.contains("LockedAccounts"), xml);
        assertFalse(xml.contains("overflowToDisk"), xml);
        assertTrue(xml.contains("strategy=\"LOCALTEMPSWAP\""), xml);
        // one persistence element for each cache: Sessions, LockedAccounts and OAuthPKCE
        assertEquals(3, xml.split("<persistence", -1).length - 1, xml);
    }
}
