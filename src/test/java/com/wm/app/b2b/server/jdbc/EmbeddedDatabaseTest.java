package com.wm.app.b2b.server.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionManager;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.zallador.dcc.app.Client;
import com.zallador.dcc.db.Credentials;
import com.zallador.dcc.db.Derby;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A new home: the start makes the ISInternal pool on the embedded database, with its tables. */
class EmbeddedDatabaseTest {

    @TempDir
    static Path home;

    static int port;

    @BeforeAll
    static void start() throws Exception {
        // drop-in pool settings: one for a function the home has, one naming an unknown function
        Path jdbc = home.resolve("config/jdbc");
        Files.createDirectories(jdbc.resolve("function"));
        Files.createDirectories(jdbc.resolve("properties"));
        Files.createDirectories(jdbc.resolve("driver"));
        // the driver that db.type=postgresql names, set up by the administrator with the PostgreSQL driver
        Files.writeString(jdbc.resolve("driver/DataDirect Connect JDBC PostgreSQL Driver.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<IDataXMLCoder version=\"1.0\">\n  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n"
                + "    <value name=\"alias\">DataDirect Connect JDBC PostgreSQL Driver</value>\n"
                + "    <value name=\"jdbcDriver\">org.postgresql.Driver</value>\n  </record>\n</IDataXMLCoder>\n");
        Files.writeString(jdbc.resolve("function/DocumentHistory.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<IDataXMLCoder version=\"1.0\">\n  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n"
                + "    <value name=\"alias\">DocumentHistory</value>\n    <null name=\"connPoolAlias\"/>\n"
                + "  </record>\n</IDataXMLCoder>\n");
        Files.writeString(jdbc.resolve("properties/history.properties"), "db.alias=HistoryPool\n"
                + "db.url=jdbc:postgresql://localhost:1/history\ndb.username=u\ndb.password=p\n"
                + "db.type=postgresql\ndb.funcAlias=DocumentHistory\n");
        Files.writeString(jdbc.resolve("properties/bad.properties"), "db.alias=BadPool\n"
                + "db.url=jdbc:postgresql://localhost:1/bad\ndb.username=u\ndb.password=p\n"
                + "db.type=postgresql\ndb.funcAlias=NoSuchFunction\n");
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    private static IData poolInfo(String alias) throws Exception {
        IData pipeline = IDataFactory.create();
        JDBCConnectionManager.getPoolInfo(alias, 1000, pipeline);
        return pipeline;
    }

    @Test
    void newHomeGetsEmbeddedPoolWithVendorAndDataSource() throws Exception {
        assertTrue(Files.exists(home.resolve("config/jdbc/pool/" + EmbeddedDBCreator.DERBY_POOL + ".xml")));
        assertTrue(Files.isDirectory(home.resolve("db/embedded")), "the embedded database is under the home");
        IData info = poolInfo("ISInternal");
        assertEquals("Active", IDataUtil.getString(info.getCursor(), "status"));
        assertEquals("0", IDataUtil.getString(info.getCursor(), "minConnections"));
        assertEquals("10", IDataUtil.getString(info.getCursor(), "maxConnections"));
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ISInternal");
        assertEquals(0, pool.getDBVendor(), "derby");

        DataSource ds = (DataSource) new InitialContext(com.wm.app.b2b.server.JNDIContextHelper.getJNDIEnvironment())
                .lookup(JDBCConnectionManager.JDBC_JNDI_CONTEXT + "/ISInternal");
        try (Connection c = ds.getConnection()) {
            assertTrue(c.createStatement().executeQuery("SELECT COUNT(*) FROM IS_USER_TASKS").next());
        }
        // the server's own tasks may hold a connection for a moment; a lost one stays in use
        long end = System.currentTimeMillis() + 10_000;
        while (pool.avail() < pool.size()) {
            assertTrue(System.currentTimeMillis() < end, "closing the data source's connection gives it back");
            Thread.sleep(50);
        }

        // the tables of the given SQL are there, and the level of the component is recorded
        try (Connection c = ds.getConnection()) {
            for (String t : new String[] {"IS_DATASTORE", "WM_SHAR_DIST_LOCK", "IS_KV_STORE", "IS_ACCOUNT_LOCKING_DETAILS",
                    "IS_OAUTH_SCOPE", "IS_CERTIFICATE_MAP", "IS_GD_TRANSACTIONS_OUT", "IS_GD_LOCKS", "IS_TRIGGER_DOC"}) {
                c.createStatement().executeQuery("SELECT COUNT(*) FROM " + t).close();
            }
            ResultSet rs = c.createStatement().executeQuery("SELECT COMPONENT_EVENT, COMPONENT_LEVEL FROM COMPONENT_EVENT"
                    + " WHERE COMPONENT_DESC = 'ISInternal'");
            assertTrue(rs.next());
            assertEquals("INSTALL", rs.getString(1));
            assertEquals("v10.15", rs.getString(2));
        }
    }

    @Test
    void dbConnectionsAreKeptPerSessionAndSweptWhenItIsGone() throws Exception {
        assertTrue(java.util.Arrays.stream(com.wm.app.b2b.server.Scheduler.getTaskList())
                .anyMatch(j -> "DB Session Sweeper".equals(j.getName())));
        String url = "jdbc:derby:memory:dbcm;create=true";
        DBConnection a = DBConnectionManager.getConnection(url, null, null, EmbeddedDBCreator.DERBY_DRIVER, "gone");
        assertSame(a, DBConnectionManager.getConnection(url, null, null, EmbeddedDBCreator.DERBY_DRIVER, "gone"));
        DBConnectionManager.reapConnections();
        assertTrue(((com.wm.app.b2b.server.JDBCConnection) a).isClosed(), "no session 'gone': its connections are closed");
        assertNotSame(a, DBConnectionManager.getConnection(url, null, null, EmbeddedDBCreator.DERBY_DRIVER, "gone"));
        assertEquals("No DB URL specified", assertThrows(DBConnectionException.class,
                () -> DBConnectionManager.getConnection(null, null, null, EmbeddedDBCreator.DERBY_DRIVER, "gone")).getMessage());

        // the server-wide pools (watt.server.db.connectionCache=server): one connection at most here
        JDBCConnectionPoolMgr mgr = JDBCConnectionPoolMgr.create();
        int h = mgr.createConnectionPool(EmbeddedDBCreator.DERBY_DRIVER, url, null, null, 0, 1, 0);
        assertEquals(h, mgr.getConnPoolHandle(EmbeddedDBCreator.DERBY_DRIVER, url, null, null));
        DBConnection c = mgr.getConnection(h);
        CompletableFuture<DBConnection> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return mgr.getConnection(h);
            } catch (DBConnectionException e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(200);
        assertFalse(waiting.isDone(), "the pool is at its maximum");
        c.releaseConnection(false);
        assertSame(c, waiting.get(30, TimeUnit.SECONDS));
        c.releaseConnection(true);
        assertTrue(((com.wm.app.b2b.server.JDBCConnection) c).isClosed(), "a failed connection is dropped");
        assertNotSame(c, mgr.getConnection(h));
        assertEquals(-1, mgr.getConnPoolHandle(EmbeddedDBCreator.DERBY_DRIVER, url, "other", null));
        DBConnectionException bad = assertThrows(DBConnectionException.class,
                () -> mgr.createConnectionPool("no.such.Driver", "jdbc:none:x", null, null, 1, 1, 0));
        assertTrue(bad.getMessage().contains("no.such.Driver"), bad.getMessage());
    }

    @Test
    void poolGivesTheConnectionWhoseVendorItReadsToItsCallerOnly() throws Exception {
        com.wm.app.jdbc.JDBCDriverConfig driver = new com.wm.app.jdbc.JDBCDriverConfig();
        driver.setName("derby");
        driver.setDriverClass(EmbeddedDBCreator.DERBY_DRIVER);
        com.wm.app.jdbc.JDBCConnPoolConfig cfg = new com.wm.app.jdbc.JDBCConnPoolConfig();
        cfg.setName("VendorPool");
        cfg.setURL("jdbc:derby:memory:vendor;create=true");
        cfg.setMaxConn(5);
        com.wm.app.jdbc.JDBCFunctionConfig function = new com.wm.app.jdbc.JDBCFunctionConfig();
        function.setName("VendorFunction");
        com.wm.app.jdbc.JDBCConnPoolMgr mgr = new com.wm.app.jdbc.JDBCConnPoolMgr();
        mgr.createConnPool(driver, cfg, function, false);
        com.wm.app.jdbc.JDBCConnectionPool pool = (com.wm.app.jdbc.JDBCConnectionPool) mgr.getConnPool("VendorFunction");
        try {
            pool.start();
            pool.getConnection();
            // the second connection is the one whose metadata tells the vendor
            Connection second = pool.getConnection();
            assertEquals(0, pool.getDBVendor(), "derby");
            assertNotSame(second, pool.getConnection(), "a connection in use is not handed out again");
        } finally {
            mgr.close();
        }
    }

    @Test
    void unknownFunctionAliasIsInvalid() throws Exception {
        IData info = poolInfo("NoSuchFunction");
        assertEquals("Inactive", IDataUtil.getString(info.getCursor(), "status"));
        assertTrue(IDataUtil.getString(info.getCursor(), "message").contains("Invalid functional alias"),
                IDataUtil.getString(info.getCursor(), "message"));
    }

    @Test
    void dropInPropertiesBecomePoolsAndAnUnknownFunctionIsRefused() throws Exception {
        Path jdbc = home.resolve("config/jdbc");
        assertTrue(Files.exists(jdbc.resolve("pool/HistoryPool.xml")));
        assertFalse(Files.exists(jdbc.resolve("properties/history.properties")), "the loaded file is removed");
        assertTrue(Files.readString(jdbc.resolve("function/DocumentHistory.xml")).contains(">HistoryPool<"));
        assertFalse(Files.exists(jdbc.resolve("pool/BadPool.xml")));
        assertTrue(Files.exists(jdbc.resolve("properties/bad.properties")));
        assertTrue(BehindLicence.logs(home, "Invalid Functional Alias specified, found NoSuchFunction"));
        // the pool start went on: the embedded pool is there
        assertNotNull(JDBCConnectionManager.getConnPool("ISInternal"));
    }

    @Test
    void dataStoreKeepsDocumentsUnderLocks() throws Exception {
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "greeting", "hello");
        DataStore.insert("test.ctx", "k1", doc);

        IData read = DataStore.select("test.ctx", "k1", LockType.EXCLUSIVE, 1000);
        assertEquals("hello", IDataUtil.getString(read.getCursor(), "greeting"));
        // another thread cannot have the key while this one holds it exclusively
        CompletableFuture<Object> other = CompletableFuture.supplyAsync(() -> {
            try {
                return DataStore.select("test.ctx", "k1", LockType.SHARED, 300);
            } catch (Exception e) {
                return e;
            }
        });
        assertInstanceOf(Exception.class, other.get(30, TimeUnit.SECONDS));
        DataStore.unlock("test.ctx", "k1");
        other = CompletableFuture.supplyAsync(() -> {
            try {
                IData d = DataStore.select("test.ctx", "k1", LockType.SHARED, 300);
                DataStore.unlock("test.ctx", "k1");
                return d;
            } catch (Exception e) {
                return e;
            }
        });
        assertInstanceOf(IData.class, other.get(30, TimeUnit.SECONDS));
        assertNull(DataStore.select("test.ctx", "missing", LockType.SHARED, 300));
        assertTrue(DataStore.keyExists("test.ctx", "k1"));

        // a second start reads it back
        BehindLicence.stop();
        port = BehindLicence.start(home);
        read = DataStore.select("test.ctx", "k1", LockType.SHARED, 1000);
        assertEquals("hello", IDataUtil.getString(read.getCursor(), "greeting"));
        DataStore.unlock("test.ctx", "k1");
    }

    @Test
    void dataStoreListsItsContexts() throws Exception {
        DataStore.insert("listed.ctx", "k", IDataFactory.create());
        assertTrue(java.util.Arrays.asList(DataStore.getContexts()).contains("listed.ctx"));
    }

    /** A JSON POST of the input to /invoke/pub.storage/service in a new administrator's session. */
    static String storage(String service, String json) throws Exception {
        BehindLicence.Response r = BehindLicence.post(port, "pub.storage/" + service, json);
        assertEquals(200, r.code(), r.toString());
        return r.body;
    }

    @Test
    void pubStorageKeepsAValueUnderALockUntilTheLocksAreReleased() throws Exception {
        storage("insert", "{\"context\":\"svc.ctx\",\"key\":\"k\",\"value\":{\"greeting\":\"hi\"}}");
        String read = storage("select", "{\"context\":\"svc.ctx\",\"key\":\"k\",\"lockType\":\"EXCLUSIVE\"}");
        assertTrue(read.contains("\"value\":{\"greeting\":\"hi\"}"), read);
        String locks = storage("listLocks", "{\"target\":\"\"}");
        java.util.regex.Matcher holder = java.util.regex.Pattern.compile("\"holder\":\"([^\"]+)\",\"type\":\"EXCLUSIVE\"").matcher(locks);
        assertTrue(holder.find(), locks);
        // the lock outlives the request that took it: another session cannot have the key
        BehindLicence.Response held = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/invoke/pub.storage/select",
                "application/json", "{\"context\":\"svc.ctx\",\"key\":\"k\",\"wait\":\"200\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, held.code(), held.toString());
        assertTrue(storage("releaseLocks", "{\"holder\":\"" + holder.group(1) + "\"}").contains("\"count\":\"2\""));
        read = storage("select", "{\"context\":\"svc.ctx\",\"key\":\"k\",\"lockType\":\"EXCLUSIVE\"}");
        assertTrue(read.contains("\"greeting\":\"hi\""), read);
        assertFalse(storage("select", "{\"context\":\"svc.ctx\",\"key\":\"nothere\"}").contains("\"value\""));
    }

    /** A component at 9.0 is migrated by its scripts 9.5 and 10.0, in that order, to 10.0. */
    @Test
    void migrationScriptsRunInTheOrderOfTheirLevels() throws Exception {
        String installDir = System.getProperty("CDBS.home.path");
        System.setProperty("CDBS.home.path", home.resolve("db").toString());
        try {
            Path scripts = home.resolve("db/derby/Demo");
            Files.writeString(Files.createDirectories(scripts.resolve("create")).resolve("v9.0.sql"), "CREATE TABLE DEMO_T (A INT);\n");
            EmbeddedDBCreator.processComponent("Demo");
            Files.writeString(Files.createDirectories(scripts.resolve("migrate")).resolve("v9.5.sql"), "ALTER TABLE DEMO_T ADD COLUMN B INT;\n");
            Files.writeString(scripts.resolve("migrate/v10.0.sql"), "ALTER TABLE DEMO_T ADD COLUMN C INT;\n");
            EmbeddedDBCreator.processComponent("Demo");
        } finally {
            System.setProperty("CDBS.home.path", installDir);
        }
        Derby db = new Derby("jdbc:derby:embedded;create=true", new Credentials("APP", "APP"), null);
        assertEquals("v10.0", new Client().getInstalledComponent(null, db, "Demo").getVersion());
    }

    /** The scripts shipped in a jar on the class path are used when the install folder has none. */
    @Test
    void shippedScriptsInAJarAreFound() throws Exception {
        Path jar = home.resolve("shipped.jar");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar))) {
            for (String dir : new String[] {"common/", "common/db/", "common/db/derby/", "common/db/derby/Shipped/", "common/db/derby/Shipped/create/"})
                out.putNextEntry(new java.util.jar.JarEntry(dir));
            out.putNextEntry(new java.util.jar.JarEntry("common/db/derby/Shipped/create/v1.0.sql"));
            out.write("CREATE TABLE SHIPPED_T (A INT);\n".getBytes(StandardCharsets.UTF_8));
        }
        java.net.URL classes = com.zallador.dcc.app.Environment.class.getProtectionDomain().getCodeSource().getLocation();
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {jar.toUri().toURL(), classes},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> env = loader.loadClass("com.zallador.dcc.app.Environment");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object create = Enum.valueOf((Class) loader.loadClass("com.zallador.dcc.comp.ActionType"), "CREATE");
            java.io.File[] scripts = (java.io.File[]) env.getMethod("getScripts", String.class, String.class, create.getClass())
                    .invoke(env.getConstructor(String.class).newInstance(home.resolve("db").toString()), "derby", "Shipped", create);
            assertEquals(1, scripts.length);
            assertEquals("v1.0.sql", scripts[0].getName());
            assertEquals("CREATE TABLE SHIPPED_T (A INT);\n", Files.readString(scripts[0].toPath()));
        }
    }

    /** A create script that the database refuses fails the component's processing for its caller. */
    @Test
    void aFailingCreateScriptIsReportedToTheCaller() throws Exception {
        String installDir = System.getProperty("CDBS.home.path");
        System.setProperty("CDBS.home.path", home.resolve("db").toString());
        try {
            Path scripts = home.resolve("db/derby/Broken/create");
            Files.writeString(Files.createDirectories(scripts).resolve("v1.0.sql"), "CREATE TABLE BROKEN_T (A NOSUCHTYPE);\n");
            assertThrows(java.sql.SQLException.class, () -> EmbeddedDBCreator.processComponent("Broken"));
        } finally {
            System.setProperty("CDBS.home.path", installDir);
        }
    }
}
