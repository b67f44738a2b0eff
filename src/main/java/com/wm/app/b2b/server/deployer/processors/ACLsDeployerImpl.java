package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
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
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The ACLsDeployerImpl is an extension of AbstractDeployerImpl, handles ACL
 * specific aspects of runtime deployment requirements
 */
public class ACLsDeployerImpl extends AbstractDeployerImpl {
	private static final String CONFIG_FILE = "acls.cnf";
	private static final String USER_FILE = "users.cnf";

	@Override
	public String getAssetImplementationType() {
		return "isacl";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}

	/**
	 * Extract a list of the configured ACLs on the server
	 * 
	 * @param fileHandler
	 * @param messages
	 * @return List of ComponentConfigs representing the ACLs on this server
	 * @throws DeployerException
	 *             if error occurs while initializing ACL or User config files
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		ArrayList<ComponentConfig> aclCfgs = new ArrayList<ComponentConfig>();

		Resources res = fileHandler.getResources();

		try {
			// Offline initialisation lets extraction read users.cnf and acls.cnf when the managers
			// are not running; users come first because ACL group lists resolve against user
			// groups.
			if (!UserManager.isInit()) {
				UserManager.initOffline(res.getConfigFile(USER_FILE));
			}
			if (!ACLManager.isRunning()) {
				ACLManager.initOffline(res.getConfigFile(CONFIG_FILE));
			}
		} catch (DeployerException e) {
			/*
			 * Catching DeployerException separately, as we would end up
			 * wrapping DeployerException in generic Exception
			 */
			throw e;
		} catch (Exception e) {

			throw new DeployerException(e);
		}

		int successCount = 0;
		int failCount = 0;
		Enumeration<String> acls = ACLManager.groupKeys();
		while (acls.hasMoreElements()) {
			String aclname = (String) acls.nextElement();
			ACLGroup acl = ACLManager.getGroup(aclname);
			if (acl != null) {
				// Default ACLs are exported only when they name at least one non-default group.
				if (isNonDefaultAcl(aclname) || allowToGenerate(aclname)) {
					IData acldata = IDataFactory.create();
					ComponentConfig config = null;
					// A failure for one ACL is counted and reported while the remaining ACLs are
					// still extracted; config may still be null when reported.
					try {
						// create the componentConfig & fill the ACL data
						config = createComponentConfigForACL(acl, acldata);

						// create an entry for this ACL in the fileHandler
						addDataToZipFile(acldata, config.getName(), fileHandler);
						aclCfgs.add(config);
						successCount++;
					} catch (Exception ex) {
						handleErrorOnExtract(messages, ex, config);
						failCount++;

					}
				}
			}
		}
		/* Log summary messages for extract */
		handleSummaryOnExtract(messages, successCount, failCount);
		return aclCfgs;
	}

	private ComponentConfig createComponentConfigForACL(ACLGroup acl, IData acldata) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("Acl", acl.getName()), getAssetImplementationType());
		componentCfg.setDisplayName(acl.getName());

		List<String> allow = new ArrayList<String>();
		List<String> deny = new ArrayList<String>();
		Enumeration<String> groups = acl.getAllowList();
		while (groups.hasMoreElements()) {
			String name = (String) groups.nextElement();
			// Names without the local prefix are normalised by cleanGroupName; local groups are
			// kept as written and only if the group still exists.
			if (!name.startsWith("local")) {
				allow.add(ACLGroup.cleanGroupName(name));
			} else {
				Group grp = UserManager.getGroup(name);
				if (grp != null) {
					// Records a dependency on the group component so it is deployed alongside the
					// ACL.
					GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
					allow.add(name);
				}
			}
		}
		Enumeration<String> denyGroups = acl.getDenyList();
		while (denyGroups.hasMoreElements()) {
			String name = (String) denyGroups.nextElement();
			if (!name.startsWith("local")) {
				deny.add(ACLGroup.cleanGroupName(name));
			} else {
				Group grp = UserManager.getGroup(name);
				if (grp != null) {
					GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
					deny.add(name);
				}
			}
		}
		// The service expects string arrays, so the lists are copied into arrays sized to match.
		String[] allowList = new String[allow.size()];
		allow.toArray(allowList);
		String[] denyList = new String[deny.size()];
		deny.toArray(denyList);

		IDataCursor cur = acldata.getCursor();
		cur.insertAfter("aclname", acl.getName());
		cur.insertAfter("allowList", allowList);
		cur.insertAfter("denyList", denyList);
		cur.destroy();
		return componentCfg;
	}

	@Override
	protected String getOutputFolderName() {
		return "acls";
	}

	/*
	 * Methods to retrieve inputs
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.access";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "aclUpdate";
	}

	/**
	 * Checks whether an acl refers to a group other than a 'default' group
	 * in its allow or deny list
	 * 
	 * @param acl
	 * @return true if any group in the allow or deny list of this acl is not a
	 *         default group
	 */
	private static boolean allowToGenerate(String acl) {
		// Returns false when no ACL groups are loaded at all.
		if (null != ACLManager.getAllGroups()) {
			ACLGroup aclGroup = ACLManager.getGroup(acl);

			/*
			 * ACL would be null, if invalid acl-name is provided
			 */
			if (aclGroup != null) {
				for (Enumeration<String> groups = aclGroup.getAllowList(); groups.hasMoreElements();) {
					String group = (String) groups.nextElement();
					// Strips the "local/" prefix before comparing, so "local/Everybody" and
					// "Everybody" test alike.
					if (!GroupsDeployerImpl.isDefaultGroup(group.replace("local/", ""))) {
						return true;
					}
				}

				for (Enumeration<String> denyGroups = aclGroup.getDenyList(); denyGroups.hasMoreElements();) {
					String group = (String) denyGroups.nextElement();
					if (!GroupsDeployerImpl.isDefaultGroup(group.replace("local/", ""))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * We only need to deploy an acl if it's not one of the defaults
	 * 
	 * @param acl
	 * @return true if 'acl' is not one of the default ACLs
	 */
	static boolean isNonDefaultAcl(String acl) {
		// Names are matched exactly and case-sensitively.
		return !("Administrators".equals(acl) || "Anonymous".equals(acl) || "Replicators".equals(acl)
				|| "Developers".equals(acl) || "Default".equals(acl) || "Internal".equals(acl));
	}

	/**
	 * We only need to add an acl reference if it's one of the custom ACLs or if
	 * any of its grouplist(allowList and denyList) resolve to something other
	 * than a 'default' group
	 * 
	 * @param componentConfig
	 * @param acl
	 */
	public static void addAclReference(ComponentConfig componentConfig, String acl) {
		// Null or blank ACL names add no reference.
		if (acl != null && acl.trim().length() > 0) {
			if (isNonDefaultAcl(acl) || allowToGenerate(acl)) {
				String name = DeployerUtils.formRuntimeComponentName("Acl", acl);
				// The same runtime component name serves as reference name, target and label, with
				// "run" as the reference type.
				componentConfig.addReference(name, name, name, "run");
			}
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		// invoke deployer services
		IData out = executeService(getServiceInterfaceName(), "aclDelete",
				IDataFactory.create(new Object[][] { { "aclname", assetName } }));
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	@Override
	protected boolean assetExists(String assetName) {
		return ACLManager.getGroup(assetName) != null;
	}

	@Override
	public List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) {
		ArrayList<IData> references = new ArrayList<IData>();
		for (IData asset : assets) {

			String type = IDataUtil.getString(asset.getCursor(), "type");
			// Assets of other implementation types are ignored.
			if (getAssetImplementationType().equals(type)) {
				String id = IDataUtil.getString(asset.getCursor(), "id");
				// get the ACL name from asset id.
				String assetName = getNameFromAssetId(id);
				// Only ACLs that report a package in use produce a reference, pointing from that
				// package to this ACL asset.
				String pkg = ACLManager.getAclInUsePackage(assetName);
				if (pkg != null) {
					IData data = DeployerUtils.createGetReferencesIData(
							DeployerUtils.formComponentName(
									DeployerUtils.formRuntimeComponentName("ISPackage", pkg)), pkg,
							"ispackage", pkg, "ispackage", id);
					references.add(data);
				}
			}

		}
		return references;
	}
}
