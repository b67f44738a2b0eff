package com.zallador.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.migrate.keystore.ISKeyStoreUtil;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties applied at the start: a copy of the example home whose properties define a
 * new one of each group and edit a keystore alias and a remote alias; the server starts once.
 */
class DynamicVariablesTest {

    @TempDir
    static Path home;

    static int port;
    static int free;
    static int pop3;
    static GreenMail mail;
    static Path jks;
    static Path old;

    @BeforeAll
    static void startWithANewOneOfEachGroup() throws Exception {
        BehindLicence.copyExampleHome(home);
        free = BehindLicence.freePort();
        jks = home.resolve("config/keys.jks");
        old = home.resolve("config/old.jks");
        Files.createDirectories(jks.getParent());
        BehindLicence.keytool("-genkeypair", "-alias", "k1", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=dv", "-validity", "2",
                "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "storepw", "-keypass", "keypass");
        // a keystore alias that the keystore manager made, and a remote alias, before the start
        Server.setResources(new Resources(home.toFile(), true));
        OutboundPasswordAdministrator.init(Server.getConfDir());
        ISKeyStoreManager.getInstance().createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "seedks"},
            {"keyStoreType", "JKS"}, {"keyStoreLocation", old.toString()}, {"keyStorePassword", "storepw"}}));
        Files.writeString(home.resolve("config/remote.cnf"), "<Values version=\"2.0\">\n"
                + "  <record name=\"seedremote\" javaclass=\"com.wm.util.Values\">\n    <value name=\"alias\">seedremote</value>\n"
                + "    <value name=\"host\">localhost</value>\n    <value name=\"port\">5555</value>\n  </record>\n</Values>\n");
        // the e-mail listener's mailbox with a mail in it, the file polling listener's folder, and the service they hand on to
        pop3 = BehindLicence.freePort();
        mail = new GreenMail(new ServerSetup(pop3, "localhost", ServerSetup.PROTOCOL_POP3));
        MimeMessage m = new MimeMessage((javax.mail.Session) null);
        m.setText("hello from the mailbox");
        mail.setUser("mailuser@localhost", "mailuser", "pw").deliver(m);
        mail.start();
        Files.createDirectories(home.resolve("in"));
        Files.writeString(Files.createDirectories(home.resolve("packages/Sample/ns/listened/received/take")).resolve("node.ndf"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n  <value name=\"svc_type\">java</value>\n"
                + "  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        Files.writeString(home.resolve("application.properties"), String.join("\n",
                "settings.watt.server.x=$env{HOME}", "settings.watt.server.cors.maxAge=600", "nosuch.thing.y=1",
                "jdbc.dvpool.dbURL=jdbc:derby:embedded;create=true", "jdbc.dvpool.driverAlias=Embedded Database Driver",
                "jdbc.dvpool.userid=APP", "jdbc.dvpool.password=APP", "jdbc.dvpool.maxConns=5",
                "jndi.dvjndi.initialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
                "jndi.dvjndi.providerURL=tcp://localhost:" + free,
                "ldap.dvldap.url=ldap://localhost:" + free + "/dc=example,dc=com", "ldap.dvldap.prin=cn=admin",
                "ldap.dvldap.password=pw", "ldap.dvldap.uidprop=uid",
                "email.Sample.dvmail.host=localhost", "email.Sample.dvmail.user=mailuser", "email.Sample.dvmail.password=pw",
                "email.Sample.dvmail.server_port=" + pop3, "email.Sample.dvmail.enabled=true",
                "email.Sample.dvmail.gservice=listened.received:take", "email.Sample.dvmail.runuser=Administrator",
                "email.Default.dvdefault.host=localhost", "email.Default.dvdefault.user=defaultuser", "email.Default.dvdefault.password=pw",
                "email.Default.dvdefault.server_port=" + free, "email.Default.dvdefault.enabled=false",
                "email.Default.dvdefault.gservice=wm.server:ping", "email.Default.dvdefault.runuser=Administrator",
                "filepolling.Sample.dvpoll.monitorDir=" + home.resolve("in"), "filepolling.Sample.dvpoll.enabled=true",
                "filepolling.Sample.dvpoll.workDir=" + home.resolve("work"), "filepolling.Sample.dvpoll.fileNameFilter=*.txt",
                "filepolling.Sample.dvpoll.completionDir=" + home.resolve("done"), "filepolling.Sample.dvpoll.errorDir=" + home.resolve("error"),
                "filepolling.Sample.dvpoll.processingService=listened.received:take", "filepolling.Sample.dvpoll.runUser=Administrator",
                "messaging.dvum.url=nsp://localhost:" + free, "messaging.dvum.clientAuthType=basic",
                "messaging.dvum.user=umuser", "messaging.dvum.password=pw",
                "jms.dvjms.jndi_jndiAliasName=dvjndi", "jms.dvjms.jndi_connectionFactoryLookupName=ConnectionFactory",
                "jms.dvjms.enabled=false", "jms.dvjms.user=jmsuser", "jms.dvjms.password=pw",
                "globalVariable.gvnew.value=hello",
                "group.groupnew.users=Developer",
                "acl.aclnew.allow=Administrators",
                "remoteserver.remotenew.host=localhost", "remoteserver.remotenew.port=5556", "remoteserver.remotenew.password=secret",
                "remoteserver.seedremote.port=6694",
                "proxyserver.proxynew.host=localhost", "proxyserver.proxynew.port=3128",
                "sftpserver.sftpnew.hostName=localhost", "sftpserver.sftpnew.port=2222", "sftpserver.sftpnew.hostKey=AAAAB3NzaC1yc2EAAAADAQAB",
                "sftpuser.sftpunew.userName=u", "sftpuser.sftpunew.password=p", "sftpuser.sftpunew.sftpServerAlias=sftpnew",
                "keystore.seedks.ksLocation=" + jks,
                "keystore.newks.ksLocation=" + jks, "keystore.newks.ksPassword=storepw", "keystore.newks.keyAlias.k1.keyAliasPassword=keypass",
                "truststore.newts.ksLocation=" + jks, "truststore.newts.ksPassword=storepw", ""));
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
        mail.stop();
    }

    static String log() throws Exception {
        return Files.readString(home.resolve("logs/dynamicVariables.log"));
    }

    @Test
    void settingsGoIntoServerCnfAndAnUnknownGroupIsLogged() throws Exception {
        String cnf = Files.readString(home.resolve("config/server.cnf"));
        assertTrue(cnf.contains("watt.server.x=" + System.getenv("HOME")) && cnf.contains("watt.server.cors.maxAge=600"), cnf);
        assertEquals("600", Config.getProperty("watt.server.cors.maxAge"));
        assertTrue(log().contains("No processor found for the assetType nosuch"), log());
        assertFalse(log().contains("[ISDV.0040]") || log().contains("[ISDV.0009]"), log());
    }

    @Test
    void newPoolsAliasesListenersAndConnectionsAreMadeFromTheirTemplates() throws Exception {
        String log = log();
        for (String applied : new String[] {"[dvpool.xml, , jdbc:derby:embedded;create=true, dbURL]",
                "jndi_dvjndi.properties, null, tcp://localhost:" + free + ", java.naming.provider.url]",
                "[ldap.cnf, null, cn=admin, prin]", "[listeners.cnf, , mailuser, user]", "[listeners.cnf, , defaultuser, user]",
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
    }

    @Test
    void theNewEmailListenerHandsItsMailsToItsService() throws Exception {
        ServerListenerIf l = ListenerAdmin.getListener("EmailPOP3Listener@mailuser@localhost:" + pop3, "Sample");
        assertTrue(l != null && l.isEnabled() && l.isListening(), String.valueOf(ListenerAdmin.getListenerByAlias("dvmail")));
        assertEquals("hello from the mailbox", listened.received.MAILS.poll(30, TimeUnit.SECONDS), BehindLicence.log(home));
        for (int i = 0; i < 100 && mail.getReceivedMessages().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /** The example home has no Default package: the start makes it before its listener is written into it. */
    @Test
    void aDefaultListenerOfANewHomeLoadsInTheDefaultPackageThatTheStartMakes() throws Exception {
        assertTrue(PackageManager.getPackage("Default").isEnabled() && Files.isDirectory(home.resolve("packages/Default/code/classes")));
        ServerListenerIf l = ListenerAdmin.getListenerByAlias("dvdefault");
        assertEquals("Default", l == null ? null : l.getPackage());
    }

    @Test
    void theNewFilePollingListenerMovesEachFileByItsServicesResult() throws Exception {
        String key = "FilePollingListener@" + home.resolve("in") + "@*.txt";
        String listed = BehindLicence.invoke(port, "wm.server.net.listeners/listListeners").body;
        assertTrue(listed.contains("\"portAlias\":\"dvpoll\"") && listed.contains("\"protocol\":\"FilePolling\""), listed);
        assertTrue(ListenerAdmin.getListener(key, "Sample").isListening());
        Files.writeString(home.resolve("in/skip.dat"), "not mine");
        Files.writeString(home.resolve("in/a.txt"), "hello");
        assertEquals("a.txt: hello", listened.received.FILES.poll(30, TimeUnit.SECONDS), BehindLicence.log(home));
        Files.writeString(home.resolve("in/b.txt"), "fail");
        assertEquals("b.txt: fail", listened.received.FILES.poll(30, TimeUnit.SECONDS));
        for (long end = System.currentTimeMillis() + 10_000; Files.exists(home.resolve("work/b.txt")) && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertEquals("hello", Files.readString(home.resolve("done/a.txt")));
        assertEquals("fail", Files.readString(home.resolve("error/b.txt")));
        assertTrue(Files.exists(home.resolve("in/skip.dat")));
    }

    @Test
    void newAliasesGroupsAndACLsAreMadeAndARemoteAliasIsEdited() throws Exception {
        String log = log();
        for (String applied : new String[] { "[ISDV.0015] [gvnew,", "[ISDV.0044] [groupnew]", "[ISDV.0007] [ACL aclnew",
                "[ISDV.0015] [remotenew,", "[ISDV.0007] [remote.cnf, 5555, 6694, port]", "[ISDV.0015] [proxynew,",
                "[ISDV.0015] [sftpnew,", "[ISDV.0015] [sftpunew," }) {
            assertTrue(log.contains(applied), applied + "\n" + log);
        }
        IData in = IDataFactory.create(new Object[][] { { "alias", "remotenew" } });
        wm.server.remote.aliasExists(in);
        assertTrue(IDataUtil.getBoolean(in.getCursor(), "exists"));
        ValuesRegistry remotes = new ValuesRegistry(wm.server.remote.remoteCnf());
        assertEquals("6694", remotes.getValues("seedremote").getString("port"));
        assertEquals(null, remotes.get("port"));
        assertEquals("secret", OutboundPasswordManager.retrievePassword(remotes.getValues("remotenew").getString("handle")).toString());
        assertTrue(GlobalVariablesManager.getInstance().globalVariableExists("gvnew"));
        assertTrue(UserManager.getGroup("groupnew") != null && ACLManager.getGroup("aclnew") != null);
        Values proxy = ISProxyManager.getProxyDetails("proxynew");
        assertEquals(3128, proxy.get("port"));
        assertTrue(Arrays.asList(SFTPClientManager.getInstance().listSFTPServerAliasNameOnly()).contains("sftpnew"));
        assertTrue(Arrays.stream(SFTPClientManager.getInstance().listUserAliases())
                .anyMatch(u -> "sftpunew".equals(IDataUtil.getString(u.getCursor(), "alias"))));
    }

    /**
     * A new keystore alias (with a key alias password) and a new truststore alias made from their
     * templates, and a keystore alias that the keystore manager made moved to another location: the
     * manager holds all three after the start and their stores open with the passwords given.
     */
    @Test
    void keystoreAndTruststoreAliasesAreMadeAndEditedInTheManagersForm() throws Exception {
        String log = log();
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
    }
}
