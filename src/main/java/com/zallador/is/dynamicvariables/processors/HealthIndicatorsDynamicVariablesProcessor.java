/*
 * Updates the health indicator configuration file under the server config directory from grouped
 * dynamic-variable properties, and exports that file's current values as template properties.
 * process groups the incoming properties per indicator, loads the XML-coded IData of
 * healthindicators.cnf and walks each named indicator. Each indicator's "enabled" flag and nested
 * property fields are overwritten in place, and the whole tree is then saved back. Indicators,
 * properties or fields missing from the file are logged and skipped rather than added.
 * getTemplateProperties reads the same file and flattens it into keys of the form the processing
 * side accepts.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class HealthIndicatorsDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String HEALTHINDICATOR_FOLDER = "healthindicators";

    private static final String HEALTHINDICATOR_TYPE = "healthindicators";

    private static final String HEALTHINDICATOR_CONFIG_FILE = "healthindicators.cnf";

    private static final String PROPERTIES_KEY = "properties";

    private static final String ENABLED = "enabled";

    private static final int PROPERTY_INDEX = 1;

    private static final int VALUE_INDEX = 2;

    private static final int MINIMUM_TOKENS = 3;

    public String getType() {

        return HEALTHINDICATOR_TYPE;
    }

    /**
     * Does nothing when healthindicators.cnf is absent, since only entries already in the file can
     * be updated. The root cursor is destroyed before save so the tree is written only after all
     * edits are done.
     */
    public void process(Properties p) throws DynamicVariablesException {

        Map<String, Properties> healthindicatorProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> healthindicators = healthindicatorProperties.keySet();
        checkAndCreateFolder(Server.getConfDir(), HEALTHINDICATOR_FOLDER);
        File healthFolder = new File(Server.getConfDir(), HEALTHINDICATOR_FOLDER);
        File config = new File(healthFolder, HEALTHINDICATOR_CONFIG_FILE);
        if (config.exists()) {
            IData root = loadIndicators(config);
            IDataCursor cursor = root.getCursor();
            processHealthIndicators(healthindicatorProperties, healthindicators, cursor);
            cursor.destroy();
            save(root, config);
        }
    }

    /**
     * Each indicator name is looked up from the start of the root cursor. The nested "properties"
     * IData is passed on only when the indicator has one, and processIndicator then ignores
     * property keys.
     */
    private void processHealthIndicators(Map<String, Properties> healthindicatorProperties, Set<String> healthindicators, IDataCursor cursor) {

        for (String indicator : healthindicators) {
            if (cursor.first(indicator)) {
                IData ind = (IData) cursor.getValue();

                IDataCursor csr = ind.getCursor();

                IData indProperties = null;
                IDataCursor indPropCursor = null;

                if (csr.first(PROPERTIES_KEY)) {
                    indProperties = (IData) csr.getValue();
                    indPropCursor = indProperties.getCursor();
                }
                Properties indicatorProp = healthindicatorProperties.get(indicator);
                processIndicator(indicator, indPropCursor, indicatorProp, csr, indProperties);
                if (indPropCursor != null) {
                    indPropCursor.destroy();
                }
            } else {
                DynamicVariablesLogger.logError(21, new Object[] { indicator });
            }
        }
    }

    /**
     * Walks the indicator's keys once, handling "enabled" directly on the indicator cursor and
     * "properties.*" keys against the nested property records.
     */
    private void processIndicator(String indicator, IDataCursor indPropCursor, Properties indicatorProp, IDataCursor csr, IData indProperties) {

        Set<Object> keys = indicatorProp.keySet();
        for (Object k : keys) {
            String key = (String) k;
            if (ENABLED.equals(key)) {
                String enabled = indicatorProp.getProperty(ENABLED);
                if (csr.first(ENABLED)) {
                    csr.setValue(enabled);
                } else {
                    DynamicVariablesLogger.logError(18, new Object[] { indicator });
                }
            }
            // keys look like properties.<property>.<field>
            if (key.startsWith(PROPERTIES_KEY) && (indProperties != null)) {
                String value = indicatorProp.getProperty(key);
                // For "properties.timeout.value" this gives ["properties", "timeout", "value"]:
                // the record "timeout" has its field "value" set. Tokens after the third are not
                // used.
                String[] tokens = key.split("\\.");
                // A key such as "properties.timeout" has only two tokens and names no field, so it
                // is logged and skipped.
                if (tokens.length < MINIMUM_TOKENS) {
                    DynamicVariablesLogger.logError(19, new Object[] { key, indicator });
                    continue;
                }
                // The field is updated only if both the property record and the field already
                // exist; otherwise the same error is logged for either miss.
                if (indPropCursor.first(tokens[PROPERTY_INDEX])) {
                    IData prop = (IData) indPropCursor.getValue();
                    IDataCursor pc = prop.getCursor();
                    if (pc.first(tokens[VALUE_INDEX])) {
                        pc.setValue(value);
                    } else {
                        DynamicVariablesLogger.logError(20, new Object[] { key, indicator });
                    }
                    pc.destroy();
                } else {
                    DynamicVariablesLogger.logError(20, new Object[] { key, indicator });
                }
            }

        }

    }

    /**
     * Health indicators declare no password fields, so the returned mapping is empty.
     */
    protected Properties getPasswordFields() {

        return new Properties();
    }

    /**
     * Builds keys like "healthindicators.<name>.enabled" and
     * "healthindicators.<name>.properties.<prop>.value", matching what process parses after
     * grouping.
     */
    public Properties getTemplateProperties() {

        Properties prop = new Properties();
        try {
            // This reads from the same healthindicators folder used by process, and any read
            // error just gives an empty or partial result.
            File config = new File(new File(Server.getConfDir(), HEALTHINDICATOR_FOLDER), HEALTHINDICATOR_CONFIG_FILE);
            IData data = loadIndicators(config);
            IDataCursor cursor = data.getCursor();
            while (cursor.next()) {
                String name = cursor.getKey();
                IData ind = (IData) cursor.getValue();
                IDataCursor csr = ind.getCursor();
                // Indicators without an "enabled" entry are left out entirely, including their
                // properties.
                if (csr.first(ENABLED)) {
                    String enabled = (String) csr.getValue();
                    prop.put(getType() + "." + name + "." + ENABLED, enabled);
                    if (csr.first(PROPERTIES_KEY)) {
                        IData p = (IData) csr.getValue();
                        IDataCursor c = p.getCursor();
                        while (c.next()) {
                            String k = c.getKey();
                            IData pd = (IData) c.getValue();
                            IDataCursor pc = pd.getCursor();
                            // Only the "value" field of each property is exported. Other fields in
                            // the record are not.
                            if (pc.first("value")) {
                                String v = (String) pc.getValue();
                                prop.put(getType() + "." + name + "." + PROPERTIES_KEY + "." + k + ".value", v);
                            }
                            pc.destroy();
                        }
                        c.destroy();
                    }
                    csr.destroy();
                }
            }
            cursor.destroy();
        } catch (Exception e) {
            // Ignore exception
        }

        return prop;
    }

    /**
     * Any read or decode failure is wrapped in DynamicVariablesException, so process fails rather
     * than saving a partial tree.
     */
    private IData loadIndicators(File root) throws DynamicVariablesException {

        IDataXMLCoder coder = new IDataXMLCoder();
        IData data;
        try {
            data = coder.readFromFile(root);
        } catch (Exception ex) {
            throw new DynamicVariablesException(ex);
        }
        return data;
    }
}
