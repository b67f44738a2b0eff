/*
 * Applies grouped properties to server user groups. Missing groups are created from a template,
 * users are set as members or non-members, and groups are added to the allow or deny lists of
 * ACLs. process initializes UserManager and ACLManager offline from users.cnf and acls.cnf, then
 * builds a config with one record per alias. The overriding processIDataXML first loads acls.cnf
 * into the shared fields aclData and aclsDataMap, which processGroupACLs reads, so that load has
 * to happen before any record is handled. It then edits the users.cnf data, saves it only when
 * something changed, and then saves acls.cnf.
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
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GroupDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

    private static final String TYPE = "group";

    private static final String CONFIG_FILE = "users.cnf";

    private static final String ACL_CONFIG_FILE = "acls.cnf";

    private static final String ARRAY_KEY = "groups";

    private static final String ACL_ARRAY_KEY = "groups";

    private static final String RECORD_KEY = "name";

    private static final String USERS_KEY = "users";

    private static final String ALLOW_ACLS_KEY = "allowACLs";

    private static final String DENY_ACLS_KEY = "denyACLs";

    private static final String ALLOW_TYPE = "allow";

    private static final String DENY_TYPE = "deny";

    /**
     * Records under this alias are skipped in processIDataXML, so properties for it are never
     * applied.
     */
    private static final String EVERYBODY_GROUP_KEY = "Everybody";

    /**
     * ACL entries from acls.cnf keyed by ACL name, rebuilt by readACLs on each
     * processIDataXML(config) call and looked up by processGroupACLs.
     */
    private IDataMap aclsDataMap;

    /**
     * Parsed acls.cnf as read by readACLs; persistACLs writes this same object back to acls.cnf.
     */
    private Values aclData;

    public String getType() {

        return TYPE;
    }

    /**
     * Both managers are initialized offline before checkAndRecreateFile and before any records are
     * built, and any failure there is rethrown as a DynamicVariablesException.
     */
    public void process(Properties p) throws DynamicVariablesException {

        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        try {
            UserManager.initOffline(configFile);
            ACLManager.initOffline(Server.getResources().getConfigFile(ACL_CONFIG_FILE), true);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
        checkAndRecreateFile(configFile);

        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        config.setTemplateFileName("Group_Template.xml");
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(RECORD_KEY);

        // Each alias from the grouped properties becomes one record whose key is the group name,
        // matched against the entries of the groups array.
        Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> aliases = groupProperties.keySet();
        for (String alias : aliases) {
            DynamicVariablesRecord groupRecord = new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(groupRecord);
        }
        setUseOIDs(true);
        processIDataXML(config);
    }

    /**
     * The order is load ACLs, edit users.cnf, save users.cnf if modified, then save ACLs. acls.cnf
     * is rewritten even when no record changed anything.
     */
    @Override
    protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {

        readACLs();
        File file = config.getConfigFile();
        Values values = readConfigFile(file);
        if (processIDataXML(values.getIData(), config)) {
            save(values, config.getConfigFile());
        }
        persistACLs();
    }

    /**
     * Returns true when any record was applied. With no records it returns false at once, so the
     * caller skips saving users.cnf.
     */
    protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {

        boolean modified = false;
        Values values = Values.use(data);
        Values groups = values.getValues(ARRAY_KEY);
        if (groups == null) {
            groups = new Values();
        }
        Map<String, DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
        if ((dynamicVariablesRecords == null) || (dynamicVariablesRecords.size() == 0)) {
            return false;
        }
        Set<String> keySet = dynamicVariablesRecords.keySet();
        for (String key : keySet) {
            DynamicVariablesRecord dynamicVariablesRecord = config.getDynamicVariablesRecord(key);
            if ((dynamicVariablesRecord == null) || (EVERYBODY_GROUP_KEY.equals(key))) {
                continue;
            }
            // Groups are looked up by the record key; a missing entry means the group is new and
            // goes through processNewGroup.
            Group group = (Group) groups.get(key);
            if (group == null) {
                processNewGroup(config, dynamicVariablesRecord, key, groups, values);
                modified = true;
                continue;
            }
            // The |= keeps modified true once any earlier group reported a change.
            modified |= processExistingGroup(dynamicVariablesRecord, group, values);
        }

        return modified;
    }

    /**
     * The new group object is the first entry of the template's groups array, renamed to key. It
     * is registered with UserManager (failures rethrown wrapped), stored in groups under key, and
     * then given the record's users and ACLs. The caller marks the data modified itself, so the
     * boolean from processExistingGroup is not used here.
     */
    private void processNewGroup(DynamicVariablesConfig config, DynamicVariablesRecord dynamicVariablesRecord, String key, Values groups, Values values)
            throws DynamicVariablesException {

        Values groupTemplate = (Values) getXMLDataTemplate(config.getTemplateFileName());
        Values groupsData = (Values) groupTemplate.get(ARRAY_KEY);
        IDataCursor dcc = groupsData.getIData().getCursor();
        dcc.first();
        Group newGroup = (Group) dcc.getValue();
        newGroup.setName(key);
        try {
            UserManager.addGroup(key);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
        groups.put(key, newGroup);
        DynamicVariablesLogger.logInfo(44, new Object[] { key });
        processExistingGroup(dynamicVariablesRecord, newGroup, values);
    }

    /**
     * Each of users, allowACLs and denyACLs is applied only when present, and any present one sets
     * modified to true even if nothing actually differs. Values are split on commas without
     * trimming, so "a, b" yields "a" and " b".
     */
    private boolean processExistingGroup(DynamicVariablesRecord dynamicVariablesRecord, Group group, Values values) {

        boolean modified = false;
        Properties properties = dynamicVariablesRecord.getProperties();
        String groupUserList = properties.getProperty(USERS_KEY);
        if (groupUserList != null) {
            List<String> newUsers = new ArrayList<String>(Arrays.asList(groupUserList.split(",")));
            processUserGroups(values, group, newUsers);
            DynamicVariablesLogger.logInfo(45, new Object[] { groupUserList, group.getName() });
            modified = true;
        }
        String allowACLs = properties.getProperty(ALLOW_ACLS_KEY);
        if (allowACLs != null) {
            List<String> newAllowACLs = new ArrayList<String>(Arrays.asList(allowACLs.split(",")));
            processGroupACLs(group, newAllowACLs, ALLOW_TYPE);
            modified = true;
        }
        String denyACLs = properties.getProperty(DENY_ACLS_KEY);
        if (denyACLs != null) {
            List<String> newDenyACLs = new ArrayList<String>(Arrays.asList(denyACLs.split(",")));
            processGroupACLs(group, newDenyACLs, DENY_TYPE);
            modified = true;
        }
        return modified;
    }

    /**
     * Replaces the group's membership. Every user in the users section whose key is in newUsers
     * gains the group, and every other user loses it. Names in newUsers that are not users in the
     * file are ignored. With users=a, users a and c in the file end up with a holding the group
     * and c without it.
     */
    private void processUserGroups(Values values, Group group, List<String> newUsers) {

        Values existingUsers = values.getValues(USERS_KEY);
        Enumeration<String> userKeys = existingUsers.keys();
        while (userKeys.hasMoreElements()) {
            String userKey = userKeys.nextElement();
            User user = (User) existingUsers.get(userKey);
            if (newUsers.contains(userKey)) {
                user.add(group);

            } else {
                user.remove(group);
            }
        }
    }

    /**
     * Only adds the group to each named ACL's allow or deny list; it never removes it from the
     * other list or from ACLs that are not named. A type other than allow or deny adds nothing but
     * is still logged.
     */
    private void processGroupACLs(Group group, List<String> newACLs, String type) {

        for (String acl : newACLs) {
            ACLGroup aclGroup = (ACLGroup) aclsDataMap.get(acl);
            if (ALLOW_TYPE.equals(type)) {
                aclGroup.addAllow(group);
            } else if (DENY_TYPE.equals(type)) {
                aclGroup.addDeny(group);
            }
            DynamicVariablesLogger.logInfo(46, new Object[] { group.getName(), type, acl });
        }
    }

    /**
     * Builds the empty users config by initializing UserManager offline against cfgFile, and
     * rethrows any failure as a DynamicVariablesException.
     */
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {

        try {
            UserManager.initOffline(cfgFile);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    /**
     * Reads acls.cnf fresh and indexes its groups array by name in aclsDataMap, replacing any map
     * from an earlier run.
     */
    private void readACLs() throws DynamicVariablesException {

        File file = Server.getResources().getConfigFile(ACL_CONFIG_FILE);
        aclData = readConfigFile(file);
        Values aclValues = Values.use(aclData.getIData());
        Values aclGroups = aclValues.getValues(ACL_ARRAY_KEY);
        aclsDataMap = new IDataMap(aclGroups.getIData());
    }

    private void persistACLs() throws DynamicVariablesException {

        save(aclData, Server.getResources().getConfigFile(ACL_CONFIG_FILE));
    }

}
