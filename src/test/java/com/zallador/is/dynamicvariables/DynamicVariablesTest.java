package com.zallador.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.util.Config;
import dvmail.inbox;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties applied as the start applies it past the licence check (the refused key
 * keeps processDynamicVariables from getting there, so the test runs what it runs next).
 */
@TestMethodOrder(MethodOrderer.MethodName.class) // the log of the dynamic variables opens once, in the first test's home
class DynamicVariablesTest {

    @TempDir
    Path home;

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

    @Test
    void newPoolsAliasesListenersAndConnectionsAreMadeFromTheirTemplates() throws Exception {
        BehindLicence.copyTree(new File("examples/home").toPath().toAbsolutePath(), home);
        int free = BehindLicence.freePort();
        // the e-mail listener's mailbox, with a mail in it, and the service that the listener hands its mails to
        int pop3 = BehindLicence.freePort();
        GreenMail mail = new GreenMail(new ServerSetup(pop3, "localhost", ServerSetup.PROTOCOL_POP3));
        MimeMessage m = new MimeMessage((javax.mail.Session) null);
        m.setText("hello from the mailbox");
        mail.setUser("mailuser@localhost", "mailuser", "pw").deliver(m);
        mail.start();
        Files.writeString(Files.createDirectories(home.resolve("packages/Sample/ns/dvmail/inbox/received")).resolve("node.ndf"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n  <value name=\"svc_type\">java</value>\n"
                + "  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        Files.writeString(home.resolve("application.properties"), String.join("\n",
                "jdbc.dvpool.dbURL=jdbc:derby:embedded;create=true", "jdbc.dvpool.driverAlias=Embedded Database Driver",
                "jdbc.dvpool.userid=APP", "jdbc.dvpool.password=APP", "jdbc.dvpool.maxConns=5",
                "jndi.dvjndi.initialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
                "jndi.dvjndi.providerURL=tcp://localhost:" + free,
                "ldap.dvldap.url=ldap://localhost:" + free + "/dc=example,dc=com", "ldap.dvldap.prin=cn=admin",
                "ldap.dvldap.password=pw", "ldap.dvldap.uidprop=uid",
                "email.Sample.dvmail.host=localhost", "email.Sample.dvmail.user=mailuser", "email.Sample.dvmail.password=pw",
                "email.Sample.dvmail.server_port=" + pop3, "email.Sample.dvmail.enabled=true",
                "email.Sample.dvmail.gservice=dvmail.inbox:received", "email.Sample.dvmail.runuser=Administrator",
                "filepolling.Sample.dvpoll.monitorDir=" + home.resolve("in"),
                "messaging.dvum.url=nsp://localhost:" + free, "messaging.dvum.clientAuthType=basic",
                "messaging.dvum.user=umuser", "messaging.dvum.password=pw",
                "jms.dvjms.jndi_jndiAliasName=dvjndi", "jms.dvjms.jndi_connectionFactoryLookupName=ConnectionFactory",
                "jms.dvjms.enabled=false", "jms.dvjms.user=jmsuser", "jms.dvjms.password=pw", ""));
        int port = BehindLicence.start(home);
        try {
            String log = Files.readString(home.resolve("logs/dynamicVariables.log"));
            assertFalse(log.contains("ISDV.0040"), log);
            for (String applied : new String[] {"[dvpool.xml, , jdbc:derby:embedded;create=true, dbURL]",
                    "jndi_dvjndi.properties, null, tcp://localhost:" + free + ", java.naming.provider.url]",
                    "[ldap.cnf, null, cn=admin, prin]", "[listeners.cnf, , mailuser, user]",
                    "[listeners.cnf, , " + home.resolve("in") + ", monitorDir]", "[jms.cnf, , dvjndi, jndi_jndiAliasName]",
                    "[ISDV.0008] [wm.is.admin.WmMessagingAlias.dvum]"}) {
                assertTrue(log.contains(applied), applied + " in " + log);
            }

            // the pool answers wm.server.jdbcpool and, as the embedded pool of a new home, serves the internal function
            assertTrue(BehindLicence.invoke(port, "wm.server.jdbcpool/getPoolDefinitions").body.contains("\"pool.name\":\"dvpool\""));
            assertEquals("dvpool", JDBCConnectionManager.getConnPoolAdmin().getFunctionConfig("ISInternal").getConnPoolAlias());
            try (Connection c = JDBCConnectionManager.getConnPool("ISInternal").getConnection(5000)) {
                assertTrue(c.createStatement().executeQuery("VALUES 1").next());
            }
            assertTrue(BehindLicence.invoke(port, "wm.server.jndi/getJNDIAliasData").body.contains("tcp://localhost:" + free));
            assertEquals("ldap://localhost:" + free + "/dc=example,dc=com",
                    com.wm.app.b2b.server.ldap.LDAPUserManagerV2.getInstance().getConfiguredServers().get(0).getURL());
            String um = BehindLicence.invoke(port, "wm.server.messaging/getConnectionAliasReport").body;
            assertTrue(um.contains("\"aliasName\":\"dvum\"") && um.contains("nsp://localhost:" + free), um);
            assertTrue(BehindLicence.invoke(port, "wm.server.jms/getConnectionAliasReport").body.contains("\"aliasName\":\"dvjms\""));
            String listeners = Files.readString(home.resolve("packages/Sample/config/listeners.cnf"));
            assertTrue(listeners.contains(">dvmail<") && listeners.contains(">dvpoll<"), listeners);

            // the e-mail listener runs: its mail reaches the service and leaves the mailbox
            ServerListenerIf l = ListenerAdmin.getListener("EmailPOP3Listener@mailuser@localhost:" + pop3, "Sample");
            assertTrue(l != null && l.isEnabled() && l.isListening(), String.valueOf(ListenerAdmin.getListenerByAlias("dvmail")));
            assertEquals("hello from the mailbox", inbox.RECEIVED.poll(30, TimeUnit.SECONDS), BehindLicence.log(home));
            for (int i = 0; i < 100 && mail.getReceivedMessages().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, mail.getReceivedMessages().length);
        } finally {
            BehindLicence.stop();
            mail.stop();
        }
    }
}
