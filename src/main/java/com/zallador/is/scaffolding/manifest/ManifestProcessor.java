package com.zallador.is.scaffolding.manifest;

import com.zallador.is.scaffolding.cloud.CloudException;
import com.zallador.is.scaffolding.cloud.RepositoryData;
import com.zallador.is.scaffolding.cloud.RequestHandler;
import com.zallador.is.scaffolding.util.FileUtils;
import com.zallador.is.scaffolding.util.ManifestUtils;
import com.zallador.is.scaffolding.wpm.WpmHandler;
import com.zallador.is.wpm.api.IResponse;
import com.zallador.is.wpm.api.Status;
import com.zallador.is.wpm.api.WpmException;
import com.zallador.is.wpm.config.JwtConfig;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Manifest processor class.
 */
public final class ManifestProcessor {

    private static final String         TEMP_FOLDER_PATH    = "../temp";

    private static final String         VERSION_KEY         = "version";
    private static final String         REPO_KEY            = "repo";
    private static final String         SOURCE_KEY          = "source";
    private static final String         TARGET_KEY          = "target";
    private static final String         ACCESS_TOKEN_KEY    = "accessToken";
    private static final String         REFRESH_TOKEN_KEY   = "refreshToken";

    private static boolean offline = true;

    private ManifestProcessor() {
    }

    /**
     * Refreshes the configurations and deployment manifests associated to the edge server register on a cloud instance and updates the
     * packages installed from WPM.
     * 
     * @param isDir
     *            The directory of the Integration Server.
     * @param args
     *            The command line arguments used to start the image.
     * @throws IOException
     *             when an I/O error occurs.
     * @throws ManifestProcessingException
     *             when the manifest cannot be processed.
     * @throws CloudException
     *             when a request to the cloud instance fails.
     */
    public static void refreshManifests(String isDir, String[] args) throws IOException, ManifestProcessingException, CloudException {
        // check for a provided url parameter either as an environment variable or a startup argument
        String cloudUrlParam = getCloudParam(args);
        String cloudTokenParam = getTokenParam(args);
        String cloudUrl = System.getenv("SAG_IS_CLOUD_REGISTER_URL");
        if (cloudUrl == null) {
            cloudUrl = cloudUrlParam;
        }
        String token = System.getenv("SAG_IS_CLOUD_REGISTER_TOKEN");
        if (token == null) {
            token = cloudTokenParam;
        }
        // if neither startup arguments or environment variables define a cloud URL or token then
        // the call this operation is cancelled
        if (cloudUrl == null || "".equals(cloudUrl) || token == null || "".equals(token)) {
            return;
        }

        // initialize the manifest processor's logger
        ManifestProcessorLogger.init(new File(FileUtils.buildPath(isDir, "logs")));
        // register the edge server against the cloud connector
        IData registrationData = RequestHandler.registerEdgeServer(cloudUrl, token);
        IDataMap registrationMap = new IDataMap(registrationData);
        // get the agent manifest for the edge server
        ManifestData manifestData = RequestHandler.getAgentManifest(cloudUrl, (String) registrationMap.get(ACCESS_TOKEN_KEY),
                (String) registrationMap.get(REFRESH_TOKEN_KEY), (String) registrationMap.get("agentID"));
        // if no manifest was obtained then no action is taken
        if (manifestData == null) {
            return;
        }
        // get the registered projects for the edge server
        IData projectList = RequestHandler.getProjectsList(cloudUrl, (String) registrationMap.get(ACCESS_TOKEN_KEY));
        
        Map<String, Object> storedManifestContent = null;
        Properties configurationVariables = new Properties();
        
        String configDir = FileUtils.buildPath(isDir, "config");
        try {
            storedManifestContent = ManifestUtils.getStoredManifest(configDir, manifestData.getManifestName());
        }
        catch(IOException e) {
            // log and continue without a stored manifest
            ManifestProcessorLogger.logError(9, new Object[] {manifestData.getManifestName(), e});
        }
        
        long startTime = System.currentTimeMillis();
        processManifestData(manifestData, storedManifestContent, configurationVariables, projectList, (String) registrationMap.get(ACCESS_TOKEN_KEY),
            new ArrayList<>(), startTime);

        // once all packages are installed and loaded the configuration variables collected from
        // the manifest are applied
        ManifestUtils.resolveEnvVars(configurationVariables);

        ManifestUtils.saveProperties(configurationVariables);

        ManifestUtils.saveManifest(manifestData.getManifestName(), manifestData.getManifestString(), configDir);

        ManifestProcessorLogger.logInfo(8);
    }

