package com.wm.app.b2b.server.csrfguard;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CORS and the CSRF guard of the started server, from its settings, config/security/csrf/csrfguard.cnf and the packages' CSRFLandingPages.cnf. */
class WebSecurityTest {

    @TempDir
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config/security/csrf"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.cors.enabled=true\n"
                + "watt.server.cors.allowedOrigins=http://good.example\n", StandardCharsets.UTF_8);
        Files.writeString(home.resolve("config/security/csrf/csrfguard.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n  <value name=\"isEnabled\">true</value>\n</Values>\n", StandardCharsets.UTF_8);
        // two packages, each with a landing page listed in its config/CSRFLandingPages.cnf, and a page not listed
        Files.createDirectories(home.resolve("packages/Second"));
        Files.copy(home.resolve("packages/Sample/manifest.v3"), home.resolve("packages/Second/manifest.v3"));
        for (String page : new String[] {"Sample/token.dsp", "Second/home.dsp", "Sample/other.dsp"}) {
            Path file = home.resolve("packages/" + page.replace("/", "/pub/"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, "page", StandardCharsets.UTF_8);
        }
        for (String page : new String[] {"Sample/token.dsp", "Second/home.dsp"}) {
            Path cnf = home.resolve("packages/" + page.substring(0, page.indexOf('/')) + "/config/CSRFLandingPages.cnf");
            Files.createDirectories(cnf.getParent());
            Files.writeString(cnf, page.substring(page.indexOf('/') + 1) + "\n", StandardCharsets.UTF_8);
        }
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void corsAllowsOnlyItsOrigins() throws Exception {
        BehindLicence.Response bad = BehindLicence.request(port, null, "GET", "/invoke/sample.math/addInts?num1=1&num2=2", null, null,
                "Origin: http://evil.example");
        assertEquals(403, bad.code(), bad.toString());
        assertTrue(bad.status.contains("Specified Origin is not allowed."), bad.status);

        BehindLicence.Response good = BehindLicence.request(port, BehindLicence.adminSession(), "GET",
                "/invoke/sample.math/addInts?num1=1&num2=2", null, null, "Origin: http://good.example");
        assertEquals("http://good.example", good.header("Access-Control-Allow-Origin"), good.toString());
    }

    @Test
    void csrfGuardChecksTheSessionsToken() throws Exception {
        String ssnid = BehindLicence.adminSession();
        byte[] form = "num1=2&num2=3".getBytes(StandardCharsets.UTF_8);
        BehindLicence.get(port, ssnid, "/"); // the session's token is made with its first request
        String token = (String) SessionManager.create().getSession(ssnid).get("secureCSRFToken");
        assertNotNull(token);
        BehindLicence.Response right = BehindLicence.request(port, ssnid, "POST", "/invoke/sample.math/addInts",
                "application/x-www-form-urlencoded", form, "X-CSRF-TOKEN: " + token);
        assertEquals(200, right.code(), right.toString());
        assertTrue(right.body.contains("5"), right.body);
        // a wrong token in the same session (one that has run a call)
        BehindLicence.Response wrong = BehindLicence.request(port, ssnid, "POST", "/invoke/sample.math/addInts",
                "application/x-www-form-urlencoded", form, "X-CSRF-TOKEN: not-the-token");
        assertEquals(403, wrong.code(), wrong.toString());
    }

    @Test
    void eachPackagesLandingPagesOpenWithoutTheToken() throws Exception {
        String ssnid = BehindLicence.adminSession();
        for (String page : new String[] {"/Sample/token.dsp", "/Second/home.dsp"}) {
            BehindLicence.Response landing = BehindLicence.get(port, ssnid, page);
            assertEquals(200, landing.code(), landing.toString());
        }
        BehindLicence.Response unlisted = BehindLicence.get(port, ssnid, "/Sample/other.dsp");
        assertEquals(403, unlisted.code(), unlisted.toString());
    }
}
