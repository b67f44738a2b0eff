/*
 * Holds the gateway's request-screening rules in one process-wide instance: three ordered rule
 * lists (DoS, deny, alert), the allowed mobile device types and applications, and the default
 * alert options. initialize loads them from enterpriseGatewayRules.cnf under the gateway directory
 * or builds defaults, and process then runs each incoming request through the enabled DoS, deny
 * and alert rules in that order. The admin-facing methods add, update, move, toggle, delete and
 * reconfigure rules under a write lock and then rewrite the whole file from getIData, while
 * lookups and request processing share a read lock. setIData and getIData use the same keys, so a
 * saved file reloads into the same state.
 */
package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppProperties;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Resources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

public class EnterpriseGatewayRuleSet {

    /**
     * Set only at the end of initialize, so it stays false if loading the file throws; being
     * static, it is shared by every caller of isInitialized.
     */
    private static boolean isInitialized = false;

    /**
     * Lazy holder: the JVM creates the single instance the first time getInstance touches this
     * class, and class initialization runs once even under concurrent first calls, so no extra
     * locking is needed.
     */
    private static class EnterpriseGatewayRuleSetHolder {

        private static final EnterpriseGatewayRuleSet instance
                = new EnterpriseGatewayRuleSet();
    }

    /**
     * Deny and alert rules are kept in evaluation order; process runs them front to back, and
     * moveUp, moveDown and getRulePriority work on these positions.
     */
    private List<EnterpriseGatewayRule> denyRules;
    private List<EnterpriseGatewayRule> alertRules;
    /**
     * Expected to hold two entries: the global limit at index 0 and the per-IP limit at index 1,
     * which initializeDoS adds when the list is empty. setDOS replaces these slots by index and
     * isGlobalDosEnabled and isDosByIPEnabled read them by index, so a shorter list makes those
     * calls throw IndexOutOfBoundsException.
     */
    private List<EnterpriseGatewayRule> dosRules;
    /**
     * Names that mobile-app filters in rules may refer to; updateMobileDeviceTypes and
     * updateMobileApplications refuse to drop a name still used by a deny or alert rule.
     */
    private List<String> deviceTypes;
    private List<String> mobileApplications;

    /**
     * Readers (process, getters, lookups) may run together while mutators take the exclusive write
     * lock. The lock is reentrant and a write-lock holder may also take the read lock, which is
     * what lets mutators call getRuleByName and, through saveSettings, getIData while still
     * holding the write lock.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Alert options used by rules whose own alert option is null; stays null until setIData or
     * makeDefaultAlertoptionIfNotAvailableInPipeLine fills it.
     */
    private List<EnterpriseGatewayAlertOption> defaultAlertOptions;
    /**
     * Full path of the rules file, built by initialize; isConfigFileAvailable and saveSettings
     * need initialize to have run first, since new File with a null path throws
     * NullPointerException.
     */
    private String ruleConfigFile;

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * All lists start empty and dosRules starts with room for its two fixed slots;
     * defaultAlertOptions stays null until initialize runs.
     */
    private EnterpriseGatewayRuleSet() {
        denyRules = new LinkedList<>();
        alertRules = new LinkedList<>();
        dosRules = new ArrayList<>(2);
        deviceTypes = new ArrayList<>();
        mobileApplications = new ArrayList<>();

        defaultAlertOptions = null;
    }

    public synchronized void initialize(File rootDir) throws IOException, ValidationException {

        // Assigning configFile path
        Resources resources = new Resources(rootDir, true);
        File enterpriseGatewayConfigDir = resources.getEnterpriseGatewayDir();
        StringBuilder enterpriseGatewayDirBasePath = new StringBuilder();
        // The path is the gateway directory, the platform file separator and the fixed file name,
        // e.g. directory "cfg" on a system using "/" gives "cfg/enterpriseGatewayRules.cnf".
        ruleConfigFile = enterpriseGatewayDirBasePath.append(enterpriseGatewayConfigDir).append(FILE_SEPARATOR).append("enterpriseGatewayRules.cnf").toString();

        File configFile = new File(ruleConfigFile);
        IDataXMLCoder coder = new IDataXMLCoder();
        IData oIData = null;

        // Reading the config file only if it exists
        if (EnterpriseGatewayUtil.checkFileExistence(configFile)) {
            // setIData replaces all state and also writes it back through saveSettings, so loading
            // rewrites the file with defaults such as the two DoS rules added if they were
            // missing.
            oIData = coder.readFromFile(configFile);
            setIData(oIData);
        } else {
            // Making sure that the alert options are set in pipeline
            makeDefaultAlertoptionIfNotAvailableInPipeLine();
            // Without a file nothing is saved here; the defaults live only in memory until a later
            // change calls saveSettings.
            initializeDoS();
        }

        // Reached only when loading did not throw.
        isInitialized = true;
    }

    public static EnterpriseGatewayRuleSet getInstance() {
        return EnterpriseGatewayRuleSetHolder.instance;
    }

    /**
     * Checks the file at the path initialize computed; a rule set built purely from defaults
     * reports false until some change writes the file.
     */
    public boolean isConfigFileAvailable() {
        File configFile = new File(ruleConfigFile);
        return EnterpriseGatewayUtil.checkFileExistence(configFile);

    }

