/*
 * Applies JDBC pool settings from grouped dynamic-variable properties to one XML file per alias
 * under the server's jdbc/pool config directory. process ensures both folders exist, then handles
 * each alias in turn. A missing pool file is first created from the JDBCPool_Template.xml
 * template, with the alias name and a new password handle filled in. After that, the inherited
 * processIDataXML applies the alias's properties to the file. getPasswordFields maps the
 * "password" property onto the file's "pswdHandle" field.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JDBCDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String ASSET_TYPE = "jdbc";

    private static final String JDBC_POOL_CONFIG_DIRECTORY = "pool";

    private static final String JDBC_CONFIG_DIRECTORY = "jdbc";

    private static final String LOCAL_HANDLE_INFIX = ".jdbc.";

    public String getType() {

        return ASSET_TYPE;
    }

    protected String getPasswordHandleInfix() {

        return LOCAL_HANDLE_INFIX;
    }

    /**
     * The jdbc folder must be created before the pool folder inside it, so the order of the two
     * checkAndCreateFolder calls matters. For alias "orders" the target is
     * conf/jdbc/pool/orders.xml.
     */
    public void process(Properties p) throws DynamicVariablesException {

        Map<String, Properties> jdbcProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> jdbcAliases = jdbcProperties.keySet();
        checkAndCreateFolder(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        File jdbcFolder = new File(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        checkAndCreateFolder(jdbcFolder, JDBC_POOL_CONFIG_DIRECTORY);
        File poolFolder = new File(jdbcFolder, JDBC_POOL_CONFIG_DIRECTORY);
        for (String alias : jdbcAliases) {
            File f = new File(poolFolder, alias + ".xml");
            Properties jdbcAliasProperties = jdbcProperties.get(alias);
            if (!f.exists()) {
                // create the pool file from the template before applying the variables
                try {
                    if (!f.createNewFile()) {
                        throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(31, new Object[] { f.getAbsolutePath(), alias }));
                    }
                    // The empty file created above is deleted if filling in or saving the template
                    // fails, so a broken file is not left behind for the next run.
                    boolean saved = false;
                    try {
                        // These entries are added to the alias's own properties, so the later
                        // processIDataXML call also receives them.
                        jdbcAliasProperties.put("aliasName", alias);
                        jdbcAliasProperties.put("pswdHandle", getNewPasswordHandle(new String[] { alias }));
                        IData resultData = DynamicVariablesHelper.substituteRequiredValues(getIDataTemplate("JDBCPool_Template.xml"), jdbcAliasProperties);
                        save(resultData, f);
                        saved = true;
                    } finally {
                        if (!saved) {
                            f.delete();
                        }
                    }
                } catch (IOException e) {
                    throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(32, new Object[] { alias, e.getMessage() }));
                }
            }
            super.processIDataXML(f, jdbcAliasProperties);
        }
    }

    /**
     * Maps the property name "password" to the XML field "pswdHandle", where the pool file keeps
     * its password handle.
     */
    protected Properties getPasswordFields() {

        Properties passwordProps = new Properties();
        passwordProps.put("password", "pswdHandle");
        return passwordProps;
    }

}
