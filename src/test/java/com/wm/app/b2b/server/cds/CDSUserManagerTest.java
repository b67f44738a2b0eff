package com.wm.app.b2b.server.cds;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.junit.jupiter.api.Test;

/** The central directory's user manager without a CentralUsers pool: it does not start. */
public class CDSUserManagerTest {

    @Test
    void afterAShutdownTheInstanceIsStillAskedForWithoutWaiting() {
        CDSUserManager manager = new CDSUserManager();
        assertFalse(manager.initialize());
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            manager.shutdown();
            assertNull(CDSUserManager.getInstance());
        });
    }
}
