package com.wm.app.b2b.server.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A home whose service results cache manager's file in config/Caching cannot be read. */
class MissingCachingFileTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        ServiceResultsCacheTest.counterPackage(home);
        ServiceResultsCacheTest.shippedCaching(home, "ZallaDor-IS-Core.xml");
        Files.writeString(home.resolve("config/Caching/ZallaDor-IS-Services.xml"), "<broken");
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void cachedServicesRunUncached() throws Exception {
        assertFalse(CacheManager.isInitialized());
        assertEquals("1", ServiceResultsCacheTest.calls("a"));
        assertEquals("2", ServiceResultsCacheTest.calls("a"));
        String logged = "Cannot cache counter:count service. The cache manager ZallaDor.IS.Services is not initialized.";
        // the server log is written on a thread of its own
        for (int i = 0; i < 50 && !BehindLicence.log(home).contains(logged); i++) {
            Thread.sleep(100);
        }
        assertTrue(BehindLicence.log(home).contains(logged), BehindLicence.log(home));
    }
}
