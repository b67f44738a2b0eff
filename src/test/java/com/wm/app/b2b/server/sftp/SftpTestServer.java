package com.wm.app.b2b.server.sftp;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An SFTP server on loopback for the tests of the SFTP client: port, root folder, user, password. Runs in a JVM of its own. */
public final class SftpTestServer {

    private SftpTestServer() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[1]);
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(Integer.parseInt(args[0]));
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(root.resolveSibling("hostkey.ser"));
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator((user, password, session) -> args[2].equals(user) && args[3].equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        System.out.println("listening");
        Thread.sleep(Long.MAX_VALUE);
    }
}
