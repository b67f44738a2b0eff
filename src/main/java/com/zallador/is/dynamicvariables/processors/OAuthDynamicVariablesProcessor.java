package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.resources.OAuthErrorBundle;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

public class OAuthDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor{

    private static final String JDBC_FN_NAME = "ISInternal";

    static Connection getConnection() throws SQLException {
        return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
    }

    static void releaseConnection(Connection conn) throws SQLException {
        JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
    }

    /**
     * Returns null as the oauth processor has no type.
     *
     * @return String representing the null type.
     */
    @Override
    public String getType() {
        return null;
    }

    /**
     * Processes the oauth client secrets.
     *
     * @param p Instance of {@link Properties} to process for oauth client secrets.
     * @throws DynamicVariablesException if any error occurs
     */
    @Override
    public void process(Properties p) throws DynamicVariablesException {

        try {
            Set<String> keys = p.stringPropertyNames();
            if(keys!=null) {
                for (String key : keys) {
                    // Every property, whatever its name, is stored under the handle "oauth."
                    // followed by the property key.
                    String handleKey = "oauth." + key;
                    String value = p.getProperty(key);
                    dynamicVariablesEncryptor.updatePasswordInPassMan(handleKey, value);
                }
            }
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    /**
     * Returns the stored oauth client secret handles, each with a masked value.
     *
     * @return Instance of {@link Properties} which contains oauth client secrets.
     */
    @Override
    public Properties getTemplateProperties() {
        Properties templateProperties = new Properties();
        try {
            getClientSecrets(templateProperties);
        } catch (Exception e) {
            DynamicVariablesLogger.logError(9999, e);
        }
        return templateProperties;
    }

    /**
     * Gets all client secrets and populates in the instance of Properties.
     *
     * @param templateProperties Instance of {@link Properties} for setting field with client secrets
     * @throws Exception if fails getting the the clients secrets
     */
    private static void getClientSecrets(Properties templateProperties) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            if (conn == null) {
                String msg = new OAuthErrorBundle().getString("ISS.0010.9014");
                throw new ServiceException(msg);
            } else {
                // Only secrets that are themselves handles starting with "oauth" are listed; each
                // is exported with a masked value, so a template never carries the real secret.
                String sql = "SELECT CLIENT_SECRET FROM IS_OAUTH_CLIENTS WHERE CLIENT_SECRET " +
                        "IS NOT NULL AND CLIENT_SECRET LIKE ?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, "oauth%");
                rs = stmt.executeQuery();

                while(rs.next()) {
                    templateProperties.put(rs.getString(1),"*****");
                }
            }
        } finally {
            closeStatement(stmt);
            // Runs even when the query fails, so the pooled connection is always returned; a null
            // connection is passed as it is.
            releaseConnection(conn);
        }
    }

    /**
     * Close errors are swallowed so that they cannot hide an earlier exception or stop the
     * connection from being released.
     */
    private static void closeStatement(Statement stmt){
        if (stmt == null) return;
        try {
            if (!stmt.isClosed()) stmt.close();
        } catch (SQLException ignored) {
        }
    }


}
