/*
 * Moves JDBC connection pool alias definitions between a server and a deployment archive.
 * Extraction reads each pool XML file from the pool directory and skips the built-in embedded
 * pool. For every other pool it builds a component config with a restart flag, url, uid and secure
 * pwd properties and a driver reference, then stores the pool data in the output folder.
 * Deployment reads those stored definitions back, maps their keys onto the wm.server.jdbcpool
 * service inputs and overlays the component's property values. It then calls the add or update
 * service, depending on whether the alias is already defined on the server.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.codec.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC Pool Deployer
 */
public class JDBCPoolDeployerImpl extends AbstractDeployerImpl
{

    @Override
    public String getAssetImplementationType()
    {
        // Type identifier given to every component config created here; deploy uses it to select
        // this deployer's components from the composite.
        return "isjdbcpoolalias";
    }

    @Override
    protected String getOutputFolderName()
    {
        // Folder name under which extract stores pool data and from which deploy reads it back, so
        // both sides use this one value.
        return "jdbcpools";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler)
    {
        return fileHandler.getResources().getJdbcPoolDir();
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
    {
        List<ComponentConfig> jdbcpools = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;
        // List all the XML files in the JDBC pool folder
        String[] poolFiles = DeployerUtils.listXMLFilesInFolder(fileHandler.getResources().getJdbcPoolDir());

        // Each file goes through two phases with separate catch blocks. A failure while reading
        // the file or creating its config is reported with no component, while a later failure is
        // reported against the config already created; either way the file counts as one failure
        // and the loop moves on.
        for (String poolFile : poolFiles)
        {

            ComponentConfig componentConfig = null;
            IData jdbcpool = null;
            try
            {
                // Get each pool file, skip it if aliasName is the default pool
                jdbcpool = fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcPoolDir(),
                		poolFile));
                String aliasName = ValuesEmulator.getString(jdbcpool, "alias");
                // The default pool is skipped without counting as a success or a failure, so the
                // two counters can sum to fewer than the number of files.
                if (isDefaultPool(aliasName))
                    continue;

                // Found a non-default pool. Create ComponentConfig for it

                componentConfig = createComponentConfigForJDBCPool(jdbcpool);
            }
            catch (Exception e)
            {
                handleErrorOnExtract(messages, e, null);
                failCount++;
                continue;
            }

            try
            {
                // Add additional non-system parameters
                addSubstitutableParameter(componentConfig, jdbcpool);
                // Add dependencies
                addDependency(componentConfig, jdbcpool);

                // Runs after addSubstitutableParameter, so the "pswd" entry removed there is
                // absent from the data written here.
                addDataToZipFile(jdbcpool, componentConfig.getName(), fileHandler);
                // A config is added only after all steps succeed, so a pool that fails partway
                // never appears in the returned list.
                jdbcpools.add(componentConfig);
                successCount++;
            }
            catch (Exception e)
            {
                handleErrorOnExtract(messages, e, componentConfig);
                failCount++;
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return jdbcpools;
    }

    private void addDependency(ComponentConfig componentConfig, IData jdbcpool)
    {
        JDBCDriverDeployerImpl.addDriverReference(componentConfig, ValuesEmulator.getString(jdbcpool,
        		"driverAlias"));
    }

    private void addSubstitutableParameter(ComponentConfig componentConfig, IData jdbcpool)
            throws PasswordManagerException
    {
        IDataCursor cursor = jdbcpool.getCursor();

        // Add substitutable general parameter - dbURL
        String propValue = IDataUtil.getString(cursor, "dbURL");
        // Each property is named after the service input key ("url", "uid", "pwd"), and its
        // dynamic variable key is the pool file key. Deploy writes these names straight into the
        // service input, so they must match the keys transformToSvcInputs produces. A missing
        // value becomes an empty string.
        PropertyConfig propertyConfig = new PropertyConfig("url",
                (propValue != null) ? propValue : "",
                getDisplayName("url"));
        propertyConfig.setDynamicVariableKey("dbURL");
        componentConfig.addProperty(propertyConfig);

        // Add substitutable general parameter - userid
        propValue = IDataUtil.getString(cursor, "userid");
        propertyConfig = new PropertyConfig("uid",
                (propValue != null) ? propValue : "",
                getDisplayName("uid"));
        propertyConfig.setDynamicVariableKey("userid");
        componentConfig.addProperty(propertyConfig);

        // Add substitutable parameter - password, from the handle or the stored pswd
        propValue = null;
        String value = IDataUtil.getString(cursor, "pswdHandle");
        // A non-empty "pswdHandle" is resolved through the password manager; otherwise the
        // Base64-encoded bytes under "pswd" are decoded. For example, an empty handle with a
        // zero-length "pswd" array leaves propValue null, so the pwd property is empty.
        if (Strings.isEmpty(value))
        {
            // Look for pswd
            byte[] b = (byte[]) IDataUtil.get(cursor, "pswd");
            // Removed whether or not it held bytes, so the stored pool data keeps no "pswd" entry
            // and the password is carried only by the secure property.
            IDataUtil.remove(cursor, "pswd");
            if (b != null && b.length > 0)
                propValue = new String(Base64.decode(b));
        }
        else
            propValue = DeployerUtils.retrievePasswordFromHandle(value);

        propertyConfig = new PropertyConfig("pwd",
                (propValue != null) ? propValue : "",
                getDisplayName("pwd"));
        propertyConfig.setSecure(true);
        propertyConfig.setDynamicVariableKey("password");
        componentConfig.addProperty(propertyConfig);
    }

    private static boolean isDefaultPool(String poolName)
    {
        // Exact, case-sensitive match; a null name returns false.
        if ("Embedded Database Pool".equals(poolName))
            return true;
        return false;
    }

    private ComponentConfig createComponentConfigForJDBCPool(IData jdbcpool) throws DeployerException
    {
        String aliasName = ValuesEmulator.getString(jdbcpool, "alias");
        // The runtime name combines the "JDBCPoolAlias" prefix with the alias. addPoolReference
        // builds the same name, so references from other components point at this config.
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("JDBCPoolAlias", aliasName),
                getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        // Create restart property with value true
        addRestartParameter(componentCfg, true);
        return componentCfg;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,
            List<AcdlReportMessage> messages) throws DeployerException
    {
        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        // Get the current pool definitions on this server
        IData out = executeService(getServiceInterfaceName(),
                "getPoolDefinitions", new Values());
        IData[] existingPools = (IData[]) ValuesEmulator.get(out, "pools");

        IData jdbcpool = null;
        for (ComponentConfig component : components)
        {
            //Construct service inputs
            try
            {
                jdbcpool = getIDataFromComponent(component, fileHandler, dirNm);
                //Transform to the service inputs
                jdbcpool = transformToSvcInputs(jdbcpool);
                // Apply the substitutable property values (url, uid, pwd)
                IDataCursor cursor = jdbcpool.getCursor();
                List<PropertyConfig> properties = component.getProperties();
                // Overlays the component properties. url and uid replace the values copied from
                // the stored data, and pwd, which transformToSvcInputs never sets, is added. For
                // example, stored dbURL "jdbc:a" with url property "jdbc:b" sends "jdbc:b".
                for (PropertyConfig propertyConfig : properties)
                    IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
                cursor.destroy();
                String serviceName = "addPoolAlias";
                // Uses the update service when the alias is already defined on the server, and the
                // add service otherwise.
                if (doesPoolExist(jdbcpool, existingPools))
                {
                    serviceName = "updatePoolAlias";
                }
                executeService(getServiceInterfaceName(), serviceName, jdbcpool, component, messages);
                successCount++;
            }
            catch (Exception e)
            {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    @Override
    protected void deleteAsset(String assetId, String jdbcPoolName, List<AcdlReportMessage> messages)
	throws DeployerException
	{
	// The delete service takes the alias under the "pool" key.
	IData in = IDataFactory.create(new Object[][] { 
		{ "pool", jdbcPoolName}, 
	});
	
	IData out = executeService(getServiceInterfaceName(), "deletePoolAlias", in);
	// The service's "message" output is turned into the delete report entry for this asset.
	addDeleteMessageFromIData (messages, out, "message", assetId);
	}
    
    private boolean doesPoolExist(IData jdbcpool, IData[] existingPools)
    {

    	String poolAlias = ValuesEmulator.getString(jdbcpool, "pool");
        for (IData existingPool : existingPools)
        {
            // Matches the alias against each existing definition's "pool.name" value and returns
            // on the first match.
            if (poolAlias.equals(ValuesEmulator.getString(existingPool, "pool.name")))
                return true;
        }
        return false;
    }

    private IData transformToSvcInputs(IData jdbcpool)
    {
        IDataCursor inCursor = jdbcpool.getCursor();
        // Prepare the inputs for the wm.server.jdbcpool services
        IData out = IDataFactory.create(10);
        IDataCursor outCursor = out.getCursor();

        // pool: the alias of the JDBC connection pool
        IDataUtil.put(outCursor, "pool", IDataUtil.getString(inCursor, "alias"));
        // description: a description of the connection pool
        IDataUtil.put(outCursor, "description", IDataUtil.getString(inCursor, "description"));
        // drivers: the alias of the JDBC driver used by the connection pool
        IDataUtil.put(outCursor, "drivers", IDataUtil.getString(inCursor, "driverAlias"));
        // url: the URL of the JDBC connection
        IDataUtil.put(outCursor, "url", IDataUtil.getString(inCursor, "dbURL"));
        // uid: the user ID for the JDBC connection
        IDataUtil.put(outCursor, "uid", IDataUtil.getString(inCursor, "userid"));
        // The password is set from the component properties in deploy

        // mincon: the minimum number of connections, default 0
        IDataUtil.put(outCursor, "mincon", IDataUtil.getInt(inCursor, "minConns", 0));
        // maxcon: the maximum number of connections, default 10
        IDataUtil.put(outCursor, "maxcon", IDataUtil.getInt(inCursor, "maxConns", 10));
        // idle: the idle timeout in milliseconds, default 60000
        IDataUtil.put(outCursor, "idle", IDataUtil.getInt(inCursor, "expireTime", 60000));
        outCursor.destroy();
        inCursor.destroy();

        return out;
    }

    @Override
    protected String getServiceInterfaceName()
    {
        return "wm.server.jdbcpool";
    }

    public static void addPoolReference(ComponentConfig componentConfig, String poolAlias)
    {
        // Null or blank aliases add no reference, and neither does the embedded default pool,
        // because extract never creates a component for it.
        if ((poolAlias != null) && (poolAlias.trim().length() > 0))
        {
            if (!isDefaultPool(poolAlias)){
	            componentConfig.addReference(poolAlias,DeployerUtils.formRuntimeComponentName("JDBCPoolAlias", poolAlias) ,
	            		poolAlias, "run");
            }
        }
    }
    
    @Override
	protected boolean assetExists(String assetName) {
		// Checks existence in-process through the pool admin rather than through the service
		// interface; any exception is treated as the asset not existing.
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		try {
			if (poolAdmin.getConnPoolConfig(assetName) == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
