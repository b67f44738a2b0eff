package com.zallador.is.health;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.PackageManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.zallador.is.health.indicators.MemoryHealthIndicator;
import com.zallador.is.health.indicators.RemoteServerHealthIndicator;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Health indicators of the shipped config/healthindicators/healthindicators.cnf, run by the started server's manager and its health service. */
class HealthIndicatorTest {

    @TempDir
    Path home;

    @Test
    void indicatorsOfTheConfigGiveTheirDetails() throws Exception {
        // the shipped indicators, Memory turned off and Diskspace's threshold set as application.properties says
        Files.writeString(home.resolve("application.properties"), "healthindicators.Memory.enabled=false\n"
                + "healthindicators.Diskspace.properties.threshold.value=20\n");
        // a remote server alias whose server does not run
        Values other = new Values(new Object[][] {{"alias", "other"}, {"host", "127.0.0.1"}, {"port", Integer.toString(BehindLicence.freePort())}});
        new XMLCoder().writeToFile(home.resolve("config/remote.cnf").toFile(), new Values(new Object[][] {{"other", other}}));
        // a JNDI alias to a directory on loopback, and one whose provider URL names a port where none listens
        InMemoryDirectoryServerConfig ldap = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        ldap.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(ldap);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.startListening();
        Files.createDirectories(home.resolve("config/jndi"));
        for (String[] alias : new String[][] {{"directory", Integer.toString(directory.getListenPort())},
                {"wrong", Integer.toString(BehindLicence.freePort())}}) {
            Files.writeString(home.resolve("config/jndi/jndi_" + alias[0] + ".properties"), "java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory\n"
                    + "java.naming.provider.url=ldap://127.0.0.1:" + alias[1] + "/dc=example,dc=com\n");
        }
        int port = BehindLicence.start(home);
        Field key = KeyInfo.class.getDeclaredField("isCompInfo");
        key.setAccessible(true);
        Object refused = key.get(null);
        try {
            String shipped = BehindLicence.invoke(port, "wm.server.query:getServerHealth").body;
            assertTrue(shipped.contains("\"Diskspace\"") && shipped.contains("\"free\"") && !shipped.contains("\"Memory\""), shipped);
            assertEquals("20", SagHealthIndicatorManager.current().getHealthIndicator("Diskspace").getProperty("threshold"));
            SagHealthIndicatorManager.current().enableHealthIndicator("Memory");
            // an enabled messaging alias whose server does not answer; the messaging indicator reports only where publish
            // and subscribe are licensed: the test lets the licence answer so
            DispatchFacade.getRuntimeConfiguration().createConnectionAlias(ConnectionAlias.TYPE.UM, IDataFactory.create(new Object[][] {
                {"aliasName", "umtry"}, {"description", "try"}, {"clientID", "tryclient"}, {"enabled", "true"},
                {"um_rname", "nsp://127.0.0.1:" + BehindLicence.freePort()}}));
            key.set(null, new ISComponentInfo() {
                @Override
                public boolean isPubSubLicensed() {
                    return true;
                }
            });
            String json = SagHealthIndicatorManager.current().executeHealthIndicators();
            for (String name : new String[] {"Memory", "Diskspace", "sessions", "JDBC"}) {
                assertTrue(json.contains("\"" + name + "\""), json);
            }
            // the JNDI alias looks up, the wrong one is reported down with what failed (and the log tells nothing of it);
            // the messaging alias is reported with its state
            com.fasterxml.jackson.databind.JsonNode health = new com.fasterxml.jackson.databind.ObjectMapper().readTree(json);
            assertEquals("UP", health.at("/JNDIAliases/directory/status").asText(), json);
            assertEquals("DOWN", health.at("/JNDIAliases/wrong/status").asText(), json);
            assertTrue(health.at("/JNDIAliases/wrong/messages/0").asText().startsWith("javax.naming.CommunicationException"), json);
            assertFalse(BehindLicence.log(home).contains("CommunicationException"));
            assertEquals("DOWN", health.at("/UMAliases/umtry/status").asText(), json);
            assertTrue(json.contains("\"freemem\"") && json.contains("\"maxAllowed\""), json);
            // without the remote invoke licence the remote servers' check reports nothing; past that check it
            // pings the alias through pub.remote:invoke, whose refusal names the alias and the reason
            assertFalse(json.contains("RemoteServers"), json);
            Method check = RemoteServerHealthIndicator.class.getDeclaredMethod("checkRemoteServer", String.class);
            check.setAccessible(true);
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            Throwable t = assertThrows(InvocationTargetException.class, () -> check.invoke(new RemoteServerHealthIndicator(), "other"))
                    .getCause();
            assertEquals("Remote server alias other: Connection refused", t.getMessage());
            // a threshold out of range is refused by the indicator's own check
            assertFalse(new MemoryHealthIndicator().validateProperty("threshold", "150"));
            assertTrue(new MemoryHealthIndicator().validateProperty("threshold", "50"));
            // an indicator without a name is refused with the text of message 67.8
            SagHealthIndicatorException e = assertThrows(SagHealthIndicatorException.class,
                    () -> SagHealthIndicatorManager.current().registerHealthIndicator(null, false));
            assertEquals("A health indicator must have a name.", e.getMessage());
            // the health service over HTTP, then its alias and the metrics alias: WmRoot's admin services register
            // them with the microservices licence, whose answer the test turns on
            assertTrue(BehindLicence.invoke(port, "wm.server.query:getServerHealth").body.contains("\"freemem\""));
            key.set(null, new ISComponentInfo() {
                @Override
                public boolean isMicroservicesLicensed() {
                    return true;
                }
            });
            try {
                PackageManager.runAdminServices(new String[] {"WmRoot"});
            } finally {
                key.set(null, refused);
            }
            String ssnid = BehindLicence.adminSession();
            BehindLicence.Response alias = BehindLicence.get(port, ssnid, "/health");
            assertTrue(alias.body.contains("\"Diskspace\"") && alias.header("Content-Type").startsWith("application/json"), alias.toString());
            assertTrue(BehindLicence.get(port, ssnid, "/metrics").body.contains("\nsag_is_uptime_seconds "));
        } finally {
            key.set(null, refused);
            BehindLicence.stop();
            directory.shutDown(true);
        }
    }
}
