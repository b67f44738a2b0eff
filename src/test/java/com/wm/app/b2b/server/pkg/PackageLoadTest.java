package com.wm.app.b2b.server.pkg;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as Main does on a home folder with the README's sample package, a package made
 * as a new user would make one, a disabled package and one with a broken manifest, and invokes
 * their Java services through Service.doInvoke.
 */
class PackageLoadTest {

    @TempDir
    static Path home;
    static int port;

    static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
            + "  <value name=\"enabled\">%s</value>\n  <value name=\"version\">1.0</value>\n</Values>\n";

    static final String JAVA_NODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
            + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n";

    /** A package as a new user makes one: manifest, node.ndf of the service, source compiled into code/classes. */
    static void userPackage(String name, String enabled, String ifc, String svc, String body) throws Exception {
        Path pkg = home.resolve("packages").resolve(name);
        Path node = pkg.resolve("ns").resolve(ifc).resolve(svc);
        Files.createDirectories(node);
        Files.writeString(pkg.resolve("manifest.v3"), String.format(MANIFEST, enabled));
        Files.writeString(node.resolve("node.ndf"), JAVA_NODE);
        Path src = pkg.resolve("code/source/" + ifc + ".java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "public class " + ifc + " {\n public static void " + svc
                + "(com.wm.data.IData pipeline) {\n com.wm.data.IDataCursor c = pipeline.getCursor();\n"
                + body + "\n c.destroy();\n }\n}\n");
        compile(pkg);
    }

    static void compile(Path pkg) throws Exception {
        Path classes = pkg.resolve("code/classes");
        Files.createDirectories(classes);
        String[] sources;
        try (Stream<Path> s = Files.walk(pkg.resolve("code/source"))) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).toArray(String[]::new);
        }
        String[] args = new String[sources.length + 4];
        args[0] = "-cp";
        args[1] = System.getProperty("java.class.path");
        args[2] = "-d";
        args[3] = classes.toString();
        System.arraycopy(sources, 0, args, 4, sources.length);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else if (!p.toString().endsWith(".class")) {
                    Files.copy(p, t);
                }
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path sample = home.resolve("packages/Sample");
        copy(Paths.get("examples/home/packages/Sample"), sample);
        compile(sample);
        userPackage("Greet", "yes", "greet", "hello",
                "com.wm.data.IDataUtil.put(c, \"greeting\", \"Hello, \" + com.wm.data.IDataUtil.getString(c, \"name\"));");
        userPackage("Off", "no", "off", "ping", "com.wm.data.IDataUtil.put(c, \"pong\", \"yes\");");
        Files.createDirectories(home.resolve("packages/Broken/ns"));
        Files.writeString(home.resolve("packages/Broken/manifest.v3"), "<Values version=\"2.0\"><value name=");
        Files.createDirectories(home.resolve("packages/Needy/ns"));
        Files.writeString(home.resolve("packages/Needy/manifest.v3"), "<Values version=\"2.0\"><value name=\"enabled\">yes</value>"
                + "<value name=\"version\">1.0</value><record name=\"requires\"><null name=\"Absent\"/></record></Values>");

        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] args = {"-home", home.toString(), "-port", Integer.toString(port)};
        Thread t = new Thread(() -> Main.main(args), "server");
        t.setDaemon(true);
        t.start();
        assertTimeoutPreemptively(Duration.ofMinutes(2), Server::waitForStartup);
        assertTrue(Server.isRunning());
    }

    @AfterAll
    static void stop() {
        Server.shutdown("test");
    }

    static String log() throws Exception {
        return Files.readString(home.resolve("logs/server.log"), StandardCharsets.UTF_8);
    }

    static IData invoke(String ifc, String svc, String... kv) throws Exception {
        IData in = IDataFactory.create();
        IDataCursor c = in.getCursor();
        for (int i = 0; i < kv.length; i += 2) {
            IDataUtil.put(c, kv[i], kv[i + 1]);
        }
        c.destroy();
        if (InvokeState.getCurrentState() == null) {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        }
        return Service.doInvoke(ifc, svc, in);
    }

    static String get(IData out, String key) {
        IDataCursor c = out.getCursor();
        try {
            return IDataUtil.getString(c, key);
        } finally {
            c.destroy();
        }
    }

    @Test
    void loadsPackagesAndInvokesTheirJavaServices() throws Exception {
        assertTrue(log().contains("Loading Sample package"), log());
        assertTrue(log().contains("Loading Greet package"), log());
        assertEquals("5", get(invoke("sample.math", "addInts", "num1", "2", "num2", "3"), "value"));
        assertEquals("Hello, Ann", get(invoke("greet", "hello", "name", "Ann"), "greeting"));
        // the signature comes from the sample's node.ndf
        NSSignature sig = Namespace.getService(NSName.create("sample.math:addInts")).getSignature();
        assertEquals("num2", sig.getInput().getFields()[1].getName());
        assertEquals("value", sig.getOutput().getFields()[0].getName());
    }

    @Test
    void refusesDisabledPackagesAndReportsBrokenManifest() throws Exception {
        assertTrue(log().contains("Unable to read manifest file for Broken package"), log());
        assertFalse(PackageManager.isEnabled("Off"));
        assertThrows(UnknownServiceException.class, () -> invoke("off", "ping"));

        assertTrue(PackageManager.disablePackage("Sample"));
        assertThrows(UnknownServiceException.class, () -> invoke("sample.math", "addInts", "num1", "1", "num2", "1"));
        assertTrue(PackageManager.enablePackage("Sample"));
        assertEquals("2", get(invoke("sample.math", "addInts", "num1", "1", "num2", "1"), "value"));
    }

    @Test
    void disablesAPackageThatRequiresAnAbsentOneOfNoVersion() throws Exception {
        assertFalse(PackageManager.isEnabled("Needy"));
        assertTrue(log().contains("This package requires Absent package (Version ) to load"), log());
    }

    @Test
    void packagesListedDisabledEnabledReloadedAndDeletedOverHTTP() throws Exception {
        assertTrue(BehindLicence.invoke(port, "wm.server.packages/packageList").body.contains("{\"name\":\"Sample\",\"enabled\":\"true\"}"));
        assertTrue(BehindLicence.invoke(port, "wm.server.packages/packageInfo?package=Sample").body.contains("sample.math:addInts"));
        String add = "sample.math/addInts?num1=1&num2=2";
        assertEquals(200, BehindLicence.invoke(port, "wm.server.packages/packageDisable?package=Sample").code());
        assertEquals(404, BehindLicence.invoke(port, add).code());
        assertTrue(Files.readString(home.resolve("packages/Sample/manifest.v3")).contains("<value name=\"enabled\">no</value>"));
        assertEquals(200, BehindLicence.invoke(port, "wm.server.packages/packageEnable?package=Sample").code());
        assertTrue(BehindLicence.invoke(port, add).body.contains("\"value\":\"3\""));

        userPackage("Later", "yes", "later", "say", "com.wm.data.IDataUtil.put(c, \"said\", \"one\");");
        assertTrue(BehindLicence.invoke(port, "wm.server.packages/packageActivate?package=Later").body.contains("\"code\":\"1\""));
        assertTrue(BehindLicence.invoke(port, "later/say").body.contains("\"said\":\"one\""));
        userPackage("Later", "yes", "later", "say", "com.wm.data.IDataUtil.put(c, \"said\", \"two\");");
        assertEquals(200, BehindLicence.invoke(port, "wm.server.packages/packageReload?package=Later").code());
        assertTrue(BehindLicence.invoke(port, "later/say").body.contains("\"said\":\"two\""));
        assertEquals(200, BehindLicence.invoke(port, "wm.server.packages/packageDelete?package=Later").code());
        assertFalse(Files.exists(home.resolve("packages/Later")));
        assertEquals(404, BehindLicence.invoke(port, "later/say").code());

        for (String svc : new String[] {"packageActivate", "packageEnable", "packageDelete"}) {
            BehindLicence.Response r = BehindLicence.invoke(port, "wm.server.packages/" + svc + "?package=NotAPackage");
            assertTrue(r.code() >= 400 && r.body.contains("Package NotAPackage does not exist."), r.toString());
        }
        assertFalse(Files.exists(home.resolve("packages/NotAPackage")));
    }
}
