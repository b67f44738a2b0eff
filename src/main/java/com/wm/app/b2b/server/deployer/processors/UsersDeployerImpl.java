/*
 * Moves server user accounts between environments. Extraction loads users offline from users.cnf
 * if the user manager is not yet initialized, builds one component config per user and writes that
 * user's name, password, groups and digest flag to the archive as IData. Deployment reads that
 * IData back for each component, calls wm.server.access userUpdate, then puts the password into
 * the outbound password store for digest-enabled users. A failure on one user is reported and
 * counted rather than ending the run, and a summary closes each pass. A lambda variant builds the
 * same archive for dynamic-variable export.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.DeployerRuntimeException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

public class UsersDeployerImpl extends AbstractDeployerImpl {

	private static final String CONFIG_FILE = "users.cnf";

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWD = "password";
	private static final String KEY_GROUP_LIST = "groupList";
	private static final String KEY_ALLOW_DIGEST_AUTH = "allowDigestAuth";

	@Override
	public String getAssetImplementationType() {
		return "isuser";
	}
	
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}

	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) 
			throws DeployerException {
		ArrayList<ComponentConfig> userCfgs = new ArrayList<ComponentConfig>();

		Resources res = fileHandler.getResources();
		// Offline initialization runs only when the user manager is not already initialized. A
		// DeployerException from it passes through unchanged, while any other exception is
		// wrapped.
		if (!UserManager.isInit()) {
			try {
				UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
			} catch (DeployerException e) {
				throw e;
			} catch (Exception e) {
				throw new DeployerException(e);
			}
		}

		String username = null;
		Enumeration users = UserManager.listUsers(true);
		IData userdata = null;
		int successCount = 0;
		int failCount = 0;
		while (users.hasMoreElements()) {
			username = (String) users.nextElement();
			User user = UserManager.getUser(username);
			// Names that no longer resolve to a User, and the four built-in accounts checked by
			// isDefaultUser, are skipped.
			if (user != null && !isDefaultUser(username)) {
				// A fresh IData is created for each user so that no fields carry over from the
				// previous user.
				userdata = IDataFactory.create();
				ComponentConfig config = null;
				try {
					config = createComponentConfigForUser(user, userdata);
					
					// Add data to zip file
					addDataToZipFile(userdata, config.getName(), fileHandler);
					userCfgs.add(config);
					successCount++;
				} catch (Exception ex) {
					// config is still null here when createComponentConfigForUser threw. After the
					// error is reported, the loop goes on with the next user.
					handleErrorOnExtract(messages, ex, config);
					failCount++;
				}
			}
		}

		handleSummaryOnExtract(messages, successCount, failCount);
		
		return userCfgs;
	}
	
	
	/**
	 * Fills two outputs. The first is the returned component config, named from the User prefix
	 * and the user name. The second is the caller's userdata, which receives username, password,
	 * groupList and allowDigestAuth in that order for the archive.
	 */
	private ComponentConfig createComponentConfigForUser(User user, IData userdata) 
			throws Exception {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("User", user.getName()),
                getAssetImplementationType());
        componentCfg.setDisplayName(user.getName());

		Vector<String> groups = user.membershipNames();
		// Each group membership becomes a group reference on the component.
		for (String group : groups) {
			GroupsDeployerImpl.addGroupReference(componentCfg, group);
		}

		boolean allowDigestAuth = user.isAllowDigestAuth();
		// The flag is stored as the string "true" or "false", and deploy reads it back with
		// Boolean.parseBoolean.
		PropertyConfig propConfig = new PropertyConfig(
				KEY_ALLOW_DIGEST_AUTH, String.valueOf(allowDigestAuth), getDisplayName(KEY_ALLOW_DIGEST_AUTH));
		
		componentCfg.addProperty(propConfig);
		componentCfg.addProperty(propConfig);

		// Digest users keep their password in the outbound password store
		if (user.isAllowDigestAuth()) {
			WmSecureString securePasswd =
					OutboundPasswordManager.retrievePassword(
							"wm.is.digest." + user.getName());
			propConfig = new PropertyConfig(
					KEY_PASSWD, securePasswd.toString(),
					getDisplayName(KEY_PASSWD));
			propConfig.setSecure(true);
			componentCfg.addProperty(propConfig);
		} else {
			propConfig = new PropertyConfig(
					KEY_PASSWD, user.getPassword(),
					getDisplayName(KEY_PASSWD));
			propConfig.setSecure(true);
			componentCfg.addProperty(propConfig);
		}

		String[] groupList = new String[groups.size()];
		groups.toArray(groupList);
		IDataCursor cur = userdata.getCursor();
		cur.insertAfter(KEY_USERNAME, user.getName());
        cur.insertAfter(KEY_PASSWD, user.getPassword());
        cur.insertAfter(KEY_GROUP_LIST, groupList);
        cur.insertAfter(KEY_ALLOW_DIGEST_AUTH, allowDigestAuth);
        cur.destroy();

        addRestartParameter(componentCfg, false);
		return componentCfg;
	}

	/**
	 * The order of steps matters for each component. userUpdate creates or updates the account
	 * first, and only then is the digest password stored. That password comes from the component's
	 * password property, not from the archived IData.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {

		/* get components for this
		 * implementation type */
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		
		IData data;
		int successCount = 0;
		int failCount = 0;
		
		/* Get output folder name */
		String dirNm = getOutputFolderName();
		
		/* loop through the components */
		for (ComponentConfig component : components) {
			try {
				// data is the per-user IData written at extraction. Its username entry names both
				// the account being updated and the outbound password key.
				data = getIDataFromComponent(component, fileHandler, dirNm);
				IDataCursor cur = data.getCursor();
				String name = IDataUtil.getString(cur,KEY_USERNAME);
				executeService(getServiceInterfaceName(),
                        getAddOrUpdateServiceName(),
                        data, component, messages);
				// Boolean.parseBoolean gives false for any value other than "true" in any letter
				// case, so only an explicit true stores a digest password.
				boolean allowDigestAuth = Boolean.parseBoolean(
						component.getProperty(KEY_ALLOW_DIGEST_AUTH).getValue());
				if (allowDigestAuth) {
					String passwd = component.getProperty(KEY_PASSWD).getValue();
					OutboundPasswordManager.storePassword(
							"wm.is.digest." + name, new WmSecureString(passwd));
				}
				successCount++;
			} catch (Exception ex) {
				// A failed user is reported and counted, and the remaining components are still
				// deployed.
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}

		/* create summary */
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	@Override
	protected String getOutputFolderName() {
		return "users";
	}
	
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.access";
	}
	
	@Override
	protected String getAddOrUpdateServiceName() {
		return "userUpdate";
	}

	private static boolean isDefaultUser(String user) {
        // Matching is exact and case-sensitive, so "administrator" does not count as a built-in
        // user.
        return "Administrator".equals(user) ||
                "Default".equals(user) ||
                "Replicator".equals(user) ||
                "Developer".equals(user);
	}
 
    public static void addUserReference(ComponentConfig componentConfig, String user) {

        // Null or whitespace-only names and the built-in accounts get no reference. Extraction
        // skips the same built-in accounts, so no reference is made to a user component that
        // extraction never produces.
        if (user != null && user.trim().length() > 0 && ! isDefaultUser(user)) {
            componentConfig.addReference(user,
                    DeployerUtils.formRuntimeComponentName("User", user),
                    user, "run");

        }
    }
        	
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		// The account is removed by username through the userDelete service, and the service's
		// "message" output becomes the delete report for assetId.
		IData out = executeService(getServiceInterfaceName(), "userDelete",
				IDataFactory.create(new Object[][]{{KEY_USERNAME, assetName}}));
		addDeleteMessageFromIData(messages, out, "message", assetId);
		
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		// A user exists when UserManager can resolve the name to a User.
		return UserManager.getUser(assetName) != null;
	}

	/**
	 * Returns a function that builds the export configurations of all users.
	 */
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables()
			throws DeployerException {
		// The returned function does no work until it is applied. Each call initializes offline if
		// needed and wraps any failure in DeployerRuntimeException, because a Function cannot
		// throw checked exceptions.
		return deployerExportParams -> {
			ArrayList<ComponentConfig> userCfgs = new ArrayList<ComponentConfig>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			Resources res = fileHandler.getResources();
			if (!UserManager.isInit()) {
				try {
					UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
				} catch (Exception e) {
					throw new DeployerRuntimeException(e);
				}
			}

			String username = null;
			Enumeration users = UserManager.listUsers(true);
			IData userdata = null;
			int successCount = 0;
			int failCount = 0;
			while (users.hasMoreElements()) {
				username = (String) users.nextElement();
				User user = UserManager.getUser(username);
				// Here the skip test compares against the name of UserManager.getDefaultUser()
				// rather than the isDefaultUser list used by extract.
				if (user != null && !UserManager.getDefaultUser().getName().equals(user.getName())) {
					userdata = IDataFactory.create();
					ComponentConfig config = null;
					try {
						config = createCompConfigForDynamicVariables(user, userdata);

						// Add data to zip file
						addDataToZipFile(userdata, config.getName(), fileHandler);
						userCfgs.add(config);
						successCount++;
					} catch (Exception ex) {
						// Errors and the summary go to the message list carried in the export
						// parameters.
						handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
						failCount++;
					}
				}
			}

			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);

			return userCfgs;
		};
	}

	/**
	 * Builds the same name, group references and archived IData as createComponentConfigForUser.
	 * The difference is that the only property is the secure password, always taken from
	 * user.getPassword(). No allowDigestAuth property and no restart parameter are added.
	 */
	private ComponentConfig createCompConfigForDynamicVariables(User user, IData userdata) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("User", user.getName()),
				getAssetImplementationType());
		componentCfg.setDisplayName(user.getName());

		Vector<String> groups = user.membershipNames();
		for (String group : groups) {
			GroupsDeployerImpl.addGroupReference(componentCfg, group);
		}

		boolean allowDigestAuth = user.isAllowDigestAuth();

		PropertyConfig propConfig = null;

		propConfig = new PropertyConfig(
				KEY_PASSWD, user.getPassword(),
				getDisplayName(KEY_PASSWD));
		propConfig.setSecure(true);
		componentCfg.addProperty(propConfig);


		String[] groupList = new String[groups.size()];
		groups.toArray(groupList);
		IDataCursor cur = userdata.getCursor();
		cur.insertAfter(KEY_USERNAME, user.getName());
		cur.insertAfter(KEY_PASSWD, user.getPassword());
		cur.insertAfter(KEY_GROUP_LIST, groupList);
		cur.insertAfter(KEY_ALLOW_DIGEST_AUTH, allowDigestAuth);
		cur.destroy();
		return componentCfg;
	}

}
