package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Password;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.BehindLicence.Response;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users, groups, ACLs and passwords of the started server (Main in this process, the example
 * home): sign-in through the shipped login contexts, the ACL of a service, the password rules and
 * the refusals.
 */
class UsersAndACLsTest {

    @TempDir
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    private static User signIn(String user, String password) throws Exception {
        return AuthenticationManager.authenticate(ISCredentials.create(user, password.toCharArray()), null, null);
    }

    private static User addUser(String name, String password, Group... groups) throws Exception {
        User u = UserManager.addUser(name);
        u.setPassword(password);
        for (Group g : groups) {
            u.add(g);
            g.add(u);
        }
        return u;
    }

    private static IData addIntsAs(String user) throws Exception {
        // the test thread's invoke state runs as the user (and as nobody afterwards)
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser(user));
        try {
            return Service.doInvoke("sample.math", "addInts", IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}}));
        } finally {
            InvokeState.setCurrentUser(null);
        }
    }

    @Test
    void groupMemberSignsInAndTheServiceACLAllowsOnlyTheGroup() throws Exception {
        Group g = UserManager.addGroup("SampleUsers");
        addUser("joe", "Joe12345!", g);
        addUser("ann", "Ann12345!");
        ACLManager.addGroup("SampleACL", new Group[] {g, UserManager.getAdminGroup()}, null);
        ACLManager.setAclGroup("sample.math:addInts", "SampleACL");
        UserManager.save();

        assertEquals("joe", signIn("joe", "Joe12345!").getName());
        assertEquals("3", IDataUtil.getString(addIntsAs("joe").getCursor(), "value"));
        assertEquals("ann", signIn("ann", "Ann12345!").getName());
        AccessException e = assertThrows(AccessException.class, () -> addIntsAs("ann"));
        assertTrue(e.getMessage().contains("Access Denied"), e.getMessage());
    }

    /** A service of wm.server.access invoked over HTTP in the administrator's session, its input in JSON. */
    private static Response access(String service, String json) throws Exception {
        return BehindLicence.post(port, "wm.server.access/" + service, json);
    }

    @Test
    void usersGroupsAndACLsByService() throws Exception {
        Config.setProperty("watt.server.password.minLength", "8");
        try {
            // the users that pass the rules are added, the message names the one refused
            Response r = access("addUsers", "{\"users\":\"lee;Lee12345!\\nshorty;ab\\namy;Amy12345!\"}");
            assertTrue(r.body.contains("Minimum length for password must be 8, User(s) shorty not added."), r.toString());
            assertNull(UserManager.getLocalUser("shorty"));
            assertEquals("lee", signIn("lee", "Lee12345!").getName());
            assertEquals("amy", signIn("amy", "Amy12345!").getName());
            assertEquals(200, access("addUsers", "{\"users\":\"kim;Kim12345!\"}").code());
        } finally {
            Config.setProperty("watt.server.password.minLength", "0");
        }
        Response r = access("userList", "{}");
        assertTrue(r.body.contains("\"Administrator\"") && r.body.contains("\"kim\""), r.toString());
        assertEquals(200, access("userUpdate", "{\"username\":\"kim\",\"password\":\"Kim67890!\"}").code());
        assertThrows(AccessException.class, () -> signIn("kim", "Kim12345!"));
        assertEquals("kim", signIn("kim", "Kim67890!").getName());

        // kim in Developers may run a service of the Developers ACL
        assertEquals(200, access("groupUpdate", "{\"groupname\":\"Developers\",\"userList\":[\"Developer\",\"kim\"]}").code());
        ACLManager.setAclGroup("sample.math:addInts", "Developers");
        assertEquals("3", IDataUtil.getString(addIntsAs("kim").getCursor(), "value"));

        // an ACL that admits only a new group, then both removed
        assertEquals(200, access("groupUpdate", "{\"groupname\":\"KimGroup\",\"userList\":[\"kim\"]}").code());
        assertEquals(200, access("aclUpdate", "{\"aclname\":\"KimACL\",\"allowList\":[\"KimGroup\"],\"denyList\":[]}").code());
        assertTrue(ACLManager.allow("KimACL", UserManager.getUser("kim")));
        assertFalse(ACLManager.allow("KimACL", UserManager.getUser("Administrator")));
        assertTrue(access("aclDelete", "{\"aclname\":\"KimACL\"}").body.contains("Deleted ACL KimACL successfully."));
        assertNull(ACLManager.getGroup("KimACL"));
        assertTrue(access("groupDelete", "{\"groupname\":\"KimGroup\"}").body.contains("Removed User Group(s) KimGroup."));
        assertNull(UserManager.getGroup("KimGroup"));
        assertFalse(UserManager.getUser("kim").membershipNames().contains("KimGroup"));

        assertTrue(access("userDelete", "{\"username\":\"kim\"}").body.contains("Removed user(s) kim"));
        assertFalse(access("userList", "{}").body.contains("\"kim\""));
    }

    /** Without default access an ACL allows a member of an allowed group that no denied group holds. */
    @Test
    void aclDecisionRules() throws Exception {
        Group a = UserManager.addGroup("RuleAllowed");
        Group d = UserManager.addGroup("RuleDenied");
        ACLManager.addGroup("RuleACL", new Group[] {a}, new Group[] {d});
        addUser("ruleIn", "RuleIn123!", a);
        addUser("ruleBoth", "RuleBoth123!", a, d);
        addUser("ruleNone", "RuleNone123!");
        assertFalse(ACLManager.getDefault());
        assertTrue(ACLManager.allow("RuleACL", UserManager.getUser("ruleIn")));
        assertFalse(ACLManager.allow("RuleACL", UserManager.getUser("ruleBoth")));
        assertFalse(ACLManager.allow("RuleACL", UserManager.getUser("ruleNone")));
        assertEquals(ACLManager.getDefault(), ACLManager.allow("NoSuchACL", UserManager.getUser("ruleIn")));
        assertTrue(ACLManager.allow("Administrators", UserManager.getUser("Administrator")));
    }

    @Test
    void passwordQualityRules() {
        Config.setProperty("watt.server.password.minLength", "8");
        Config.setProperty("watt.server.password.minDigits", "1");
        try {
            assertEquals(1, new Password("Ab1!").qualityCheck(), "too short");
            assertEquals(3, new Password("Abcdefgh!").qualityCheck(), "no digit");
            assertEquals(0, new Password("Abcdefg1!").qualityCheck());
        } finally {
            Config.setProperty("watt.server.password.minLength", "0");
            Config.setProperty("watt.server.password.minDigits", "0");
        }
    }

    @Test
    void expiredPasswordIsRefusedAtSignIn() throws Exception {
        User admin = UserManager.getUser("Administrator");
        Object changed = admin.getValue("passwordUpdatedOn");
        Config.setProperty("watt.server.password.expiryInterval", "1");
        admin.setValue("passwordUpdatedOn", "2020-01-01 00:00:00 UTC");
        try {
            String ssn = SessionManager.create().createContext("test", admin).getSessionID();
            Response r = BehindLicence.request(port, ssn, "GET", "/invoke/sample.math/addInts?num1=1&num2=2", null, null,
                    "Authorization: Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8)));
            assertEquals(403, r.code(), r.toString());
            assertTrue(r.status.contains("Password expired"), r.toString());
        } finally {
            admin.setValue("passwordUpdatedOn", changed);
            Config.setProperty("watt.server.password.expiryInterval", "0");
        }
    }

    @Test
    void startReportsTheDefaultPasswords() throws Exception {
        String log = BehindLicence.log(home);
        assertTrue(log.contains("Default Administrator password is in use"), log);
        assertTrue(log.contains("Default outbound master password is in use"), log);
    }

    @Test
    void refusals() throws Exception {
        AccessException e = assertThrows(AccessException.class, () -> signIn("nobody", "Nobody123!"));
        assertEquals("Invalid credentials", e.getMessage());
        // refused by the login module, not by a fault on the way (the login context reports both as invalid credentials)
        assertTrue(BehindLicence.logs(home, "Authentication of user \"nobody\" failed"), BehindLicence.log(home));
        assertFalse(BehindLicence.log(home).contains("\"nobody\" failed with exception: java.lang.NullPointerException"));
        addUser("off", "Off12345!").setEnabled(false);
        assertThrows(AccessException.class, () -> signIn("off", "Off12345!"));
        assertThrows(AccessException.class, () -> signIn("Administrator", "wrong"));
        assertNull(OutboundPasswordManager.retrievePassword("no.such.handle"));
    }
}
