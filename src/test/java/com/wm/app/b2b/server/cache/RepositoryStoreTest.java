package com.wm.app.b2b.server.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new home whose service results go to the repository store: the key-value store keeps them in
 * the ISInternal database, so a server started again in a new process still has them. Each start
 * is a process of this test's own code (main below), which starts the server and calls the service.
 */
class RepositoryStoreTest {

    @TempDir
    Path home;

    /** Starts the server in home (args[0]) and prints the counter's answer for each key that follows. */
    public static void main(String[] args) throws Exception {
        BehindLicence.start(Path.of(args[0]));
        System.out.println("initialized=" + CacheManager.isInitialized());
        for (int i = 1; i < args.length; i++) {
            System.out.println(args[i] + "=" + ServiceResultsCacheTest.calls(args[i]));
        }
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    String run(String... keys) throws Exception {
        String[] cmd = new String[keys.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = RepositoryStoreTest.class.getName();
        cmd[4] = home.toString();
        System.arraycopy(keys, 0, cmd, 5, keys.length);
        Path out = home.resolve("run.txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return Files.readString(out, StandardCharsets.UTF_8);
    }

    @Test
    void cachedResultsOutliveARestart() throws Exception {
        ServiceResultsCacheTest.counterPackage(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.cache.storeType=repository\n");
        String first = run("a", "b", "b");
        assertTrue(first.contains("initialized=true\na=1\nb=2\nb=2\n"), first);
        // a new home got the cache managers' files
        assertTrue(Files.exists(home.resolve("config/Caching/ZallaDor-IS-Services.xml")));

        // a new process counts from 0 again: b's answer comes from the store, c runs
        String second = run("b", "c");
        assertTrue(second.contains("b=2\nc=1\n"), second);
    }
}
