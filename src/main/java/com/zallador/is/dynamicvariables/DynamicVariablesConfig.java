package com.zallador.is.dynamicvariables;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the records of one configuration file are found and what to apply to them.
 * <ul>
 * <li>array: the records are an IData[] under arrayKey, each one named by its recordKey field;</li>
 * <li>IData: the records are the entries of the IData under recordKey, named by their keys, or,
 * with searchIData, by their searchKey field;</li>
 * <li>otherwise, with a recordKey, the records are the entries of the file itself, named by their
 * keys, each holding its name in its recordKey field (remote.cnf, proxy.cnf);</li>
 * <li>otherwise the whole file is one record.</li>
 * </ul>
 * A record that the file lacks is made from the template file; passwordHandleKey names the field
 * that holds a record's password handle.
 */
public class DynamicVariablesConfig {

    private final File configFile;
    private boolean array;
    private String arrayKey;
    private String recordKey;
    private boolean iData;
    private boolean searchIData;
    private String searchKey;
    private String templateFileName;
    private String passwordHandleKey;
    private final Map<String, DynamicVariablesRecord> records = new LinkedHashMap<>();

    public DynamicVariablesConfig(File configFile) {
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public String getArrayKey() {
        return arrayKey;
    }

    public void setArrayKey(String arrayKey) {
        this.arrayKey = arrayKey;
    }

    public String getRecordKey() {
        return recordKey;
    }

    public void setRecordKey(String recordKey) {
        this.recordKey = recordKey;
    }

    public boolean isIData() {
        return iData;
    }

    public void setIData(boolean iData) {
        this.iData = iData;
    }

    public boolean isSearchIData() {
        return searchIData;
    }

    public void setSearchIData(boolean searchIData) {
        this.searchIData = searchIData;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getPasswordHandleKey() {
        return passwordHandleKey;
    }

    public void setPasswordHandleKey(String passwordHandleKey) {
        this.passwordHandleKey = passwordHandleKey;
    }

    public void addDynamicVariablesRecord(DynamicVariablesRecord record) {
        records.put(record.getKey(), record);
    }

    public DynamicVariablesRecord getDynamicVariablesRecord(String key) {
        return records.get(key);
    }

    public Map<String, DynamicVariablesRecord> getDynamicVariablesRecords() {
        return records;
    }
}
