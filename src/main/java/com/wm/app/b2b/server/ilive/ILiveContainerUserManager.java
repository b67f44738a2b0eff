package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagRolePrincipal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users that the container's identity provider authenticated (SAML tokens): kept while
 * they have sessions, members of the groups named by their token's roles (Anonymous when it
 * names none or none that exists).
 */
public class ILiveContainerUserManager {

    private static final Map<String, ILiveUser> users = new ConcurrentHashMap<String, ILiveUser>();

    private ILiveContainerUserManager() {
    }

    public static User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Adds (or refreshes) the token's user; null for a token without a user. */
    public static synchronized User addUser(SagSecurityToken token) {
        if (token == null || token.getSagUserPrincipal() == null || token.getSagUserPrincipal().getName() == null) {
            return null;
        }
        String name = token.getSagUserPrincipal().getName();
        ILiveUser user = users.get(name);
        if (user == null) {
            user = new ILiveUser(name);
            user.setSource(UGClass.I_LIVE_CONTAINER);
        }
        boolean inGroup = false;
        SagRolePrincipal[] roles = token.getSagRolePrincipals();
        if (roles != null) {
            for (SagRolePrincipal role : roles) {
                Group g = role == null ? null : UserManager.getGroup(role.getName());
                if (g != null) {
                    if (!g.hasMember(user)) {
                        g.add(user);
                    }
                    inGroup = true;
                }
            }
        }
        if (!inGroup) {
            Group anonymous = UserManager.getGroup("Anonymous");
            if (anonymous != null && !anonymous.hasMember(user)) {
                anonymous.add(user);
            }
        }
        Map<String, String> attrs = token.getAttributes();
        if (attrs != null) {
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                user.setProperty(e.getKey(), e.getValue());
            }
        }
        users.put(name, user);
        return user;
    }

    /** Forgets the user and takes it out of its groups. */
    public static synchronized void removeUser(User user) {
        if (user == null || users.remove(user.getName()) == null) {
            return;
        }
        java.util.Enumeration<?> e = user.membership();
        while (e.hasMoreElements()) {
            Group g = UserManager.getGroup(String.valueOf(e.nextElement()));
            if (g != null) {
                g.remove(user);
            }
        }
    }
}
