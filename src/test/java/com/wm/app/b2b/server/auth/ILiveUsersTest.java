/*
 * Starts the server with watt.server.ilive=true in server.cnf and checks the three iLive tenant
 * ACLs. Each ACL must exist after the start and must allow the Administrator user.
 */
package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With watt.server.ilive on, the start adds the tenant ACLs of the iLive user manager for the administrators. */
class ILiveUsersTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.ilive=true\n");
        // The home holds only this server.cnf; unlike the other starts, the example home is not
        // copied.
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void tenantACLsAllowTheAdministrators() {
        for (String acl : new String[] {"IntegrationLiveTenantAdministrators", "IntegrationLiveTenantDevelopers",
                "IntegrationLiveTenantExecutors"}) {
            // getGroup returning non-null shows the start created the ACL; allow then checks that
            // the administrator passes it.
            assertNotNull(ACLManager.getGroup(acl), acl);
            assertTrue(ACLManager.allow(acl, UserManager.getUser("Administrator")), acl);
        }
    }
}
