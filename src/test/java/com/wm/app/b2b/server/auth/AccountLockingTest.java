package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.BehindLicence.Response;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Account locking on (config/accountLockingSettings.cnf: three attempts, for all users), its
 * store in the embedded ISInternal database: wrong passwords over HTTP lock the account and the
 * right one is refused while the block lasts.
 */
class AccountLockingTest {

    @TempDir
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        new IDataXMLCoder().writeToFile(home.resolve("config/accountLockingSettings.cnf").toFile(), IDataFactory.create(new Object[][] {
            {"isEnabled", "true"}, {"maximumLoginAttempts", "3"}, {"timeInterval", "10"}, {"timeIntervalUnit", "Minutes"},
            {"blockDuration", "10"}, {"blockDurationUnit", "Minutes"}, {"appliesToUsers", "allUsers"}}));
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    /** A request as the administrator with the password, on a session made before anyone signed in on it. */
    private static Response signIn(String password) throws Exception {
        String ssn = SessionManager.create().createContext("test", UserManager.getUser("Administrator")).getSessionID();
        return BehindLicence.request(port, ssn, "GET", "/invoke/sample.math/addInts?num1=1&num2=2", null, null, "Authorization: Basic "
                + Base64.getEncoder().encodeToString(("Administrator:" + password).getBytes(StandardCharsets.UTF_8)));
    }

    /** Three attempts allowed: the fourth wrong password locks the account (failures beyond the maximum lock). */
    @Test
    void wrongPasswordsLockTheAccountUntilTheBlockEnds() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertEquals(401, signIn("wrong").code());
        }
        Response r = signIn("wrong");
        assertEquals(403, r.code(), r.toString());
        assertTrue(r.status.contains("is locked"), r.toString());
        r = signIn("manage");
        assertEquals(403, r.code(), r.toString());
        assertTrue(r.status.contains("is locked"), r.toString());

        // the block of ten minutes has passed
        AccountDetails d = AccountDetailsCache.getInstance().getAccountDetails("Administrator");
        d.setLastLoingFailedTime(System.currentTimeMillis() - 11 * 60_000L);
        AccountDetailsCache.getInstance().storeAccountDetails("Administrator", d);
        r = signIn("manage");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("<TD>3</TD>"), r.toString());
    }
}
