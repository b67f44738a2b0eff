/*
 * Moves JDBC functional alias definitions, each bound to a connection pool through connPoolAlias,
 * between a server's function folder and a deployment package. extract turns every XML definition
 * into a ComponentConfig with a restart flag and a run reference to its pool, then stores the
 * definition. deploy reads each stored definition back, maps it to service inputs and sends it to
 * updateFunctionalAlias, which covers both new and existing aliases. Because of that, unlike the
 * driver and pool deployers, deploy does not fetch the existing definitions first. Deletion is
 * refused unless a checkpoint is being activated.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPoolAdmin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC Function Deployer
 */
public class JDBCFunctionDeployerImpl extends AbstractDeployerImpl
{

    @Override
    public String getAssetImplementationType()
    {
        // Type key that tags components in extract and selects them from the CompositeConfig in
        // deploy.
        return "isjdbcfunctionalalias";
    }

    @Override
    protected String getOutputFolderName()
    {
        return "jdbcfunctions";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler)
    {
        return fileHandler.getResources().getJdbcFunctionDir();
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
    {
        List<ComponentConfig> jdbcfunctions = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;
        String[] functionFiles = DeployerUtils.listXMLFilesInFolder(fileHandler.getResources().getJdbcFunctionDir());

        // No alias is skipped here, so every XML file either adds to successCount or to failCount.
        // A reading failure is reported without a component; a later failure is reported against
        // the component.
        for (String functionFile : functionFiles)
        {

            ComponentConfig componentConfig = null;
            IData jdbcfunction = null;
            try
            {
                // Get each function file
                jdbcfunction = fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcFunctionDir(),
                		functionFile));
                // there is no default function
                componentConfig = createComponentConfigForJDBCFunction(jdbcfunction);
            }
            catch (Exception e)
            {
                handleErrorOnExtract(messages, e, null);
                failCount++;
                continue;
            }

            try
            {
                // The definition is stored before the dependency is added. If addDependency
                // throws, the data is already stored, but the component is left out of the
                // returned list and counted as failed.
                addDataToZipFile(jdbcfunction, componentConfig.getName(), fileHandler);
                // Add dependencies
                addDependency(componentConfig, jdbcfunction);
                jdbcfunctions.add(componentConfig);
                successCount++;
            }
            catch (Exception e)
            {
                handleErrorOnExtract(messages, e, componentConfig);
                failCount++;
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return jdbcfunctions;
    }

    private void addDependency(ComponentConfig componentConfig, IData jdbcfunction)
    {
        // A missing, blank or built-in pool alias in connPoolAlias adds no reference.
        JDBCPoolDeployerImpl.addPoolReference(componentConfig, ValuesEmulator.getString(jdbcfunction,
        		"connPoolAlias"));
    }

    private ComponentConfig createComponentConfigForJDBCFunction(IData jdbcfunction) throws DeployerException
    {
        String aliasName = ValuesEmulator.getString(jdbcfunction, "alias");
        // The name uses the JDBCFunctionalAlias prefix plus the alias, and the bare alias becomes
        // the display name.
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("JDBCFunctionalAlias", aliasName),
                getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        // Create restart property with value true
        addRestartParameter(componentCfg, true);
        return componentCfg;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException
    {

        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        IData jdbcfunction = null;
        for (ComponentConfig component : components)
        {
            //Construct service inputs
            try
            {
                jdbcfunction = getIDataFromComponent(component, fileHandler, dirNm);
				//Transform to the service inputs
				jdbcfunction = transformToSvcInputs(jdbcfunction);
                // Every component goes to the same service. One failure is reported and counted
                // without stopping the rest.
                executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), jdbcfunction, component,
                        messages);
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

    private IData transformToSvcInputs(IData jdbcfunction)
    {
        IDataCursor inCursor = jdbcfunction.getCursor();
        // Prepare the inputs for the wm.server.jdbcpool services
        IData out = IDataFactory.create(6);
        IDataCursor outCursor = out.getCursor();

        // function: the alias of the JDBC function
        IDataUtil.put(outCursor, "function", IDataUtil.getString(inCursor, "alias"));
        // function.description: a description of the function
        IDataUtil.put(outCursor, "function.description", IDataUtil.getString(inCursor,
        		"description"));
        // function.pool: the connection pool the function uses
        IDataUtil.put(outCursor, "function.pool", IDataUtil.getString(inCursor,
        		"connPoolAlias"));
        // function.autocommit: "active" when autocommit is set, empty otherwise
        IDataUtil.put(outCursor, "function.autocommit",
                IDataUtil.getBoolean(inCursor, "autoCommit") ? "active" : "");
        // function.cache: "active" when caching is set, empty otherwise
        IDataUtil.put(outCursor, "function.cache", IDataUtil.getBoolean(inCursor, "cache") ? "active" : "");
        // Isolation level, -1 if unset
        IDataUtil.put(outCursor, "function.isolationLevel", IDataUtil.getInt(inCursor,
        		"isolationLevel", -1));
        outCursor.destroy();
        inCursor.destroy();
        return out;
    }

    @Override
    protected String getServiceInterfaceName()
    {
        return "wm.server.jdbcpool";
    }

    @Override
    protected String getAddOrUpdateServiceName()
    {
        // Both add/update are covered by same service
        return "updateFunctionalAlias";
    }

    @Override
    public void deleteAsset(String assetId, String jdbcFunctionName, List<AcdlReportMessage> messages, boolean isActivateCheckpoint)
    throws DeployerException
    {
		// When no checkpoint is being activated, the delete service is never called. A
		// DeployerException built from the cantDeleteBuiltIn message, with the label JDBC
		// Functional Alias, is thrown instead, so the caller sees the refusal as a failure.
		if (isActivateCheckpoint) {
			// The delete service takes the name under function.name, while the add/update inputs
			// carry it under function.
			IData in = IDataFactory.create(new Object[][] { 
				{ "function.name", jdbcFunctionName}, 
			});
			
			IData out = executeService(getServiceInterfaceName(), "deleteFunctionalAlias", in);
			addDeleteMessageFromIData (messages, out, "message", assetId);
		} else {
			// Deleting is only allowed when activating a checkpoint
			String msg = DeployerUtils.formatMessage("cantDeleteBuiltIn", new Object[] { 
				"JDBC Functional Alias" 
			});
			
			throw new DeployerException(msg);
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Looks up the function config through the pool admin; a null result and any exception
		// from the lookup both count as absent.
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		try {
			if (poolAdmin.getFunctionConfig(assetName) == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
