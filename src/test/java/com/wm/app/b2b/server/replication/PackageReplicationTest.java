package com.wm.app.b2b.server.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A package archived by the replicator, installed under another name, and patched by a partial package. */
class PackageReplicationTest {

    @TempDir
    Path home;

    @Test
    void packageZipInstallsAsCopyAndPartialPackagePatchesIt() throws Exception {
        BehindLicence.copyExampleHome(home);
        int port = BehindLicence.start(home);
        try {
            // the administrator adds a subscriber of Sample over HTTP and cancels it; the package's zip is made for sending
            Path subscribers = home.resolve("config/subscribers.cnf");
            assertEquals(200, BehindLicence.invoke(port, "wm.server.replicator/subscriberAdd?package=Sample&hostport=127.0.0.1:5599&repuser=rep").code());
            assertTrue(Files.readString(subscribers).contains("127.0.0.1:5599"), Files.readString(subscribers));
            assertEquals(200, BehindLicence.invoke(port, "wm.server.replicator/subscriberCancel?package=Sample&hostport=127.0.0.1:5599").code());
            assertFalse(Files.readString(subscribers).contains("127.0.0.1:5599"), Files.readString(subscribers));
            // a subscriber registers itself the same way
            assertEquals(200, BehindLicence.invoke(port, "wm.server.replicator/register?package=Sample&hostport=127.0.0.1:5598").code());
            assertTrue(Files.readString(subscribers).contains("127.0.0.1:5598"), Files.readString(subscribers));
            assertEquals(200, BehindLicence.invoke(port, "wm.server.replicator/unregister?package=Sample&hostport=127.0.0.1:5598").code());
            assertFalse(Files.readString(subscribers).contains("127.0.0.1:5598"), Files.readString(subscribers));
            BehindLicence.Response sent = BehindLicence.invoke(port, "wm.server.replicator/packageSendZip?package=Sample");
            assertTrue(sent.body.contains("zipFile"), sent.toString());
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(home.resolve("replicate/outbound/Sample.zip").toFile())) {
                assertNotNull(z.getEntry("manifest.v3"));
            }

            File zip = home.resolve("Sample.zip").toFile();
            PackageReplicator.createPackageZip("Sample", zip, "includeall", null);
            assertEquals(PackageReplicator.INSTALL_SUCCESS, PackageReplicator.installPackage("Copy", zip));
            assertTrue(PackageManager.disablePackage("Sample"));
            assertTrue(PackageManager.loadPackage("Copy", true));
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            assertEquals("3", IDataUtil.getString(Service.doInvoke("sample.math", "addInts",
                    IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}})).getCursor(), "value"));

            // a partial package for version 1.0 of Copy adds its file to the installed package
            File patch = home.resolve("patch.zip").toFile();
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(patch))) {
                z.putNextEntry(new ZipEntry("manifest.rel"));
                z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                        + "  <value name=\"type\">partial</value>\n  <value name=\"target_pkg_name\">Copy</value>\n"
                        + "  <value name=\"target_pkg_version\">1.0</value>\n  <value name=\"version\">1.0.1</value>\n"
                        + "</Values>\n").getBytes(StandardCharsets.UTF_8));
                z.putNextEntry(new ZipEntry("pub/readme.txt"));
                z.write("patched".getBytes(StandardCharsets.UTF_8));
            }
            int r = PackageReplicator.installPackage("Copy", patch);
            assertTrue(r == PackageReplicator.INSTALL_TARGET_EXIST_SUCCESS, "result " + r + "\n" + BehindLicence.log(home));
            assertEquals("patched", Files.readString(home.resolve("packages/Copy/pub/readme.txt")));
        } finally {
            BehindLicence.stop();
        }
    }
}
