package com.wm.security.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The keystore and truststore aliases of a package, loaded and unloaded beside the server's, without a server. */
class ISKeyStoreManagerTest {

    @TempDir
    Path home;

    @Test
    void packageAliasesNamedAsTheServersLeaveTheServersAliasesInPlace() throws Exception {
        Server.setResources(new Resources(home.toFile(), true));
        ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
        manager.createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "shared"}, {"keyStoreType", "JKS"},
            {"keyStoreLocation", "server.jks"}}));
        manager.createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "trusted"}, {"keyStoreType", "JKS"},
            {"keyStoreLocation", "server_ts.jks"}}));
        // the package's keystore aliases: one of the server keystore's name, one of the server truststore's name, one of its own
        Values keyStores = new Values();
        for (String alias : new String[] {"shared", "trusted", "own"}) {
            keyStores.put(alias, new Values(new Object[][] {{"keyStoreType", "JKS"}, {"keyStoreLocation", "package.jks"}}));
        }
        File cnf = new File(Server.getResources().getPackageConfigDir("Pkg"), ISKeyStoreManager.CONFIG_FILE);
        new XMLCoder().writeToFile(cnf, new Values(new Object[][] {{"keyStores", keyStores}}));

        manager.loadPackageStores("Pkg");
        assertEquals("server.jks", Values.use(manager.getKeyStoreAsIData("shared")).getString("keyStoreLocation"));
        assertEquals("package.jks", Values.use(manager.getKeyStoreAsIData("own")).getString("keyStoreLocation"));

        manager.unLoadPackageStores("Pkg");
        assertEquals("server.jks", Values.use(manager.getKeyStoreAsIData("shared")).getString("keyStoreLocation"));
        assertEquals("server_ts.jks", Values.use(manager.getTrustStoreAsIData("trusted")).getString("keyStoreLocation"));
        assertFalse(List.of(manager.listKeyStoreNames()).contains("own"));
        assertFalse(List.of(manager.listKeyStoreNames()).contains("trusted"));
        assertTrue(List.of(manager.listKeyStoreNames()).contains("shared"));
    }
}
