/*
 * Applies grouped dynamic-variable properties to the server's ACL configuration. Each alias
 * becomes an ACL group in acls.cnf whose allow and deny lists are created or replaced, and whose
 * execute, list, read and write entries map services to that ACL name. process loads users
 * offline, hands acls.cnf to checkAndRecreateFile, builds a config with one record per alias and
 * calls processIDataXML. That method rewrites acls.cnf only when a group changed, then merges the
 * collected service maps into their own permission files. The four maps are instance fields filled
 * while records are processed and never cleared, so they accumulate across calls on one instance.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ACLDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {
    private static final String TYPE = "acl";
    private static final String CONFIG_FILE = "acls.cnf";
    private static final String USERS_CONFIG_FILE = "users.cnf";
    private static final String ARRAY_KEY = "groups";
    private static final String RECORD_KEY = "name";
    private static final String ALLOW_KEY = "allow";
    private static final String DENY_KEY = "deny";
    private static final String EXECUTE_KEY = "execute";
    private static final String LIST_KEY = "list";
    private static final String READ_KEY = "read";
    private static final String WRITE_KEY = "write";
    /**
     * Maps each permission key to its config file name; static and filled once, shared by all
     * instances.
     */
    private static final Map<String, String> permissionFiles = new HashMap<>();
    /**
     * Service name to ACL name for execute permission; a service named by several records keeps
     * the ACL of the last one processed.
     */
    private final Map<String, String> executeACLs = new HashMap<>();
    private final Map<String, String> readACLs = new HashMap<>();
    private final Map<String, String> writeACLs = new HashMap<>();
    private final Map<String, String> listACLs = new HashMap<>();

    static {
        permissionFiles.put(EXECUTE_KEY, "aclmap_sm.cnf");
        permissionFiles.put(LIST_KEY, "acllist.cnf");
        permissionFiles.put(READ_KEY, "aclread.cnf");
        permissionFiles.put(WRITE_KEY, "aclwrite.cnf");
    }

    public String getType() {
        return TYPE;
    }

    public void process(Properties p) throws DynamicVariablesException {
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        try {
            // Any failure loading users is wrapped in DynamicVariablesException, so process stops
            // before acls.cnf is checked or changed.
            UserManager.initOffline(Server.getResources().getConfigFile(USERS_CONFIG_FILE));
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
        checkAndRecreateFile(configFile);

        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        config.setTemplateFileName("ACL_Template.xml");
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(RECORD_KEY);
        Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> aliases = groupProperties.keySet();
        DynamicVariablesRecord dvRecord;
        // One record per alias; the alias later becomes the ACL group name.
        for (String alias : aliases) {
            dvRecord = new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(dvRecord);
        }
        processIDataXML(config);
    }

    @Override
    protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {
        // Update ACL groups
        File file = config.getConfigFile();
        Values values = readConfigFile(file);
        // acls.cnf is saved only when processing reports a change, but permissions are persisted
        // whatever the result.
        if (processIDataXML(values.getIData(), config)) {
            save(values, config.getConfigFile());
        }
        
        // Persist permissions
        persistPermissions();
    }
    /**
     * A permission file is touched only when at least one record supplied that permission, so
     * unused files are neither created nor rewritten.
     */
    private void persistPermissions() throws DynamicVariablesException {
        if (!executeACLs.isEmpty()) {
            mergeAndSavePermissions(EXECUTE_KEY, executeACLs);
        }
        if (!listACLs.isEmpty()) {
            mergeAndSavePermissions(LIST_KEY, listACLs);
        }
        if (!readACLs.isEmpty()) {
            mergeAndSavePermissions(READ_KEY, readACLs);
        }
        if (!writeACLs.isEmpty()) {
            mergeAndSavePermissions(WRITE_KEY, writeACLs);
        }
    }
    
    /**
     * Merges into the existing file instead of replacing it. Example: file holds svcA to Old and
     * svcB to X, aclData holds svcA to New; after putAll the file holds svcA to New and svcB to X.
     */
    private void mergeAndSavePermissions(String permissionKey, Map<String, String> aclData) throws DynamicVariablesException {
        File aclFile = Server.getResources().getConfigFile(permissionFiles.get(permissionKey));
        // A missing or zero-length file is first saved as an empty IData document so the decode
        // below has content to read.
        if (!aclFile.exists() || aclFile.length() == 0) {
            createEmptyPermissionsFile(aclFile);
        }

        XMLCoder coder = new XMLCoder();
        IData permissionsData;
        try (FileInputStream fis = new FileInputStream(aclFile)) {
            permissionsData = coder.decode(fis);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
        
        IDataMap permissionsMap = new IDataMap(permissionsData);
        permissionsMap.putAll(aclData);

        save(permissionsData, aclFile);
    }
    
    private void createEmptyPermissionsFile(File cfgFile) throws DynamicVariablesException {
        IData data = IDataFactory.create();
        save(data, cfgFile);
    }

    /**
     * Returns whether acls.cnf needs saving; as a side effect it fills the permission maps for
     * every record it visits.
     */
    protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
        boolean modified = false;
        Values values = Values.use(data);
        Values aclGroups = values.getValues(ARRAY_KEY);
        // A config without a groups array gets an empty one, so new groups can be added to it.
        if (aclGroups == null) {
            aclGroups = new Values();
            values.put(ARRAY_KEY, aclGroups);
        }

        Map<String, DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
        if (dynamicVariablesRecords == null || dynamicVariablesRecords.size() == 0) {
            // With no records the method returns false, even if an empty groups array was just
            // added in memory.
            return false;
        }

        Set<String> keySet = dynamicVariablesRecords.keySet();
        for (String key : keySet) {
        	DynamicVariablesRecord dynamicVariablesRecord = config.getDynamicVariablesRecord(key);
            if (dynamicVariablesRecord == null) {
                continue;
            }

            ACLGroup aclGroup = (ACLGroup) aclGroups.get(key);
            if (aclGroup == null) {
                processNewACLGroup(config, dynamicVariablesRecord, key, aclGroups);
                modified = true;
            } else {
                // The flag is overwritten for each record, so the last record decides it;
                // processExistingACLGroup always returns true, so a non-empty record set ends
                // true.
                modified = processExistingACLGroup(dynamicVariablesRecord, aclGroup, aclGroups);
            }
            
            // Process permissions for the current ACL group
            processPermissions(dynamicVariablesRecord.getProperties(), key);
        }

        return modified;
    }

    /**
     * Splits each comma list without trimming. Example: execute "pkg:a,pkg:b" for ACL Dev puts
     * pkg:a to Dev and pkg:b to Dev in executeACLs and logs message 43 twice; "pkg:a, pkg:b" would
     * store " pkg:b" with its space. Blank or absent values add nothing.
     */
    private void processPermissions(Properties aclProperties, String aclName) {
        String executeList = (String) aclProperties.get(EXECUTE_KEY);
        if (executeList != null && !executeList.isBlank()) {
            Arrays.asList(executeList.split(",")).forEach(service -> {
                executeACLs.put(service, aclName);
                DynamicVariablesLogger.logInfo(43, new Object[] { EXECUTE_KEY, service, aclName });
            });
        }

        String listList = (String) aclProperties.get(LIST_KEY);
        if (listList != null && !listList.isBlank()) {
            Arrays.asList(listList.split(",")).forEach(service -> {
                listACLs.put(service, aclName);
                DynamicVariablesLogger.logInfo(43, new Object[] { LIST_KEY, service, aclName });
            });
        }

        String readList = (String) aclProperties.get(READ_KEY);
        if (readList != null && !readList.isBlank()) {
            Arrays.asList(readList.split(",")).forEach(service -> {
                readACLs.put(service, aclName);
                DynamicVariablesLogger.logInfo(43, new Object[] { READ_KEY, service, aclName });
            });
        }

        String writeList = (String) aclProperties.get(WRITE_KEY);
        if (writeList != null && !writeList.isBlank()) {
            Arrays.asList(writeList.split(",")).forEach(service -> {
                writeACLs.put(service, aclName);
                DynamicVariablesLogger.logInfo(43, new Object[] { WRITE_KEY, service, aclName });
            });
        }
    }

    private void processNewACLGroup(DynamicVariablesConfig config, DynamicVariablesRecord dynamicVariablesRecord,
            String key, Values aclGroups) {
        Properties aclProperties = dynamicVariablesRecord.getProperties();
        // Writes the alias into the record's properties under the config's record key; process
        // sets that key to RECORD_KEY, so the name read on the next line is the alias.
        aclProperties.put(config.getRecordKey(), key);
        ACLGroup newACLGroup = new ACLGroup();
        newACLGroup.setValue(RECORD_KEY, aclProperties.get(RECORD_KEY));
        String allowList = aclProperties.getProperty(ALLOW_KEY);
        List<String> newAllowList = new ArrayList<>();
        // An absent allow property gives a group with no allow entries; the log call still
        // receives null as the new value.
        if (allowList != null) {
            newAllowList.addAll(Arrays.asList(allowList.split(",")));
        }
        newAllowList.forEach(group -> newACLGroup.addAllow(new Group(group)));
        DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), "", allowList, ALLOW_KEY });
        String denyList = aclProperties.getProperty(DENY_KEY);
        List<String> newDenyList = new ArrayList<>();
        if (denyList != null) {
            newDenyList.addAll(Arrays.asList(denyList.split(",")));
        }
        newDenyList.forEach(group -> newACLGroup.addDeny(new Group(group)));
        DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), "", denyList, DENY_KEY });
        aclGroups.put(key, newACLGroup);
    }

    private boolean processExistingACLGroup(DynamicVariablesRecord dynamicVariablesRecord, ACLGroup aclGroup, Values aclGroups) {
        // Starts true and is never changed, so an existing group is always reported as modified.
        boolean modified = true;
        Properties aclProperties = dynamicVariablesRecord.getProperties();

        String allowList = aclProperties.getProperty(ALLOW_KEY);
        // An absent property leaves the current allow list as it is; a present one replaces it
        // completely. Example: old allow {Admin, Dev} and property "Dev,QA" removes Admin and Dev,
        // then adds Dev and QA; duplicates in the property collapse in the set.
        if (allowList != null) {
            // The old names are copied into a set first, so removals do not run while the group's
            // own enumeration is being read.
            Set<String> oldAllowList = enumerationToSet(aclGroup.getAllowList());
            oldAllowList.forEach(aclGroup::removeAllow);
            Set<String> newAllowList = new HashSet<>(Arrays.asList(allowList.split(",")));
            newAllowList.forEach(allowGroup -> aclGroup.addAllow(new Group(allowGroup)));
            DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), oldAllowList, allowList, ALLOW_KEY });
        }

        String denyList = aclProperties.getProperty(DENY_KEY);
        // Same replace-or-keep rule as the allow list, applied to deny groups.
        if (denyList != null) {
            Set<String> oldDenyList = enumerationToSet(aclGroup.getDenyList());
            oldDenyList.forEach(aclGroup::removeDeny);
            Set<String> newDenyList = new HashSet<>(Arrays.asList(denyList.split(",")));
            newDenyList.forEach(denyGroup -> aclGroup.addDeny(new Group(denyGroup)));
            DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), oldDenyList, denyList, DENY_KEY });
        }

        // Puts the group back under its own name; the same object was already in the array, so
        // this keeps the entry in place.
        aclGroups.put(aclGroup.getName(), aclGroup);
        return modified;
    }

    /**
     * Prepares a fresh ACL config by loading users offline and then initialising the ACL manager
     * from cfgFile with the true flag; any exception from either call is wrapped in
     * DynamicVariablesException.
     */
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        try {
            UserManager.initOffline(Server.getResources().getConfigFile(USERS_CONFIG_FILE));
            ACLManager.initOffline(cfgFile, true);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    /**
     * Drains the enumeration into a set, so the enumeration is spent afterwards and repeated names
     * appear once.
     */
    private Set<String> enumerationToSet(Enumeration<String> enumeration) {
        Set<String> result = new HashSet<>();
        while(enumeration.hasMoreElements()) {
            result.add(enumeration.nextElement());
        }
        return result;
    }
}
