/*
 * Runs an ordered chain of IDeployer implementations over a server's configuration assets. The
 * chain extracts the assets into an ACDL descriptor plus a ZIP, deploys them to a target, builds
 * partial contributions, deletes assets and lists references. The constructor builds the chain
 * once. Built-in deployers are kept only when their asset type was requested, then deployers
 * listed in a classpath configuration resource are loaded reflectively, and the design-time
 * deployer is appended last. Operations that take directories build a FileHandler over them, walk
 * the chain and clean the handler's files at the end. Most operations record a deployer's failure
 * as an ERROR report so the remaining deployers still run. When output files are disabled, extract
 * keeps the descriptor and ZIP streams in fields for the two stream getters.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.util.IDataMap;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.deployer.DeployerDataGenerator;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil.TemporaryOutputStream;
import com.wm.util.Streams;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DeployerProcessor {
    /**
     * Ordered chain built by the constructor and shared by every operation; its order is the
     * extraction and deploy order, and deleteAssets walks a reversed copy of it.
     */
    private List<IDeployer> deployers;
    /**
     * Passed to the repository writer as the bundle name when extract writes its output.
     */
    private String bundleName = "isconfiguration";
    /**
     * When true, extract hands its descriptor and ZIP to a DeploymentRepositoryWriter; when false,
     * it keeps them in the two stream fields below instead.
     */
    private boolean createOutputFiles = true; 
    /**
     * Assigned only by extract, and only when createOutputFiles is false and at least one
     * component was extracted; until then it stays null.
     */
    private TemporaryOutputStream acdlInputStream; 
    private TemporaryOutputStream binaryInputStream;
    private String outputDir;
    
    /**
     * Read by extract, so it must be set before that call to take effect.
     */
    public void setCreateOutputFiles(boolean createFiles) {
    	createOutputFiles = createFiles;	
    }
    
    /**
     * Needs a prior extract run with output files disabled that produced components; otherwise the
     * field is still null.
     */
    public InputStream getAcdlInputStream() throws IOException {
    	return acdlInputStream.getInputStream();
    }
    
    /**
     * Same precondition as getAcdlInputStream; this stream holds the zipped asset files that
     * belong with the descriptor.
     */
    public InputStream getBinaryInputStream() throws IOException {
    	return binaryInputStream.getInputStream();
    }
    
    public String getOutputDir () {
    	return outputDir;
    }
    
    /**
     * A null directory makes extract use the repository provider's default writer; any other value
     * is passed to the provider as the target location.
     */
    public void setOutputDir (String dir) {
    	this.outputDir = dir;
    }

    /**
     * The no-argument constructor path: every type in DeployerConfigConstants.RUNTIME_ASSETS is
     * requested.
     */
    private void initListOfDeployers() {
    	initListOfDeployers(DeployerConfigConstants.RUNTIME_ASSETS);
    }
    
    /**
     * Builds the chain in a fixed order, and that order is the order of extraction and deployment.
     * For example, if deployerTypes holds only the users and port types, the chain becomes users,
     * then port, then any dynamically loaded deployers, then the design-time deployer. Dynamic and
     * design-time deployers are added without checking deployerTypes.
     */
    private void initListOfDeployers(List<String> deployerTypes) {
    	deployers = new ArrayList<>();
    	
        // adding asset/resource specific deployer
        IDeployer deployer = new ExtendedSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new GroupsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ACLsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new UsersDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ScheduledTaskDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new PortDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JNDIAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JMSAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new RemoteServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JDBCDriverDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JDBCPoolDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JDBCFunctionDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new KeystoreAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new TruststoreAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new SAMLIssuersDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new BrokerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new WebserviceEndpointAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new URLAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new CertificateSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ProxyServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ProxyServerBypassSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new LDAPConfigurationDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ClientCertificatesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new WSPolicyDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new CacheManagerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ParsingManagerDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new GlobalVariablesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new SFTPServerAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new SFTPUserAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new CSRFGuardDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new EnterpriseGatewayRulesDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new QuiesceModeDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new ReliableMessagingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new FileAccessControlDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new KerberosSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new RegistryAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        // the trusted issuers before the mappings that name them
        deployer = new JWTTrustedIssuersDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JWTIssuerCertificateMappingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JWTIssuerSkewMappingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new JWTGlobalSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new PasswordExpirationSettingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new AccountLockingSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new MQTTAliasDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        deployer = new MessagingDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
    	deployer = new EmailSettingsDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
    	deployer = new StatsDataCollectorConfigDeployerImpl();
        if (deployerTypes.contains(deployer.getAssetImplementationType())) deployers.add(deployer);
        // Initialize dynamic deployers with packageName
		ClassLoader classLoader = DeployerProcessor.class.getClassLoader();
		// Entries come from the dynamicDeployers.cnf resource; an empty list means only the
		// built-in and design-time deployers are used.
		ArrayList<DeployerData> implClasses = getDeployerImplClasses();
		for (DeployerData climpl : implClasses) {
			ClassLoader loader;
			// The string comparison is made from the literal, so a missing (null) classLoader
			// setting falls back to this class's loader rather than throwing.
			if ("package".equals(climpl.getClassLoader())) {
				loader = ServerClassLoader.getPackageLoader(climpl.getPackageName());
			} else {
				loader = classLoader;
			}
        	// A null loader, for instance when no loader exists for the named package, skips that
        	// entry without a report.
        	if (loader != null) {
        		try {
					// The class name comes straight from the configuration; a load or
					// instantiation failure drops only this entry and the loop moves on.
					Class packageImpl = loader.loadClass(climpl.getDeployerClass());
					if (packageImpl != null) {
						// newInstance needs an accessible no-argument constructor, or it throws
						// one of the exceptions caught below.
						IDeployer deployerimpl = (IDeployer)packageImpl.newInstance();
						// The loaded deployer's type is added once to
						// DeployerConfigConstants.RUNTIME_ASSETS, so that it counts as a runtime
						// asset; the caller's deployerTypes list is left as given.
						if (!DeployerConfigConstants.RUNTIME_ASSETS.contains(deployerimpl.getAssetImplementationType()))
							DeployerConfigConstants.RUNTIME_ASSETS.add(deployerimpl.getAssetImplementationType());
						// Dynamic deployers land after all built-ins and before the design-time
						// deployer, in the order they appear in the configuration.
						deployers.add(deployerimpl);
					}
        		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NullPointerException e) {
        			/** Do nothing if class cannot be loaded */
        		}
        	}
       	}
		// DesignTimeAssetsDeployer is always added last, regardless of the requested types
        deployer = new DesignTimeAssetsDeployerImpl();
		deployers.add(deployer);
    }

    public DeployerProcessor() { 
        initListOfDeployers();   
    }
    
    public DeployerProcessor(List<String> deployerTypes) {
        initListOfDeployers(deployerTypes);
    }
    /**
     * Extract the assets from <code>serverRootDir</code> and write them
     * to the deployment repository in ACDL format
     * @param serverRootDir Server root directory of source server
     * @param workDir Work directory of source server
     * @param properties Properties to extract composite config object
     * @return List of reports
     * @throws DeployerException If any failure
     */
    public List<AcdlReportMessage> extract(String serverRootDir, String workDir, Map<String, String> properties) throws DeployerException {
        // Collects reports from every deployer, including informational ones for deployers with
        // nothing to extract.
        List<AcdlReportMessage> messages = new ArrayList<>();

        // Initialize file helper
        FileHandler fileHandler = new FileHandler(serverRootDir, workDir);

        // Repack the components again so that IS will have only one composite in repo
        List<ComponentConfig> components = new ArrayList<>();
        // Each deployer's components go into one shared list, so a single composite descriptor
        // covers all asset types.
        for (IDeployer deployer : deployers) {
            try {
                // Check if there are any assets to be extracted for the deployer
                if (deployer.canExtractAssets(fileHandler)) {
                    components.addAll(deployer.extract(fileHandler, messages));
                } else {
                    // A deployer with nothing to extract yields a MESSAGE report, with its asset
                    // type used as both report identifiers.
                    String assetImplementationType = deployer.getAssetImplementationType();
                    messages.add(new AcdlReportMessage(MessageType.MESSAGE, 
                                                       DeployerUtils.formatMessage("extractMessage",
                                                                                   new Object[] { assetImplementationType }),
                                                       assetImplementationType,
                                                       assetImplementationType));
                }
            } catch (DeployerException ex) {
                // A failing deployer becomes an ERROR report carrying the exception; the loop
                // continues with the next deployer.
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), 
                                                deployer.getAssetImplementationType(),
                                                deployer.getAssetImplementationType(), ex));
            }
        }
        
        // With no components, nothing is written and the stream fields keep their previous values;
        // only the reports are returned.
        if (!components.isEmpty()) {
        	// Absent from the properties map, the version is null and is passed to the writer as
        	// such.
        	String deployVersion = properties.get("BuildVersion");
            // The composite is always named "isconfiguration" here, independent of the bundleName
            // field.
            TemporaryOutputStream descriptorStream = DeployerDataGenerator.createConfigurationACDLAsStream("isconfiguration", components, properties);
            // The descriptor is replaced by a re-serialized copy that carries the composite-level
            // deployment properties.
            descriptorStream = addCompositeProperties(descriptorStream);
            TemporaryOutputStream zipStream = fileHandler.getZipStream();
            if (createOutputFiles) {
	            DeploymentRepositoryWriter writer = null;
	            if (outputDir == null) {
	            	writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
	            } else {
	            	writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter(outputDir);
	            }

	            writer.write(zipStream, 
	                        descriptorStream, 
	                        deployVersion, 
	                        bundleName);
            } else {
            	// Ownership of both streams moves to this object, where the stream getters read
            	// them; a later extract overwrites them.
            	acdlInputStream = descriptorStream;
            	binaryInputStream = zipStream;
            }
        }
        
        // Clean the temp files
        fileHandler.clean();
        return messages;
    }
    
    /**
     * Extract the assets from <code>serverRootDir</code> in ACDL format
     * @param serverRootDir Server root directory of source server
     * @param workDir Work directory of source server
     * @param messages List that collects the reports
     * @return List of extracted components
     * @throws DeployerException If any failure
     */
    public List<ComponentConfig> extractForDynamicVariables(String serverRootDir, String workDir,List<AcdlReportMessage> messages) throws DeployerException {
        // Initialize file helper
        FileHandler fileHandler = new FileHandler(serverRootDir, workDir);

        List<ComponentConfig> components = new ArrayList<>();
        for (IDeployer deployer : deployers) {
            try {
                // Check if there are any assets to be extracted for the deployer
                if (deployer.canExtractAssets(fileHandler)) {
                    //Check if the deployer is having separate implementation for extracting Dynamic Variables.
                	
                    if (deployer.extractForDynamicVariables() != null) {

						// The function is fetched again here and applied to the handler and report
						// list; a null result adds no components.
						List<ComponentConfig> dynamicVariableComponents = deployer.extractForDynamicVariables().apply(new DeployerExportParams(fileHandler,messages));
                    	if (dynamicVariableComponents != null)
                    		components.addAll(dynamicVariableComponents);
                    } else
                    	components.addAll(deployer.extract(fileHandler, messages));
                } else {
                    String assetImplementationType = deployer.getAssetImplementationType();
                    messages.add(new AcdlReportMessage(MessageType.MESSAGE, 
                                                       DeployerUtils.formatMessage("extractMessage",
                                                                                   new Object[] { assetImplementationType }),
                                                       assetImplementationType,
                                                       assetImplementationType));
                }
            } catch (Exception ex) {
                // Any exception, checked or not, becomes an ERROR report, so one deployer cannot
                // stop the rest.
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), 
                                                deployer.getAssetImplementationType(),
                                                deployer.getAssetImplementationType(), ex));
            }
        }
        // Clean the temp files
        fileHandler.clean();
        // Temporary files are cleaned before returning, so only the returned component objects
        // remain.
        return components;
    }
    
    /**
     * Parses the generated descriptor into a CompositeConfig and adds five composite-level
     * properties. Four of them default to "none"; the fifth, restartRuntimes, is derived from the
     * components. The result is a new stream that the caller uses in place of the input.
     */
    protected TemporaryOutputStream addCompositeProperties(TemporaryOutputStream descriptorStream) throws DeployerException {
        try (InputStream acdlStream = descriptorStream.getInputStream()){
            CompositeConfig compositeCfg = new CompositeConfig(acdlStream);
            
            //Add property for suspending tasks
            PropertyConfig propertyConfig = new PropertyConfig("suspendTasksDuringDeploy", "none", DisplayNameConstants.getDisplayName("istask", "suspendTasksDuringDeploy"));
            // The display names for the task, port and cache manager properties are looked up by
            // asset group and property key.
            compositeCfg.addProperty(propertyConfig);
            
            //Add property for activating tasks
            propertyConfig = new PropertyConfig("activateTasksAfterDeploy", "none", DisplayNameConstants.getDisplayName("istask", "activateTasksAfterDeploy"));
            compositeCfg.addProperty(propertyConfig);
            
            //Add property for enabling ports after deployment
            propertyConfig = new PropertyConfig("enablePortsAfterDeploy", "none", DisplayNameConstants.getDisplayName("isport", "enablePortsAfterDeploy"));
            compositeCfg.addProperty(propertyConfig);
            
            //Add property for reloading cache managers after deployment
            propertyConfig = new PropertyConfig("reloadCacheManagersAfterDeployment", "none", DisplayNameConstants.getDisplayName("iscachemanager", "reloadCacheManagersAfterDeployment"));
            compositeCfg.addProperty(propertyConfig);
            
            //if any component has restartRuntimes enabled, set composite-level property as true.
            boolean restartRequired = Optional.ofNullable(compositeCfg.getComponents()).orElse(Collections.emptyList()).stream().filter(component -> (Optional.ofNullable(component.getProperties()).orElse(Collections.emptyList()).stream().filter(property -> ("restartRuntimes".equals(property.getName())) && "true".equals(property.getValue())).findFirst().orElse(null)) != null).findFirst().orElse(null) != null;
            // The display name is the literal key, not a DisplayNameConstants lookup, and the
            // value is always the string "true" or "false".
            propertyConfig = new PropertyConfig("restartRuntimes", (restartRequired ? "true" : "false"), "restartRuntimes");
            propertyConfig.setSecure(false);
            propertyConfig.setDynamic(false);
            propertyConfig.setDataType("boolean");
            compositeCfg.addProperty(propertyConfig);

            return compositeCfg.getXMLAsStream();
        } catch (IOException e) {
            // An I/O failure while reading the descriptor is rethrown wrapped, so extract fails as
            // a whole instead of producing a report.
            throw new DeployerException(e);
        }
    }

    /**
     * Deploy the assets from <code>workDir</code> to destination based on config info
     * @param workDir Working directory of target server
     * @param srcZipFileStream Source Zip file as input stream
     * @param compositeConfig Config info
     * @param isSimulate Outputs the deployment details only if set to true. No deployment will be done.
     * @return List of reports
     * @throws DeployerException If any failure
     */
    public List<AcdlReportMessage> deploy(String workDir,
                                          InputStream srcZipFileStream,
                                          CompositeConfig compositeConfig,
                                          boolean isSimulate) throws DeployerException {
        // Reports from every deployer, plus a leading warning in simulate mode.
        List<AcdlReportMessage> messages = new ArrayList<>();

        // Initialize file helper
        FileHandler fileHandler = new FileHandler(workDir, workDir);

        // Unzip the stream
        fileHandler.unzip(srcZipFileStream);

        if (isSimulate) {
            // This warning makes the list non-empty, so in simulate mode the no-assets warning at
            // the end is never added.
            messages.add(new AcdlReportMessage(MessageType.WARNING, DeployerUtils.formatMessage("warnRunningInSimulateMode")));
        }

        for (IDeployer deployer : deployers) {
            try {
                // The flag is set on every call because the same deployer instances are reused
                // across operations.
                deployer.setSimulate(isSimulate);
                // Deployers run in chain order, so assets that others refer to are deployed first;
                // a failure is reported and the next deployer still runs.
                deployer.deploy(compositeConfig, fileHandler, messages);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), 
                        deployer.getAssetImplementationType(),
                        deployer.getAssetImplementationType(), ex));
            }
        }
        
        // Clean files and folders
        fileHandler.clean();
        
        // Empty only when not simulating and no deployer produced any report.
        if(messages.isEmpty()){
            messages.add(new AcdlReportMessage(MessageType.WARNING, DeployerUtils.formatMessage("noAssetsToDeploy")));
        }
        
        return messages;
    }

    /**
     * Create a partial contribution package i.e a smaller one for a given list of asset names.
     * @param srcWorkDir Source work directory
     * @param targetWorkDir Target work directory
     * @param assetNames List of assets to be included in partial contribution
     * @param srcZipFileStream Source contribution as stream
     * @param compositeConfig Source composite configuration
     * @param acdlFile Output ACDL file
     * @param binaryFile Output ZIP file
     * @return List of reports
     * @throws DeployerException If any failure
     */
    public List<AcdlReportMessage> createPartialContribution(String srcWorkDir,
                                                             String targetWorkDir,
                                                             List<String> assetNames,
                                                             InputStream srcZipFileStream,
                                                             CompositeConfig compositeConfig,
                                                             File acdlFile,
                                                             File binaryFile) throws DeployerException {
        // Reports from all deployers for the partial contribution build.
        List<AcdlReportMessage> messages = new ArrayList<>();

        // Initialize file helper
        FileHandler fileHandler = new FileHandler(srcWorkDir, targetWorkDir);

        fileHandler.unzip(srcZipFileStream);

        // The output composite copies the source's name, properties and implementation but starts
        // with no components; each deployer adds those matching assetNames.
        CompositeConfig outCompositeCfg = new CompositeConfig(compositeConfig.getName());
        outCompositeCfg.addProperties(compositeConfig.getProperties());
        outCompositeCfg.setImplementation(compositeConfig.getImplementation());

        for (IDeployer deployer : deployers) {
            try {
                deployer.createPartialContribution(assetNames, compositeConfig, outCompositeCfg, fileHandler, messages);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), 
                                                    deployer.getAssetImplementationType(),
                                                    deployer.getAssetImplementationType(), ex));
            }
        }
        
        // Create ZIP file
        writePartialContribZIP(binaryFile, fileHandler);
        
        // Create ACDL file
        writePartialContribACDL(outCompositeCfg, acdlFile);
        
        // Clean files and folders
        fileHandler.clean(true);
        
        return messages;
    }

    /**
     * Delete the assets from a runtime instance
     * @param assetIds List of assets to delete with metadata as a map
     * @param isActivateCheckpoint Checkpoint
     * @return List of reports
     */
    public List<AcdlReportMessage> deleteAssets(List<Map<String, String>> assetIds,boolean isActivateCheckpoint) {
        // Operates on the runtime directly, so no FileHandler or cleanup is involved.
        List<AcdlReportMessage> messages = new ArrayList<>();
        
        // in the reverse order of the deploy: an asset that refers to another (a JWT issuer's
        // mapping, a pool's function) goes before it
        List<IDeployer> reversed = new ArrayList<>(deployers);
        Collections.reverse(reversed);
        for (IDeployer deployer : reversed) {
            try {
                // Every deployer receives the full list of asset ids.
                deployer.deleteAssets(assetIds, messages, isActivateCheckpoint);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(),
                                                    deployer.getAssetImplementationType(),
                                                    deployer.getAssetImplementationType(), ex));
            }
        }
        
        return messages;
    }
    
    /**
     * Each deployer checks the assets it handles; nothing is caught here, so an unchecked
     * exception from a deployer stops the loop and reaches the caller.
     */
    public void checkIfAssetExists(IData[] assets){
        for (IDeployer deployer : deployers) {
            deployer.checkIfAssetExists(assets);
        }
    }
    
    /**
     * Gives the list of assets that refer to the input assets in the list
     * @param compositeConfig Source composite configuration
     * @param assets List of assets for which references needs to be found
     * @param assetsOut List of assets associated with reference
     * @return List of reports
     */
    public List<AcdlReportMessage> getAssetReferences(CompositeConfig compositeConfig, IData[] assets, List<IData> assetsOut) {
        // Results are appended to assetsOut, which is not cleared first; only deployer failures go
        // into the returned reports.
        List<AcdlReportMessage> messages = new ArrayList<>();
        
        // First pass: references recorded in the composite itself, found by each asset's "id"
        // value.
        for (IData asset : assets) {
            String assetId = IDataUtil.getString(asset.getCursor(), "id");
            List<ComponentConfig> components = compositeConfig.getReferringComponents(assetId);
            
            for (ComponentConfig component : components) {
                // Each entry pairs the referring component with the asset id it refers to, tagged
                // with the composite's name and type.
                assetsOut.add(DeployerUtils.createGetReferencesIData(component.getName(), component.getDisplayName(), 
                                                                     component.getImplementationType(), compositeConfig.getName(), 
                                                                     compositeConfig.getImplementationType(), assetId));
            }
        }
        
        // Second pass: each deployer adds references it can resolve from its own asset data, after
        // the composite-based ones.
        for (IDeployer deployer : deployers) {
            try {
                assetsOut.addAll(deployer.getAssetReferences(assets, messages));
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(MessageType.ERROR, ex.getMessage(), 
                        deployer.getAssetImplementationType(),
                        deployer.getAssetImplementationType(), ex));
            }
        }
        
        return messages;
    }

    /**
     * Ensures the output folder exists so the handler can write the ZIP there.
     */
    private void writePartialContribZIP(File binaryFile, FileHandler fileHandler) throws DeployerException {
        // Create the parent folder if it does not exist
        if (!binaryFile.getParentFile().exists()) {
            binaryFile.getParentFile().mkdirs();
        }

        // Create ZIP file from source files
        fileHandler.createZip(binaryFile);
    }

    private void writePartialContribACDL(CompositeConfig compositeCfg, File acdlFile) throws DeployerException {
        // Opening the output stream creates the file or truncates an existing one before the XML
        // is copied in.
        try (FileOutputStream acdlOS = new FileOutputStream(acdlFile);
            InputStream acdlStream = compositeCfg.getXMLAsStream().getInputStream()) {
             // Copies the serialized composite XML byte for byte; both streams are closed by the
             // try block.
             Streams.pipe(acdlStream, acdlOS);
             acdlOS.flush();
        } catch (IOException ioe) {
             throw new DeployerException(ioe);
        }
    }
    
  //This method loads implementation classes for all the Deployers provided at run time.
  	private ArrayList<DeployerData> getDeployerImplClasses() {
  		ArrayList<DeployerData> deployerimpls = new ArrayList<DeployerData>();
  		
  		        /* Get the configuration file that lists the deployer implementations
  		         * to load in addition to the built-in deployers.
  		        */
  		        InputStream inStream = DeployerProcessor.class.getResourceAsStream("/com/wm/app/b2b/server/deployer/processors/dynamicDeployers.cnf");
  		        IDataXMLCoder coder = new IDataXMLCoder();
  		        coder.setUseOIDs(false);
  		        IData data = null;
  		        try {
  		            data = coder.decode(inStream);
  		        } catch(IOException e) {
  		            ;//Ignore exception
  		        }

  		        if(data != null) {
  		            // Entries are read in cursor order, which sets the order in which dynamic
  		            // deployers join the chain.
  		            IData impls = IDataUtil.getIData(data.getCursor(), "deployers");
  		            if(impls != null) {
  		                IDataCursor implCursor = impls.getCursor();
  		                while(implCursor.next()) {
  		                    IData impl = (IData) implCursor.getValue();
  		                    if(impl != null) {
  		                    	IDataMap deployerConfig = new IDataMap(impl);                   	
  		                    	// The three keys map directly to the fields of DeployerData; a
  		                    	// missing key gives a null string.
  		                    	DeployerData deployerData = new DeployerData(
  		                    	deployerConfig.getAsString("deployerClass"),
  		                    	deployerConfig.getAsString("classLoader"),
  		                    	deployerConfig.getAsString("packageName"));                    	
  		                    	deployerimpls.add(deployerData);                    	
  		                    }
  		                }				
  		            }
  		        }
  		        return deployerimpls;
  	}

  	/**
  	 * Inner class which holds information of Deployer class to be loaded.
  	 */
  	private class DeployerData {
  		private String deployerClass;
  		private String classLoader;
  		private String packageName;
  		
  		DeployerData (String deployerClass, String classLoader, String packageName){
  			this.deployerClass = deployerClass;
  			this.classLoader = classLoader;
  			this.packageName = packageName;
  		}
  		
  		public String getDeployerClass() {
  			return this.deployerClass;
  		}
  		
  		public String getClassLoader() {
  			return this.classLoader;
  		}
  		
  		public String getPackageName() {
  			return this.packageName;
  		}
  		  		
  	}
}