    /**
     * Process the manifest data into updating packages and properties to be refreshed.
     *
     * @param manifestData the data of the new manifest to install.
     * @param storedManifestContent the content of the old manifest already installed.
     * @param configurationVariables the properties from the new manifest.
     * @param repositoryList the repository list.
     * @param accessToken the cloud's access token to use.
     * @param packagesFilter the packages to filter.
     * @param startTime the start time of the overall operation in milliseconds.
     * @return the messages from the operation.
     */
    public static List<String> processManifestData(ManifestData manifestData, Map<String, Object> storedManifestContent,
            Properties configurationVariables, IData repositoryList, String accessToken, List<String> packagesFilter, long startTime) {

        List<String> messages = new ArrayList<>();
        WpmHandler wpmHandler = new WpmHandler();
        // detect the packages to install/load
        List<Map<String, Object>> packages = (List<Map<String, Object>>) manifestData.getManifestContent().get("packages");
        List<Map<String, Object>> configurations = (List<Map<String, Object>>) manifestData.getManifestContent().get("configurations");
        messages.addAll(validateFilterPackages(packages, packagesFilter));

        if (!messages.isEmpty()) {
            return messages;
        }
        long collectPackagesFromConfigStart = System.currentTimeMillis();
        // collect the properties and the packages referenced by artConnection properties
        configurations.forEach(configuration -> {
            List<Map<String, Object>> properties = (List<Map<String, Object>>) configuration.get("properties");
            Set<String> distinctPackages = new HashSet<>();
            properties.forEach(property -> {
                configurationVariables.put(property.get("name"), property.get("value"));
                String propertyName = (String) property.get("name");
                if (propertyName != null) {
                    int dotIndex = propertyName.indexOf('.');
                    String assetType = propertyName.substring(0, dotIndex);
                    String assetKey = propertyName.substring(dotIndex + 1);
                    if ("artConnection".equals(assetType)) {
                        distinctPackages.add(assetKey.substring(0, assetKey.indexOf('.')));
                    }
                }
            });
            if (!distinctPackages.isEmpty()) {
                distinctPackages.forEach(distinctPackage -> {
                    Map<String, Object> packageData = new HashMap<>();
                    packageData.put("name", distinctPackage);
                    packages.add(packageData);
                });
            }
        });
        long collectPackagesFromConfigEnd = System.currentTimeMillis();
        JournalLogger.logInfo(9999, 178, new Object[] {"Time spent collecting package names from config: " + (collectPackagesFromConfigEnd - collectPackagesFromConfigStart) + ". Total time elapsed (s): " + ((collectPackagesFromConfigEnd - startTime) / 1000l)});
        if (storedManifestContent != null) {
            // gather the packages of the stored manifest, including those referenced in its
            // configuration data
            long collectOldPackagesFromConfigStart = System.currentTimeMillis();
            List<Map<String, Object>> existingPackages = collectPackagesFromManifest(storedManifestContent);
            long collectOldPackagesFromConfigEnd = System.currentTimeMillis();
            JournalLogger.logInfo(9999, 178, new Object[] {"Time spent collecting old package names from config: " + (collectOldPackagesFromConfigEnd - collectOldPackagesFromConfigStart) + ". Total time elapsed (s): " + ((collectOldPackagesFromConfigEnd - startTime) / 1000l)});

            // start processing the manifest's packages
            long processPackagesStart = System.currentTimeMillis();
            packages.stream()
                    .filter(pkg -> packagesFilter == null || packagesFilter.isEmpty() || packagesFilter.contains(pkg.get("name")))
                    .forEach(pkg -> {
                        messages.addAll(compareAndProcessPackage(existingPackages, pkg, wpmHandler, repositoryList, accessToken, startTime));
                        // if the package not previously loaded then call getManifest to ensure the
                        // package is available on the server for additional processing further down
                        // the line
                        String pkgName = (String) pkg.get("name");
                        com.wm.app.b2b.server.Package p = PackageManager.getPackage(pkgName);
                        if (p == null) {
                            PackageManager.getManifest(pkgName, true);
                        }
            });
            // load the packages only after downloading all of them
            if(!offline) {
                packages.stream()
                    .filter(pkg -> packagesFilter == null || packagesFilter.isEmpty() || packagesFilter.contains(pkg.get("name")))
                    .forEach(pkg -> {
                        String pkgName = (String) pkg.get("name");
                        PackageManager.loadPackage(pkgName);
                });
            }
            long processPackagesEnd = System.currentTimeMillis();
            JournalLogger.logInfo(9999, 178, new Object[] {"Time spent processing packages: " + (processPackagesEnd - processPackagesStart) + ". Total time elapsed (s): " + ((processPackagesEnd - startTime) / 1000l)});
        }
        else {
            long processPackagesStart = System.currentTimeMillis();
            packages.stream()
                .filter(pkg -> packagesFilter == null || packagesFilter.isEmpty() || packagesFilter.contains(pkg.get("name")))
                .filter(pkg -> !((String) pkg.get("name")).startsWith("Wm"))
                .forEach(pkg -> {             
                    messages.addAll(processNewPackage(pkg, repositoryList, wpmHandler, accessToken, startTime));
                    String pkgName = (String) pkg.get("name");
                    com.wm.app.b2b.server.Package p = PackageManager.getPackage(pkgName);
                    if (p == null) {
                        PackageManager.getManifest(pkgName, true);
                    }
            });

            // load the packages only after downloading all of them
            if(!offline) {
                packages.stream()
                    .filter(pkg -> packagesFilter == null || packagesFilter.isEmpty() || packagesFilter.contains(pkg.get("name")))
                    .filter(pkg -> !((String) pkg.get("name")).startsWith("Wm"))
                    .forEach(pkg -> {
                        String pkgName = (String) pkg.get("name");
                        PackageManager.loadPackage(pkgName);
                });
            }
            long processPackagesEnd = System.currentTimeMillis();
            JournalLogger.logInfo(9999, 178, new Object[] {"Time spent processing packages: " + (processPackagesEnd - processPackagesStart) + ". Total time elapsed (s): " + ((processPackagesEnd - startTime) / 1000l)});
        }
        
        return messages;
    }

