package com.zallador.is.scaffolding.manifest;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.zallador.is.scaffolding.cloud.CloudException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The edge server's refresh against a cloud server that the test runs on loopback: at the start with -cloudurl and
 * -cloudtoken it registers with the pairing token, installs the manifest's package from its Git repository, keeps the manifest and writes
 * the configuration variables; a second refresh updates the package from its repository.
 */
class ManifestProcessorTest {

    @TempDir
    Path dir;

    static void answer(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @Test
    void refreshInstallsAndUpdatesTheManifestsPackages() throws Exception {
        Path repo = dir.resolve("repos/Orders");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("manifest.v3"), Files.readString(Path.of("examples/home/packages/Sample/manifest.v3")));
        Files.writeString(repo.resolve("orders.txt"), "one");
        Files.writeString(repo.resolve("gone.txt"), "old");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("one").setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call();
            git.branchCreate().setName("1.0").call();
        }
        String repoUrl = repo.toUri().toString().replaceAll("/$", "");
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/agents/register", x -> answer(x, "POST".equals(x.getRequestMethod())
                && new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("\"pair-1\"") ? 200 : 403,
                "{\"accessToken\":\"A\",\"refreshToken\":\"R\",\"agentID\":\"edge1\"}"));
        cloud.createContext("/agents/edge1/manifest", x -> answer(x, "Bearer A".equals(x.getRequestHeaders().getFirst("Authorization")) ? 200 : 401,
                "{\"manifestName\":\"edge1.json\",\"manifest\":{\"packages\":[{\"name\":\"Orders\",\"version\":\"1.0\"}],"
                + "\"configurations\":[{\"properties\":[{\"name\":\"settings.watt.server.edge\",\"value\":\"on\"}]}]}}"));
        cloud.createContext("/projects/repositories", x -> answer(x, 200,
                "{\"repositories\":[{\"name\":\"Orders\",\"url\":\"" + repoUrl + "\"}]}"));
        cloud.start();
        Path home = dir.resolve("is");
        Files.createDirectories(home);
        String[] args = {"-cloudurl", "http://127.0.0.1:" + cloud.getAddress().getPort(), "-cloudtoken", "pair-1"};
        BehindLicence.start(home, args);
        try {
            assertEquals("one", Files.readString(home.resolve("packages/Orders/orders.txt")));
            assertNotNull(PackageManager.getPackage("Orders"), "the start loads the installed package");
            assertFalse(Files.exists(home.resolve("packages/Orders/.git")));
            assertTrue(Files.readString(home.resolve("config/edge1.json")).contains("Orders"), "the manifest is kept");
            assertTrue(Files.readString(home.resolve("application.properties")).contains("settings.watt.server.edge=on"));
            assertTrue(Files.readString(home.resolve("logs/serverstartup.log")).contains("Manifest processing is completed."));

            Files.writeString(repo.resolve("orders.txt"), "two");
            try (Git git = Git.open(repo.toFile())) {
                String main = git.getRepository().getBranch();
                git.checkout().setName("1.0").call();
                git.rm().addFilepattern("gone.txt").call();
                git.commit().setAll(true).setMessage("two").setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call();
                git.checkout().setName(main).call();
            }
            ManifestProcessor.refreshManifests(home.toString(), args);
            assertEquals("two", Files.readString(home.resolve("packages/Orders/orders.txt")), "updated to the manifest's version 1.0");
            assertFalse(Files.exists(home.resolve("packages/Orders/gone.txt")), "the update replaces the package's folder");

            args[3] = "wrong";
            CloudException e = assertThrows(CloudException.class, () -> ManifestProcessor.refreshManifests(home.toString(), args));
            assertTrue(e.getMessage().startsWith("Failed to pair with cloud at URL http://127.0.0.1:"), e.getMessage());
            assertFalse(e.getMessage().contains("wrong"), "the pairing token stays out of the message");
        } finally {
            BehindLicence.stop();
            cloud.stop(0);
        }
    }
}
