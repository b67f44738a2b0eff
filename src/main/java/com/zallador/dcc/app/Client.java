package com.zallador.dcc.app;

import com.zallador.dcc.comp.ActionType;
import com.zallador.dcc.comp.InstalledComponent;
import com.zallador.dcc.db.DBMS;
import com.zallador.dcc.sql.ScriptSubstitutions;
import com.zallador.dcc.version.DCCVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * The database component configurator: it creates a component's schema in a database, or brings
 * it up to date, by running the component's scripts (see Environment). The table COMPONENT_EVENT
 * records the events of the components: each run script adds an INSTALL event whose level is the
 * script's name without ".sql" (for example v10.15); a component's level is that of its newest
 * INSTALL or UNINSTALL event, none after an UNINSTALL.
 */
public class Client {

    private static final String VERSION_TABLE = "COMPONENT_EVENT";

    /** @return the component as installed in the database, or null when it is not */
    public InstalledComponent getInstalledComponent(Environment env, DBMS db, String component) throws SQLException {
        try (Connection c = db.getConnection()) {
            if (!versionTableExists(c))
                return null;
            try (PreparedStatement ps = c.prepareStatement("SELECT COMPONENT_EVENT, COMPONENT_LEVEL FROM " + VERSION_TABLE
                    + " WHERE COMPONENT_DESC = ? AND COMPONENT_EVENT IN ('INSTALL', 'UNINSTALL') ORDER BY COMPONENT_EVENT_ID DESC")) {
                ps.setString(1, component);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && "INSTALL".equals(rs.getString(1)) ? new InstalledComponent(component, rs.getString(2)) : null;
                }
            }
        }
    }

    /** Whether there are migration scripts newer than the installed version. */
    public boolean canUpdate(Environment env, DBMS db, InstalledComponent ic) {
        for (File f : env.getScripts(db.getName(), ic.getName(), ActionType.MIGRATE)) {
            if (ic.getVersion() == null || compareLevels(level(f), ic.getVersion()) > 0)
                return true;
        }
        return false;
    }

    /**
     * Runs the component's scripts for the action: all create scripts for CREATE, the migration
     * scripts newer than the installed version for MIGRATE. Each script runs in one transaction.
     */
    public void process(Environment env, DBMS db, String component, DCCVersion version, ActionType action,
            ScriptSubstitutions substitutions) throws SQLException, IOException {
        File[] scripts = env.getScripts(db.getName(), component, action);
        if (scripts.length == 0)
            return;
        Arrays.sort(scripts, (x, y) -> compareLevels(level(x), level(y)));
        InstalledComponent ic = action == ActionType.MIGRATE ? getInstalledComponent(env, db, component) : null;
        try (Connection c = db.getConnection()) {
            ensureVersionTable(c);
            for (File f : scripts) {
                if (ic != null && ic.getVersion() != null && compareLevels(level(f), ic.getVersion()) <= 0)
                    continue;
                runScript(c, substitutions.apply(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                addInstallEvent(c, component, level(f));
            }
        }
    }

    private static void runScript(Connection c, String script) throws SQLException {
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try (Statement st = c.createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (sql.trim().length() > 0)
                    st.execute(sql.trim());
            }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    private static boolean versionTableExists(Connection c) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getTables(null, null, VERSION_TABLE, null)) {
            return rs.next();
        }
    }

    private static void ensureVersionTable(Connection c) throws SQLException {
        if (versionTableExists(c))
            return;
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + VERSION_TABLE + " (COMPONENT_EVENT_ID INTEGER NOT NULL PRIMARY KEY, "
                    + "COMPONENT_DESC VARCHAR(128) NOT NULL, COMPONENT_EVENT VARCHAR(16) NOT NULL, "
                    + "COMPONENT_LEVEL VARCHAR(64), EVENT_TIME TIMESTAMP)");
        }
    }

    /** The level of a script: its name without ".sql". */
    private static String level(File script) {
        String n = script.getName();
        return n.substring(0, n.length() - 4);
    }

    /** Compares two levels by the numeric value of their version parts. */
    private static int compareLevels(String a, String b) {
        String[] x = a.replaceFirst("^\\D+", "").split("\\D+");
        String[] y = b.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
            int d = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (d != 0)
                return d;
        }
        return a.compareTo(b);
    }

    private static void addInstallEvent(Connection c, String component, String level) throws SQLException {
        int id = 1;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(COMPONENT_EVENT_ID) FROM " + VERSION_TABLE)) {
            if (rs.next())
                id = rs.getInt(1) + 1;
        }
        try (PreparedStatement in = c.prepareStatement("INSERT INTO " + VERSION_TABLE
                + " (COMPONENT_EVENT_ID, COMPONENT_DESC, COMPONENT_EVENT, COMPONENT_LEVEL, EVENT_TIME) VALUES (?, ?, 'INSTALL', ?, ?)")) {
            in.setInt(1, id);
            in.setString(2, component);
            in.setString(3, level);
            in.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            in.executeUpdate();
        }
    }
}
