package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.ldap.LUser;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.coder.IDataXMLCoder;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users of an LDAP directory (an in-memory directory on loopback): the server started with
 * watt.server.jndi.provider naming the LDAP user manager and config/ldap.cnf pointing at the
 * directory signs them in with the directory's password and puts them in the mapped group.
 */
class LDAPUsersTest {

    @TempDir
    static Path home;
    static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(cfg);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=lena,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena",
                "sn: L", "userPassword: Lena12345!");
        directory.add("dn: uid=max,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: max", "cn: Max", "sn: M");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        for (String g : new String[] {"devs", "ops"}) {
            directory.add("dn: cn=" + g + ",ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: " + g,
                    "member: uid=lena,ou=people,dc=example,dc=com");
        }
        directory.startListening();

        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.jndi.provider=com.wm.app.b2b.server.ldap.LDAPUserManagerV2\n");
        IData server = IDataFactory.create(new Object[][] {
            {"url", "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com"},
            {"uidprop", "uid"}, {"userrootdn", "ou=people"}, {"useaf", "false"}, {"group", "DirectoryUsers"},
            {"gidprop", "cn"}, {"grouprootdn", "ou=groups"}, {"mattr", "member"}});
        new IDataXMLCoder().writeToFile(home.resolve("config/ldap.cnf").toFile(),
                IDataFactory.create(new Object[][] {{"ConfiguredServers", new IData[] {server}}}));
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
        directory.shutDown(true);
    }

    @Test
    void directoryUserSignsInAndGetsTheMappedGroup() throws Exception {
        User lena = AuthenticationManager.authenticate(ISCredentials.create("lena", "Lena12345!".toCharArray()), null, null);
        assertEquals("lena", lena.getName());
        assertTrue(UserManager.getUser("lena") instanceof LUser);

        Group g = UserManager.addGroup("DirectoryUsers");
        ACLManager.addGroup("DirectoryACL", new Group[] {g}, null);
        assertTrue(ACLManager.allow("DirectoryACL", UserManager.getUser("lena")));
        assertFalse(ACLManager.allow("Administrators", UserManager.getUser("lena")));
    }

    @Test
    void aPagedGroupSearchLeavesTheNextUserListingWhole() {
        Config.setProperty("watt.server.jndi.searchresult.pageSize", "1");
        try {
            assertEquals(2, LDAPUserManagerV2.getInstance().searchGroups(null).size());
            assertEquals(Set.of("lena", "max"), LDAPUserManagerV2.getInstance().listLDAPUsers("*").keySet());
        } finally {
            Config.setProperty("watt.server.jndi.searchresult.pageSize", (String) null);
        }
    }

    @Test
    void wrongDirectoryPasswordIsRefused() {
        assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(
                ISCredentials.create("lena", "Wrong12345!".toCharArray()), null, null));
    }
}
