/*
 * Extracts the trusted SAML issuers from trusted_saml_issuers.cnf, one component per entry, and
 * deploys them back through the wm.server.saml services. Each issuer IData becomes a component
 * named from its IssuerName. That IData is stored unchanged as the component's data file, and the
 * component records a reference to the issuer's TruststoreAlias. Deployment reads each stored
 * IData back and passes it as-is to addIssuer, with no properties overlaid. Deletion first checks
 * the running server for the issuer, and reports an "asset does not exist" message instead of
 * calling the service when none is found.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SAMLIssuersDeployerImpl extends AbstractDeployerImpl {

	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getSecurityDir(), "saml");
	}

	public String getAssetImplementationType() {
		return "issamlissuer";
	}

	protected String getOutputFolderName() {
	    return "samlissuers";
	}

	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		// The path is built directly under the config directory's security/saml folder rather than
		// through getConfigFile.
		String configFile = fileHandler.getResources().getConfigDir().getAbsolutePath() + File.separator
	              + "security" + File.separator + "saml" + File.separator + "trusted_saml_issuers.cnf";	
		int successCount = 0;
		int failCount = 0;
        // The registry decodes the file with the XML coder. Each top-level value is treated as one
        // issuer IData.
        IData issuers = new IDataRegistry(configFile, new IDataXMLCoder());
        IDataCursor idc = issuers.getCursor();
        while (idc.next()) {
        	IData issuer = (IData) idc.getValue();
        	// Called outside the try block, so a DeployerException or a failed cast here ends the
        	// whole extraction instead of counting one failure.
        	ComponentConfig componentConfig = this.createComponentConfigForIssuer(issuer);
        	try {
            	// Store the issuer IData as data
            	addDataToZipFile(issuer, componentConfig.getName(), fileHandler);
            	// Add the dependency to the truststore alias
            	this.addDependency(componentConfig, issuer);
            	// Add the issuer to the component configuration list
            	components.add(componentConfig);
            	// Counted only after the data is stored and the truststore reference is added. If
            	// either step fails, the issuer is left out of the returned list.
            	successCount++;
			} catch (Exception e) {
				handleErrorOnExtract(messages, e, componentConfig);
				failCount++;
			}
		}
	    idc.destroy();
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	private void addDependency(ComponentConfig componentConfig, IData issuer) {
		// Links the issuer to the truststore alias named by its "TruststoreAlias" entry.
		TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, ValuesEmulator.getString(issuer, "TruststoreAlias"));
	}

	private ComponentConfig createComponentConfigForIssuer(IData issuer) throws DeployerException {
		// The issuer's name supplies both the runtime component name and the display name.
		String issuerName = ValuesEmulator.getString(issuer, "IssuerName");
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("SAMLIssuer", issuerName),
				getAssetImplementationType());
		componentCfg.setDisplayName(issuerName);
		return componentCfg;
	}

	@Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        String dirNm = getOutputFolderName(); 
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        IData issuer = null;
        for (ComponentConfig component : components) {
        	try {
            // Unlike the remote server aliases, no component properties are applied. The stored
            // IData is sent exactly as extracted.
            issuer = getIDataFromComponent(component, fileHandler, dirNm);
    		executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), issuer, component, messages);
            successCount++;
        	} catch (Exception e) {
    			handleErrorOnDeploy(messages, e, component);
    			failCount++;
    		}
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }
    
    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.saml";
    }
	
    @Override
    protected String getAddOrUpdateServiceName() {
        return "addIssuer";
    }

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The existence check avoids calling the delete service for an issuer the server does not
		// have.
		if (this.assetExists(assetName)) {
			try {
				IData out = executeService(getServiceInterfaceName(), "deleteIssuer", IDataFactory.create(new Object[][] { { "IssuerName",
					assetName } }));
				addDeleteMessageFromIData(messages, out, "message", assetId);
			} catch (Exception e) {
				throw new DeployerException(e);
			}
		} else {
			// The reported text comes from the "assetDoesNotExist" message, formatted with
			// assetId.
			addDeleteMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[] { assetId }), assetId);
		}
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Existence is decided by looking the issuer up by name in the running server, not through
		// a service call.
		if (SAMLIssuerUtil.getSAMLIssuer(assetName) != null) {
			return true;
		}
		return false;
	}
}
