/*
 * Applies grouped properties to existing JDBC function files at conf/jdbc/function/<alias>.xml
 * through the inherited processIDataXML(File, Properties). Both folders are created if absent, but
 * a missing function file is never created: error 42 is logged and that alias is skipped. Handles
 * use the .jdbcfunc. infix, and no property is treated as a password.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JDBCFunctionDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String ASSET_TYPE = "jdbcfunc";

    private static final String JDBC_FUNCTION_CONFIG_DIRECTORY = "function";

    private static final String JDBC_CONFIG_DIRECTORY = "jdbc";

    private static final String LOCAL_HANDLE_INFIX = ".jdbcfunc.";

    public String getType() {

        return ASSET_TYPE;
    }

    protected String getPasswordHandleInfix() {

        return LOCAL_HANDLE_INFIX;
    }

    public void process(Properties p) throws DynamicVariablesException {

        Map<String, Properties> jdbcProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> jdbcAliases = jdbcProperties.keySet();
        // The jdbc folder is created first because the function folder lives inside it.
        checkAndCreateFolder(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        File jdbcFolder = new File(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        checkAndCreateFolder(jdbcFolder, JDBC_FUNCTION_CONFIG_DIRECTORY);
        File functionFolder = new File(jdbcFolder, JDBC_FUNCTION_CONFIG_DIRECTORY);
        for (String alias : jdbcAliases) {
            File f = new File(functionFolder, alias + ".xml");
            Properties jdbcAliasProperties = jdbcProperties.get(alias);
            if (!f.exists()) {
                DynamicVariablesLogger.logError(42, new Object[] { alias });
                continue;
            }
            super.processIDataXML(f, jdbcAliasProperties);
        }
    }

    /**
     * Returns an empty mapping, so no function property is stored as a password handle.
     */
    protected Properties getPasswordFields() {

        return new Properties();
    }

}
