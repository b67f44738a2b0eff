/*
 * Extracts the server's user groups into one component config each, supports deleting them, and
 * names groupUpdate of the wm.server.access interface as its add-or-update service. Extraction
 * makes sure UserManager is initialized, offline from the handler's users config file if
 * necessary. It then walks every listed group, skipping those without a Group object and the five
 * built-in groups. For each remaining group it writes the name and member list as IData alongside
 * a config that references every member user. The static helpers let other deployers apply the
 * same built-in-group rule when adding group references.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class extracts and deploys the user groups defined in the IS.
 */
public class GroupsDeployerImpl extends AbstractDeployerImpl {

    private static final String CONFIG_FILE = "users.cnf";

    @Override
    public String getAssetImplementationType() {
        return "isgroup";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        return fileHandler.getResources().getConfigFile(CONFIG_FILE);
    }
    
    /**
     * Captures the "Group" configuration from the IS, converts this to a
     * deployment object, and returns the deployment objects
     */
    public List<ComponentConfig> extract(FileHandler fileHandler,List<AcdlReportMessage> messages) throws DeployerException {
    
	ArrayList<ComponentConfig> groupCfgs = new ArrayList<>();
        Resources res = fileHandler.getResources();

	  // make one pass to initialize the UserManager
        if (!UserManager.isInit()) {
            try {
                UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
            } catch (DeployerException e) {
                // rethrow the exception
                throw e;
            } catch (Exception e) {
                throw new DeployerException(e);
            }
        }

        // list of all registered groups from UserManager
        Enumeration<String> groups = UserManager.listGroups(true);

	int successCount = 0;
        int failCount = 0;

        while (groups.hasMoreElements()) {
            String groupname = groups.nextElement();
            Group group = UserManager.getGroup(groupname); // don't include
            IData groupdata;
	    ComponentConfig config = null;
            // virtual groups
	    if(group!=null){
		// Built-in groups are left out of the extraction.
		if(!isDefaultGroup(groupname)){
		    groupdata = IDataFactory.create();
                    try {
                        config = createComponentConfigForGroup(group, groupdata);
			// The data file is written before the config is added, so a write failure leaves the
			// group out of the result and counts it as a failure.
			addDataToZipFile(groupdata, config.getName(), fileHandler);
                        groupCfgs.add(config);
			successCount++;
                    } catch (Exception ex) {
                        handleErrorOnExtract(messages, ex, config);
                        failCount++;
                    }
		}
	    }
	}
	handleSummaryOnExtract(messages, successCount, failCount);
        return groupCfgs;

    }


	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The asset name is passed as the groupname input of the groupDelete service.
		IData out = executeService(getServiceInterfaceName(), "groupDelete" , IDataFactory.create(new Object[][] {{"groupname", assetName}}));
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

    private ComponentConfig createComponentConfigForGroup(Group group, IData groupdata) {
        ComponentConfig componentCfg = ComponentConfigFactory
                .createComponentConfig(DeployerUtils.formRuntimeComponentName(
                        "Group", group.getName()),
                        getAssetImplementationType());
        componentCfg.setDisplayName(group.getName());

	// Each member becomes a user reference on the config, and the same names, in the same order,
	// go into the userList array stored with the group.
	List<String> users = group.membershipNames();
        for (String user : users) {
            UsersDeployerImpl.addUserReference(componentCfg, user);
        }
        String[] userList = new String[users.size()];
        users.toArray(userList);

        IDataCursor cur = groupdata.getCursor();
        // On the empty IData these inserts give groupname followed by userList.
        cur.insertAfter("groupname", group.getName());
        cur.insertAfter("userList", userList);
        cur.destroy();

        return componentCfg;
    }



    @Override
    protected String getOutputFolderName() {
        return "groups";
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.access";
    }

    @Override
    protected String getAddOrUpdateServiceName() {
        return "groupUpdate";
    }


    
    	/**
    	 * Matching is exact and case-sensitive, so for example "administrators" is not treated as
    	 * built-in.
    	 */
    	public static boolean isDefaultGroup (String group){
	    return "Everybody".equals(group) || "Administrators".equals(group)|| "Anonymous".equals(group) ||
		"Developers".equals(group) || "Replicators".equals(group);		
	}

    	/**
    	 * Adds nothing for a null, blank or built-in name. For example, "  " trims to length 0 and
    	 * is skipped, while "Sales" gets a reference to the Group runtime component built from
    	 * that name.
    	 */
    	public static void addGroupReference(ComponentConfig componentConfig, String group) {
	    if (group != null ) {
		if (group.trim().length() > 0 && !isDefaultGroup(group)){
		    componentConfig.addReference(group, DeployerUtils.formRuntimeComponentName("Group", group), group, "run");
		}
	    }
	}
 	
 	@Override
 	protected boolean assetExists(String assetName) {
 		// A group counts as existing only if the running UserManager returns a Group for the name.
 		return (UserManager.getGroup(assetName) != null);
 	}
    



}
