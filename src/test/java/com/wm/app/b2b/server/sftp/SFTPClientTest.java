package com.wm.app.b2b.server.sftp;

import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP client of the started server against an SFTP server on loopback: aliases, test, log in, put, list, get;
 * the aliases are read back from config/sftp at the next start. */
class SFTPClientTest {

    @TempDir
    Path dir;

    @Test
    void aliasesLogInPutListAndGet() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root"));
        int sftpPort = BehindLicence.freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process sftp = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SftpTestServer.class.getName(),
                Integer.toString(sftpPort), root.toString(), "ann", "pw1").redirectErrorStream(true)
                .redirectOutput(dir.resolve("sftp.txt").toFile()).start();
        Path home = Files.createDirectories(dir.resolve("home"));
        try {
            BehindLicence.start(home);
            long end = System.currentTimeMillis() + 30_000;
            while (!Files.readString(dir.resolve("sftp.txt")).contains("listening") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            SFTPClientManager m = SFTPClientManager.getInstance();
            String hostKey = m.getSFTPServerHostKey(data("alias", "box", "hostName", "127.0.0.1", "port", Integer.toString(sftpPort)));
            m.addServerAlias(data("alias", "box", "hostName", "127.0.0.1", "port", Integer.toString(sftpPort), "hostKeyLocation", hostKey));
            m.createUserAlias(data("alias", "ann", "sftpServerAlias", "box", "userName", "ann", "authenticationType", "password",
                    "password", "pw1"));
            assertEquals(1, m.testConnection("ann"));

            Session s = m.login("ann");
            ChannelSftp c = (ChannelSftp) s.openChannel("sftp");
            c.connect();
            c.put(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "a.txt");
            assertEquals(1, c.ls("a.txt").size());
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            c.get("a.txt", back);
            assertEquals("hello", back.toString(StandardCharsets.UTF_8));
            c.disconnect();
            s.disconnect();

            m.createUserAlias(data("alias", "bob", "sftpServerAlias", "box", "userName", "ann", "authenticationType", "password",
                    "password", "wrong"));
            SFTPClientException e = assertThrows(SFTPClientException.class, () -> m.testConnection("bob"));
            assertTrue(e.getMessage().contains("Auth fail"), e.getMessage());
            // a key alias's edit that fails keeps the key file that its stored entry names
            m.createUserAlias(data("alias", "kim", "sftpServerAlias", "box", "userName", "ann", "authenticationType", "publicKey",
                    "privateKeyFileLocation", Files.writeString(dir.resolve("id_one"), "one").toString()));
            String kept = m.getUserAlias("kim", null).getKeyFileLocation();
            assertThrows(SFTPClientException.class, () -> m.updateUserAlias(data("alias", "kim", "sftpServerAlias", "nosuch",
                    "userName", "ann", "authenticationType", "publicKey", "privateKeyFileLocation",
                    Files.writeString(dir.resolve("id_two"), "two").toString())));
            try (var files = Files.walk(home)) {
                assertTrue(files.anyMatch(p -> p.getFileName().toString().equals(kept)), kept);
            }
            e = assertThrows(SFTPClientException.class, () -> m.testConnection("nobody"));
            assertTrue(e.getMessage().contains("nobody"), e.getMessage());
            Exception space = assertThrows(Exception.class, () -> m.addServerAlias(data("alias", "a box", "hostName", "127.0.0.1", "port", "22",
                    "hostKeyLocation", hostKey)));
            assertTrue(space.getMessage().startsWith("alias must not contain any of: (blank space)"), space.getMessage());
            assertTrue(Files.list(home.resolve("config/sftp")).count() > 0);
            BehindLicence.stop();
            BehindLicence.start(home);
            assertEquals(1, SFTPClientManager.getInstance().testConnection("ann"), "the aliases are kept across a restart");
        } finally {
            BehindLicence.stop();
            sftp.destroy();
            sftp.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static IData data(String... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2) {
            com.wm.data.IDataUtil.put(d.getCursor(), kv[i], kv[i + 1]);
        }
        return d;
    }
}