    /**
     * Runs a request through the rules while holding the read lock, so rule changes wait until it
     * returns. DoS rules run first, then deny rules, then alert rules, each list in stored order;
     * one alert object is shared and its rule name, action and request type are overwritten before
     * each rule runs. An exception from any processRule stops the remaining rules and propagates,
     * and the finally still releases the lock.
     */
    public void process(HTTPState httpState, HttpHeader internalRequestHeader) throws EnterpriseGatewayException {

        try {
            readLock.lock();
            // When both DoS limits are off and both rule lists are empty, the request passes with
            // no alert object built. isGlobalDosEnabled and isDosByIPEnabled take the read lock
            // again, which the reentrant lock permits.
            if (isGlobalDosEnabled() || isDosByIPEnabled() || !denyRules.isEmpty() || !alertRules.isEmpty()) {
                EnterpriseGatewayAlert alertConfig = new EnterpriseGatewayAlert(httpState);

                // The request time is stamped once, so every rule sees the same time for this
                // request.
                alertConfig.setReqTime(EnterpriseGatewayUtil.formatDate(new Date()));
                // The level check keeps the argument array from being built when this debug entry
                // is off.
                if (JournalLogger.isLogEnabled(149, 5)) {
                    JournalLogger.logDebugPlus(2, 149,
                            new Object[]{httpState.getHttpRequestUrl(), httpState.getRemoteAddr(), alertConfig.getReqTime()});
                }
                // A DoS rule runs only when it carries an enabled DoSFilter; the rule's own
                // enabled flag is not consulted here, unlike for deny and alert rules.
                for (EnterpriseGatewayRule rule : dosRules) {
                    DenialOfServiceFilter dos = (DenialOfServiceFilter) rule.getFilter("DoSFilter");
                    if (dos != null && dos.isEnabled()) {
                        populateAlertObject(alertConfig, rule);
                        rule.processRule(httpState, alertConfig, internalRequestHeader);
                    }
                }
                for (EnterpriseGatewayRule rule : denyRules) {
                    if (rule != null && rule.isEnabled()) {
                        populateAlertObject(alertConfig, rule);
                        rule.processRule(httpState, alertConfig, internalRequestHeader);
                    }
                }
                for (EnterpriseGatewayRule rule : alertRules) {
                    if (rule != null && rule.isEnabled()) {
                        populateAlertObject(alertConfig, rule);
                        rule.processRule(httpState, alertConfig, internalRequestHeader);
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Every caller holds the write lock. The file is created if absent and then overwritten with
     * the complete getIData snapshot, so each save writes all rules, options, device types and
     * applications, not just the change.
     */
    private void saveSettings() throws IOException {
        IDataXMLCoder coder = new IDataXMLCoder();
        File configFile = new File(ruleConfigFile);
        if (false == EnterpriseGatewayUtil.checkFileExistence(configFile)) {
            configFile.createNewFile();
        }
        coder.writeToFile(configFile, this.getIData());
    }

    /**
     * The list is a fresh copy, so callers can't reorder the stored list, but the rule objects in
     * it are the live ones.
     */
    public List<EnterpriseGatewayRule> getDosRules() {
        try {
            readLock.lock();

            return new ArrayList<EnterpriseGatewayRule>(dosRules);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a fresh DoS rule from the pipeline and swaps it into its fixed slot: limitBy
     * "GLOBALIP" replaces index 0 and "IP" replaces index 1. The custom error message and the
     * DoSFilter settings come from the same pipeline, and only these two names lead to a
     * replacement and a save.
     */
    public void setDOS(IData pipeline) throws IOException, ValidationException {
        EnterpriseGatewayRule rule;
        try {
            writeLock.lock();

            String limitBy = IDataUtil.getString(pipeline.getCursor(), "limitBy");
            IDataMap DOSMap = new IDataMap(pipeline);

            rule = createDoSRule(limitBy);

            rule.setErrorMessage(DOSMap.getAsString("customErrorMessage"));

            EnterpriseGatewayFilter oDenialOfServiceFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "DoSFilter", rule);
            oDenialOfServiceFilter.setIData(pipeline);
            rule.addFilter(oDenialOfServiceFilter);

            // Removing and then adding at the same index keeps the other slot in place; replacing
            // slot 0 leaves the per-IP rule at index 1.
            if (rule.getName().equals("GlobalDoSRule")) {
                dosRules.remove(0);
                dosRules.add(0, rule);
                saveSettings();
            } else if (rule.getName().equals("DoSRuleByIP")) {
                dosRules.remove(1);
                dosRules.add(1, rule);
                saveSettings();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Rewrites the shared alert object so its rule name, action and request type describe the rule
     * about to run, not the one before it.
     */
    private void populateAlertObject(EnterpriseGatewayAlert alertConfig, EnterpriseGatewayRule rule) {
        alertConfig.setRuleName(rule.getName());
        alertConfig.setAlertAction(rule.getAction());
        alertConfig.setRequestType(rule.getRequestType());
    }

    /**
     * Replaces the whole state from a config IData: device types, applications, the deny, alert
     * and DoS rule lists and the default alert options are each read from their key, and a missing
     * key leaves that part empty. Defaults are then filled in (a "None" alert option, the two DoS
     * rules) and the result is written to the file. The write lock is held throughout, so no
     * request sees a half-loaded set.
     */
    public void setIData(IData idata) throws ValidationException, IOException {
        IDataMap map = new IDataMap(idata);
        EnterpriseGatewayRule newRule;

        try {
            writeLock.lock();
            // Clearing first means that keys absent from the new data do not keep old values.
            clearRuleSet();
            // deviceTypes
            String[] mDeviceTypes = map.getAsStringArray("mobileAppDeviceTypes");
            if (mDeviceTypes != null) {
                for (String type : mDeviceTypes) {
                    deviceTypes.add(type);
                }

            }

            String[] mApplications = map.getAsStringArray("mobileApplications");
            if (mApplications != null) {
                for (String app : mApplications) {
                    mobileApplications.add(app);
                }
            }

            // The order of each array becomes evaluation order.
            IData[] tempIDataArr = (IData[]) map.get("denyRuleList");

            if (tempIDataArr != null) {
                for (int i = 0; i < tempIDataArr.length; i++) {
                    newRule = new EnterpriseGatewayRule();
                    newRule.setIData(tempIDataArr[i]);
                    denyRules.add(newRule);
                }
            }

            tempIDataArr = (IData[]) map.get("alertRuleList");

            if (tempIDataArr != null) {
                for (int i = 0; i < tempIDataArr.length; i++) {
                    newRule = new EnterpriseGatewayRule();
                    newRule.setIData(tempIDataArr[i]);
                    alertRules.add(newRule);
                }
            }

            // A loaded dosRuleList is taken as stored; the fixed slot positions rely on the saved
            // order, global first and per-IP second, as getRulesList writes them.
            tempIDataArr = (IData[]) map.get("dosRuleList");
            if (tempIDataArr != null) {
                for (int i = 0; i < tempIDataArr.length; i++) {
                    newRule = new EnterpriseGatewayRule();
                    newRule.setIData(tempIDataArr[i]);
                    dosRules.add(newRule);
                }
            }

            // If this leaves the options null or empty, the next call replaces them with the
            // "None" default.
            defaultAlertOptions = EnterpriseGatewayAlertOptionFactory.createAlertOption(map.getAsIData("alertOption"));

            // Making sure that the alert options are set in pipeline
            this.makeDefaultAlertoptionIfNotAvailableInPipeLine();
            // Adds the two DoS rules only when no dosRuleList was loaded.
            this.initializeDoS();
            saveSettings();
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Runs only when dosRules is empty, adding the global rule at 0 and the per-IP rule at 1.
     * Rules made here carry no DoSFilter, so both limits read as disabled until setDOS installs
     * one. Taking the write lock again while setIData holds it works because the lock is
     * reentrant.
     */
    private void initializeDoS() {
        if (dosRules.isEmpty()) {
            try {
                writeLock.lock();
                // Adding global limit by default:
                EnterpriseGatewayRule rule = createDoSRule("GLOBALIP");
                dosRules.add(0, rule);
                // Adding limit by IP by default:
                rule = createDoSRule("IP");
                dosRules.add(1, rule);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Every DoS rule is a DENY rule for all request types and starts enabled; "GLOBALIP" names it
     * GlobalDoSRule, "IP" names it DoSRuleByIP, and any other type leaves the name unset.
     */
    private EnterpriseGatewayRule createDoSRule(String type) {
        EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
        if ("GLOBALIP".equals(type)) {
            rule.setName("GlobalDoSRule");
        } else if ("IP".equals(type)) {
            rule.setName("DoSRuleByIP");
        }

        rule.setAction("DENY");
        rule.setRequestType("ALL");
        rule.setEnabled(true);
        return rule;
    }

    /**
     * Only when there are no defaults yet, fills defaultAlertOptions with options built from a
     * pipeline whose single entry is alertType "None"; existing options are left unchanged.
     */
    private void makeDefaultAlertoptionIfNotAvailableInPipeLine() throws ValidationException {

        if (null == this.defaultAlertOptions || this.defaultAlertOptions.isEmpty()) {
            try {
                writeLock.lock();
                IData pipeline = IDataFactory.create();
                IDataCursor cursor = pipeline.getCursor();
                IDataUtil.put(cursor, "alertType", "None");
                this.defaultAlertOptions = EnterpriseGatewayAlertOptionFactory.createAlertOption(pipeline);
                cursor.destroy();
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Called only by addAlertOption, which already holds the write lock.
     */
    private void setDefaultAlertOption(List<EnterpriseGatewayAlertOption> alertOptions) {
        this.defaultAlertOptions = alertOptions;
    }

    /**
     * Returns clones of each default option so callers can change them without touching the stored
     * defaults; cloning under the read lock keeps the list from changing mid-copy.
     */
    public List<EnterpriseGatewayAlertOption> getDefaultAlertOption() throws CloneNotSupportedException {

        try {
            readLock.lock();
            List<EnterpriseGatewayAlertOption> clones = new ArrayList<EnterpriseGatewayAlertOption>();
            for (EnterpriseGatewayAlertOption alert : defaultAlertOptions) {
                clones.add(alert.clone());
            }
            return clones;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Used only by setIData under the write lock; the lists are cleared in place, so the list
     * objects themselves are kept.
     */
    private void clearRuleSet() {
        denyRules.clear();
        alertRules.clear();
        dosRules.clear();
        deviceTypes.clear();
        mobileApplications.clear();
        defaultAlertOptions = null;
    }

    /**
     * Serialises the full state under the keys setIData reads: the rule lists from getRulesList,
     * alertOption only when defaults exist, and the device type and application arrays, written
     * even when empty. saveSettings calls this under the write lock, and the read lock here is
     * then granted to the same thread.
     */
    public IData getIData() {

        try {
            readLock.lock();
            IDataMap map = getRulesList();

            if (null != this.defaultAlertOptions && !this.defaultAlertOptions.isEmpty()) {
                // The option list is merged into one IData by the rule manager before it is stored
                // under alertOption.
                IData iData = EnterpriseGatewayRuleManager.getInstance().getMergedIData(this.defaultAlertOptions);
                map.put("alertOption", iData);
            }
            // device types
            String[] deviceTypesData = deviceTypes.toArray(new String[deviceTypes.size()]);
            map.put("mobileAppDeviceTypes", deviceTypesData);

            // mobile applications
            String[] mobileAppData = mobileApplications.toArray(new String[mobileApplications.size()]);
            map.put("mobileApplications", mobileAppData);

            return map.getIData();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Like getIData but only the three rule lists, without options, device types or applications.
     */
    public IData getRules() {
        try {
            readLock.lock();
            return getRulesList().getIData();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Called with a lock held by the caller. Each rule contributes its own getIData in list order;
     * denyRuleList and alertRuleList are always present, possibly as empty arrays, while
     * dosRuleList is left out when there are no DoS rules.
     */
    private IDataMap getRulesList() {
        IDataMap map = new IDataMap();
        IData iData;

        int denyRuleListSize = denyRules.size();
        IData[] denyRulesData = new IData[denyRuleListSize];
        for (int i = 0; i < denyRuleListSize; i++) {
            iData = denyRules.get(i).getIData();
            denyRulesData[i] = iData;
        }

        map.put("denyRuleList", denyRulesData);

        int alertRuleListSize = alertRules.size();
        IData[] alertRulesData = new IData[alertRuleListSize];
        for (int i = 0; i < alertRuleListSize; i++) {
            alertRulesData[i] = alertRules.get(i).getIData();
        }

        map.put("alertRuleList", alertRulesData);

        if (!dosRules.isEmpty()) {
            IData[] dosRulesData = new IData[dosRules.size()];
            for (int i = 0; i < dosRules.size(); i++) {
                dosRulesData[i] = dosRules.get(i).getIData();
            }

            map.put("dosRuleList", dosRulesData);
        }
        return map;
    }

    /**
     * Adds one deny or alert rule built from the pipeline: rule.setIData reads its settings, the
     * UI filters are attached, and the rule is appended to the list for its action, so it runs
     * after the existing rules of that kind. An action other than DENY or ALERT stores nothing and
     * saves nothing.
     */
    public void addRule(IData pipeline) throws IOException, ValidationException, CloneNotSupportedException {

        try {
            writeLock.lock();
            IDataMap ruleMap = new IDataMap(pipeline);
            EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
            rule.setIData(pipeline);
            String operation = ruleMap.getAsString("operation");

            // A copy with no alert option of its own takes the options of the source named by rule
            // and ruleType; getRuleByName throws ValidationException if that source does not
            // exist, so the copy is not added.
            if ("copyRule".equalsIgnoreCase(operation) && null == rule.getAlertOption()) {
                EnterpriseGatewayRule tempRule = this.getRuleByName(ruleMap.getAsString("rule"), ruleMap.getAsString("ruleType"),
                        false);
                rule.setAlertOption(tempRule.getAlertOption());
            }

            prepareAndAddfilters(rule, pipeline);

            String ruleType = rule.getAction();

            if ("DENY".equals(ruleType)) {
                denyRules.add(rule);
                saveSettings();
            } else if ("ALERT".equals(ruleType)) {
                alertRules.add(rule);
                saveSettings();
            }

        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Swaps the named rule with the one before it in its list, and the first rule stays put. An
     * unknown name or type makes getRuleByName throw ValidationException before anything moves.
     */
    public void moveUp(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
        try {
            writeLock.lock();
            EnterpriseGatewayRule rule = getRuleByName(ruleName, ruleType, false);
            if (null == rule) {
                return;
            }
            if ("DENY".equals(ruleType)) {
                int index = denyRules.indexOf(rule);
                if (index > 0) {
                    // index-- passes the old position and then decrements, so the second argument
                    // is the position before it: for index 3 this swaps 3 and 2.
                    Collections.swap(denyRules, index--, index);
                }
            } else if ("ALERT".equals(ruleType)) {

                int index = alertRules.indexOf(rule);
                if (index > 0) {
                    Collections.swap(alertRules, index--, index);
                }
            }
            saveSettings();
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Swaps the named rule with the one after it in its list, and the last rule stays put.
     */
    public void moveDown(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
        try {
            writeLock.lock();
            EnterpriseGatewayRule rule = getRuleByName(ruleName, ruleType, false);
            if (null == rule) {
                return;
            }
            if ("DENY".equals(ruleType)) {

                int index = denyRules.indexOf(rule);
                if (index < denyRules.size() - 1) {
                    // index++ passes the old position and then increments: for index 1 this swaps
                    // 1 and 2.
                    Collections.swap(denyRules, index++, index);
                }
            } else if ("ALERT".equals(ruleType)) {
                int index = alertRules.indexOf(rule);
                if (index < alertRules.size() - 1) {
                    Collections.swap(alertRules, index++, index);
                }
            }
            saveSettings();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Edits a rule in place: ruleName and ruleType pick the existing rule, a scratch rule is built
     * from the pipeline with fresh UI filters, and its IData is loaded back into the existing
     * object, so references to it and its list position stay. If the new action differs from
     * ruleType, the rule moves to the end of the other list.
     */
    public void updateRule(IData pipeline) throws IOException, ValidationException, CloneNotSupportedException {
        try {
            writeLock.lock();

            IDataMap ruleMap = new IDataMap(pipeline);

            String ruleName = ruleMap.getAsString("ruleName");
            String oldAction = ruleMap.getAsString("ruleType");

            EnterpriseGatewayRule rule = getRuleByName(ruleName, oldAction, false);

            if (rule != null) {

                EnterpriseGatewayRule tempRule = new EnterpriseGatewayRule();
                tempRule.setIData(pipeline);

                prepareAndAddfilters(tempRule, pipeline);

                // The existing rule's own alert options win over any in the pipeline when its list
                // is non-empty; otherwise the scratch rule's options are kept.
                List<EnterpriseGatewayAlertOption> alertOptions = rule.getAlertOption();
                if (null != alertOptions && !alertOptions.isEmpty()) {
                    tempRule.setAlertOption(alertOptions);
                }

                // Filters are emptied before the reload, so the rule ends with the filters carried
                // in the scratch rule's IData rather than a mix of old and new.
                rule.getFilters().clear();
                rule.setIData(tempRule.getIData());

                String newAction = rule.getAction();

                if ("DENY".equals(oldAction)) {
                    if (newAction.equals(oldAction)) {
                        update0(denyRules, rule);
                    } else {
                        // A rule leaving the deny list has any DoSFilter turned off first, so it
                        // no longer enforces a limit as an alert rule.
                        EnterpriseGatewayFilter dosFilter = rule.getFilter("DoSFilter");
                        if (null != dosFilter) {
                            dosFilter.setEnabled(false);
                        }
                        update1(denyRules, alertRules, rule);
                    }
                } else if ("ALERT".equals(oldAction)) {
                    if (newAction.equals(oldAction)) {
                        update0(alertRules, rule);
                    } else {
                        update1(alertRules, denyRules, rule);
                    }
                }
                saveSettings();

            }
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Moves a rule between lists by equality; it lands at the end of the destination, so it runs
     * last among those rules.
     */
    private void update1(List<EnterpriseGatewayRule> source, List<EnterpriseGatewayRule> destination, EnterpriseGatewayRule rule) {
        source.remove(rule);
        destination.add(rule);
    }

    /**
     * The same object is written back at its own index, so the list is unchanged; the update has
     * already happened on the object itself.
     */
    private void update0(List<EnterpriseGatewayRule> rules, EnterpriseGatewayRule rule) {
        int index = rules.indexOf(rule);
        if (index != -1) {
            rules.set(index, rule);
        }
    }

    /**
     * Relies on EnterpriseGatewayRule's equals; DoS rules are not checked.
     */
    public boolean isDuplicateRule(EnterpriseGatewayRule rule) {
        try {
            readLock.lock();
            return (denyRules.contains(rule) || alertRules.contains(rule));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The public lookup returns a clone, so callers can't change stored rules without going
     * through the mutators.
     */
    public EnterpriseGatewayRule
            getRuleByName(String ruleName, String ruleType) throws ValidationException, CloneNotSupportedException {
        return getRuleByName(ruleName, ruleType, true);
    }

    /**
     * Name matching ignores case, while ruleType must be exactly DENY or ALERT. DENY searches the
     * deny list and then the DoS list, and a DoS match replaces any deny match of the same name;
     * ALERT searches only alert rules. No match, including for an unknown type, throws
     * ValidationException naming the rule, so this never returns null. requiredClone false hands
     * back the live object to the mutators.
     */
    private EnterpriseGatewayRule
            getRuleByName(String ruleName, String ruleType, boolean requiredClone) throws ValidationException, CloneNotSupportedException {
        try {
            readLock.lock();
            EnterpriseGatewayRule mgRule = null;
            boolean ruleFound = false;
            if ("DENY".equals(ruleType)) {
                for (EnterpriseGatewayRule rule : denyRules) {
                    if (rule.getName().equalsIgnoreCase(ruleName)) {
                        mgRule = rule;
                        ruleFound = true;
                        break;
                    }
                }
                for (EnterpriseGatewayRule rule : dosRules) {
                    if (rule.getName().equalsIgnoreCase(ruleName)) {
                        mgRule = rule;
                        ruleFound = true;
                        break;
                    }
                }
            }

            if (!ruleFound && "ALERT".equals(ruleType)) {
                for (EnterpriseGatewayRule rule : alertRules) {
                    if (rule.getName().equalsIgnoreCase(ruleName)) {
                        mgRule = rule;
                        break;
                    }
                }
            }
            if (mgRule == null) {
                throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                        EnterpriseGatewayExceptionBundle.RULE_NOT_FOUND,
                        "",
                        new Object[]{ruleName});
            }
            if (!requiredClone) {
                return mgRule;
            }
            return mgRule.clone();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Add/update the alert options of the default rule or for any specific rule.
     */
    public String addAlertOption(IData iData) throws ValidationException, IOException, CloneNotSupportedException {
        try {
            writeLock.lock();

            List<EnterpriseGatewayAlertOption> alertOptions = null;
            IDataMap iDataMap = new IDataMap(iData);
            String ruleName = iDataMap.getAsString("rule");
            String ruleType = iDataMap.getAsString("ruleType");

            Set<EnterpriseGatewayRule> affectedRulesSet = new HashSet<EnterpriseGatewayRule>();

            // With a rule name, an alertSettings of "true" in any case clears the rule's own
            // options so it falls back to the defaults, and any other value sets new options built
            // from iData; that one rule is then reported. Without a name the defaults are
            // replaced, and every rule with no options of its own is reported.
            if (StringUtils.isNotBlank(ruleName)) {
                // If rule name is provided return the rule for updating it
                EnterpriseGatewayRule rule = getRuleByName(ruleName, ruleType, false);
                String alertSettings = iDataMap.getAsString("alertSettings");
                if (Boolean.valueOf(alertSettings)) {
                    rule.setAlertOption(null);
                } else {
                    alertOptions = EnterpriseGatewayAlertOptionFactory.createAlertOption(iData);
                    rule.setAlertOption(alertOptions);
                }
                affectedRulesSet.add(rule);
                iDataMap.remove("rule");
                iDataMap.remove("ruleType");
            } else {
                // update the default rule...
                alertOptions = EnterpriseGatewayAlertOptionFactory.createAlertOption(iData);
                setDefaultAlertOption(alertOptions);
                affectedRulesSet = getAllRulesWithDefaultAlertOptions();
            }

            // The alert processor learns which rules' effective options changed before the file is
            // saved; the returned rule name is null or blank when the defaults were changed.
            EnterpriseGatewayAlertProcessor.getInstance().updateRulesAlertProcessor(affectedRulesSet);
            saveSettings();
            return ruleName;
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Flips the named rule's enabled flag, saves, and returns the new value.
     */
    public Boolean enableDisableRule(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {
        Boolean ruleStatus = null;

        try {
            writeLock.lock();
            EnterpriseGatewayRule targetrule = getRuleByName(ruleName, ruleType, false);
            if (null != targetrule) {

                targetrule.setEnabled(!targetrule.isEnabled());
                ruleStatus = targetrule.isEnabled();
                saveSettings();
            }
            return ruleStatus;
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Removes the rule from the alert or deny list that ruleType names and saves; an unknown rule
     * makes getRuleByName throw first.
     */
    public void deleteRule(String ruleType, String ruleName) throws ValidationException, IOException, CloneNotSupportedException {

        try {
            writeLock.lock();
            EnterpriseGatewayRule rule = getRuleByName(ruleName, ruleType, false);
            if (null != rule) {
                if ("ALERT".equals(ruleType)) {
                    alertRules.remove(rule);
                } else if ("DENY".equals(ruleType)) {
                    denyRules.remove(rule);
                }
                saveSettings();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Collects, from all three lists, the rules whose own alert option is null, meaning they use
     * the defaults. Each list is copied before it is scanned.
     */
    public Set<EnterpriseGatewayRule> getAllRulesWithDefaultAlertOptions() {
        try {
            readLock.lock();

            Set<EnterpriseGatewayRule> defaultAlertOptionRules = new HashSet<EnterpriseGatewayRule>(
                    denyRules.size() + alertRules.size() + dosRules.size());
            scanCollectionForDefaultAlertOption(new ArrayList<EnterpriseGatewayRule>(denyRules), defaultAlertOptionRules);
            scanCollectionForDefaultAlertOption(new ArrayList<EnterpriseGatewayRule>(alertRules), defaultAlertOptionRules);
            scanCollectionForDefaultAlertOption(new ArrayList<EnterpriseGatewayRule>(dosRules), defaultAlertOptionRules);

            return defaultAlertOptionRules;
        } finally {
            readLock.unlock();
        }
    }

    private void scanCollectionForDefaultAlertOption(List<EnterpriseGatewayRule> ruleCollection, Set<EnterpriseGatewayRule> defaultAlertOptionRules) {
        for (int i = 0; i < ruleCollection.size(); i++) {
            EnterpriseGatewayRule rule = ruleCollection.get(i);
            if (null == rule.getAlertOption()) {
                defaultAlertOptionRules.add(rule);
            }
        }
    }

    /**
     * Replaces the allowed device types only if no deny or alert rule's mobile-app filter uses a
     * type missing from the new list; otherwise ValidationException lists those types and nothing
     * changes. Example: new list ["ios"] while rules use "android" and "windows" builds "android,
     * windows, " and reports "android, windows".
     */
    public void updateMobileDeviceTypes(List<String> deviceTypeList) throws ValidationException, IOException {
        try {
            writeLock.lock();

            StringBuilder inUseDeviceTypes = new StringBuilder();

            //iterate through all the filters using any one of the device types.
            isDeviceTypeInUse(deviceTypeList, denyRules, inUseDeviceTypes);
            isDeviceTypeInUse(deviceTypeList, alertRules, inUseDeviceTypes);

            if (inUseDeviceTypes.length() != 0) {
                String inUseDeviceTypesStr = inUseDeviceTypes.toString();
                // Cutting at the last comma drops the trailing ", " left by the final append.
                inUseDeviceTypesStr = inUseDeviceTypesStr.substring(0, inUseDeviceTypesStr.lastIndexOf(","));
                throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                        EnterpriseGatewayExceptionBundle.MOBILE_DEVICE_UPDATE_FAILED,
                        "",
                        new Object[]{inUseDeviceTypesStr});
            }
            // Cleared and refilled in place, so the stored list object is kept and later changes
            // to the caller's list do not reach it.
            deviceTypes.clear();
            deviceTypes.addAll(deviceTypeList);
            saveSettings();
        } finally {
            writeLock.unlock();
        }
    }

    public List<String> getMobileDeviceTypes() {
        try {
            readLock.lock();
            return new ArrayList<String>(deviceTypes);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Same check as updateMobileDeviceTypes, for application names: a removed application still
     * used by a rule's mobile-app filter stops the update, and the error lists those names. The
     * parameter shadows the field, so the field is reached through this.
     */
    public void updateMobileApplications(List<String> mobileApplications) throws ValidationException, IOException {
        try {
            writeLock.lock();

            StringBuilder inUseApps = new StringBuilder();

            //iterate through all the filters using any one of the applications.
            isMobileAppInUse(mobileApplications, denyRules, inUseApps);
            isMobileAppInUse(mobileApplications, alertRules, inUseApps);

            if (inUseApps.length() != 0) {
                String inUseAppsStr = inUseApps.toString();
                inUseAppsStr = inUseAppsStr.substring(0, inUseAppsStr.lastIndexOf(","));
                throw new ValidationException(EnterpriseGatewayExceptionBundle.class,
                        EnterpriseGatewayExceptionBundle.MOBILE_APP_UPDATE_FAILED,
                        "",
                        new Object[]{inUseAppsStr});
            }
            this.mobileApplications.clear();
            this.mobileApplications.addAll(mobileApplications);
            saveSettings();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Appends each application name used by a rule's mobile-app filter that is absent from the new
     * list. A name is skipped when it already appears anywhere in the text built so far, since
     * indexOf searches the builder as a substring. The cast expects the filter stored under
     * mobileAppProtectionFilter to be a MobileAppFilter.
     */
    private void isMobileAppInUse(List<String> mobileApplications, List<EnterpriseGatewayRule> rules,
            StringBuilder inUseApps) {

        for (EnterpriseGatewayRule rule : rules) {
            MobileAppFilter filter = (MobileAppFilter) rule.getFilter("mobileAppProtectionFilter");
            if (filter != null) {
                List<MobileAppProperties> properties = filter.getProperties();
                for (MobileAppProperties prop : properties) {
                    String appName = prop.getAppName();
                    //Append application name which are used in other filters but removed while updating.
                    if (mobileApplications.indexOf(appName) == -1 && inUseApps.indexOf(appName) == -1) {
                        inUseApps.append(appName + ", ");
                    }
                }
            }
        }
    }

    /**
     * Device-type counterpart of isMobileAppInUse, with the same substring test against the text
     * built so far and the same cast.
     */
    private void isDeviceTypeInUse(List<String> deviceTypes, List<EnterpriseGatewayRule> rules, StringBuilder inUseDeviceTypes) {
        for (EnterpriseGatewayRule rule : rules) {
            MobileAppFilter filter = (MobileAppFilter) rule.getFilter("mobileAppProtectionFilter");
            if (filter != null) {
                List<MobileAppProperties> properties = filter.getProperties();
                for (MobileAppProperties prop : properties) {
                    String deviceType = prop.getDeviceType();
                    //Append device types which are used in other filters but removed while updating.
                    if (deviceTypes.indexOf(deviceType) == -1 && inUseDeviceTypes.indexOf(deviceType) == -1) {
                        inUseDeviceTypes.append(deviceType + ", ");
                    }
                }
            }
        }
    }

    /**
     * Returns a copy, so callers can't alter the stored applications.
     */
    public List<String> getMobileAppications() {
        try {
            readLock.lock();
            return new ArrayList<String>(mobileApplications);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Exact, case-sensitive match; returning inside the try still releases the read lock through
     * finally.
     */
    public boolean isDeviceTypeExist(String devType) {
        try {
            readLock.lock();
            for (String d : deviceTypes) {
                if (d.equals(devType)) {
                    return true;
                }
            }
        } finally {
            readLock.unlock();
        }
        return false;
    }

    /**
     * Same exact, case-sensitive scan over the applications.
     */
    public boolean isMobileAppExists(String appName) {
        try {
            readLock.lock();
            for (String m : mobileApplications) {
                if (m.equals(appName)) {
                    return true;
                }
            }
        } finally {
            readLock.unlock();
        }
        return false;

    }

    /**
     * Also false when the global rule has no DoSFilter, as with the rule createDoSRule makes,
     * until setDOS adds one.
     */
    public boolean isGlobalDosEnabled() {
        try {
            readLock.lock();
            // First element in dosRules always holds the global limit policy
            EnterpriseGatewayRule dosGlobal = dosRules.get(0);
            DenialOfServiceFilter dos = (DenialOfServiceFilter) dosGlobal.getFilter("DoSFilter");
            if (dos == null) {
                return false;
            }
            return dos.isEnabled();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * As with the global check, a per-IP rule without a DoSFilter counts as disabled.
     */
    public boolean isDosByIPEnabled() {
        try {
            readLock.lock();
            // Second element in dosRules always holds the limit by IP policy
            EnterpriseGatewayRule dosIP = dosRules.get(1);
            DenialOfServiceFilter dos = (DenialOfServiceFilter) dosIP.getFilter("DoSFilter");
            if (dos == null) {
                return false;
            }
            return dos.isEnabled();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Attaches filters only for requests marked fromUI; otherwise the rule is left as it is. Each
     * filter is created by the factory for this rule, configured from the same pipeline and added
     * in a fixed order: OAuth, message size, SQL injection, antivirus, JSON threat, XML threat,
     * custom, and last the mobile-app filter.
     */
    private void prepareAndAddfilters(EnterpriseGatewayRule oEnterpriseGatewayRule, IData pipeline) throws ValidationException {
        boolean isFromUI;
        IDataMap map = new IDataMap(pipeline);

        isFromUI = map.getAsBoolean("fromUI");

        if (isFromUI) {

            EnterpriseGatewayFilter enterpriseGatewayOAuthFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "OAuthFilter", oEnterpriseGatewayRule);
            enterpriseGatewayOAuthFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(enterpriseGatewayOAuthFilter);

            EnterpriseGatewayFilter enterpriseGatewayMessageSizeFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "MsgSizeLimitFilter", oEnterpriseGatewayRule);
            enterpriseGatewayMessageSizeFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(enterpriseGatewayMessageSizeFilter);

            EnterpriseGatewayFilter enterpriseGatewaySqlInjectionFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "sqlInjectionFilter", oEnterpriseGatewayRule);
            enterpriseGatewaySqlInjectionFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(enterpriseGatewaySqlInjectionFilter);

            EnterpriseGatewayFilter enterpriseGatewayAntiVirusFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "antiVirusFilter", oEnterpriseGatewayRule);
            enterpriseGatewayAntiVirusFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(enterpriseGatewayAntiVirusFilter);

            EnterpriseGatewayFilter jsonThreatProtectionFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "jsonThreatProtectionFilter", oEnterpriseGatewayRule);
            jsonThreatProtectionFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(jsonThreatProtectionFilter);

            EnterpriseGatewayFilter xmlThreatProtectionFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "xmlThreatProtectionFilter", oEnterpriseGatewayRule);
            xmlThreatProtectionFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(xmlThreatProtectionFilter);

            EnterpriseGatewayFilter enterpriseGatewayCustomFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "customFilter", oEnterpriseGatewayRule);
            enterpriseGatewayCustomFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(enterpriseGatewayCustomFilter);

            // The value read here is replaced below by the count of applicationName keys found.
            int noOfProperties = map.getAsInteger("noOfProperties", Integer.valueOf(0));
            IData[] propertiesData = new IData[0];
            IDataMap iDataMap = null;
            IDataCursor cursor = pipeline.getCursor();
            List<String> indexes = new ArrayList<String>();
            // Keys named applicationName plus a suffix each mark one mobile-app entry, and that
            // suffix then selects the matching deviceType, condition and applicationVersion keys.
            // Example: keys applicationName1 and applicationName3 give suffixes "1" and "3", so
            // entry 0 reads applicationName1, deviceType1, condition1 and applicationVersion1, and
            // entry 1 reads the keys ending in 3. Suffixes keep pipeline order, not numeric order.
            cursor.first();
            do {
                String key = cursor.getKey();
                if (key.startsWith("applicationName")) {
                    String indexStr = key.substring("applicationName".length());
                    indexes.add(indexStr);
                }
            } while (cursor.next());

            noOfProperties = indexes.size();
            if (noOfProperties > 0) {
                propertiesData = new IData[noOfProperties];
            }
            // The loop starts at 1, so i-1 indexes both arrays; with no suffixes it is skipped and
            // an empty array is stored.
            for (int i = 1; i <= noOfProperties; i++) {
                propertiesData[i - 1] = IDataFactory.create();
                iDataMap = new IDataMap(propertiesData[i - 1]);
                iDataMap.put("applicationName", map.get("applicationName" + indexes.get(i - 1)));
                iDataMap.put("deviceType", map.get("deviceType" + indexes.get(i - 1)));
                iDataMap.put("condition", map.get("condition" + indexes.get(i - 1)));
                iDataMap.put("applicationVersion", map.get("applicationVersion" + indexes.get(i - 1)));
            }

            // The entries are stored under mobileApplications before the mobile-app filter is
            // configured from the pipeline.
            map.put("mobileApplications", propertiesData);

            EnterpriseGatewayFilter mobileAppProtectionFilter = EnterpriseGatewayFilterFactory.createFilterObject(
                    "mobileAppProtectionFilter", oEnterpriseGatewayRule);
            mobileAppProtectionFilter.setIData(pipeline);
            oEnterpriseGatewayRule.addFilter(mobileAppProtectionFilter);

        }
    }

    /**
     * Static flag, true after the first initialize that finished without throwing.
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * True only when there are no deny or alert rules, no device types or applications, default
     * alert options that all report isDefault, and DoS rules that are absent or have only default
     * filters. The option loop stops at the first non-default option, and an empty option list
     * counts as default.
     */
    public boolean isDefault() {
        readLock.lock();
        try {
            boolean defaultAlertOptionsConfig = true;
            // if all the defaultAlertOptions are with default values true
            // otherwise false
            for (EnterpriseGatewayAlertOption alert : this.defaultAlertOptions) {
                defaultAlertOptionsConfig = (defaultAlertOptionsConfig && alert.isDefault());
                if (!defaultAlertOptionsConfig) {
                    break;
                }
            }
            // for default all the rule list should be empty
            // default deviceType and mobileApplication
            // default alert option
            boolean defaultConfig = this.alertRules.isEmpty() && this.denyRules.isEmpty() && defaultAlertOptionsConfig
                    && this.deviceTypes.isEmpty() && this.mobileApplications.isEmpty();

            // either dosRules is empty or all the filters must be default
            boolean defaultDos = this.dosRules.isEmpty() || isDefaultDos();

            return defaultConfig && defaultDos;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Called with the read lock held by isDefault; any non-default filter on any DoS rule makes
     * the whole check false. A DoS rule with no filters, as made by createDoSRule, passes.
     */
    private boolean isDefaultDos() {
        // all the dosRules must be default i.e. the filters must be default
        for (EnterpriseGatewayRule dosRule : dosRules) {
            List<EnterpriseGatewayFilter> filters = dosRule.getFilters();
            for (EnterpriseGatewayFilter enterpriseGatewayFilter : filters) {
                if (false == enterpriseGatewayFilter.isDefault()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the rule's 1-based position in its list, e.g. 1 for the first deny rule, which is
     * its place in evaluation order. It takes the write lock, so it waits for and blocks request
     * processing.
     */
    public int getRulePriority(String ruleType, String ruleName) throws ValidationException, CloneNotSupportedException {
        try {
            writeLock.lock();
            EnterpriseGatewayRule rule = getRuleByName(ruleName, ruleType, false);
            if (null == rule) {
                return -1;
            }
            if ("DENY".equals(ruleType)) {
                int index = denyRules.indexOf(rule);
                return (index + 1);
            } else if ("ALERT".equals(ruleType)) {
                int index = alertRules.indexOf(rule);
                return (index + 1);
            }
            return -1;
        } finally {
            writeLock.unlock();
        }
    }
}
