/*
 * Base deployer that supplies the shared steps for one asset implementation type: reading and
 * writing per-component data files through a FileHandler, invoking server services, and appending
 * report messages. deploy walks the composite's components of this type, loads each one's data
 * file from the output folder and passes it to the add-or-update service, counting outcomes and
 * ending with one summary message. The isSimulate flag, set through setSimulate, is shared state:
 * the executeService overloads that take a message list check it and record an informational
 * message instead of invoking anything. Subclasses supply the asset type and existence check, and
 * can override the folder and service-name hooks, which otherwise return empty strings.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract base class for deployer implementations. It implements some common functionalities required by most of the 
 * deployers.
 */
@SuppressWarnings("javadoc")
public abstract class AbstractDeployerImpl implements IDeployer
{
	/**
	 * When true, the message-taking executeService overloads skip the real invocation; subclasses
	 * also read it directly.
	 */
	protected boolean isSimulate;

	/**
	 * Default location checked by canExtractAssets is the resources config directory itself; a
	 * subclass can override this to require a narrower folder.
	 */
	protected File getConfigFile(FileHandler fileHandler)
	{
		return fileHandler.getResources().getConfigDir();
	}
	
	/**
	 * Initializes the offline JDBC connection manager from the server root on every call, before
	 * the alias lookup, then returns that alias's connection. Returns null when no manager exists
	 * for the alias, so callers must check.
	 */
	protected Connection getOfflineDatabaseConnection(FileHandler fileHandler, String alias) throws Exception
	{
		String serverDir = fileHandler.getRootDir().getAbsolutePath();
		JDBCOfflineConnectionMgr.init(serverDir, false, null);
		JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(alias);
		Connection conn = null;
		if(connMgr != null)
		{
			conn = connMgr.getConnection();
		}
		return conn;
	}
	
	@Override
	public boolean canExtractAssets(FileHandler fileHandler)
	{
		File configFile = getConfigFile(fileHandler);
		return configFile.exists();
	}	
	
