/*
 * Applies grouped properties to jms.cnf in the conf directory, treating its JMSConfiguration array
 * as records identified by aliasName. Each alias becomes one record in a config that names
 * JMS_Template.xml as its template and handle as the password handle key. The inherited
 * processIDataXML(config) then does the reading, merging and saving. The password property maps to
 * the same handle key, and handles use the .jmsConnectionAlias. infix.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JMSDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String JMS_CONFIGURATION = "JMSConfiguration";

    private static final String JMS_ALIAS_KEY_NAME = "aliasName";

    private static final String JMS_PSW_HANDLE_KEY = "handle";

    private static final String JMS_CONFIG_FILE = "jms.cnf";

    private static final String LOCAL_HANDLE_INFIX = ".jmsConnectionAlias.";

    public String getType() {

        return "jms";
    }

    /**
     * Public here, whereas the other processors declare this method protected.
     */
    public String getPasswordHandleInfix() {

        return LOCAL_HANDLE_INFIX;
    }

    public void process(Properties p) throws DynamicVariablesException {

        File root = new File(Server.getConfDir(), JMS_CONFIG_FILE);
        // The file is checked before the config is bound to it, so processIDataXML always gets a
        // path that checkAndRecreateFile has already handled.
        checkAndRecreateFile(root);
        DynamicVariablesConfig config = new DynamicVariablesConfig(root);
        config.setArray(true);
        config.setArrayKey(JMS_CONFIGURATION);
        config.setRecordKey(JMS_ALIAS_KEY_NAME);
        config.setTemplateFileName("JMS_Template.xml");
        // Must match the field named in getPasswordFields so the password and its handle refer to
        // the same key.
        config.setPasswordHandleKey(JMS_PSW_HANDLE_KEY);
        Map<String, Properties> jmsProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> jmsKeys = jmsProperties.keySet();
        for (String jmsKey : jmsKeys) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(jmsKey, jmsProperties.get(jmsKey));
            config.addDynamicVariablesRecord(record);
        }
        processIDataXML(config);
    }

    protected Properties getPasswordFields() {

        Properties passwordProps = new Properties();
        passwordProps.put("password", JMS_PSW_HANDLE_KEY);
        return passwordProps;
    }

}