    /**
     * Process the properties from the manifest.
     *
     * @param manifestData the data of the new manifest to install.
     * @return the properties from the manifest.
     */
    public static Properties processManifestConfigurations(ManifestData manifestData) {
        Properties configurationVariables = new Properties();
        // collect the properties of all configurations
        List<Map<String, Object>> configurations = (List<Map<String, Object>>) manifestData.getManifestContent().get("configurations");
        configurations.forEach(configuration -> {
            List<Map<String, Object>> properties = (List<Map<String, Object>>) configuration.get("properties");
            properties.forEach(property -> configurationVariables.put(property.get("name"), property.get("value")));
        });
        return configurationVariables;
    }
    
    public static void setOffline(boolean offline){
        ManifestProcessor.offline = offline;
    }

    /**
     * Validates the package names in the filter list with the packages from the package map.
     *
     * @param packages the remote package list
     * @param packagesFilter all package names to filter.
     * @return the messages from the operation.
     */
    private static List<String> validateFilterPackages(List<Map<String, Object>> packages, List<String> packagesFilter) {
        List<String> result = new ArrayList<>();
        if (packages == null || packages.isEmpty() || packagesFilter == null || packagesFilter.isEmpty()) {
            return result;
        }
        List<String> packageNames = packages.stream().map(pkg -> (String) pkg.get("name")).collect(Collectors.toList());
        List<String> missingPackages = new ArrayList<>(packagesFilter);
        missingPackages.removeAll(packageNames);
        if (!missingPackages.isEmpty()) {
            missingPackages.forEach(pkg -> {
                result.add(ManifestUtils.formatMessage(57, new Object[] {pkg}));
            });
        }
        return result;
    }

