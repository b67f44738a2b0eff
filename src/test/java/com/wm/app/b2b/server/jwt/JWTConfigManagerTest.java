package com.wm.app.b2b.server.jwt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JWT configuration read offline from a home folder, without a server: a file whose trusted
 * issuers section does not load leaves the manager unavailable, so no change rewrites the file's
 * other sections from maps that were never loaded.
 */
class JWTConfigManagerTest {

    @TempDir
    Path home;

    @Test
    void aSectionThatDoesNotLoadLeavesTheManagerUnavailable() throws Exception {
        Files.createDirectories(home.resolve("config/jwt"));
        Files.writeString(home.resolve("config/jwt/jwt.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.data.ISMemDataImpl\">\n"
                + "    <array name=\"trustedIssuers\" javaclass=\"[Lcom.wm.data.IData;\"><record javaclass=\"com.wm.data.ISMemDataImpl\">"
                + "<value name=\"description\">no issuer name</value></record></array>\n"
                + "    <array name=\"issuerCertificateMappings\" javaclass=\"[Lcom.wm.data.IData;\"><record javaclass=\"com.wm.data.ISMemDataImpl\">"
                + "<value name=\"issuer\">test-issuer</value><value name=\"truststoreAlias\">jwtIssuers</value>"
                + "<value name=\"certificateAlias\">issuer</value></record></array>\n"
                + "  </record>\n</IDataXMLCoder>\n", StandardCharsets.UTF_8);

        JWTConfigManager.initializeOffline(home.toFile());
        assertNull(JWTConfigManager.getInstance());
    }
}
