package com.zallador.is.dynamicvariables.processors;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Processor of configuration files in IData XML form. Property names are field paths in a
 * record (a.b sets field b of the document a); the properties that getPasswordFields names are
 * not written to the file but stored in the password store under the handle field of the record.
 */
public abstract class IDataXMLCoderDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

    /** Password property name to the name of the record field that holds its handle. */
    protected Properties getPasswordFields() {
        return new Properties();
    }

    protected Values readConfigFile(File file) throws DynamicVariablesException {
        try {
            return Values.use(new IDataXMLCoder().readFromFile(file));
        } catch (IOException e) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(12, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }

    /** The template of the configuration files of this processor. */
    protected IData loadTemplate(String name) throws DynamicVariablesException {
        return getIDataTemplate(name);
    }

    /** Applies the properties to the whole file as one record; saves it when something changed. */
    protected void processIDataXML(File file, Properties properties) throws DynamicVariablesException {
        Values values = readConfigFile(file);
        if (processVariables(values, properties, file.getName())) {
            save(values, file);
        }
    }

    /** Applies the records of the configuration to its file; saves it when something changed. */
    protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {
        File file = config.getConfigFile();
        Values values = readConfigFile(file);
        if (processIDataXML(values.getIData(), config)) {
            save(values, file);
        }
    }

    /** Applies the records to the data (see DynamicVariablesConfig); true when it changed. */
    protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
        Map<String, DynamicVariablesRecord> records = config.getDynamicVariablesRecords();
        if (records == null || records.isEmpty()) {
            return false;
        }
        String fileName = config.getConfigFile() == null ? "" : config.getConfigFile().getName();
        boolean modified = false;
        IDataCursor cursor = data.getCursor();
        try {
            if (config.isArray()) {
                Object o = IDataUtil.get(cursor, config.getArrayKey());
                List<IData> list = new ArrayList<>();
                if (o instanceof IData[]) {
                    list.addAll(Arrays.asList((IData[]) o));
                }
                for (DynamicVariablesRecord record : records.values()) {
                    IData found = null;
                    for (IData element : list) {
                        if (element != null && record.getKey().equals(getField(element, config.getRecordKey()))) {
                            found = element;
                            break;
                        }
                    }
                    if (found != null) {
                        modified |= processVariables(found, record.getProperties(), fileName);
                    } else {
                        IData newRecord = newRecord(config, record);
                        setField(newRecord, config.getRecordKey(), record.getKey());
                        processVariables(newRecord, record.getProperties(), fileName);
                        list.add(newRecord);
                        modified = true;
                    }
                }
                if (modified) {
                    IDataUtil.put(cursor, config.getArrayKey(), list.toArray(new IData[0]));
                }
            } else if (config.isIData() || config.getRecordKey() != null) {
                IData container = config.isIData() ? IDataUtil.getIData(cursor, config.getRecordKey()) : data;
                if (container == null) {
                    container = IDataFactory.create();
                    IDataUtil.put(cursor, config.getRecordKey(), container);
                }
                for (DynamicVariablesRecord record : records.values()) {
                    IData found = null;
                    IDataCursor c = container.getCursor();
                    if (config.isSearchIData()) {
                        while (c.next()) {
                            Object v = c.getValue();
                            if (v instanceof IData && record.getKey().equals(getField((IData) v, config.getSearchKey()))) {
                                found = (IData) v;
                                break;
                            }
                        }
                    } else {
                        found = IDataUtil.getIData(c, record.getKey());
                    }
                    if (found != null) {
                        modified |= processVariables(found, record.getProperties(), fileName);
                    } else {
                        IData newRecord = newRecord(config, record);
                        if (config.isSearchIData()) {
                            setField(newRecord, config.getSearchKey(), record.getKey());
                        } else if (!config.isIData()) {
                            setField(newRecord, config.getRecordKey(), record.getKey());
                        }
                        processVariables(newRecord, record.getProperties(), fileName);
                        c.last();
                        c.insertAfter(record.getKey(), newRecord);
                        modified = true;
                    }
                    c.destroy();
                }
            } else {
                for (DynamicVariablesRecord record : records.values()) {
                    modified |= processVariables(data, record.getProperties(), fileName);
                }
            }
        } finally {
            cursor.destroy();
        }
        return modified;
    }

    private IData newRecord(DynamicVariablesConfig config, DynamicVariablesRecord record) throws DynamicVariablesException {
        IData template = config.getTemplateFileName() == null ? IDataFactory.create() : getTemplateRecordData(config);
        if (config.getPasswordHandleKey() != null) {
            setPasswordHandle(template, record.getKey(), config.getPasswordHandleKey(), record.getProperties());
        }
        DynamicVariablesLogger.logInfo(15, new Object[] { record.getKey(), config.getConfigFile() });
        return template;
    }

    /**
     * A fresh record from the configuration's template: the first element of the template's
     * array when the configuration has an array key, else the template itself.
     */
    protected IData getTemplateRecordData(DynamicVariablesConfig config) throws DynamicVariablesException {
        IData template = loadTemplate(config.getTemplateFileName());
        if (config.getArrayKey() != null) {
            IDataCursor c = template.getCursor();
            Object o = IDataUtil.get(c, config.getArrayKey());
            c.destroy();
            if (o instanceof IData[] && ((IData[]) o).length > 0) {
                template = ((IData[]) o)[0];
            }
        }
        try {
            return IDataUtil.deepClone(template);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
    }

    /** Gives a new record a new password handle in its handle field, when the template has one. */
    protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties)
            throws DynamicVariablesException {
        IDataCursor c = templateData.getCursor();
        if (c.first(passwordHandleKey)) {
            c.setValue(getNewPasswordHandle(new String[] { key }));
        }
        c.destroy();
    }

    /**
     * Sets the fields of the record from the properties (dynamic variables resolved, converted to
     * the type of the value they replace); passwords go to the password store. True when the
     * record changed.
     */
    protected boolean processVariables(IData data, Properties dynamicProperties, String fileName) throws DynamicVariablesException {
        boolean modified = false;
        Properties passwordFields = getPasswordFields();
        for (String name : dynamicProperties.stringPropertyNames()) {
            String value = dynamicProperties.getProperty(name);
            String handleField = passwordFields.getProperty(name);
            if (handleField != null) {
                Object handle = getField(data, handleField);
                if (handle == null || handle.toString().length() == 0) {
                    handle = getNewPasswordHandle(new String[] { fileName, name });
                    setField(data, handleField, handle);
                    modified = true;
                }
                try {
                    dynamicVariablesEncryptor.updatePasswordInPassMan(handle.toString(), value);
                } catch (Exception e) {
                    throw new DynamicVariablesException(e);
                }
                continue;
            }
            DynamicVariable variable = processVariable(value);
            Object orgValue = getField(data, name);
            Object newValue = orgValue == null ? variable.getValue()
                    : DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), orgValue);
            if (newValue != null && !newValue.equals(orgValue)) {
                setField(data, name, newValue);
                boolean masked = DynamicVariablesHelper.isKeyMasked(name);
                DynamicVariablesLogger.log(7, DynamicVariablesLogger.INFO, new Object[] { fileName, masked ? "******" : orgValue,
                        masked ? "******" : newValue, name });
                modified = true;
            }
        }
        return modified;
    }

    /** The value at a dotted field path, or null. */
    protected static Object getField(IData data, String path) {
        if (data == null || path == null) {
            return null;
        }
        String[] parts = path.split("\\.");
        IData current = data;
        for (int i = 0; i < parts.length; i++) {
            IDataCursor c = current.getCursor();
            Object v = IDataUtil.get(c, parts[i]);
            c.destroy();
            if (i == parts.length - 1) {
                return v;
            }
            if (!(v instanceof IData)) {
                return null;
            }
            current = (IData) v;
        }
        return null;
    }

    /** Sets the value at a dotted field path, making the documents on the way when missing. */
    protected static void setField(IData data, String path, Object value) {
        String[] parts = path.split("\\.");
        IData current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            IDataCursor c = current.getCursor();
            Object v = IDataUtil.get(c, parts[i]);
            if (!(v instanceof IData)) {
                v = IDataFactory.create();
                IDataUtil.put(c, parts[i], v);
            }
            c.destroy();
            current = (IData) v;
        }
        IDataCursor c = current.getCursor();
        IDataUtil.put(c, parts[parts.length - 1], value);
        c.destroy();
    }
}