    /**
     * Collect the packages from the manifest.
     *
     * @param storedManifestContent the current manifest installed.
     * @return the packages from the manifest.
     */
    private static List<Map<String, Object>> collectPackagesFromManifest(Map<String, Object> storedManifestContent) {
        List<Map<String, Object>> detectedPackages = (List<Map<String, Object>>) storedManifestContent.get("packages");
        List<Map<String, Object>> configurations = (List<Map<String, Object>>) storedManifestContent.get("configurations");
        
        // collect the packages referenced by artConnection properties
        configurations.forEach(configuration -> {
            List<Map<String, Object>> properties = (List<Map<String, Object>>) configuration.get("properties");
            Set<String> distinctPackages = new HashSet<>();
            properties.forEach(property -> {
                String propertyName = (String) property.get("name");
                if (propertyName != null) {
                    int dotIndex = propertyName.indexOf('.');
                    String assetType = propertyName.substring(0, dotIndex);
                    String assetKey = propertyName.substring(dotIndex + 1);
                    if ("artConnection".equals(assetType)) {
                        distinctPackages.add(assetKey.substring(0, assetKey.indexOf('.')));
                    }
                }
            });
            if (!distinctPackages.isEmpty()) {
                distinctPackages.forEach(distinctPackage -> {
                    Map<String, Object> packageData = new HashMap<>();
                    packageData.put("name", distinctPackage);
                    detectedPackages.add(packageData);
                });
            }
        });
        return detectedPackages;
    }
    
    /**
     * Compares and processes the library
     *
     * @param existingLibraries the libraries already installed.
     * @param incomingLibrary   the library to process.
     * @param wpmHandler        the wpm handler instance.
     */
    private static void compareAndProcessLibrary(List<Map<String, Object>> existingLibraries, Map<String, Object> incomingLibrary,
            WpmHandler wpmHandler) {
    String repo = (String) incomingLibrary.get("repo");
    String librarySource = (String) incomingLibrary.get("source");
    String libraryTarget = (String) incomingLibrary.get("target");
    String jarName = FileUtils.getJarName(librarySource);
    
    Map<String, Object> existingLibrary = existingLibraries.stream().filter(lib -> {
    String libName = (String) lib.get("source");
    return jarName.equals(FileUtils.getJarName(libName));
    }).findFirst().orElse(null);
    
    if (existingLibrary == null) {
    // install library
    wpmHandler.getLibrary(repo, librarySource, libraryTarget);
    }
    }


    /**
     * Compares and processes the packages defined by the remote package "incomingPackage" and the "existingPackages"
     * from the stored manifest.
     *
     * @param existingPackages the packages of the stored manifest.
     * @param incomingPackage the package to process.
     * @param wpmHandler the wpm handler instance.
     * @param repositoryList the repository list.
     * @param accessToken the cloud's access token to use.
     * @return the list of messages from the operation.
     */
    private static List<String> compareAndProcessPackage(List<Map<String, Object>> existingPackages, Map<String, Object> incomingPackage,
            WpmHandler wpmHandler, IData repositoryList, String accessToken, long startTime) {

        List<String> messages = new ArrayList<>();
        String pkgName = (String) incomingPackage.get("name");
        System.out.println("ManifestProcessor: invoking compareAndProcessPackage");
        if (Strings.isEmpty(pkgName) || pkgName.startsWith("Wm")) {
            return Collections.emptyList();
        }
        String pkgVersion = (String) incomingPackage.get("version");
        Map<String, Object> existingPackage = existingPackages.stream().filter(pkg -> pkgName.equals(pkg.get("name"))).findFirst().orElse(null);
        long getRepoStart = System.currentTimeMillis();
        RepositoryData repositoryData = ManifestUtils.getPackageRepository(repositoryList, pkgName);
        long getRepoEnd = System.currentTimeMillis();
        JournalLogger.logInfo(9999, 178, new Object[] {"Time spent looking up repository for " + pkgName + ": " + (getRepoEnd - getRepoStart) + ". Total time elapsed (s): " + ((getRepoEnd - startTime) / 1000l)});
        try {
            if (existingPackage == null) {
                long newPackagesStart = System.currentTimeMillis();
                // package is not in the stored manifest, fetch it
                messages.addAll(updatePackage(pkgName, pkgVersion, pkgVersion, repositoryData, wpmHandler, accessToken, startTime));
                long newPackageEnd = System.currentTimeMillis();
                JournalLogger.logInfo(9999, 178, new Object[] {"Time spent adding new package " + pkgName + ": " + (newPackageEnd - newPackagesStart) + ". Total time elapsed (s): " + ((newPackageEnd - startTime) / 1000l)});
            }
            else {
                // package is in the stored manifest, update it
                String existingVersion = (String) existingPackage.get("version");
                long oldPackageStart = System.currentTimeMillis();

                messages.addAll(updatePackage(pkgName, pkgVersion, existingVersion, repositoryData, wpmHandler, accessToken, startTime));
                long oldPackageEnd = System.currentTimeMillis();
                JournalLogger.logInfo(9999, 178, new Object[] {"Time spent updating package " + pkgName + ": " + (oldPackageEnd - oldPackageStart) + ". Total time elapsed (s): " + ((oldPackageEnd - startTime) / 1000l)});
            }
        }
        catch (WpmException e) {
            ManifestProcessorLogger.logError(33, new Object[] {pkgName, pkgVersion, extractExceptionToString(e)});
            messages.add(ManifestUtils.formatMessage(33, new Object[] {pkgName, pkgVersion, extractExceptionToString(e)}));
        }
        return messages;
    }

