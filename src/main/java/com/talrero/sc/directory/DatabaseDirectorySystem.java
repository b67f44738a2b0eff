package com.talrero.sc.directory;

import com.talrero.sc.mws.MWSLibrary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A directory system of one directory, the system directory, kept in the central user database:
 * DIR_PRINCIPALS holds the users, groups and roles (PRINCIPAL_ID, NAME, DN, EMAIL,
 * PRINCIPAL_TYPE as in IDirectoryPrincipal, and for users PASSWORD as "{SSHA-256}" followed by the
 * Base64 of the SHA-256 digest of salt and password, then the salt), and DIR_MEMBERSHIP which
 * principal (MEMBER_ID) is a member of which group or role (CONTAINER_ID).
 */
class DatabaseDirectorySystem implements IDirectorySystem {

    static final IDirectoryService SYSTEM_DIRECTORY = new IDirectoryService() {
        public String getID() {
            return "system";
        }

        public String getName() {
            return "System";
        }
    };

    private static final String SELECT = "SELECT PRINCIPAL_ID, NAME, DN, EMAIL, PRINCIPAL_TYPE FROM DIR_PRINCIPALS";
    private static final String PASSWORD_PREFIX = "{SSHA-256}";

    public IDirectorySession createSession() throws DirectoryException {
        if (!MWSLibrary.isInitialized())
            throw new DirectoryException("The central user database is not initialized");
        return new Session();
    }

    public void destroySession(IDirectorySession session) {
        // sessions hold no resources; each call opens its own connection
    }

    /** A user, group or role read from DIR_PRINCIPALS. */
    static class Principal implements IDirectoryUser, IDirectoryGroup, IDirectoryRole {

        private final String id, name, dn, email;

        Principal(String id, String name, String dn, String email) {
            this.id = id;
            this.name = name;
            this.dn = dn;
            this.email = email;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDN() {
            return dn;
        }

        public String getEmail() {
            return email;
        }

        public IDirectoryService getDirectoryService() {
            return SYSTEM_DIRECTORY;
        }

        public String toString() {
            return name;
        }
    }

    static class PagingCookie implements IDirectoryPagingCookie {

        private int pageSize = -1;

        public void setPageSize(int size) {
            pageSize = size;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    private interface Params {
        void set(PreparedStatement ps) throws SQLException;
    }

    static class Session implements IDirectorySession {

        public IDirectoryUser authenticateUser(String name, String password) throws DirectoryException {
            try (Connection c = MWSLibrary.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "SELECT PRINCIPAL_ID, NAME, DN, EMAIL, PASSWORD FROM DIR_PRINCIPALS WHERE NAME = ? AND PRINCIPAL_TYPE = ?")) {
                ps.setString(1, name);
                ps.setInt(2, IDirectoryPrincipal.TYPE_USER);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || !passwordMatches(rs.getString(5), password))
                        return null;
                    return new Principal(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                }
            } catch (SQLException e) {
                throw new DirectoryException("Authentication against the central user database failed: " + e, e);
            }
        }

        public IDirectoryPrincipal lookupPrincipalByName(String name, int type) {
            List<Principal> l = query(SELECT + " WHERE NAME = ? AND PRINCIPAL_TYPE = ?", ps -> {
                ps.setString(1, name);
                ps.setInt(2, type);
            }, 1);
            return l.isEmpty() ? null : l.get(0);
        }

        public IDirectoryPrincipal lookupPrincipalByDN(String dn, int type) {
            List<Principal> l = query(SELECT + " WHERE DN = ? AND PRINCIPAL_TYPE = ?", ps -> {
                ps.setString(1, dn);
                ps.setInt(2, type);
            }, 1);
            return l.isEmpty() ? null : l.get(0);
        }

