package com.wm.app.b2b.server.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.EhcacheConfigUtil;
import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.data.ehcache.EhcacheData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import net.sf.ehcache.config.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started from Main on a home whose config/Caching holds the shipped cache managers, a
 * user's cache manager and one that needs the clustered cache server; a package holds a Java
 * service that counts its calls and caches its results.
 */
// by name: the counter's first calls (counted from 1) come before the reset test's
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.MethodName.class)
class ServiceResultsCacheTest {

    @TempDir
    static Path home;

    static int port;

    static final String NODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
            + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n"
            + "  <value name=\"caching\">yes</value>\n  <value name=\"cache_ttl\">1</value>\n"
            + "  <record name=\"svc_sig\" javaclass=\"com.wm.util.Values\">\n"
            + "    <record name=\"sig_in\" javaclass=\"com.wm.util.Values\">\n"
            + "      <value name=\"field_type\">record</value>\n      <value name=\"field_dim\">0</value>\n"
            + "      <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
            + "        <record javaclass=\"com.wm.util.Values\">\n          <value name=\"field_name\">key</value>\n"
            + "          <value name=\"field_type\">string</value>\n          <value name=\"field_dim\">0</value>\n"
            + "        </record>\n      </array>\n    </record>\n  </record>\n</Values>\n";

