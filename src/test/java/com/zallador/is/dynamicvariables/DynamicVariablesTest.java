package com.zallador.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties applied as the start applies it past the licence check (the refused key
 * keeps processDynamicVariables from getting there, so the test runs what it runs next).
 */
// the users and SFTP client managers of a process keep the home of the first server started in it:
// newAliases... (the first by name) is the first to start one
@TestMethodOrder(MethodOrderer.MethodName.class)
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
    void newAliasesGroupsAndACLsAreMadeAndARemoteAliasIsEdited() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/remote.cnf"), "<Values version=\"2.0\">\n"
                + "  <record name=\"seedremote\" javaclass=\"com.wm.util.Values\">\n    <value name=\"alias\">seedremote</value>\n"
                + "    <value name=\"host\">localhost</value>\n    <value name=\"port\">5555</value>\n  </record>\n</Values>\n");
        Files.writeString(home.resolve("application.properties"), String.join("\n",
                "globalVariable.gvnew.value=hello",
                "group.groupnew.users=Developer",
                "acl.aclnew.allow=Administrators",
                "remoteserver.remotenew.host=localhost", "remoteserver.remotenew.port=5556", "remoteserver.remotenew.password=secret",
                "remoteserver.seedremote.port=6694",
                "proxyserver.proxynew.host=localhost", "proxyserver.proxynew.port=3128",
                "sftpserver.sftpnew.hostName=localhost", "sftpserver.sftpnew.port=2222", "sftpserver.sftpnew.hostKey=AAAAB3NzaC1yc2EAAAADAQAB",
                "sftpuser.sftpunew.userName=u", "sftpuser.sftpunew.password=p", "sftpuser.sftpunew.sftpServerAlias=sftpnew", ""));
        BehindLicence.start(home);
        try {
            String log = Files.readString(home.resolve("logs/dynamicVariables.log"));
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
        } finally {
            BehindLicence.stop();
        }
    }
}