        public List<IDirectoryRole> getRoleMembership(String userId) {
            return new ArrayList<IDirectoryRole>(query(SELECT + " WHERE PRINCIPAL_TYPE = ? AND (PRINCIPAL_ID IN "
                    + "(SELECT CONTAINER_ID FROM DIR_MEMBERSHIP WHERE MEMBER_ID = ?) OR PRINCIPAL_ID IN "
                    + "(SELECT M2.CONTAINER_ID FROM DIR_MEMBERSHIP M1, DIR_MEMBERSHIP M2 "
                    + "WHERE M1.MEMBER_ID = ? AND M2.MEMBER_ID = M1.CONTAINER_ID))", ps -> {
                        ps.setInt(1, IDirectoryPrincipal.TYPE_ROLE);
                        ps.setString(2, userId);
                        ps.setString(3, userId);
                    }, -1));
        }

        public List<IDirectoryGroup> getGroupMembership(String userId) {
            return new ArrayList<IDirectoryGroup>(query(SELECT + " WHERE PRINCIPAL_TYPE = ? AND PRINCIPAL_ID IN "
                    + "(SELECT CONTAINER_ID FROM DIR_MEMBERSHIP WHERE MEMBER_ID = ?)", ps -> {
                        ps.setInt(1, IDirectoryPrincipal.TYPE_GROUP);
                        ps.setString(2, userId);
                    }, -1));
        }

        public List<IDirectoryService> listDirectoryServices() {
            return new ArrayList<IDirectoryService>(Arrays.asList(SYSTEM_DIRECTORY));
        }

        public List<IDirectoryRole> listRoles() {
            return new ArrayList<IDirectoryRole>(query(SELECT + " WHERE PRINCIPAL_TYPE = ? ORDER BY NAME",
                    ps -> ps.setInt(1, IDirectoryPrincipal.TYPE_ROLE), -1));
        }

        public List<IDirectoryPrincipal> searchDirectory(String directoryId, int type, DirectorySearchQuery query,
                IDirectoryPagingCookie cookie) {
            if (!SYSTEM_DIRECTORY.getID().equals(directoryId))
                return new ArrayList<IDirectoryPrincipal>();
            int max = query == null ? -1 : query.getMaxResults();
            if (cookie != null && cookie.getPageSize() > 0)
                max = max > 0 ? Math.min(max, cookie.getPageSize()) : cookie.getPageSize();
            List<IDirectoryPrincipal> out = new ArrayList<IDirectoryPrincipal>();
            for (Principal p : query(SELECT + " WHERE PRINCIPAL_TYPE = ? ORDER BY NAME", ps -> ps.setInt(1, type), -1)) {
                if (query == null || query.matches(p.getName()))
                    out.add(p);
                if (max > 0 && out.size() >= max)
                    break;
            }
            return out;
        }

        public IDirectoryPagingCookie createPagingCookie(String directoryId) {
            return new PagingCookie();
        }

        public void destroyPagingCookie(IDirectoryPagingCookie cookie) {
            // a cookie holds no resources
        }

        private static List<Principal> query(String sql, Params params, int max) {
            List<Principal> out = new ArrayList<Principal>();
            try (Connection c = MWSLibrary.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                params.set(ps);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next() && (max < 0 || out.size() < max))
                        out.add(new Principal(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Query of the central user database failed: " + e, e);
            }
            return out;
        }

        private static boolean passwordMatches(String stored, String password) {
            if (stored == null || password == null || !stored.startsWith(PASSWORD_PREFIX))
                return false;
            try {
                byte[] all = Base64.getDecoder().decode(stored.substring(PASSWORD_PREFIX.length()));
                if (all.length <= 32)
                    return false;
                byte[] hash = Arrays.copyOfRange(all, 0, 32);
                byte[] salt = Arrays.copyOfRange(all, 32, all.length);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(salt);
                md.update(password.getBytes(StandardCharsets.UTF_8));
                return MessageDigest.isEqual(hash, md.digest());
            } catch (Exception e) {
                return false;
            }
        }
    }
}
