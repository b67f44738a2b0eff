package wm.server;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Password;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.resources.SecurityMsgBundle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Services of the server's system package WmRoot (interface wm.server.access) that the server
 * calls by name: its local users, groups and ACLs, kept in users.cnf and acls.cnf.
 */
public final class access {

    private static final ResourceBundle MESSAGES = BundleUtil.getBundle(SecurityMsgBundle.class.getName());

    /**
     * Adds the local users of "users", one "name;password" a line, and saves users.cnf. A user whose
     * password breaks the password rules is not added; "message" names those refused with the
     * message of the rule each broke. "$bPR" true skips the rules.
     */
    public static void addUsers(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String users = IDataUtil.getString(c, "users");
        boolean bypassRules = IDataUtil.getBoolean(c, "$bPR", false);
        List<String[]> lines = new ArrayList<>();
        // the refused users by the failure code of Password.qualityCheck
        Map<Integer, List<String>> refused = new TreeMap<>();
        for (String line : users.split("\\r?\\n")) {
            String[] nameAndPassword = line.split(";", 2);
            int failed = bypassRules || nameAndPassword.length < 2 ? 0 : new Password(nameAndPassword[1]).qualityCheck();
            if (failed != 0) {
                refused.computeIfAbsent(failed, k -> new ArrayList<>()).add(nameAndPassword[0].trim());
            } else {
                lines.add(nameAndPassword);
            }
        }
        try {
            for (String[] nameAndPassword : lines) {
                User u = UserManager.addUser(nameAndPassword[0].trim());
                if (u != null && nameAndPassword.length > 1) {
                    u.setPassword(nameAndPassword[1]);
                }
            }
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        if (!refused.isEmpty()) {
            List<String> messages = new ArrayList<>();
            refused.forEach((failed, names) -> messages.add(ruleMessage(failed, String.join(", ", names))));
            IDataUtil.put(c, "message", String.join(" ", messages));
        }
        c.destroy();
    }

    /** The message of the password rule that Password.qualityCheck reports failed, naming the users refused. */
    private static String ruleMessage(int failed, String users) {
        // indexed by the failure codes of Password.qualityCheck (1 length ... 7 identical characters)
        String[] rules = {null, SecurityMsgBundle.AUTH062, SecurityMsgBundle.AUTH064, SecurityMsgBundle.AUTH066,
                SecurityMsgBundle.AUTH067, SecurityMsgBundle.AUTH065, SecurityMsgBundle.AUTH063, SecurityMsgBundle.AUTH068};
        int[] limits = {0, Password.MINIMUM_PASSWD_LENGTH, Password.MINIMUM_UPPER_CHARS, Password.MINIMUM_DIGITS,
                Password.MINIMUM_SPECIAL_CHARS, Password.MINIMUM_LOWER_CHARS, Password.MAXIMUM_PASSWORD_LENGTH,
                Password.MAXIMUM_IDENTICAL_CHARS_IN_ROW};
        return BundleUtil.getString(MESSAGES, rules[failed], limits[failed], users);
    }

    /** The users ("users", each with its "name"). */
    public static void userList(IData pipeline) {
        List<IData> users = new ArrayList<>();
        for (Object name : java.util.Collections.list(UserManager.listUsers())) {
            users.add(IDataFactory.create(new Object[][] {{"name", name}}));
        }
        IDataUtil.put(pipeline.getCursor(), "users", users.toArray(new IData[0]));
    }

    /**
     * Adds or changes the user "username": its "password", its groups ("groupList") and
     * "allowDigestAuth", each where given; saves users.cnf.
     */
    public static void userUpdate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        String password = IDataUtil.getString(c, "password");
        String[] groups = IDataUtil.getStringArray(c, "groupList");
        Object allowDigestAuth = IDataUtil.get(c, "allowDigestAuth");
        c.destroy();
        try {
            User u = UserManager.getLocalUser(name);
            if (u == null) {
                u = UserManager.addUser(name);
            }
            if (password != null) {
                u.setPassword(password);
                // a sign-in cached with the old password no longer counts
                AuthnCacheManager.getInstance().clearCache(name);
            }
            if (groups != null) {
                setMembers(u, groups, UserManager::getGroup);
            }
            if (allowDigestAuth != null) {
                u.setAllowDigestAuth(Boolean.parseBoolean(allowDigestAuth.toString()));
            }
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Removes the user "username" (not a built-in one); "message" tells which. */
    public static void userDelete(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        boolean deleted = UserManager.deleteUser(name) != null;
        if (deleted) {
            UserManager.save();
        }
        IDataUtil.put(c, "message", BundleUtil.getString(MESSAGES, deleted ? SecurityMsgBundle.AUTH034 : SecurityMsgBundle.AUTH035, name));
        c.destroy();
    }

    /** Adds or changes the group "groupname" with the users of "userList" as its members; saves users.cnf. */
    public static void groupUpdate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "groupname");
        String[] users = IDataUtil.getStringArray(c, "userList");
        c.destroy();
        try {
            Group g = UserManager.getGroup(name);
            if (g == null) {
                g = UserManager.addGroup(name);
            }
            setMembers(g, users == null ? new String[0] : users, UserManager::getUser);
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Removes the group "groupname" (not a built-in one) from the users and the ACLs; "message" tells which. */
    public static void groupDelete(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "groupname");
        Group g = UserManager.deleteGroup(name);
        if (g != null) {
            ACLManager.groupDeleted(g);
            UserManager.save();
            saveACLs();
        }
        IDataUtil.put(c, "message", BundleUtil.getString(MESSAGES, g != null ? SecurityMsgBundle.AUTH036 : SecurityMsgBundle.AUTH037, name));
        c.destroy();
    }

    /** Adds or replaces the ACL "aclname" that allows the groups of "allowList" and denies those of "denyList"; saves acls.cnf. */
    public static void aclUpdate(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aclname");
        Group[] allow = groups(IDataUtil.getStringArray(c, "allowList"));
        Group[] deny = groups(IDataUtil.getStringArray(c, "denyList"));
        c.destroy();
        ACLManager.addGroup(new ACLGroup(name, allow, deny));
        saveACLs();
    }

    /** Removes the ACL "aclname" (not a built-in one) and its uses; saves acls.cnf; "message" tells it is gone. */
    public static void aclDelete(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aclname");
        try {
            ACLManager.deleteGroup(name);
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
        saveACLs();
        if (ACLManager.getGroup(name) == null) {
            IDataUtil.put(c, "message", BundleUtil.getString(MESSAGES, SecurityMsgBundle.AUTH025, name));
        }
        c.destroy();
    }

    /** The known groups of these names. */
    private static Group[] groups(String[] names) {
        return names == null ? null : Arrays.stream(names).map(UserManager::getGroup).filter(g -> g != null).toArray(Group[]::new);
    }

    /** Makes the named ones the members of owner (the users of a group, the groups of a user). */
    private static void setMembers(UGClass owner, String[] names, Function<String, ? extends UGClass> find) {
        List<String> wanted = Arrays.asList(names);
        for (String member : owner.membershipNames()) {
            if (!wanted.contains(member)) {
                owner.remove(find.apply(member));
            }
        }
        for (String name : names) {
            UGClass member = find.apply(name);
            if (member != null) {
                owner.add(member);
            }
        }
    }

    private static void saveACLs() throws ServiceException {
        try {
            ACLManager.save();
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
    }

    /** Sets the account locking settings of the pipeline (AccountLockingManager.updateSettings, which saves them). */
    public static void updateAccountLockingSettings(IData pipeline) throws ServiceException {
        try {
            com.wm.app.b2b.server.accountlocking.AccountLockingManager.getInstance().updateSettings(pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Puts the account locking settings back to their defaults and saves them. */
    public static void resetAccountLockingSettings(IData pipeline) throws ServiceException {
        try {
            com.wm.app.b2b.server.accountlocking.AccountLockingManager.getInstance().resetSettings(pipeline);
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
    }
}