    /** Writes a package Counter with service counter:count (caching=yes) and compiles it. */
    static void counterPackage(Path home) throws Exception {
        Path pkg = home.resolve("packages/Counter");
        Files.createDirectories(pkg.resolve("ns/counter/count"));
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(pkg.resolve("ns/counter/count/node.ndf"), NODE);
        Path src = pkg.resolve("code/source/counter.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "public class counter {\n static int calls;\n"
                + " public static void count(com.wm.data.IData pipeline) {\n"
                + "  com.wm.data.IDataUtil.put(pipeline.getCursor(), \"calls\", Integer.toString(++calls));\n }\n}\n");
        Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), "-d", pkg.resolve("code/classes").toString(), src.toString()));
    }

    /** The cache managers' files that the server ships, into the home's config/Caching. */
    static void shippedCaching(Path home, String... files) throws Exception {
        Path caching = home.resolve("config/Caching");
        Files.createDirectories(caching);
        for (String f : files) {
            try (InputStream in = ServiceResultsCacheTest.class.getResourceAsStream("/config/Caching/" + f)) {
                Files.copy(in, caching.resolve(f));
            }
        }
    }

    static String calls(String key, String... more) throws Exception {
        if (InvokeState.getCurrentState() == null) {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        }
        IData in = IDataFactory.create();
        IDataUtil.put(in.getCursor(), "key", key);
        for (int i = 0; i < more.length; i += 2) {
            IDataUtil.put(in.getCursor(), more[i], more[i + 1]);
        }
        IDataCursor c = Service.doInvoke("counter", "count", in).getCursor();
        try {
            return IDataUtil.getString(c, "calls");
        } finally {
            c.destroy();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        counterPackage(home);
        shippedCaching(home, "ZallaDor-IS-Core.xml", "ZallaDor-IS-Services.xml", "ZallaDor-IS-IData.xml");
        Files.writeString(home.resolve("config/Caching/My-Cache.xml"), "<ehcache name=\"My.Cache\" updateCheck=\"false\">\n"
                + "  <cache name=\"Things\" maxEntriesLocalHeap=\"100\"/>\n</ehcache>\n");
        Files.writeString(home.resolve("config/Caching/Shared.xml"), "<ehcache name=\"Shared\" updateCheck=\"false\">\n"
                + "  <terracottaConfig url=\"localhost:9510\"/>\n"
                + "  <cache name=\"Things\" maxEntriesLocalHeap=\"100\"><terracotta/></cache>\n</ehcache>\n");
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void cachedServiceRunsOnlyForNewInputsUntilItsResultsExpire() throws Exception {
        assertTrue(com.wm.app.b2b.server.CacheManager.isInitialized(), BehindLicence.log(home));
        assertEquals("1", calls("a"));
        assertEquals("1", calls("a"));
        assertEquals("2", calls("b"));
        assertEquals("1", calls("a"));
        // the key is made of the inputs that the signature names only
        assertEquals("1", calls("a", "note", "other"));

        // the time to live of a's result passes: its stored entry expires now
        CacheStore store = ServerCache.getCacheStore();
        for (String key : store.restore()) {
            Values list = store.load(key);
            for (int i = 0; list.get(Integer.toString(i)) != null; i++) {
                ((Values) list.get(Integer.toString(i))).put("expires", System.currentTimeMillis() - 1);
            }
            store.store(key, list);
        }
        assertEquals("3", calls("a"));
        assertEquals("3", calls("a"));
    }

    @Test
    void cacheManagersStartFromTheirFilesAndCanBeRemoved() throws Exception {
        IData out = IDataFactory.create();
        EhcacheConfigUtil.getCacheManagers(out);
        IData[] pub = IDataUtil.getIDataArray(out.getCursor(), "publicCacheManagers");
        assertTrue(Stream.of(pub).anyMatch(d -> "My.Cache".equals(IDataUtil.getString(d.getCursor(), "cacheManagerName"))));
        assertTrue(CacheManagerConfig.cacheManagerAlive("My.Cache"));

        CacheManagerConfig.removeCacheManager("My.Cache");
        assertFalse(Files.exists(home.resolve("config/Caching/My-Cache.xml")));
        assertFalse(CacheManagerConfig.cacheManagerExists("My.Cache"));
        assertFalse(CacheManagerConfig.cacheManagerAlive("My.Cache"));

        // the batch store keeps its handles in the Core cache manager, the IData store in IData's
        BatchServiceManager batch = BatchServiceManager.getCurrent();
        IData rows = IDataFactory.create();
        IDataUtil.put(rows.getCursor(), "rows", new IData[] {IDataFactory.create(), IDataFactory.create(), IDataFactory.create()});
        BatchServiceHandle h = batch.initHandle("counter:count", 2, 60, "rows", rows);
        batch.storeHandle(h);
        assertTrue(batch.isKeyInCache(h.getHandle()));
        assertEquals(2, IDataUtil.getIDataArray(h.next(batch).getCursor(), "rows").length);
        assertEquals(1, IDataUtil.getIDataArray(h.next(batch).getCursor(), "rows").length);
        assertFalse(h.hasMore());
        IData data = EhcacheData.create("DefaultXAStore");
        IDataUtil.put(data.getCursor(), "k", "v");
        assertEquals("v", IDataUtil.getString(data.getCursor(), "k"));
    }

    @Test
    void refusesTheClusteredManagerAndNamesWithSlashes() throws Exception {
        assertFalse(CacheManagerConfig.cacheManagerCreated("Shared"));
        assertTrue(BehindLicence.log(home).contains("The Shared cache manager attempted to connect"), BehindLicence.log(home));

        Configuration cfg = new Configuration();
        cfg.setName("my/cache");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> CacheManagerConfig.saveCacheManagerConfig(cfg));
        assertTrue(e.getMessage().contains("Cache manager name cannot contain any of these characters"), e.getMessage());
        assertFalse(Files.exists(home.resolve("config/Caching/my/cache.xml")));
    }

    @Test
    void resetCacheOverHttpMakesTheServiceRunAgain() throws Exception {
        String first = calls("r");
        assertEquals(first, calls("r"));
        assertEquals(200, BehindLicence.invoke(port, "wm.server.cache/resetCache?serviceName=counter:count").code());
        String second = calls("r");
        assertNotEquals(first, second);
        assertEquals(second, calls("r"));
        // without a service name, every service's results go
        assertEquals(200, BehindLicence.invoke(port, "wm.server.cache/resetCache").code());
        assertNotEquals(second, calls("r"));
    }
}
