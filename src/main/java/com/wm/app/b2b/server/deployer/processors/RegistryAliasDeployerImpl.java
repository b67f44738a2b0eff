/*
 * Moves registry server aliases kept in registry.cnf under the microservices configuration folder.
 * extract turns each alias entry into its own component and stores the entry as a data file. The
 * component's properties carry the connection settings, the password recovered from its stored
 * handle and the TLS store aliases, plus references to the keystore and truststore aliases the
 * entry names. deploy reloads each data file, overlays the component's property values, adds
 * action "deploy" and calls the addServer service, reading a "SUCCESS" status as success.
 * deleteAsset and assetExists call the deleteServer and aliasExists services with the alias name.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class RegistryAliasDeployerImpl extends AbstractDeployerImpl {
    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        // Resolves the same registry.cnf that extract opens directly, in the microservices
        // configuration folder.
        return new File(fileHandler.getResources().getMicroservicesConfigDir(), "registry.cnf");
    }

    /**
     * The entry's alias value supplies both the runtime component name and the display name.
     */
    private ComponentConfig createComponentConfigForRegistryAlias(Values aliasData) {
        String aliasName = aliasData.getString("alias");
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("RegistryAlias", aliasName),
                getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        return componentCfg;
    }

    /**
     * Records the keystore and truststore aliases named by this entry as references on the
     * component, linking this asset to those store assets.
     */
    private void addDependency(ComponentConfig componentConfig, Values registryAlias) {
        KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, registryAlias.getString("keyStoreAlias"));
        TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, registryAlias.getString("trustStoreAlias"));
    }

    /**
     * Each setting becomes a property that can be substituted per target. Missing values become
     * empty strings, except default, which becomes "false".
     */
    private void addSubstitutableParameter(ComponentConfig componentConfig, Values registryAlias) throws PasswordManagerException {
        String propValue = registryAlias.getString("host");
        componentConfig.addProperty(new PropertyConfig("host",
                propValue == null ? "" : propValue, getDisplayName("host")));
        propValue = registryAlias.getString("port");
        componentConfig.addProperty(new PropertyConfig("port",
                propValue == null ? "" : propValue, getDisplayName("port")));
        propValue = registryAlias.getString("default");
        componentConfig.addProperty(new PropertyConfig("default",
                propValue == null ? "false" : propValue, getDisplayName("default")));
        propValue = registryAlias.getString("user");
        componentConfig.addProperty(new PropertyConfig("user",
                propValue == null ? "" : propValue, getDisplayName("user")));
        // The stored password handle is resolved to the password itself, which travels as a secure
        // property named pass. A PasswordManagerException from this lookup makes extract count the
        // alias as failed.
        propValue = DeployerUtils.retrievePasswordFromHandle(registryAlias.getString("handle"));
        // The handle is removed before extract writes the entry as its data file, so the data file
        // carries no handle and the password exists only in the secure property.
        registryAlias.remove("handle");
        PropertyConfig property = new PropertyConfig("pass", propValue == null ? "" : propValue, getDisplayName("pass"));
        property.setSecure(true);
        componentConfig.addProperty(property);
        propValue = registryAlias.getString("healthcheck");
        componentConfig.addProperty(new PropertyConfig("healthcheck",
                propValue == null ? "" : propValue, getDisplayName("healthcheck")));
        propValue = registryAlias.getString("ssl");
        componentConfig.addProperty(new PropertyConfig("ssl",
                propValue == null ? "" : propValue, getDisplayName("ssl")));
        propValue = registryAlias.getString("keyStoreAlias");
        componentConfig.addProperty(new PropertyConfig("keyStoreAlias",
                propValue == null ? "" : propValue, getDisplayName("keyStoreAlias")));
        propValue = registryAlias.getString("keyAlias");
        componentConfig.addProperty(new PropertyConfig("keyAlias",
                propValue == null ? "" : propValue, getDisplayName("keyAlias")));
        propValue = registryAlias.getString("trustStoreAlias");
        componentConfig.addProperty(new PropertyConfig("trustStoreAlias",
                propValue == null ? "" : propValue, getDisplayName("trustStoreAlias")));

    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> registryAliases = new ArrayList<ComponentConfig>();
        // add success and failure counts to the messages
        int successCount = 0;
        int failCount = 0;
        // read from registry.cnf the asset
        File registryCnfFile = new File(fileHandler.getResources().getMicroservicesConfigDir(), "registry.cnf");
        // Without registry.cnf nothing is extracted, and the summary reports zero successes and
        // zero failures.
        if (registryCnfFile.exists()) {
            Values registryAliasesValues = fileHandler.getFileAsValues(registryCnfFile);
            Enumeration values = registryAliasesValues.elements();
            while (values.hasMoreElements()) {
                // Each element of the file's Values is one alias entry, itself a Values object.
                Values registryAlias = (Values) values.nextElement();
                String aliasName = registryAlias.getString("alias");
                ComponentConfig componentConfig = createComponentConfigForRegistryAlias(registryAlias);
                // An error in any step for one alias is reported against that component and
                // counted, and the loop goes on to the next alias.
                try {
                    addSubstitutableParameter(componentConfig, registryAlias);
                    addDependency(componentConfig, registryAlias);
                    // Add the corresponding data file into the contribution
                    addDataToZipFile(registryAlias, componentConfig.getName(), fileHandler);
                    registryAliases.add(componentConfig);
                    successCount++;
                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, componentConfig);
                    failCount++;
                }
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return registryAliases;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        Values registryAlias = null;
        for (ComponentConfig component : components) {
            try {
                // Starts from the entry saved at extraction, so settings without a matching
                // property are sent as they were stored.
                registryAlias = getValuesFromComponent(component, fileHandler, dirNm);
                // property value comes from acdl (can be overriden)
                List<PropertyConfig> properties = component.getProperties();
                // Properties from the deployment configuration overwrite the saved values; for
                // example, a saved port of 8500 with a property of 8501 sends 8501.
                for (PropertyConfig propertyConfig : properties) {
                    registryAlias.put(propertyConfig.getName(), propertyConfig.getValue());
                }
                // Set after the overlay, so a property named action cannot replace this value.
                registryAlias.put("action", "deploy");
                IData outData = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), registryAlias, component, messages);
                String message = IDataUtil.getString(outData.getCursor(), "message");
                String status = IDataUtil.getString(outData.getCursor(), "status");
                MessageType messageType = null;
                // Only the exact status "SUCCESS" counts as success. A missing or different status
                // counts as a failure, and its message, if any, is reported as an error.
                if (status != null && status.equals("SUCCESS")) {
                    successCount++;
                    messageType = MessageType.MESSAGE;
                } else {
                    failCount++;
                    messageType = MessageType.ERROR;
                }
                if (null != message && message.length() > 0) {
                    messages.add(new AcdlReportMessage(messageType, message, component.getName(), component.getImplementationType()));
                }
            } catch (Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        // add success and failure counts to the messages
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    @Override
    protected String getOutputFolderName() {
        return "registry";
    }

    @Override
    public String getAssetImplementationType() {
        return "isregistryalias";
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.consul.util";
    }

    @Override
    protected String getAddOrUpdateServiceName() {
        return "addServer";
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
        IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
        try {
            // Removal goes through the deleteServer service with the alias name, and any exception
            // from the call is rethrown as a DeployerException.
            IData out = executeService(getServiceInterfaceName(), "deleteServer", in);
            addDeleteMessageFromIData(messages, out, "message", assetId);
        } catch (Exception e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected boolean assetExists(String assetName) {
        IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
        boolean exists = false;
        try {
            // exists starts as false and changes only through the exists flag returned by
            // aliasExists.
            IData out = executeService(getServiceInterfaceName(), "aliasExists", in);
            exists = IDataUtil.getBoolean(out.getCursor(), "exists");
        } catch (DeployerException e) {
            // a failed lookup is treated as not existing
        }
        return exists;
    }

}
