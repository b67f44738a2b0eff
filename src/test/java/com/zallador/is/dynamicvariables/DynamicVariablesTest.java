package com.zallador.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.migrate.keystore.ISKeyStoreUtil;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.Config;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties applied as the start applies it past the licence check (the refused key
 * keeps processDynamicVariables from getting there, so the test runs what it runs next).
 */
class DynamicVariablesTest {

    @TempDir
    Path home;

    /**
     * A new keystore alias (with a key alias password) and a new truststore alias made from their
     * templates, and a keystore alias that the keystore manager made moved to another location: the
     * manager holds all three after the start and their stores open with the passwords given.
     */
    @Test
    void keystoreAndTruststoreAliasesAreMadeAndEditedInTheManagersForm() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path jks = home.resolve("config/keys.jks");
        Files.createDirectories(jks.getParent());
        BehindLicence.keytool("-genkeypair", "-alias", "k1", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=dv", "-validity", "2",
                "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "storepw", "-keypass", "keypass");
        Path old = home.resolve("config/old.jks");
        com.wm.app.b2b.server.Server.setResources(new Resources(home.toFile(), true));
        OutboundPasswordAdministrator.init(com.wm.app.b2b.server.Server.getConfDir());
        ISKeyStoreManager.getInstance().createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "seedks"},
            {"keyStoreType", "JKS"}, {"keyStoreLocation", old.toString()}, {"keyStorePassword", "storepw"}}));
        Files.writeString(home.resolve("application.properties"), "keystore.seedks.ksLocation=" + jks + "\n"
                + "keystore.newks.ksLocation=" + jks + "\nkeystore.newks.ksPassword=storepw\nkeystore.newks.keyAlias.k1.keyAliasPassword=keypass\n"
                + "truststore.newts.ksLocation=" + jks + "\ntruststore.newts.ksPassword=storepw\n");
        BehindLicence.start(home);
        try {
            String log = Files.readString(home.resolve("logs/dynamicVariables.log"));
            assertFalse(log.contains("[ISDV.0009]") || log.contains("[ISDV.0040]"), log);
            assertTrue(log.contains("seedks_ks_config.xml, " + old + ", " + jks + ", seedks.ksLocation]"), log);
            assertTrue(log.contains("newts_ts_config.xml, , " + jks + ", newts.ksLocation]"), log);
            ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
            assertTrue(List.of(manager.listKeyStoreNames()).containsAll(List.of("seedks", "newks")));
            assertEquals(List.of("newts"), List.of(manager.listTrustStoreNames()));
            assertTrue(ISKeyStoreAccessorUtil.getKeyStore("seedks").isKeyEntry("k1"));
            assertEquals("CN=dv", ((java.security.cert.X509Certificate) ISKeyStoreAccessorUtil.getPrivateKeyEntry("newks", "k1")
                    .getCertificate()).getSubjectX500Principal().getName());
            assertEquals("storepw", ISKeyStoresHelper.getTrustStorePassword("newts").toString());
            assertTrue(ISKeyStoreAccessorUtil.getTrustStore("newts").containsAlias("k1"));
            assertArrayEquals(new String[] {"k1"}, ISKeyStoreUtil.getKeyAliases(home.toString(), "newks", "k1"));
        } finally {
            BehindLicence.stop();
        }
    }

    @Test
    void settingsGoIntoServerCnfAndAnUnknownGroupIsLogged() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.port=5555\n");
        Files.writeString(home.resolve("application.properties"), "settings.watt.server.x=$env{HOME}\nnosuch.thing.y=1\n");
        Resources r = new Resources(home.toFile(), true);
        com.wm.app.b2b.server.Server.setResources(r);
        DynamicVariablesLogger.init(r.getLogDir(), new String[0]);
        DynamicVariablesManager.delayedInit(r);
        String cnf = Files.readString(home.resolve("config/server.cnf"));
        String log = Files.readString(home.resolve("logs/dynamicVariables.log"));
        assertTrue(cnf.contains("watt.server.x=" + System.getenv("HOME")), cnf + log);
        assertTrue(log.contains("No processor found for the assetType nosuch"), log);
    }

    @Test
    void theFirstStartOfANewHomeAppliesItsSettings() throws Exception {
        Files.writeString(home.resolve("application.properties"), "settings.watt.server.cors.maxAge=600\n");
        BehindLicence.start(home);
        try {
            assertTrue(Files.readString(home.resolve("config/server.cnf")).contains("watt.server.cors.maxAge=600"));
            assertEquals("600", Config.getProperty("watt.server.cors.maxAge"));
        } finally {
            BehindLicence.stop();
        }
    }
}
