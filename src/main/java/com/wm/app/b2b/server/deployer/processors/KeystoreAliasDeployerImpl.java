/*
 * Handles keystore aliases for deployment on top of a shared keystore-alias base class, supplying
 * the keystore manager calls and adding per-key-alias passwords. During extraction, each
 * configured key alias of a keystore gets a secure property holding its password, keyed
 * "keyAlias.<alias>.keyAliasPassword". During deploy, fetchData reads those properties back into
 * parallel alias and password arrays for the store input. Listing, reading and creating stores go
 * through ISKeyStoreManager, with ServerException wrapped in DeployerException, and deletion runs
 * the deleteStore service.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class KeystoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {

    public static final String KEYSTORE_ALIAS_KEY_ALIAS = "keyAlias";

    @Override
    public String getAssetImplementationType() {
        return "iskeystorealias";
    }

    @Override
    public boolean canExtractAssets(FileHandler fileHandler) {
        // Extraction is offered only when the config directory exists and holds at least one file
        // whose name ends, ignoring case, with "_ks_config.xml"; a null result from listFiles
        // counts as none.
        if(getConfigFile(fileHandler).exists()) {
            File[] listFiles = getConfigFile(fileHandler).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if(name.toLowerCase().endsWith("_ks_config.xml")) {
                        return true;
                    }
                    return false;
                }
            });
            if(listFiles != null && listFiles.length > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getOutputFolderName() {
        return "keystorealiases";
    }

    @Override
    protected void addSubstitutableParameter(ComponentConfig componentConfig, String ksAlias, String ksLocation, IData ksAsIData) {
        // The base class adds its parameters first; this method then adds one password property
        // per configured key alias.
        super.addSubstitutableParameter(componentConfig, ksAlias, ksLocation, ksAsIData);
        IData[] configuredKeyAliases = IDataUtil.getIDataArray(ksAsIData.getCursor(), "configuredKeyAliases");
        if(configuredKeyAliases != null) {
            for(IData configuredKeyAlias : configuredKeyAliases) {
                String keyAlias = IDataUtil.getString(configuredKeyAlias.getCursor(), "keyAlias");
                // The key alias password is looked up under "<keystore>.<keyAlias>", e.g. keystore
                // "ks1" and key alias "k1" give "ks1.k1".
                WmSecureString keyAliasPassword = ISKeyStoresHelper.getKeystorePassword(ksAlias + "." + keyAlias);
                PropertyConfig keyAliasPasswordProperty = new PropertyConfig(formKeyAliasPropertyKey(keyAlias),
                        keyAliasPassword != null ? keyAliasPassword.toString() : null,
                                getDisplayName("keyAliasPassword") + " "+keyAlias);
                // The property is marked secure, and a missing password gives it a null value.
                keyAliasPasswordProperty.setSecure(true);
                componentConfig.addProperty(keyAliasPasswordProperty);
                // The secure string is erased once its text has been copied into the property.
                if(keyAliasPassword != null) {
                    keyAliasPassword.erase();
                }
            }
        }
    }

    // Property key holding the password of the given key alias
    private String formKeyAliasPropertyKey(String keyAlias) {
        // For example, "k1" gives "keyAlias.k1.keyAliasPassword"; fetchData uses the same key to
        // read the password back.
        return "keyAlias." + keyAlias + ".keyAliasPassword";
    }

    @Override
    protected WmSecureString getStorePassword(String alias) {
        return ISKeyStoresHelper.getKeystorePassword(alias);
    }

    @Override
    protected String getAliasNamePrefix() {
        return "KeystoreAlias";
    }

    @Override
    protected String[] listAliases() throws DeployerException {
        try {
            return ISKeyStoreManager.getInstance().listKeyStoreNames();
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected IData getAsIData(String ksAlias) throws DeployerException {
        try {
            return ISKeyStoreManager.getInstance().getKeyStoreAsIData(ksAlias);
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected String getStoreType() {
        return "key";
    }

    @Override
    protected void createStore(Values in) throws DeployerException {
        try {
            ISKeyStoreManager.getInstance().createKeyStore(in);
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected String getUseSourceKeystorePropertyName() {
        return "useSourceKeystore";
    }

    @Override
    protected void fetchData(ComponentConfig component, IDataCursor dataCur, IDataCursor inCur) {
        super.fetchData(component, dataCur, inCur);
        // Adds isHsm from the archived data after the base class has filled in its inputs.
        inCur.insertAfter("isHsm", IDataUtil.getString(dataCur, "isHsm"));
        IData[] configKeyAliases = IDataUtil.getIDataArray(dataCur, "configuredKeyAliases");
        if(configKeyAliases != null) {
            // The arrays are parallel: keyPasswords[i] is the password for keyAliases[i], and a
            // key alias whose property value is null gets a null password.
            String[] keyAliases = new String[configKeyAliases.length];
            String[] keyPasswords = new String[configKeyAliases.length];
            int count = 0;
            for(IData oneKeyAlias : configKeyAliases) {
                String keyAlias = IDataUtil.getString(oneKeyAlias.getCursor(), "keyAlias");
                keyAliases[count] = keyAlias;
                if(component.getProperty(formKeyAliasPropertyKey(keyAlias)).getValue() != null) {
                    keyPasswords[count] = component.getProperty(formKeyAliasPropertyKey(keyAlias)).getValue();
                } else {
                    keyPasswords[count] = null;
                }
                count++;
            }
            IData v = IDataFactory.create();
            IDataUtil.put(v.getCursor(), "keyAliases", keyAliases);
            IDataUtil.put(v.getCursor(), "keyPasswords", keyPasswords);
            // Both arrays are wrapped in one IData under "keyAliasesAndKeyPasswords"; nothing is
            // added when the data lists no configured key aliases.
            IDataUtil.put(inCur, "keyAliasesAndKeyPasswords", v);
        }
    }

    /**
     * Adds a "run" reference to the keystore alias component, using the same "KeystoreAlias"
     * prefix; names that Strings.isEmpty rejects add no reference.
     */
    public static void addKeystoreAliasReference(ComponentConfig componentConfig, String keystoreAlias) {
        if (!Strings.isEmpty(keystoreAlias)) {
            componentConfig.addReference(keystoreAlias, DeployerUtils.formRuntimeComponentName(
                    "KeystoreAlias", keystoreAlias), keystoreAlias, "run");
        }
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException{
        try {
            // deleteStore takes the keystore name, and its returned "message" is reported against
            // assetId; any failure is rethrown as a DeployerException.
            IData input = IDataFactory.create(new Object[][]{{"keyStoreName", assetName}});
            IData out = executeService("wm.server.security.keystore", "deleteStore", input);
            addDeleteMessageFromIData(messages, out, "message", assetId);
        } catch (Exception e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected boolean assetExists(String assetName) {
        try {
            // Matching is exact and case-sensitive, and a failure while listing keystores makes
            // the asset count as absent.
            final String[] keystores = ISKeyStoreManager.getInstance().listKeyStoreNames();
            if (keystores == null) return false;
            for(String keystore: keystores) {
                if(keystore.equals(assetName)) return true;
            }
        } catch (Exception e) {
            //unable to list the keystores for some reason
        }
        return false;
    }
}
