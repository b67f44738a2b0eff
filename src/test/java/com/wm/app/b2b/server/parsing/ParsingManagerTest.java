package com.wm.app.b2b.server.parsing;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.cacheddom.XMLStoreThrottledBase;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML parsing manager's settings (config/parsing.cnf) and the partition stores they build. */
class ParsingManagerTest {

    @TempDir
    Path home;

    @AfterEach
    void stop() {
        ParsingManager.shutdown();
    }

    @Test
    void gigabyteHeapLimitReachesTheStore() throws Exception {
        Files.createDirectories(home.resolve("config"));
        ParsingManager.initializeOffline(home.toFile());
        ParsingManager pm = ParsingManager.getInstance();
        pm.setUseCache(true);
        // no disk tier, so the store writes nothing outside the home
        pm.setBigMemory(true);
        pm.setMaximumHeapBytes("2g");
        pm.saveSettings();
        ParsingManager.initialize(home.toFile());
        XMLStoreThrottledBase store = (XMLStoreThrottledBase) pm.getXMLStore();
        assertEquals(2L * 1024 * 1024 * 1024, store.getMaxSystemLocalBytes());
    }

    @Test
    void storeWithoutItsCacheReportsNoOffHeapUse() {
        // built twice: the first store's shutdown releases what its reading set up
        for (int i = 0; i < 2; i++) {
            XMLStoreEhcacheV2Impl store = new XMLStoreEhcacheV2Impl();
            assertFalse(store.initialize());
            assertEquals(0L, store.getCurrentBigMemoryUsage());
            store.shutdown(false);
        }
    }
}
