package com.zallador.is.dynamicvariables;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *
 * Main class of the Dynamic Variables initialization logic from properties.
 * template file
 *
 *
 */
public final class DynamicVariablesManager implements IDynamicVariablesManager {

    /**
     * Collection of processors objects
     */
    private final Map<String, IDynamicVariablesProcessor> processors;

    /**
     * Collection of the original properties
     */
    private final Properties originalProperties;

    /**
     * Local name of the template file
     */
    private static final String PROPERTIES_FILE_NAME = "application.properties";

    /**
     * Local name of the IS processors configuration file
     */
    private static final String IS_PROCESSOR_CNF = "com/wm/app/b2b/server/dynamicvariables/processors.cnf";

    /**
     * Instance of the DynamicVariablesManager, used by the singleton pattern
     */
    private static DynamicVariablesManager instance;
    
    /**
     * Static and shared across calls: every init adds entries keyed by processor key, so a later
     * definition with the same key replaces the earlier class name.
     */
    private static final Map<String, String> processorsClassMapper = new HashMap<>();

    /**
     * Local reference to DynamicVariableProviderRegistery
     */
    private DynamicVariablesProviderRegistry providerRegistry;

    /**
     * Property collection provided by the template reader. Instance variable
     * that is used to initialize the IDynamicVariableProcessor
     */
    private DynamicVariablesTemplateReader templateReader;

    private DynamicVariablesManager() {
        processors = new HashMap<>();
        originalProperties = new Properties();
    }

    /**
     * Lazily created singleton; the lock is the class itself.
     */
    private static synchronized DynamicVariablesManager instance() {
        if (DynamicVariablesManager.instance == null) {
            DynamicVariablesManager.instance = new DynamicVariablesManager();
        }
        return DynamicVariablesManager.instance;
    }

    public DynamicVariablesTemplateReader getDynamicVariablesTemplateReader() {
        return templateReader;
    }

    public Properties getOriginalProperties() {
        return originalProperties;
    }

    /**
     * Method to initialize a processor based on its configuration data
     *
     * @param key
     * @param processorData
     */
    private void initProcessorData(String key, IData processorData) {

        final ProcessorInfo processorInfo = new ProcessorInfo(key, processorData);
        IDynamicVariablesProcessor processor = null;

        try {
            String className = processorInfo.getClassName();

            // The class name is recorded even when the class cannot be loaded or instantiated.
            processorsClassMapper.put(key, className);

            Class<?> clazz = Class.forName(className);
            processor = (IDynamicVariablesProcessor) clazz.getConstructor().newInstance();
        } catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
            // Load failures are only logged at debug level and the processor is skipped.
            DynamicVariablesLogger.logDebug(9999, ex);
        }

