/*
 * Moves JDBC driver alias definitions from a server's driver folder into a deployment package, and
 * from a package back onto a running server. extract reads each XML definition in the driver
 * folder and skips the built-in aliases listed in isDefaultDriver. For each other definition it
 * builds a ComponentConfig named from the alias and stores the definition data under that name.
 * deploy reads each stored definition back, maps it to the inputs of the wm.server.jdbcpool
 * services, and calls the add or update service depending on whether the alias is already defined
 * on the server. addDriverReference is also called by the pool deployer, so pools record a run
 * dependency on the non-default drivers they use.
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
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *	JDBC Driver Deployer
 */
public class JDBCDriverDeployerImpl extends AbstractDeployerImpl
{

    @Override
    public String getAssetImplementationType()
    {
        // Type key that tags every component built in extract and selects those same components
        // from the CompositeConfig in deploy.
        return "isjdbcdriveralias";
    }

    @Override
    protected String getOutputFolderName()
    {
        // deploy passes this name to getIDataFromComponent when it reads each stored definition
        // back.
        return "jdbcdrivers";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler)
    {
        return fileHandler.getResources().getJdbcDriverDir();
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
    {
        List<ComponentConfig> jdbcdrivers = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;
        // List all the XML files in the JDBC driver folder
        String[] driverFiles = DeployerUtils.listXMLFilesInFolder(fileHandler.getResources().getJdbcDriverDir());

        // Each file is handled in two guarded stages so that one bad file does not stop the loop.
        // Example: five files, one a default driver, one unreadable and three stored give
        // successCount 3 and failCount 1; the skipped default counts in neither total.
        for (String driverFile : driverFiles)
        {
            ComponentConfig componentConfig = null;
            IData jdbcdriver = null;
            try
            {
                // Get each driver file, skip it if aliasName is a default driver
                jdbcdriver = fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcDriverDir(),
                		driverFile));
                String aliasName = ValuesEmulator.getString(jdbcdriver, "alias");
                // The continue skips the storing stage, so built-in drivers are never packaged and
                // never counted.
                if (isDefaultDriver(aliasName))
                    continue;

                // Found a non-default driver. Create ComponentConfig for it
                componentConfig = createComponentConfigForJDBCDriver(jdbcdriver);
            }
            catch (Exception e)
            {
                // componentConfig is still null at this point, so the error is reported without a
                // component.
                handleErrorOnExtract(messages, e, null);
                failCount++;
                continue;
            }

            try
            {
                addDataToZipFile(jdbcdriver, componentConfig.getName(), fileHandler);
                jdbcdrivers.add(componentConfig);
                successCount++;
            }
            catch (Exception e)
            {
                handleErrorOnExtract(messages, e, componentConfig);
                failCount++;
            }
        }
        // Totals are reported once after the loop, even when the folder held no XML files and both
        // counts are 0.
        handleSummaryOnExtract(messages, successCount, failCount);
        return jdbcdrivers;
    }

    private static boolean isDefaultDriver(String aliasName)
    {
        // Exact, case-sensitive match against the fixed built-in alias names; a null alias matches
        // none and returns false.
        if ("Embedded Database Driver".equals(aliasName)
                || "DataDirect Connect JDBC SQL Server Driver".equals(aliasName)
                || "DataDirect Connect JDBC Oracle Driver".equals(aliasName)
                || "DataDirect Connect JDBC DB2 Driver".equals(aliasName)
                || "DataDirect Connect JDBC Sybase Driver".equals(aliasName))
            return true;
        return false;
    }
    private ComponentConfig createComponentConfigForJDBCDriver(IData jdbcdriver) throws DeployerException
    {
        String aliasName = ValuesEmulator.getString(jdbcdriver, "alias");
        // The runtime name is built from the JDBCDriverAlias prefix plus the alias, the same form
        // addDriverReference builds, so references from pools name this component; the bare alias
        // becomes the display name.
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("JDBCDriverAlias", aliasName),
                getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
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
        // Get the current driver definitions on this server
        IData out = executeService(getServiceInterfaceName(),
                "getDriverDefinitions", new Values());
        // Existing definitions are fetched once before the loop, so the add-or-update choice for
        // every component is made against the server as it was before this deploy began.
        IData[] existingDrivers = (IData[]) ValuesEmulator.get(out, "drivers");

        IData jdbcdriver = null;
        for (ComponentConfig component : components)
        {
            //Construct service inputs
            try
            {
                jdbcdriver = getIDataFromComponent(component, fileHandler, dirNm);
                //Map to service inputs
                jdbcdriver = transformToSvcInputs(jdbcdriver);
                String serviceName = "addDriverAlias";

                // An alias already on the server goes to updateDriverAlias; any other alias keeps
                // addDriverAlias.
                if (doesDriverExist(jdbcdriver, existingDrivers))
                {
                    serviceName = "updateDriverAlias";
                }
                executeService(getServiceInterfaceName(), serviceName, jdbcdriver, component, messages);
                successCount++;
            }
            catch (Exception e)
            {
                // A failure on one component is reported and counted, and the loop goes on to the
                // next component.
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }
    
    private boolean doesDriverExist(IData jdbcdriver, IData[] existingDrivers)
    {

    	// Reads the driver key that transformToSvcInputs filled from the alias and compares it
    	// with each existing entry's driver.name; String.equals makes the match exact and
    	// case-sensitive.
    	String alias = ValuesEmulator.getString(jdbcdriver, "driver");
        for (IData existingDriver : existingDrivers)
        {
            if (alias.equals(ValuesEmulator.getString(existingDriver, "driver.name")))
                return true;
        }
        return false;
    }

    private IData transformToSvcInputs(IData jdbcdriver)
    {

        IDataCursor inCursor = jdbcdriver.getCursor();
        // Prepare the inputs for the wm.server.jdbcpool services
        IData out = IDataFactory.create(3);
        IDataCursor outCursor = out.getCursor();

        // driver: the alias of the JDBC driver
        IDataUtil.put(outCursor, "driver", IDataUtil.getString(inCursor, "alias"));
        // description: a description of the driver
        IDataUtil.put(outCursor, "description", IDataUtil.getString(inCursor, "description"));
        // classname: the class name of the JDBC driver
        IDataUtil.put(outCursor, "classname", IDataUtil.getString(inCursor, "jdbcDriver"));
        outCursor.destroy();
        inCursor.destroy();

        return out;
    }

    @Override
    protected String getServiceInterfaceName()
    {
        return "wm.server.jdbcpool";
    }

    public static void addDriverReference(ComponentConfig componentConfig, String driverAlias)
    {
        // A null, blank or built-in alias adds no reference, because extract never makes built-in
        // drivers into components.
        if ((driverAlias != null) && (driverAlias.trim().length() > 0))
        {
            if (!isDefaultDriver(driverAlias)){
	            componentConfig.addReference(driverAlias,DeployerUtils.formRuntimeComponentName("JDBCDriverAlias", driverAlias) ,
	            		driverAlias, "run");
            }
        }
    }
    
    @Override
    protected void deleteAsset(String assetId, String jdbcDriverName, List<AcdlReportMessage> messages)
    throws DeployerException
	{
	// The delete service takes the alias under the key driver, the same key the add and update
	// inputs use.
	IData in = IDataFactory.create(new Object[][] { 
		{ "driver", jdbcDriverName}, 
	});
	
	IData out = executeService(getServiceInterfaceName(), "deleteDriverAlias", in);
	// The service's message output becomes the report entry for assetId.
	addDeleteMessageFromIData (messages, out, "message", assetId);
	}
    
    @Override
	protected boolean assetExists(String assetName) {
		// Queries the connection pool admin directly rather than calling a service. A null config
		// means the driver is absent, and any exception from the lookup is also treated as absent.
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		try {
			if (poolAdmin.getDriverConfig(assetName) == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
