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

/**
 * The database component configurator: it creates a component's schema in a database, or brings
 * it up to date, by running the component's scripts (see Environment). The table DCC_VERSIONS
 * records for each installed component the last script that was run.
 */
public class Client {

    private static final String VERSION_TABLE = "DCC_VERSIONS";

    /** @return the component as installed in the database, or null when it is not */
    public InstalledComponent getInstalledComponent(Environment env, DBMS db, String component) throws SQLException {
        try (Connection c = db.getConnection()) {
            if (!versionTableExists(c))
                return null;
            try (PreparedStatement ps = c.prepareStatement("SELECT VERSION FROM " + VERSION_TABLE + " WHERE COMPONENT = ?")) {
                ps.setString(1, component);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new InstalledComponent(component, rs.getString(1)) : null;
                }
            }
        }
    }

    /** Whether there are migration scripts newer than the installed version. */
    public boolean canUpdate(Environment env, DBMS db, InstalledComponent ic) {
        for (File f : env.getScripts(db.getName(), ic.getName(), ActionType.MIGRATE)) {
            if (ic.getVersion() == null || f.getName().compareTo(ic.getVersion()) > 0)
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
        if (action == ActionType.CREATE && scripts.length == 0)
            throw new IOException("No " + db.getName() + " create scripts for component " + component);
        InstalledComponent ic = action == ActionType.MIGRATE ? getInstalledComponent(env, db, component) : null;
        try (Connection c = db.getConnection()) {
            ensureVersionTable(c);
            for (File f : scripts) {
                if (ic != null && ic.getVersion() != null && f.getName().compareTo(ic.getVersion()) <= 0)
                    continue;
                runScript(c, substitutions.apply(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                setVersion(c, component, f.getName());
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
            st.execute("CREATE TABLE " + VERSION_TABLE + " (COMPONENT VARCHAR(128) NOT NULL PRIMARY KEY, VERSION VARCHAR(255))");
        }
    }

    private static void setVersion(Connection c, String component, String version) throws SQLException {
        try (PreparedStatement up = c.prepareStatement("UPDATE " + VERSION_TABLE + " SET VERSION = ? WHERE COMPONENT = ?")) {
            up.setString(1, version);
            up.setString(2, component);
            if (up.executeUpdate() > 0)
                return;
        }
        try (PreparedStatement in = c.prepareStatement("INSERT INTO " + VERSION_TABLE + " (COMPONENT, VERSION) VALUES (?, ?)")) {
            in.setString(1, component);
            in.setString(2, version);
            in.executeUpdate();
        }
    }
}