    /**
     * Processes a package against the repository list.
     *
     * @param pkgData the package to process.
     * @param repositoryList the repository list.
     * @param wpmHandler the wpm handler instance.
     * @param accessToken the cloud's access token to use.
     * @return the messages from the operations.
     */
    private static List<String> processNewPackage(Map<String, Object> pkgData, IData repositoryList, WpmHandler wpmHandler, String accessToken, long startTime) {
        List<String> messages = new ArrayList<>();
        String pkgName = (String) pkgData.get("name");
        String pkgVersion = (String) pkgData.get("version");
        try {
            RepositoryData repositoryData = ManifestUtils.getPackageRepository(repositoryList, pkgName);
            messages.addAll(updatePackage(pkgName, pkgVersion, pkgVersion, repositoryData, wpmHandler, accessToken, startTime));
        }
        catch (WpmException e) {
            ManifestProcessorLogger.logError(16, new String[] {"Error " + e.getMessage(), "Error " + extractExceptionToString(e), ""});
        }
        return messages;
    }
    /**
     * Add a new package to the server using the components inside the package map and the information
     * about that package inside the manifest map.
     *
     * @param pkgName the package name.
     * @param pkgVersion the package version.
     * @param repositoryData the repository information to source from.
     * @param wpmHandler the wpm handler instance.
     * @param accessToken the cloud's access token to use.
     * @return the messages from the operation.
     * @throws WpmException when the installation attempt fails due to any reason.
     */
    private static List<String> addNewPackage(String pkgName, String pkgVersion, RepositoryData repositoryData, WpmHandler wpmHandler, String accessToken, long startTime)
            throws WpmException {
        
        List<String> messages = new ArrayList<>();
        if (repositoryData == null) {
            ManifestProcessorLogger.logError(31, new Object[] {pkgName, pkgVersion});
            messages.add(ManifestUtils.formatMessage(31, new Object[] {pkgName, pkgVersion}));
        }
        else {
            // check if the repository information contains username and password
            // if this is the case proceed with basic authentication
            IResponse response;
            String username = repositoryData.getUsername();
            String password = repositoryData.getPassword();
            String url = repositoryData.getUrl();
            if (!Strings.isEmpty(username) && !Strings.isEmpty(password)) {
                long installPackageStart = System.currentTimeMillis();
                response = wpmHandler.installPackage(url.substring(0, url.lastIndexOf('/')), pkgName, pkgVersion, username, password,
                    new File(TEMP_FOLDER_PATH), startTime);
                long installPackageEnd = System.currentTimeMillis();
                JournalLogger.logInfo(9999, 178, new Object[] {"Time spent installing package " + pkgName + ": " + (installPackageEnd - installPackageStart) + ". Total time elapsed (s): " + ((installPackageEnd - startTime) / 1000l)});
            }
            // no username and password pair were defined for this repository instead proceed with
            // jwt bearer authentication using the supplied access token
            else {
                long installPackageStart = System.currentTimeMillis();
                response = wpmHandler.installPackage(url.substring(0, url.lastIndexOf('/')), pkgName, pkgVersion, new JwtConfig(accessToken),
                    new File(TEMP_FOLDER_PATH), startTime);
                long installPackageEnd = System.currentTimeMillis();
                JournalLogger.logInfo(9999, 178, new Object[] {"Time spent installing package " + pkgName + ": " + (installPackageEnd - installPackageStart) + ". Total time elapsed (s): " + ((installPackageEnd - startTime) / 1000l)});
            }
            // verify the operation result
            if (!response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
                response.getMessages().forEach(responseMessage -> {
                    messages.add(String.join(". ", responseMessage.getText()));
                });
            }
            if (response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
                response.getMessages().forEach(responseMessage -> {
                    JournalLogger.logInfo(9999, 178, new Object[] {String.join(". ", responseMessage.getText())});
                });
            }
            // load the newly downloaded package
            if(!offline) {
                long loadPackageStart = System.currentTimeMillis();
                PackageManager.loadPackage(pkgName);
                long loadPackageEnd = System.currentTimeMillis();
                JournalLogger.logInfo(9999, 178, new Object[] {"Time spent loading package " + pkgName + ": " + (loadPackageEnd - loadPackageStart) + ". Total time elapsed (s): " + ((loadPackageEnd - startTime) / 1000l)});                
            }
        }
        return messages;
    }
    
