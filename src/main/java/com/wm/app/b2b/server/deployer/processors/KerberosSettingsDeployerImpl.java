/*
 * Carries the Kerberos entries of the server's kerberos.cnf as one deployable component. extract
 * reads the file as properties, turns the four JVM Kerberos keys into component properties and
 * also stores the raw properties as a data file. deploy sends the component's properties as
 * name/value pairs to the writeKerberosSettings service. assetExists and deleteAsset work directly
 * on the live kerberos.cnf, and deletion strips only the four Kerberos keys before writing the
 * file back. extract and deploy build the component's name the same way, from "KerberosConfig" and
 * the asset type, which is how deploy finds the single component.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Deployer implementation for Kerberos configuration
 */
public class KerberosSettingsDeployerImpl extends AbstractDeployerImpl {

    final static String KERBEROS_CNF = "kerberos.cnf"; //name of cnf file

    /**
     * These four system property names are the keys read from kerberos.cnf, the only keys
     * assetExists looks for and the only keys deleteAsset removes.
     */
    final static String SYS_PROP_KRB5_REALM = "java.security.krb5.realm"; //system property names
    final static String SYS_PROP_KRB5_KDC = "java.security.krb5.kdc";
    final static String SYS_PROP_KRB5_CONF = "java.security.krb5.conf";
    final static String SYS_PROP_AUTH_USESUBJECTCREDSONLY = "javax.security.auth.useSubjectCredsOnly";


    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
        int successCount = 0;
        int failCount = 0;
        ComponentConfig componentConfig = null;


        // Extract always yields exactly one component and counts one success; an exception while
        // reading the file propagates instead of being counted as a failure.
        final Properties kerberosProps = fileHandler.getFileAsProperties("config", KerberosSettingsDeployerImpl.KERBEROS_CNF);
        componentConfig = createComponentConfig(kerberosProps);
        componentConfigList.add(componentConfig);

        String fileName = fileHandler.getDataFileName(getAssetImplementationType());
        // The raw properties are archived alongside the component, under the file name derived
        // from the asset type.
        fileHandler.addFile(null, fileName, kerberosProps);
        successCount++;

        handleSummaryOnExtract(messages, successCount, failCount);
        return componentConfigList;
    }

    private ComponentConfig createComponentConfig(final Properties kerberosProps) {
        final ComponentConfig componentCnf = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName(
                "KerberosConfig", getAssetImplementationType()), getAssetImplementationType());
        // Realm and KDC become component properties only when the file has them.
        String propertyValue = kerberosProps.getProperty(SYS_PROP_KRB5_REALM);
        if (null != propertyValue) {
            componentCnf.addProperty(new PropertyConfig( "kerberosRealm", propertyValue,
                    getDisplayName(SYS_PROP_KRB5_REALM)));
        }
        propertyValue = kerberosProps.getProperty(SYS_PROP_KRB5_KDC);
        if (null != propertyValue) {
            componentCnf.addProperty(new PropertyConfig( "kerberosKDC", propertyValue,
                    getDisplayName(SYS_PROP_KRB5_KDC)));
        }
        // The config path and useSubjectCredsOnly are always added, defaulting to "" and "false"
        // when absent.
        propertyValue = kerberosProps.getProperty(SYS_PROP_KRB5_CONF, "");
        componentCnf.addProperty(new PropertyConfig( "kerberosConfig", propertyValue, getDisplayName(SYS_PROP_KRB5_CONF)));

        propertyValue = kerberosProps.getProperty(SYS_PROP_AUTH_USESUBJECTCREDSONLY, "false");
        componentCnf.addProperty(new PropertyConfig( "useSubjectCreds", propertyValue, getDisplayName(SYS_PROP_AUTH_USESUBJECTCREDSONLY)));

        componentCnf.setDisplayName("KerberosConfig");
        return componentCnf;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        // Uses the same runtime name that createComponentConfig builds; a composite without this
        // component deploys nothing and reports 0 successes and 0 failures.
        final ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("KerberosConfig", getAssetImplementationType()));
        int successCount = 0;
        int failCount = 0;
        try {
            if(null != component) {
                IData input = IDataFactory.create();
                IDataCursor cursor = input.getCursor();
                List<PropertyConfig> properties = component.getProperties();
                for(PropertyConfig propertyConfig : properties) {
                    // Component property names such as kerberosRealm and useSubjectCreds become
                    // the service's input keys unchanged.
                    IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
                }
                executeService("wm.server.kerberossettings", "writeKerberosSettings", input, null, messages);
                cursor.destroy();
                successCount++;
            }
        } catch (Exception ex) {
            // Any exception, including one from the service call, is counted as the single
            // failure.
            handleErrorOnDeploy(messages, ex, component);
            failCount++;
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    @Override
    public String getAssetImplementationType() {
        return "iskerberosconfig";
    }

    protected String getAssetName() {
        return "KerberosConfig";
    }

    @Override
    protected boolean assetExists(String assetName) {
        // Reads the live server's kerberos.cnf rather than the archive, and does not use its
        // argument; the asset counts as present if any of the four Kerberos keys is in the file,
        // and a missing or unreadable file counts as absent.
        final Properties kerberosProps = new Properties();
        boolean assetExists = false;
        try {
            kerberosProps.load(new FileReader(Server.getResources().getConfigFile(KERBEROS_CNF)));
            final Set<String> properties = kerberosProps.stringPropertyNames();
            if(properties.contains(SYS_PROP_KRB5_REALM) || properties.contains(SYS_PROP_KRB5_KDC) ||
                    properties.contains(SYS_PROP_KRB5_CONF) || properties.contains(SYS_PROP_AUTH_USESUBJECTCREDSONLY)) {
                assetExists = true;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return assetExists;
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
        final Properties kerberosProps = new Properties();
        final File kerberosPropsFile = Server.getResources().getConfigFile(KERBEROS_CNF);
        // Nothing is changed unless the file currently holds at least one Kerberos key.
        if(assetExists(assetName)) {
            try {
                kerberosProps.load(new FileReader(kerberosPropsFile));
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            //If the Kerberos file has contents, remove the Kerberos properties and write the file back
            if(!kerberosProps.isEmpty()) {
                // Only the four Kerberos keys are removed; any other entries in the file are kept
                // and written back.
                kerberosProps.remove(SYS_PROP_KRB5_REALM);
                kerberosProps.remove(SYS_PROP_KRB5_KDC);
                kerberosProps.remove(SYS_PROP_KRB5_CONF);
                kerberosProps.remove(SYS_PROP_AUTH_USESUBJECTCREDSONLY);
                try {
                    // A null comment means Properties.store writes no header text, only its
                    // timestamp line.
                    kerberosProps.store(new PrintWriter(kerberosPropsFile), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean canExtractAssets(FileHandler fileHandler) {
        // Because assetExists ignores its argument, extraction is offered only when the live
        // kerberos.cnf contains a Kerberos key.
        return assetExists(KERBEROS_CNF);
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        // Resolves kerberos.cnf in the config directory of the handler's resources.
        return fileHandler.getResources().getConfigFile(KERBEROS_CNF);
    }
}
