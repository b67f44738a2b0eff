/*
 * Updates global variables in globalVariables.cnf from grouped dynamic properties, one record per
 * alias keyed by key. For each record processVariables first converts the entry to a secure handle
 * when asked to. A secure entry's value then goes to the password manager under that handle. A
 * plain entry has its value replaced in the file, converted to the type of the existing value.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GlobalVariablesDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
    private static final String ARRAY_KEY = "globalVariables";
    private static final String KEY_NAME = "key";
    private static final String CONFIG_FILE = "globalVariables.cnf";
    private static final String VALUE_NAME = "value";
    private static final String SECURE_KEY_NAME = "isSecure";
    
    public String getType() {
        return "globalVariable";
    }
    
    /**
     * Returns true when the entry was converted to a secure handle or its plain value changed. A
     * missing value property is treated as an empty string.
     */
    @Override
    protected boolean processVariables(IData data, Properties dynamicProperties, String fileName) throws DynamicVariablesException {
        IDataCursor cursor = data.getCursor();
        // This runs first so that a variable switched to secure in this pass is already marked
        // isSecure when the flag is read below.
        boolean modified = checkSecureVariable(data, dynamicProperties);
        String value = dynamicProperties.getProperty(VALUE_NAME, "");
        boolean isSecured = IDataUtil.getBoolean(cursor, SECURE_KEY_NAME, false);
        if (isSecured) {
            // For a secure entry the stored value is the handle, and the new value is sent to the
            // password manager under it rather than written to the file.
            String handle = IDataUtil.getString(cursor, VALUE_NAME);
            try {
                dynamicVariablesEncryptor.updatePasswordInPassMan(handle, value);
            } catch (Exception e) {
                throw new DynamicVariablesException(e);
            }
        } else {
            // A plain entry must already have a value field; without one an error naming the field
            // is thrown.
            if (!cursor.first(VALUE_NAME)) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(1, new Object[] { VALUE_NAME }));
            }
            
            Object orgValue = cursor.getValue();
            DynamicVariable variable = processVariable(value);
            // The resolved value is converted to match the type of the existing value; a null
            // result or an equal value leaves the entry unchanged.
            Object newValue = DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), orgValue);
            if (newValue == null || newValue.equals(orgValue)) {
                // don't need to change anything
            } else {
                cursor.setValue(newValue);
                modified = true;
            }
        }
        cursor.destroy();
        return modified;
    }
    
    /**
     * Each alias from the grouped properties becomes one record, matched against the key field of
     * the entries in the globalVariables array.
     */
    public void process(Properties p) throws DynamicVariablesException {
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        checkAndRecreateFile(configFile);
        
        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(KEY_NAME);
        config.setTemplateFileName("GlobalVariables_Template.xml");
        Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> aliases = groupProperties.keySet();
        DynamicVariablesRecord record;
        for (String alias : aliases) {
            record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(record);
        }
        
        processIDataXML(config);
    }
    
    /**
     * Converts the entry only when the isSecure property is true and the stored value is not
     * already a handle. For example key dbPass with value secret becomes value gvhandle.dbPass
     * with isSecure set to true. An entry that already holds a handle is left as it is, so running
     * it again has no further effect.
     */
    private boolean checkSecureVariable(IData data, Properties dynamicProperties) {
        boolean modified = false;
        IDataCursor cursor = data.getCursor();
        String valueStr = IDataUtil.getString(cursor, VALUE_NAME);
        if (Boolean.valueOf(dynamicProperties.getProperty(SECURE_KEY_NAME, "false")) && (valueStr == null || !valueStr.startsWith("gvhandle."))) {
            IDataUtil.put(cursor, VALUE_NAME, "gvhandle." + dynamicProperties.get(KEY_NAME));
            IDataUtil.put(cursor, SECURE_KEY_NAME, true);
            modified = true;
        }
        cursor.destroy();
        return modified;
    }
}
