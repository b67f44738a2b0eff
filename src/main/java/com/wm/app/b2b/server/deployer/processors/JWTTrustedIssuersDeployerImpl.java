/*
 * Moves JWT trusted issuer settings between a server and a deployment archive. extract asks the
 * JWT config manager for its issuer listing, builds one component per issuer and saves the whole
 * listing as one data file named from the asset type. deploy reads that same file back and, for
 * each component in the composite, finds the issuer's record and runs the addIssuer or
 * updateIssuer service depending on whether the issuer already exists. Per-issuer failures are
 * reported and counted rather than aborting, and both phases end with a success/failure summary.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JWTTrustedIssuersDeployerImpl extends AbstractDeployerImpl {
    private static final String JWT_ISSUER_ASSET_NM_PREFIX = "JWT Trusted Issuer";

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        ArrayList<ComponentConfig> trustedIssuers = new ArrayList<>();
        JWTConfigManager jwtConfigManager = JWTConfigManager.getInstance();
        int successCount = 0;
        int failCount = 0;
        ComponentConfig config = null;
        // No instance means the manager has not been set up in this runtime, so it is initialized
        // offline from the file handler's root directory; any failure there aborts the whole
        // extract as a DeployerException.
        if (jwtConfigManager == null) {
            File rootDir = fileHandler.getResources().getRootDir();
            try {
                JWTConfigManager.initializeOffline(rootDir);
                jwtConfigManager = JWTConfigManager.getInstance();
            } catch (Exception e) {
                throw new DeployerException(e);
            }
        }
        IData trustedIssuersData = IDataFactory.create();
        jwtConfigManager.listIssuers(trustedIssuersData);
        IDataCursor cursor = trustedIssuersData.getCursor();
        // When "trustedIssuers" is missing or empty, no components and no data file are produced,
        // and the summary still reports 0 successes and 0 failures.
        IData trustedIssuerTopLevelNode[] = IDataUtil.getIDataArray(cursor, "trustedIssuers");
        cursor.destroy();
        String name = null;
        if (trustedIssuerTopLevelNode != null && trustedIssuerTopLevelNode.length > 0) {
            // Each issuer is handled on its own: one that fails is reported and counted while the
            // loop continues with the rest.
            for (IData ti : trustedIssuerTopLevelNode) {
                try {
                    IDataCursor lCur = ti.getCursor();
                    name = IDataUtil.getString(lCur, "issuer");
                    lCur.destroy();
                    config = createComponentConfig(name);
                    trustedIssuers.add(config);
                    successCount++;
                } catch (Exception e) {
                    handleErrorOnExtract(messages, e, config);
                    failCount++;
                }
            }
            // The complete listing is written, not only the entries that succeeded, so deploy can
            // look up each issuer's full record in this file.
            final String fileName = fileHandler.getDataFileName(getAssetImplementationType());
            fileHandler.addFile(null, fileName, trustedIssuersData);
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return trustedIssuers;
    }

    @Override
    public void deploy(final CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        int successCount = 0;
        int failCount = 0;
        final String fileName = fileHandler.getDataFileName(getAssetImplementationType());
        // The data file name comes from the same asset type used in extract, so deploy reads
        // exactly what extract wrote.
        File configFile = fileHandler.constructFileObjectFromRootDir(fileName); // If it does not exist, there is nothing to do
        if (configFile.exists()) {
            IData data = fileHandler.getFileAsIData(null, fileName);
            if (null != data && null != components) {
                // Components without a matching entry in the file are still processed, using an
                // empty record.
                IData[] issuers = IDataUtil.getIDataArray(data.getCursor(), "trustedIssuers");
                for (ComponentConfig component : components) {
                    try {
                        String componentName = component.getName();
                        // The issuer is the trimmed text after the first '.' in the component
                        // name, e.g. "X.my issuer " gives "my issuer"; with no dot, indexOf
                        // returns -1 and the whole trimmed name is used.
                        String issuerName = componentName.substring(componentName.indexOf('.') + 1).trim();
                        IData issuerData = getIssuerDataFromFileData(issuers, issuerName);
                        // Checking the live configuration first means an issuer already on the
                        // target server is updated in place instead of being added again.
                        if (JWTConfigManager.getInstance().issuerExists(issuerName)) {
                            executeService(getServiceInterfaceName(), "updateIssuer", issuerData, component, messages);
                        } else {
                            executeService(getServiceInterfaceName(), "addIssuer", issuerData, component, messages);
                        }
                        successCount++;
                    } catch (Exception ex) {
                        handleErrorOnDeploy(messages, ex, component);
                        failCount++;
                    }
                }
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * Finds and returns data for the given issuer.
     * If no data found for this issuer, return an empty IData.
     * @param issuers the issuers read from the data file
     * @param issuerName the issuer to look for
     * @return the data of the matching issuer, or an empty IData.
     */
    private IData getIssuerDataFromFileData(IData[] issuers, String issuerName) {
        // Matching is an exact, case-sensitive comparison of the "issuer" value, and the first
        // match wins.
        for (IData issuerData : issuers) {
            String name = IDataUtil.getString(issuerData.getCursor(), "issuer");
            if(issuerName.equals(name)) {
                return issuerData;
            }
        }
        return IDataFactory.create();
    }

    /**
     * The component name combines the "JWTTrustedIssuer" prefix with the issuer, and the display
     * name quotes the issuer, e.g. "JWT Trusted Issuer 'abc'".
     */
    private ComponentConfig createComponentConfig(String issuer) {
        final ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JWTTrustedIssuer", issuer), getAssetImplementationType());
        componentCfg.setDisplayName("JWT Trusted Issuer '" + issuer + "'");
        return componentCfg;
    }

    @Override
    public String getAssetImplementationType() {
        return "isjwttrustedissuers";
    }

    @Override
    protected boolean assetExists(String issuer) {
        // Checks the live JWT configuration rather than the archive.
        return JWTConfigManager.getInstance().issuerExists(issuer);
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        // Points at jwt.cnf inside the JWT directory of the handler's resources.
        return new File(fileHandler.getResources().getJWTDir(), "jwt.cnf");
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.jwt";
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
    }
    /**
     * Delete an issuer through the <code>wm.server.jwt:removeIssuer</code> service
     * and report the returned message.
     * @param assetId the id of the asset being deleted
     * @param name the issuer name
     * @param messages the report messages
     * @throws DeployerException
     */
    @Override
    protected void deleteAsset(String assetId, String name, List<AcdlReportMessage> messages) throws DeployerException {
        // The service input carries only the issuer name; the "message" value it returns is
        // reported against assetId.
        IData in = IDataFactory.create(new Object[][]{{"issuer",name}});
        IData out = executeService(getServiceInterfaceName(), "removeIssuer", in);
        addDeleteMessageFromIData(messages, out, "message", assetId);
    }

    /**
     * Adds a "run" reference to the issuer, named with the same prefix as createComponentConfig so
     * that it points at the extracted issuer component; names that Strings.isEmpty rejects add no
     * reference.
     */
    public static void addIssuerReference(ComponentConfig componentConfig, String issuerName) {
        if (!Strings.isEmpty(issuerName)) {
            componentConfig.addReference(issuerName, DeployerUtils.formRuntimeComponentName("JWTTrustedIssuer", issuerName),
                    issuerName, "run");
        }
    }

}
