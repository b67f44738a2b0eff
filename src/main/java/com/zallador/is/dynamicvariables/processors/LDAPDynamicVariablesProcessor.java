/*
 * Applies dynamic variables to the LDAP configuration file, an IData XML document whose
 * ConfiguredServers array holds one record per server with uuid as the record key. process groups
 * the incoming properties by alias into records and passes them, with the template and
 * password-handle key, to the shared IData XML processing. Servers lacking a uuid get a random one
 * before their variables are applied, and the password property maps to credhandle, which receives
 * a new handle built from the current time.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class LDAPDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String ARRAY_KEY = "ConfiguredServers";

    private static final String KEY_NAME = "uuid";

    private static final String CONFIG_FILE = "ldap.cnf";

    private static final String PSW_HANDLE = "credhandle";

    private static final String LOCAL_HANDLE_INFIX = ".ldap.ConfiguredServer.";

    @Override
    public String getType() {
        return "ldap";
    }

    @Override
    public String getPasswordHandleInfix() {
        return LOCAL_HANDLE_INFIX;
    }

    @Override
    public void process(Properties p) throws DynamicVariablesException {
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        checkAndRecreateFile(configFile);
        // Makes the LDAP user manager the server's provider before the file is processed.
        Config.setProperty("watt.server.jndi.provider",
                "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");
        // The config describes the file's layout: records sit in the ConfiguredServers array, are
        // keyed by uuid, are built from LDAP_Template.xml and keep their password handle in
        // credhandle.
        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(KEY_NAME);
        config.setTemplateFileName("LDAP_Template.xml");
        config.setPasswordHandleKey(PSW_HANDLE);
        Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> aliases = groupProperties.keySet();
        // Each alias from the grouped properties becomes one record carrying only that alias's
        // properties.
        for (String alias : aliases) {
            DynamicVariablesRecord dvRecord =
                    new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(dvRecord);
        }
        processIDataXML(config);
    }

    @Override
    protected Properties getPasswordFields() {
        Properties passwordProps = new Properties();
        // Maps the password property to the credhandle field that holds its password-store handle.
        passwordProps.put("password", PSW_HANDLE);
        return passwordProps;
    }

    @Override
    protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey,
            Properties properties) {
        // Only the template's credhandle field is touched, and only if present; the key and
        // properties arguments are not used.
        IDataCursor templateCursor = templateData.getCursor();
        if (templateCursor.first(passwordHandleKey)) {
            templateCursor
                    .setValue(getNewPasswordHandle(new String[] { Long.toString(System.currentTimeMillis()) }));
        }
        templateCursor.destroy();
    }

    @Override
    protected boolean processVariables(IData data, Properties dynamicProperties, String fileName)
            throws DynamicVariablesException {
        IDataCursor dc = data.getCursor();
        // A record without a uuid gets a random one so each server has a record key before the
        // shared processing runs.
        if (!dc.first(KEY_NAME)) {
            dc.insertAfter(KEY_NAME, UUID.randomUUID().toString());
        }
        dc.destroy();
        return super.processVariables(data, dynamicProperties, fileName);
    }

    @Override
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        // Saves the template with its ConfiguredServers array set to null, giving a config file
        // with no servers.
        IData templateData = getIDataTemplate("LDAP_Template.xml");
        IDataCursor arrayCursor = templateData.getCursor();
        if (arrayCursor.first(ARRAY_KEY)) {
            arrayCursor.setValue(null);
        }

        save(templateData, cfgFile);
    }
}