        if (processor != null) {
            processor.setProcessorInfo(processorInfo);
            processors.put(key, processor);
            // Registration with the utility maps happens only for processors that were created.
            DynamicVariablesUtils.addACDLToDynamicVariablesMap(processorInfo.getDeployerType(), processorInfo.getName());
            Map<String, String> propertyNameMappings = processor.getTemplatePropertyMappings();
            if (!propertyNameMappings.isEmpty()) {
                DynamicVariablesUtils.addPropertyMappings(processorInfo.getDeployerType(), propertyNameMappings);
            }
        }

    }

    /**
     * Method to initialize IS processors based on the configuration file
     *
     */
    private void initProcessorsData(List<IData> processorsIData) {

        for (IData data : processorsIData) {

            final IData processorsData = IDataUtil.getIData(data.getCursor(), "processors");
            if (processorsData != null) {
                final IDataCursor cursor = processorsData.getCursor();
                while (cursor.next()) {

                    final IData processorData = (IData) cursor.getValue();
                    final String key = cursor.getKey();
                    initProcessorData(key, processorData);
                }
            }
        }
    }

    /**
     * The built-in configuration is read from the classpath first, then every file in
     * processorsDir except one named processors.cnf; a later key with the same name replaces the
     * earlier processor.
     */
    private void init(File processorsDir, DynamicVariablesTemplateReader templateReader) {
        providerRegistry = DynamicVariablesProviderRegistry.instance();
        this.templateReader = templateReader;

        List<IData> processorsIData = new ArrayList<>();

        try {
            InputStream stream = DynamicVariablesManager.class.getClassLoader()
                    .getResourceAsStream(IS_PROCESSOR_CNF);
            if (stream != null) {
                IDataXMLCoder xmlCoder = new IDataXMLCoder();
                IData isProcessorsIData = xmlCoder.decode(stream);
                processorsIData.add(isProcessorsIData);
            } else {
                DynamicVariablesLogger.logError(40, new Object[]{String.format("failed to load %s", IS_PROCESSOR_CNF)});
            }

        } catch (IOException ex) {
            DynamicVariablesLogger.logError(9999, ex);
        }

        if (processorsDir != null) {
            // listFiles returns null when the directory is missing or unreadable, which is checked
            // below.
            File[] processorsFiles = processorsDir.listFiles((File file) -> !"processors.cnf".equals(file.getName()));

            if (processorsFiles != null && processorsFiles.length > 0) {
                for (File f : processorsFiles) {
                    final IDataXMLCoder coder = new IDataXMLCoder();
                    IData data;
                    try {
                        data = coder.readFromFile(f);
                        processorsIData.add(data);
                    } catch (Exception ex) {
                        DynamicVariablesLogger.logError(9999, ex);
                    }
                }
            }
        }

        initProcessorsData(processorsIData);
    }

    /**
     * Checks if the given content contains any registered prefix.
     *
     * @return true if atleast one prefix pattern is found in the the given
     * content otherwise false
     */
    @Override
    public boolean containsDynamicVariable(String content) {
        if (content != null) {
            // Matching is a plain substring test against each registered prefix.
            Set<String> keys = providerRegistry.getDynamicVariablesPrefix();
            for (String key : keys) {
                if (content.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param content - The content which is expected to have Dynamic Variable
     * prefix
     *
     * @return the content after replacing the dynamic variable with the
     * resolved value
     */
    @Override
    public String replaceDynamicVariable(String content) {

        /**
         * If content does not contains any dynamic variable then content will
         * be returned as it is
         */
        if (content != null) {
            Set<String> keys = providerRegistry.getDynamicVariablesPrefix();
            IDynamicVariablesProvider provider = null;
            // Only the first matching prefix in the registry's set order picks the provider;
            // content holding several kinds of prefix is resolved by that one provider alone.
            for (String key : keys) {
                if (content.contains(key)) {
                    provider = providerRegistry.getDynamicVariableProvider(key);
                    break;
                }
            }

            /**
             * if dynamic variable prefix provider is not found for a content
             * then content will be returned as it is. If dynamic variable
             * provider is found then corresponding provider's implementation
             * will be called for resolving the content and will return the
             * evaluated content.
             */
            if (provider != null) {
                return provider.replaceDynamicVariable(content);
            } else {
                return content;
            }
        } else {
            return content;
        }

    }

    /**
     * @return the dynamic variables of all registered providers
     */
    public Map<String, String> getDynamicVariables() {

        Map<String, IDynamicVariablesProvider> providers = providerRegistry.getProviders();

        Collection<IDynamicVariablesProvider> providersValue = providers.values();

        Map<String, String> variables = new HashMap<>();

        for (IDynamicVariablesProvider provider : providersValue) {
            // Providers with the same variable name overwrite each other; which wins depends on
            // map iteration order.
            variables.putAll(provider.getDynamicVariables());

        }

        return variables;
    }

    private void process() {

        // Nothing is processed when no template is available or processing it fails.
        if (templateReader == null || !templateReader.processTemplate()) {
            return;
        }

        // Properties are added to any already present, so a repeated run keeps old keys that the
        // new template no longer has.
        originalProperties.putAll(templateReader.getProperties());

        /**
         * Extracts properties from the templateReader and groups them by the
         * property asset types.</br>
         * Following is the example properties extracted from
         * templateReader.getProperties():<br/>
         * - jdbc.MyDBPool.params.host=localhost <br/>
         * - jdbc.MyDBPool.params.port=3307 <br/>
         * - ssl.https.port=5543 <br/>
         *
         * The result map will be: Key : jdbc, Value :
         * jdbc.MyDBPool.params.host=localhost jdbc.MyDBPool.params.port=3307 and
         * Key: ssl, Value: ssl.https.port=5543
         *
         */
        Map<String, Properties> assetProperties = DynamicVariablesHelper.groupProperties(originalProperties);

        /**
         * Retrieves a set of keys which corresponds to the property asset
         * types. Example: jdbc, ssl
         *
         */
        Set<String> assetTypes = assetProperties.keySet();

        /**
         * For each asset type found, it will try to invoke the processor
         * corresponding to this projectAssetType
         */
        for (String assetType : assetTypes) {
            // A failure in one asset type is logged and does not stop the remaining types.
            try {
                IDynamicVariablesProcessor processor = processors.get(assetType);

                if (processor != null) {
                    final Properties assetTypeProperties = assetProperties.get(assetType);
                    DynamicVariablesLogger.logInfo(9999, "Processor found for the assetType " + assetType);
                    DynamicVariablesLogger.logInfo(9999, "Processing properties...");
                    // Properties are masked before logging.
                    DynamicVariablesLogger.logInfo(9999, DynamicVariablesHelper.maskProperties(assetTypeProperties));
                    /**
                     * Processes the collection of grouped property elements for
                     * projectAssetType
                     */
                    processor.process(assetTypeProperties);
                } else {
                    DynamicVariablesLogger.logInfo(9999, "No processor found for the assetType " + assetType);
                }
            } catch (Exception ex) {
                DynamicVariablesLogger.logError(9999, ex.getMessage());
                DynamicVariablesLogger.logError(9999, Strings.getErrorText(ex, false));
            }
        }
    }

    public Properties getTemplateProperties() {
        Properties props = new Properties();
        Collection<IDynamicVariablesProcessor> processorsList = processors.values();
        for (IDynamicVariablesProcessor processor : processorsList) {
            Properties processorProps = processor.getTemplateProperties();
            if (processorProps != null && processorProps.size() > 0) {
                props.putAll(processorProps);
            }
        }
        return props;
    }

    private static boolean isValidLicense(Resources resources) {
        DynamicVariablesLogger.logInfo(9999, "Validating License file for Microservices");
        File configDir = resources.getConfigDir();
        File licenseFile = new File(configDir, "licenseKey.xml");
        LicUtil.MicroServiceLicenseValidationResult microServiceLicenseValidationResult
                = LicUtil.validateMicroServiceLicense(resources);
        // Signature mismatch, expiry or no microservice license stop initialization; any other
        // result is accepted.
        if (microServiceLicenseValidationResult == LicUtil.MicroServiceLicenseValidationResult.SignatureMismatch) {
            DynamicVariablesLogger.logCritical(101, licenseFile.getAbsolutePath());
            return false; // stop further processing
        } else if (microServiceLicenseValidationResult == LicUtil.MicroServiceLicenseValidationResult.Expired) {
            DynamicVariablesLogger.logCritical(102, licenseFile.getAbsolutePath());
            return false; // stop further processing
        } else if (microServiceLicenseValidationResult == LicUtil.MicroServiceLicenseValidationResult.NoMicroServiceLicense) {
            DynamicVariablesLogger.logInfo(103, licenseFile.getAbsolutePath());
            return false; // stop further processing
        } else {
            return true;
        }
    }

    /**
     * Copy the license file to `config` directory in IS HOME directory
     *
     * @param resources
     */
    private static void updateLicenseFile(Resources resources) throws IOException {
        // With no license environment variable set, or a blank one, the existing license file is
        // left as is.
        String licenseFile = System.getenv(DynamicVariablesConstants.LICENSE_FILE_ENV_VARIABLE);
        if (licenseFile == null || licenseFile.trim().length() == 0) {
            return;
        }
        File srcFile = new File(licenseFile);
        if (!srcFile.exists() || !srcFile.canRead()) {
            DynamicVariablesLogger.logInfo(105, licenseFile);
            return;
        }
        File configDir = resources.getConfigDir();
        File destFile = new File(configDir, "licenseKey.xml");
        // The destination licenseKey.xml is overwritten; a write failure is logged and rethrown,
        // ending processing through DynamicVariablesException.
        try {
            byte[] buf = Files.readFully(srcFile);
            Files.write(destFile, buf);
            DynamicVariablesLogger.logInfo(107, new Object[]{licenseFile, destFile.getAbsolutePath()});

        } catch (IOException ex) {
            DynamicVariablesLogger.logInfo(106, new Object[]{destFile.getAbsolutePath(), licenseFile});
            throw ex;
        }
    }

    /**
     * Performs Dynamic Variables initialization logic
     *
     * @param resources : Instance of Resources class
     * @throws com.zallador.is.dynamicvariables.DynamicVariablesException
     */
    public static void processDynamicVariables(Resources resources, String[] args) throws DynamicVariablesException {

        DynamicVariablesLogger.init(resources.getLogDir(), args);
        DynamicVariablesTemplateReader templateReader;
        File templatePrimary = new File(resources.getRootDir(), PROPERTIES_FILE_NAME);

        File templateSecondary = new File(resources.getIntegrationServerDir(), PROPERTIES_FILE_NAME);

        try {
            // The license is copied before validation so that a supplied license file is the one
            // checked.
            updateLicenseFile(resources);
            if (!isValidLicense(resources)) {
                DynamicVariablesLogger.logInfo(104);
                return;
            }

            templateReader = new DynamicVariablesTemplateReader(DynamicVariablesConstants.TEMPLATE_ENV_VARIABLE,
                    templatePrimary, templateSecondary);

            // This reader only decides whether to continue; delayedInit builds its own reader for
            // the actual processing.
            if (!templateReader.processTemplate()) {
                return;
            }
            delayedInit(resources);
        } catch (IOException ex) {
            throw new DynamicVariablesException(ex);
        }
    }

    public static void delayedInit(Resources resources) throws DynamicVariablesException {
        final File templatePrimary = new File(resources.getRootDir(), PROPERTIES_FILE_NAME);
        final File templateSecondary = new File(resources.getIntegrationServerDir(), PROPERTIES_FILE_NAME);

        try {
            // The password manager must be ready before processors run, since they may store
            // passwords.
            DynamicVariablesEncryptor.init(resources);
            DynamicVariablesTemplateReader templateReader = new DynamicVariablesTemplateReader(DynamicVariablesConstants.TEMPLATE_ENV_VARIABLE,
                    templatePrimary, templateSecondary);

            DynamicVariablesManager dynamicVariablesManager = DynamicVariablesManager.instance();
            // The holder is set before process, which may call back into the manager and encryptor
            // through it.
            DynamicVariablesManagerHolder.setDynamicVariablesManager(dynamicVariablesManager);
            DynamicVariablesManagerHolder.setDynamicVariablesEncryptor(DynamicVariablesEncryptor.instance());
            dynamicVariablesManager.init(resources.getDynamicVariablesProcessorsDir(), templateReader);
            dynamicVariablesManager.process();
        } catch (PasswordManagerException |IOException ex) {
            throw new DynamicVariablesException(ex);
        }
    }
    
    public static Map<String, String> getProcessorsClassMapper() throws DynamicVariablesException {
        // Every call runs full initialization and processing again, including re-reading
        // processors and reapplying the template.
        delayedInit(Server.getResources());
        return DynamicVariablesManager.processorsClassMapper;
    }
    
}
