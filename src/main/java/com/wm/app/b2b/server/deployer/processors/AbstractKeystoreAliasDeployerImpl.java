/*
 * Base for deployers that move keystore or truststore aliases between servers. extract lists the
 * aliases from the subclass in sorted order, builds a component config per alias, fetches the
 * alias details as IData, embeds the store file as base64 when its location exists, adds
 * substitutable properties (use-source flag, secure password, location) and writes the data into
 * the package. deploy reverses this: it reads each data file, builds createStore input from it
 * plus the component's ksLocation and ksPassword properties, optionally writes the embedded file
 * back to ksLocation, then calls createStore unless simulating. initKeystoreOffline sets system
 * properties and loads all stores once per class load, guarded by a static flag.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractKeystoreAliasDeployerImpl extends AbstractDeployerImpl
{
    
    public static final String KEYSTORE_SVC_CREATE_STORE = "createStore";
    
    public static final String KEYSTORE_NS_FOLDER = "wm.server.security.keystore";
    
    public static final String ENCODING = "UTF-8";
    
    public static final String KEYSTORE_CONTENT = "keystoreContent";
    
    public static final String KEYSTORE_TYPE = "key";
    
    public static final String TRUSTSTORE_TYPE = "trust";
    
    /**
     * Shared by every subclass; after the first successful call, later calls return at once even
     * for another directory. If loadAllStores throws, the flag stays false and the next call
     * retries.
     */
    private static boolean isInitialized = false;

    public static void initKeystoreOffline(String isDir) throws PasswordManagerException, ServerException
    {
        if (isInitialized)
        {
            return;
        }
        // Both paths derive from isDir; for example isDir "/srv/is" gives config root
        // "/srv/is/config" and keystore dir "/srv/is/config/security/keystore". The properties are
        // set before the stores are loaded below.
        System.setProperty("com.talrero.sc.config.configRoot", isDir + File.separator + "config");

        System.setProperty("watt.security.keystore.migrate", "true");
        System.setProperty("watt.security.keyStore.configDir", isDir + File.separator + "config"
                + File.separator + "security" + File.separator + "keystore");//Set the keystore path
        
        ISKeyStoreManager.getInstance().loadAllStores();//Loads all store
        isInitialized = true;
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
    {
        ArrayList<ComponentConfig> keystoreAliasCompConfigs = new ArrayList<>();
        int successCount = 0;
        int failCount = 0;
        String[] ksAliases = listAliases();
        if (ksAliases != null)
        {
            // Sorting in natural String order makes the extracted component order independent of
            // the order listAliases returns.
            Arrays.sort(ksAliases, 0, ksAliases.length);
            for (String ksAlias : ksAliases)
            {
                // Declared outside the try so the catch can attribute the error to this alias; it
                // stays null if config creation itself failed, and the error is then reported
                // under the asset type.
                ComponentConfig componentConfig = null;
                try
                {
                    String ksLocation = null;
                    componentConfig = createComponentConfigForKeystoreAlias(ksAlias);
                    IData ksAsIData = getAsIData(ksAlias);
                    ksLocation = IDataUtil.getString(ksAsIData.getCursor(), "keyStoreLocation");
                    
                    // A blank location embeds no content and adds no warning; a missing file adds
                    // a warning, yet the alias is still extracted and counted as a success,
                    // without content.
                    if(!Strings.isEmpty(ksLocation))
                    {
                        File ksFile = new File(ksLocation);
                        if(ksFile.exists())
                        {
                            String ksContent = fileHandler.readBinaryFileAsBase64Content(ksLocation, false);
                            if(ksContent != null)
                            {
                                IDataUtil.put(ksAsIData.getCursor(), KEYSTORE_CONTENT, ksContent);
                            }
                        }
                        else
                        {
                            messages.add(new AcdlReportMessage(MessageType.WARNING, "File, " + ksLocation + "  does not exist.", componentConfig.getName(), componentConfig.getImplementationType()));
                        }
                        
                    }
                    // The location is recorded as a property even when no file was found, so it
                    // can be substituted at deploy time.
                    addSubstitutableParameter(componentConfig, ksAlias, ksLocation, ksAsIData);
                    addDataToZipFile(ksAsIData, componentConfig.getName(), fileHandler);
                    keystoreAliasCompConfigs.add(componentConfig);
                    successCount++;
                }
                catch (Exception ex)
                {
                    handleErrorOnExtract(messages, ex, componentConfig);
                    failCount++;
                }
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return keystoreAliasCompConfigs;
    }
    
    protected abstract String[] listAliases() throws DeployerException;

    /**
     * The component name combines the subclass prefix with the alias; the display name is the raw
     * alias.
     */
    private ComponentConfig createComponentConfigForKeystoreAlias(String ksAlias)
    {
        ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName(getAliasNamePrefix(), ksAlias),
                getAssetImplementationType());
        componentConfig.setDisplayName(ksAlias);
        return componentConfig;
    }
    
    protected abstract String getAliasNamePrefix();

    protected abstract IData getAsIData(String ksAlias) throws DeployerException;
    
    protected void addSubstitutableParameter(ComponentConfig componentConfig, String ksAlias, String ksLocation, IData ksAsIData)
    {
        // The use-source flag starts as true, so by default deploy writes the embedded store file
        // back out.
        PropertyConfig property = new PropertyConfig(getUseSourceKeystorePropertyName(), PropertyConfig.VALUE_TRUE,  getDisplayName(getUseSourceKeystorePropertyName()), false);
        componentConfig.addProperty(property);
        WmSecureString ksPassword = getStorePassword(ksAlias);
        // The password is copied into the property's string value before the secure string is
        // erased. With the default getStorePassword the value is null.
        PropertyConfig ksPasswordProperty = new PropertyConfig("ksPassword", ksPassword != null ? ksPassword.toString() : null, getDisplayName("ksPassword"));
        ksPasswordProperty.setSecure(true);
        componentConfig.addProperty(ksPasswordProperty);
        if(ksPassword != null)
        {
        	ksPassword.erase();
        }
        PropertyConfig ksLocationProperty = new PropertyConfig("ksLocation", ksLocation != null ? ksLocation : null, getDisplayName("ksLocation"));
        componentConfig.addProperty(ksLocationProperty);

    }
    
    protected WmSecureString getStorePassword(@SuppressWarnings("unused") String alias)
    {
        return null;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
    {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        String folderName = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        for (ComponentConfig component : components)
        {
            try
            {
                // Same file naming as extract: the component name mapped through getDataFileName
                // in the output folder.
                IData data = ksDataFromComponent(component, fileHandler, folderName);
                IDataCursor dataCur = data.getCursor();
                Values in = new Values();
                IDataCursor inCur = in.getCursor();
                // Cursors are destroyed only after fetchData has copied the values into the
                // createStore input.
                fetchData(component, dataCur, inCur);
                dataCur.destroy();
                inCur.destroy();
                String ksLocation = component.getProperty("ksLocation").getValue();
                // The embedded file is written only when the use-source property equals VALUE_TRUE
                // and ksLocation is non-empty. This write happens whatever the simulate flag; only
                // createStore is skipped in simulate mode.
                if(PropertyConfig.VALUE_TRUE.equals(component.getProperty(getUseSourceKeystorePropertyName()).getValue()) && !Strings.isEmpty(ksLocation))
                {
                    String base64Str = IDataUtil.getString(data.getCursor(), KEYSTORE_CONTENT);
                    fileHandler.writeBase64ContentToBinaryFile(ksLocation, base64Str, true);
                }
                if(!isSimulate)
                {
                    createStore(in);    
                }
                successCount++;
            }
            catch (Exception ex)
            {
                handleErrorOnDeploy(messages, ex, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    protected abstract void createStore(Values in) throws DeployerException;

    protected abstract String getUseSourceKeystorePropertyName();
    
    /**
     * Descriptive fields come from the extracted data, while location and password come from the
     * component's properties, so values substituted at deploy time take effect;
     * keyStorePasswordChanged is always "true".
     */
    protected void fetchData(ComponentConfig component, IDataCursor dataCur, IDataCursor inCur)
    {
        inCur.insertAfter("keyStoreName", IDataUtil.getString(dataCur, "keyStoreName"));
        inCur.insertAfter("keyStoreDescription", IDataUtil.getString(dataCur, "keyStoreDescription"));
        inCur.insertAfter("keyStoreType", IDataUtil.getString(dataCur, "keyStoreType"));
        inCur.insertAfter("keyStoreProvider", IDataUtil.getString(dataCur, "keyStoreProvider"));
        inCur.insertAfter("keyStoreProviderClass", IDataUtil.getString(dataCur, "keyStoreProviderClass"));
        inCur.insertAfter("keyStoreLocation", component.getProperty("ksLocation").getValue());
        inCur.insertAfter("keyStorePassword", component.getProperty("ksPassword").getValue());
        inCur.insertAfter("keyStorePasswordChanged", "true");
    }

    protected abstract String getStoreType();
    
    private IData ksDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException
    {
        String fileName = fileHandler.getDataFileName(component.getName());
        return fileHandler.getFileAsIData(folderName, fileName);
    }
    
    /**
     * Extraction is offered only when config/security/keystore exists under the resources config
     * directory.
     */
    @Override
    protected File getConfigFile(FileHandler fileHandler)
    {
    	return new File(fileHandler.getResources().getConfigDir(), "security"+ File.separator +"keystore");
    }
}