    /** 
     * Updates a package in the server using the components inside the package map and the information
     * about that package inside the manifest map.
     *
     * @param pkgName the package name.
     * @param pkgVersion the package version.
     * @param repositoryData the repository information to source from.
     * @param wpmHandler the wpm handler instance.
     * @param accessToken the cloud's access token to use.
     * @return the messages from the operation.
     * @throws WpmException when the installation attempt fails due to any reason.
     */
    private static List<String> updatePackage(String pkgName, String pkgVersion, String existingVersion, RepositoryData repositoryData, WpmHandler wpmHandler, String accessToken, long startTime) throws WpmException {
        List<String> messages = new ArrayList<>();
        if (repositoryData == null) {
            ManifestProcessorLogger.logError(31, new Object[] {pkgName, pkgVersion});
            messages.add(ManifestUtils.formatMessage(31, new Object[] {pkgName, pkgVersion}));
        }
        else {
            // check if the repository information contains username and password
            // if this is the case proceed with basic authentication
            IResponse response;
            String username = repositoryData.getUsername();
            String password = repositoryData.getPassword();
            String url = repositoryData.getUrl();
            if (!Strings.isEmpty(username) && !Strings.isEmpty(password)) {
                response = wpmHandler.updatePackage(url.substring(0, url.lastIndexOf('/')), pkgName, pkgVersion, username, password,
                    new File(TEMP_FOLDER_PATH));
            }
            // no username and password pair were defined for this repository instead proceed with
            // jwt bearer authentication using the supplied access token
            else {
                response = wpmHandler.updatePackage(url.substring(0, url.lastIndexOf('/')), pkgName, pkgVersion, new JwtConfig(accessToken),
                    new File(TEMP_FOLDER_PATH));
            }
            // verify the operation result
            if (!response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
                response.getMessages().forEach(responseMessage -> {
                    messages.add(String.join(". ", responseMessage.getText()));
                });
            }
            if (response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
                response.getMessages().forEach(responseMessage -> {
                    JournalLogger.logInfo(9999, 178, new Object[] {String.join(". ", responseMessage.getText())});
                });
            }
        }
        return messages;
    }

    /**
     * gets the exception's stack trace as a string.
     *
     * @param e the exception.
     * @return the exception's stack trace as a string.
     */
    private static String extractExceptionToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Gets the cloud url from the startup arguments or the tenant host system property.
     *
     * @param args the arguments passed in as startup arguments
     * @return the cloud's url or null if not found
     */
    private static String getCloudParam(String[] args) {
        int max = args.length;
        for (int i = 0; i < max; i++) {
            if ("-cloudurl".equals(args[i])) {
                int j = i + 1;
                if (j < max) {
                    return args[j];
                }
            }
        }
        String host = System.getProperty("watt.origin.tenantHost");
        if (!Strings.isEmpty(host)) {
            host = Strings.replace(host, "\\", "");
            return "https://" + host;
        }
        return null;
    }

    /**
     * Gets the cloud pairing token from the startup arguments or the pairing token system property.
     *
     * @param args the arguments passed in as startup arguments
     * @return the cloud's token or null if not found
     */
    private static String getTokenParam(String[] args) {
        int max = args.length;
        for (int i = 0; i < max; i++) {
            if ("-cloudtoken".equals(args[i])) {
                int j = i + 1;
                if (j < max) {
                    return args[j];
                }
            }
        }
        return System.getProperty("watt.origin.registerPairingToken");
    }
}