	/**
	 * The three readers share one naming rule: the component name is mapped through
	 * getDataFileName and read from the given folder, so they find what addDataToZipFile wrote
	 * under the same name.
	 */
	protected InputStream getFileFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsStream(folderName, fileNm);
	}

	protected Values getValuesFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		return fileHandler.getFileAsValues(folderName, fileHandler.getDataFileName(component.getName()));
	}

	protected IData getIDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsIData(folderName, fileNm);
	}

	/**
	 * All three overloads always write into getOutputFolderName(), never a caller-chosen folder,
	 * using the same data-file naming as the readers.
	 */
	protected void addDataToZipFile(File srcFile, String name, FileHandler fileHandler) throws DeployerException {
		String fileName = fileHandler.getDataFileName(name);
		fileHandler.addFile(getOutputFolderName(), fileName, srcFile);
	}

	protected void addDataToZipFile(IData data, String name, FileHandler fileHandler) throws DeployerException {
		String fileName = fileHandler.getDataFileName(name);
		fileHandler.addFile(getOutputFolderName(), fileName, data);
	}

	protected void addDataToZipFile(Values values, String name, FileHandler fileHandler) throws DeployerException {
		String fileName = fileHandler.getDataFileName(name);
		fileHandler.addFile(getOutputFolderName(), fileName, values);
	}

	/**
	 * When no component is known, for example if creating its config failed, the asset
	 * implementation type is used as both the asset id and the type. handleErrorOnDeploy below
	 * builds the same message.
	 */
	protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception ex, ComponentConfig cc)
	{
		if(cc != null)
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), cc.getName(), cc.getImplementationType(), ex));
		}
		else
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), getAssetImplementationType(), getAssetImplementationType(), ex));
		}
	}

	protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception ex, ComponentConfig cc)
	{
		if(cc != null)
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), cc.getName(), cc.getImplementationType(), ex));
		}
		else
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), getAssetImplementationType(), getAssetImplementationType(), ex));
		}
	}

	/**
	 * Example: 3 succeeded, 0 failed gives a SUCCESS "deploySuccess" message; 2 succeeded, 1
	 * failed gives an ERROR "deployError" with both counts; 0 and 0 adds no message at all.
	 */
	protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int successCount, int failCount)
	{
		String assetImplementationType = getAssetImplementationType();
		if(failCount==0 && successCount!=0)
		{
			messages.add(new AcdlReportMessage(MessageType.SUCCESS, DeployerUtils.formatMessage("deploySuccess", new Object[]{successCount, assetImplementationType}), assetImplementationType, assetImplementationType));
		}
		else if(failCount!=0)
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, DeployerUtils.formatMessage("deployError", new Object[]{successCount, failCount, assetImplementationType}), assetImplementationType, assetImplementationType));
		}
	}

	/**
	 * Unlike the deploy summary, 0 succeeded and 0 failed still adds a MESSAGE
	 * "extractNoAssetsFound"; any failure gives an ERROR with both counts.
	 */
	protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int successCount, int failCount)
	{
		String assetImplementationType = getAssetImplementationType();
		if(failCount==0)
		{
			if(successCount!=0)
			{
				messages.add(new AcdlReportMessage(MessageType.SUCCESS, DeployerUtils.formatMessage("extractSuccess", new Object[]{successCount, assetImplementationType}), assetImplementationType, assetImplementationType));
			}
			else 
			{
				messages.add(new AcdlReportMessage(MessageType.MESSAGE, DeployerUtils.formatMessage("extractNoAssetsFound", new Object[]{assetImplementationType}), assetImplementationType, assetImplementationType));
			}
		}
		else
		{
			messages.add(new AcdlReportMessage(MessageType.ERROR, DeployerUtils.formatMessage("extractError", new Object[]{successCount, failCount, assetImplementationType}), assetImplementationType, assetImplementationType));
		}
	}

	protected void handleErrorOnDelete(List<AcdlReportMessage> messages, Exception ex, String assetId)
	{
		messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), assetId, getAssetImplementationType(), ex));
	}

	/**
	 * Adds a DELETE message only when the key holds a non-null string; a missing key adds nothing.
	 */
	protected void addDeleteMessageFromIData(List<AcdlReportMessage> messages, IData data, String messageKey, String assetId)
	{
		String message = IDataUtil.getString( data.getCursor(), messageKey);
		if(message!=null)
		{
			addDeleteMessage(messages, message, assetId);
		}
	}

	protected void addDeleteMessage(List<AcdlReportMessage> messages, String message, String assetId)
	{
		addDeleteMessage(messages, message, assetId, getAssetImplementationType());
	}

	protected void addDeleteMessage(List<AcdlReportMessage> messages, String message, String assetId, String type)
	{
		messages.add(new AcdlReportMessage(MessageType.DELETE, message, assetId, type));
	}

	protected void addErrorMessage(List<AcdlReportMessage> messages, String message, String assetId, String type)
	{
		messages.add(new AcdlReportMessage(MessageType.ERROR, message, assetId, type));
	}
	
	protected void addWarningMessage(List<AcdlReportMessage> messages, String message, String assetId, String type)
	{
		messages.add(new AcdlReportMessage(MessageType.WARNING, message, assetId, type));
	}

	/**
	 * Any failure from the invocation, checked or unchecked, is wrapped in DeployerException so
	 * callers handle one exception type.
	 */
	protected IData executeService(String interfaceName, String serviceName, IData input) throws DeployerException
	{
		try
		{
			return Service.doInvoke(interfaceName, serviceName, input);
		}
		catch(Exception ex)
		{
			throw new DeployerException(ex);
		}
	}
	
	/**
	 * In simulate mode nothing is invoked and returnData is handed back as if it were the service
	 * output; the message names the component's display name, or the asset type when component is
	 * null.
	 */
	protected IData executeService(String interfaceName, String serviceName, IData input, ComponentConfig component, List<AcdlReportMessage> messages, IData returnData) throws DeployerException
	{
		if(isSimulate)
		{
			messages.add(new AcdlReportMessage(MessageType.MESSAGE, DeployerUtils.formatMessage("simulateInfoMessage", new Object[]{getAssetImplementationType(), component!=null?component.getDisplayName():getAssetImplementationType()}), component!=null?component.getName():getAssetImplementationType(), component!=null?component.getImplementationType():getAssetImplementationType()));
			return returnData;
		}
		return executeService(interfaceName, serviceName, input);
	}

	/**
	 * The simulated result defaults to a fresh empty IData.
	 */
	protected IData executeService(String interfaceName, String serviceName, IData input, ComponentConfig component, List<AcdlReportMessage> messages) throws DeployerException
	{
		return executeService(interfaceName, serviceName, input, component, messages, IDataFactory.create());
	}

	protected Properties loadServerCnf(FileHandler fileHandler) throws IOException, DeployerException
	{
		return fileHandler.getFileAsProperties("config", "server.cnf");
	}

	/**
	 * Each component has its own try/catch, so one failure is reported and counted while the rest
	 * still deploy.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,List<AcdlReportMessage> messages)throws DeployerException
	{
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = getOutputFolderName();
		int successCount = 0, failCount = 0;
		for(ComponentConfig component : components)
		{
			try
			{
				IData data = getIDataFromComponent(component, fileHandler, dirNm);

				// The service result is discarded; in simulate mode this call still counts as a
				// success.
				executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), data, component, messages);
				
				successCount++;
			}
			catch(Exception ex)
			{
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Copies the data file of each component whose name appears in assetNames into dirName and
	 * adds its config to the output composite. Names in assetNames with no matching component
	 * produce nothing.
	 */
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeCfg, CompositeConfig outCompositeCfg, FileHandler fileHandler, List<AcdlReportMessage> messages, String dirName) throws DeployerException
	{
		List<ComponentConfig> components = inCompositeCfg.getComponents(getAssetImplementationType());
		try
		{
			for(ComponentConfig component : components)
			{
				String componentName = component.getName();
				if(assetNames.contains(componentName))
				{
					// save the file
					String fileName = fileHandler.getDataFileName(componentName);
					fileHandler.copyFile(dirName, fileName);
					// save the componentConfig
					outCompositeCfg.addComponent(component);
				}
			}
		}
		catch(DeployerException e)
		{
			// DeployerException passes through unchanged; any other exception is wrapped.
			throw e;
		}
		catch(Exception e)
		{
			DeployerException de = new DeployerException(e);
			// Keeps the trace pointing at the original failure site rather than at this wrapper.
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
	
	/**
	 * For types whose components share one data file named after the asset type: configs are
	 * copied per selected name, while the shared file is copied once if it exists under the root
	 * dir, whether or not any name matched.
	 */
	protected void createPartialContributionForSingleton(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
	{
		List<ComponentConfig> components = inCompositeConfig.getComponents(getAssetImplementationType());
		//copy componentConfigs
		for(ComponentConfig component : components)
		{
			String componentName = component.getName();
			if(assetNames.contains(componentName))
			{
				outCompositeConfig.addComponent(component);
			}
		}
		
		//copy singleton file
		String fileName = fileHandler.getDataFileName(getAssetImplementationType());
		File f = fileHandler.constructFileObjectFromRootDir(fileName);
		if(f.exists()) //copy only if it exists
		{
			fileHandler.copyFile(fileName);
		}
	}

	/**
	 * Assets of other types are left untouched; for matching ones the name after the first dot of
	 * "id" is checked and the result recorded on that same asset.
	 */
	@Override
	public void checkIfAssetExists(IData[] assets)
	{
		for(IData asset : assets)
		{
			String type = IDataUtil.getString(asset.getCursor(), "type");
			if(getAssetImplementationType().equals(type))
			{
				String id = IDataUtil.getString(asset.getCursor(), "id");
				String assetName = getNameFromAssetId(id);
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, assetExists(assetName));
			}
		}
	}
	
	@SuppressWarnings("static-method")
	protected abstract boolean assetExists(String id);

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeCfg, CompositeConfig outCompositeCfg, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
	{
		createPartialContribution(assetNames, inCompositeCfg, outCompositeCfg, fileHandler, messages, getOutputFolderName());
	}

	/**
	 * These hooks return empty strings unless overridden; deploy and the zip helpers use them as
	 * folder and service names.
	 */
	@SuppressWarnings("static-method")
	protected String getOutputFolderName()
	{
		return "";
	}

	@SuppressWarnings("static-method")
	protected String getServiceInterfaceName()
	{
		return "";
	}

	@SuppressWarnings("static-method")
	protected String getAddOrUpdateServiceName()
	{
		return "";
	}
	
	protected String getDisplayName(String propertyName)
	{
	   return DisplayNameConstants.getDisplayName(getAssetImplementationType(), propertyName);
	}
	
	/**
	 * Stores the flag as the string "true" or "false" and marks the property non-dynamic.
	 */
	protected void addRestartParameter(ComponentConfig componentConfig, boolean restartRuntimes){
	    
      PropertyConfig propertyConfig = new PropertyConfig("restartRuntimes", restartRuntimes ? "true" : "false", getDisplayName("restartRuntimes"));
      propertyConfig.setDynamic(false);
      componentConfig.addProperty(propertyConfig);
	}

	/**
	 * Template method to delete asset during deploy.
	 */
	
	@Override
	public void deleteAssets(List<Map<String, String>> assetIds, List<AcdlReportMessage> messages, boolean isActivateCheckpoint) throws DeployerException
	{
		// Entries of other types are skipped. A DeployerException for one asset is reported and
		// the loop continues; any other exception ends the loop and propagates.
		for(Map<String, String> asset : assetIds)
		{
			if(getAssetImplementationType().equals(asset.get("type")))
			{
				String assetId = asset.get("id");
				try
				{
					deleteAsset(assetId, getNameFromAssetId(assetId), messages, isActivateCheckpoint);
				}
				catch(DeployerException de)
				{
					handleErrorOnDelete(messages, de, assetId);
				}
			}
		}
	}

	/**
	 * The default ignores the checkpoint flag and delegates to the three-argument form, which does
	 * nothing unless overridden.
	 */
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages, boolean isActivateCheckpoint) throws DeployerException {
		deleteAsset(assetId, assetName, messages);
	}
	
	/**
	 * The default reports no references.
	 */
	@Override
	public List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) throws DeployerException
	{
		return new ArrayList<>();
	}
	
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		
	}
	
    /**
     * Strips everything up to the first dot: "x.myAlias" gives "myAlias", "a.b.c" gives "b.c". A
     * leading dot (index 0) or no dot returns the id unchanged; null returns null.
     */
    public String getNameFromAssetId(String id)
    {
    	if(id==null)
    	{
    		return null;
    	}
    	int index = id.indexOf('.');
        if(index>0)
        {
            return id.substring(index + 1);
        }
        return id;
    }

	@Override
	public void setSimulate(boolean isSimulate)
	{
		this.isSimulate = isSimulate;
	}

	@Override
	public boolean isSimulate()
	{
		return isSimulate;
	}
}
