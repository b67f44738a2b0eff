/*
 * Exports server packages and server configuration from an offline server home into a deployment
 * repository, producing a list of report messages instead of throwing. main calls init, which
 * turns the source-directory system properties into a comma-separated package list and home dir,
 * and then export. export sets up server resources, initializes users and ACLs once, and runs the
 * design-time export, the run-time export or both, chosen by watt.server.deployer.exportType. Each
 * package becomes a zip plus a composite descriptor stream passed to the repository writer. Static
 * flags carry decisions from init into the export and keep the user and ACL setup to a single run
 * per JVM.
 */
package com.wm.app.b2b.server.deployer;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.AbstractKeystoreAliasDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.processors.DesignTimeAssetsDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.util.FileUtil;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * SolutionAssembler exports design time assets (packages) and run time assets
 * (server configuration) and writes them to the deployment repository.
 */
public class SolutionAssembler {

    /**
     * Common properties from the data generator; BuildVersion is used as the deploy version for
     * every written package, and the whole map is passed into manifest and descriptor creation.
     */
    private Map<String, String> commonProperties;
    private DeploymentRepositoryWriter writer;

    /**
     * Cleared by init when the scanned source layout has no config directory; exportRuntimeAssets
     * then skips keystore setup and extraction.
     */
    private static boolean generateRuntimeAssets = true;
    /**
     * Static, so repeated export calls in one JVM run the user and ACL initialization only once.
     */
    private static boolean isInitialized = false;

    private static final String CONFIG = "config";

    /**
     * Per instance, so one assembler reads passman.cnf at most once even though both export phases
     * call initOutboundPasswordAdministrator.
     */
    private boolean outboundPasswordAdministratorInitialized = false;

    private SystemPackageHelper systemPackageHelper = new SystemPackageHelper();

    private SolutionAssembler() {
        this.commonProperties = DeployerDataGenerator.getCommonProperties();
        this.writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
    }

    /**
     * Gets the configuration directory, taking the is.acdl.config.dir system
     * property into account when it points to an existing directory.
     * 
     * @return a File of the config directory
     */
    public static File getConfigDir() {
        // Both branches depend on Server.getResources(), so export must set the resources before
        // the first call.
        File configDirFile = null;
        // In project-dir mode the is.acdl.config.dir override wins whenever it names an existing
        // path; otherwise the server resources directory is used.
        if (Boolean.getBoolean("watt.server.from.source.project.dir")) {
            String configDir = System.getProperty("is.acdl.config.dir");
            if (configDir != null && configDir.trim().length() != 0) {
                if (new File(configDir).exists()) {
                    configDirFile = new File(configDir);
                } else {
                    configDirFile = Server.getResources().getConfigDir();
                }
            } else {
                configDirFile = Server.getResources().getConfigDir();
            }
        } else {
            configDirFile = Server.getResources().getConfigDir();
            // Outside project-dir mode the override is only a fallback; if it is blank or names a
            // missing path, the missing resources config dir is still returned and callers see
            // exists() as false.
            if (!configDirFile.exists()) {
                String configDir = System.getProperty("is.acdl.config.dir");
                if (configDir != null && configDir.trim().length() != 0) {
                    if (new File(configDir).exists()) {
                        configDirFile = new File(configDir);
                    }
                } else {
                    configDirFile = Server.getResources().getConfigDir();
                }
            }
        }

        return configDirFile;
    }

    /**
     * Initializes the Outbound Password Administrator
     * @param messages list of messages
     */
    private void initOutboundPasswordAdministrator(List<AcdlReportMessage> messages) {
        File configDir = getConfigDir();
        File passmanCnf = new File(configDir, "passman.cnf");
        // Without passman.cnf nothing is initialized and the flag stays false, so a later call
        // checks again.
        if (!outboundPasswordAdministratorInitialized && passmanCnf.exists()) {
            try {
                OutboundPasswordAdministrator.initWithAbsolutePathnames(configDir);
                outboundPasswordAdministratorInitialized = true;
            } catch (Exception ex) {
                // A failure here is only a WARNING, so it does not change the exit code set by
                // main.
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", ex}), "ispackage", "ispackage", ex));
            }
        }
    }

    /**
     * This method exports the design time assets like packages
     * @return list of asset messages
     */
    private List<AcdlReportMessage> exportDesignTimeAssets() {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        File configDir = getConfigDir();

        initOutboundPasswordAdministrator(messages);

        // Packages must be loaded before PackageManager.getPackage can resolve the names below.
        PackageManager.init(true);
        File endpointsDir = new File(configDir, "endpoints");
        // Endpoint manager setup is attempted only when config/endpoints exists; a failure is
        // recorded as an ERROR but the package loop still runs.
        if (endpointsDir.exists()) {
            try {
                WSEndpointManagerFacade.initializeEndpointManager(configDir, true);
            } catch (ServerException e) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", e}), "ispackage", "ispackage", e));
            }
        }
        // Comma-separated list, usually built by init; StringTokenizer skips empty tokens, so
        // "A,,B" yields A and B, and a null property exports no packages at all.
        String packages = System.getProperty("watt.server.deployer.packages");
        String deployVersion = commonProperties.get("BuildVersion");
        if (packages != null) {
            StringTokenizer tokens = new StringTokenizer(packages,",");
            FileUtil fileUtil = new FileUtil();

            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,DeployerUtils.formatMessage("startReadPackages", new Object[]{packages}), "ispackage",  "ispackage"));

            while (tokens.hasMoreTokens()) {
                String packageName = tokens.nextToken();
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, DeployerUtils.formatMessage("startReadPackage", new Object[]{packageName}), "ispackage", "ispackage"));
                com.wm.app.b2b.server.Package pkgobj = PackageManager.getPackage(packageName);
                // An unknown name is reported as a plain MESSAGE, not an ERROR, so it does not
                // fail the run.
                if (pkgobj != null) {
                    File pkgdir = pkgobj.getStore().getPackageDir();
                    File workDir = null;
                    try {
                        File manifestFile = new File(pkgdir, "manifest.v3");
                        File backupManifestFile = new File(pkgdir, "manifest.bak");
                        // System packages get "partial" manifest entries and others "full"; the
                        // result feeds the release manifest written into the package directory.
                        Values values = DesignTimeAssetsDeployerImpl.createManifestEntries(packageName,systemPackageHelper.isSystemPackage(pkgobj) ? "partial" : "full", manifestFile,backupManifestFile, commonProperties);
                        File relManifestFile = PackageReleaseManager.createReleaseManifest(values, packageName, pkgdir);
                        // Read back after the release manifest was created, and passed to the
                        // descriptor generators.
                        Values manifestEntries = DesignTimeAssetsDeployerImpl.readManifest(manifestFile, backupManifestFile);
                        workDir = DeployerUtils.getWorkDir();
                        // System packages are written only when the helper allows extraction;
                        // otherwise nothing is written but the completion message is still added.
                        if (systemPackageHelper.isSystemPackage(pkgobj)) {
                            if (systemPackageHelper.canExtractPackage(packageName)) {
                                CompositeConfig compositeConfig = DeployerDataGenerator.createSystemPackageCompositeConfig(packageName,commonProperties, messages,manifestEntries, systemPackageHelper.packageAssets(packageName));
                                FileUtil.TemporaryOutputStream scaStream = compositeConfig.getXMLAsStream();
                                // For an extractable system package the zip holds only the files
                                // named by its isfile components plus the two manifests, rather
                                // than the whole package directory.
                                List<String> files = compositeConfig.getComponents("isfile").stream().map(ComponentConfig::getDisplayName).collect(Collectors.toList());
                                files.add("manifest.v3");
                                files.add("manifest.rel");
                                FileUtil.TemporaryOutputStream zipStream = fileUtil.createZipStream(pkgdir, "include", files.toArray(new String[0]), null, workDir);
                                writer.write(zipStream, scaStream, deployVersion, packageName);
                            }
                        } else {
                            FileUtil.TemporaryOutputStream scaStream = DeployerDataGenerator.createPackageACDLAsStream(packageName,commonProperties, messages, manifestEntries);
                            // Non-system packages are zipped from the whole package directory with
                            // no name list.
                            FileUtil.TemporaryOutputStream zipStream = fileUtil.createZipStream(pkgdir, null, null, null, workDir);
                            writer.write(zipStream, scaStream, deployVersion, packageName);
                        }
                        // Removing the release manifest and the package ACL map files after the
                        // write restores the package directory for the next package.
                        relManifestFile.delete();
                        deleteAclMapFiles(pkgdir);
                        messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,DeployerUtils.formatMessage("completeWritePackage", new Object[]{packageName}), "ispackage", "ispackage"));
                    } catch (Exception ex) {
                        // Any exception stops only this package; the loop moves on to the next
                        // name.
                        messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,DeployerUtils.formatMessage("deployerExportErr", new Object[]{packageName, ex}), packageName, "ispackage", ex));
                    } finally {
                        // The temporary work directory is removed whether or not the write
                        // succeeded; a failure to delete it is ignored.
                        if (workDir != null) {
                            try {
                                FileUtil.rmDir(workDir);
                            } catch (IOException ex) {
                            }
                        }
                    }
                } else {
                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,DeployerUtils.formatMessage("notAPackage", new Object[]{packageName}), "ispackage", "ispackage"));
                }
            }
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, DeployerUtils.formatMessage("doneWithPackages", new Object[0]), "ispackage", "ispackage"));
        }
        return messages;
    }

    /**
     * Exports the runtime assets such as keystore aliases and other
     * configuration entries of the server
     * @return message list containing run time assets
     */
    private List<AcdlReportMessage> exportRuntimeAssets() {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        File serverDir = Server.getHomeDir();

        initOutboundPasswordAdministrator(messages);
        // the export runs offline, as exportDesignTimeAssets starts it, also when it exports the run-time assets alone
        if (!PackageManager.isOffline()) {
            PackageManager.init(true);
        }
        File configDir = getConfigDir();

        if (configDir.exists() && generateRuntimeAssets) {
            String dbRoot = serverDir.getAbsolutePath() + File.separatorChar + "db";
            // Derby home defaults to <home>/db unless IS.derby.system.home is set, and it is set
            // before the keystore is initialized offline.
            System.setProperty("derby.system.home",System.getProperty("IS.derby.system.home", dbRoot));
            try {
                // A keystore failure is recorded as an ERROR but does not stop the configuration
                // extraction below.
                AbstractKeystoreAliasDeployerImpl.initKeystoreOffline(serverDir.getAbsolutePath());
            } catch (Exception ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex}), "isconfiguration", "isconfiguration", ex));
            }

            DeployerProcessor processor = new DeployerProcessor();
            File workDir = DeployerUtils.getWorkDir(Server.getPkgDeployerDir());
            try {
                // The processor reads from the server home and stages its output in a work
                // directory under the package deployer dir; its messages are merged into this
                // phase's list.
                List<AcdlReportMessage> extractMessages = processor.extract(serverDir.getAbsolutePath(), workDir.getAbsolutePath(), commonProperties);
                if (extractMessages != null) {
                    messages.addAll(extractMessages);
                }
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex}), "isconfiguration", "isconfiguration", ex));
            }
        }
        return messages;
    }
    /**
     * The export method is the facade to overall solution assembly.
     * @return a list of messages about the export
     */
    public static List<AcdlReportMessage> export() {

        // Defaults to the current directory; init may already have rewritten this property to a
        // parent directory.
        String isHomeDir = System.getProperty("watt.server.homeDir", ".");
        // These properties are set before Resources and Server.checkProperties run, so the offline
        // server starts with no namespace locking, lazy service evaluation and one package thread
        // unless a thread count was given.
        System.setProperty("watt.server.ns.lockingMode", "none");
        System.setProperty("watt.server.service.lazyEval", "true");
        System.setProperty("watt.server.package.parallel.threads",System.getProperty("watt.server.package.parallel.threads", "1"));

        Resources res = new Resources(isHomeDir,false);

        Server.setResources(res);
        Server.checkProperties();

        String exportType = System.getProperty("watt.server.deployer.exportType", "all");
        // Keeps an IS.useRootDir value that init set to false for a "packages" layout; otherwise
        // defaults to true.
        System.setProperty("IS.useRootDir", System.getProperty("IS.useRootDir","true"));
        SolutionAssembler assembler = new SolutionAssembler();
        List<AcdlReportMessage> messages = null;
        File configDir = getConfigDir();
        // A missing config dir skips user and ACL setup entirely; a user-file failure is only
        // printed, and ACL initialization still runs.
        if (configDir.exists() && !isInitialized) {
            try {
                UserManager.initOffline(new File(configDir, "users.cnf"));
            } catch (Throwable t) {
                t.printStackTrace();
            }

            ACLManager.init(configDir, true);

            isInitialized = true;
        }

        // Values other than design, run and all leave messages null; "all" runs the design phase
        // first and appends the run-time messages to its list.
        if ("design".equals(exportType)) {
            messages = assembler.exportDesignTimeAssets();
        } else if ("run".equals(exportType)) {
            messages = assembler.exportRuntimeAssets();
        } else if ("all".equals(exportType)) {
            messages = assembler.exportDesignTimeAssets();
            messages.addAll(assembler.exportRuntimeAssets());
        }
            return messages;
    }

    /**
     * Get all the directories under the root that is passed in
     * @param rootDir to search
     * @return an array of files that were found
     */
    private static File[] getDirs(File rootDir) {
        // Only immediate subdirectories are returned; listFiles gives null when rootDir is not a
        // readable directory.
        return rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                File newFile = new File(d, name);
                return newFile.isDirectory();
            }
        });
    }

    /**
     * Sets up all the properties for SolutionAssembler to use.
     */
    private static void init() {
        // Registers the IAIK security provider before any export work.
        iaik.security.provider.IAIK.addAsProvider();
        SystemPackageHelper systemPackageHelper = new SystemPackageHelper();
        String packageFilter = null;
        String passedHomeDir = System.getProperty("watt.server.homeDir", ".");
        File f = new File(passedHomeDir);
        // Source-dir mode treats each subdirectory of the home dir as a package or a layout
        // folder.
        if (Boolean.getBoolean("watt.server.from.source.dir")) {
            final File[] dirs = getDirs(f);
            final StringBuffer buffer = new StringBuffer();
            boolean foundConfig = false;
            if (dirs != null) {
                for (int i = 0; i < dirs.length; i++) {
                    final String packageName = dirs[i].getName();
                    // Because && binds tighter than ||, a directory is skipped when it starts with
                    // "Wm" and cannot be extracted, or it is opened when it is named "packages";
                    // every other directory, including config, is added to the list.
                    if (packageName.startsWith("Wm") && !systemPackageHelper.canExtractPackage(packageName) || "packages".equals(packageName)) {
                        // A "packages" folder switches off root-dir use and contributes its own
                        // subdirectories, with the same Wm filter applied. For example,
                        // packages/MyPkg and an extractable packages/WmX are added, while a
                        // non-extractable packages/WmY is skipped.
                        if ("packages".equals(packageName)) {
                            System.setProperty("IS.useRootDir", "false");
                            final File packageDir = dirs[i];
                            final File[] packages = getDirs(packageDir);
                            for (File packageFile: packages) {
                                String name = packageFile.getName();
                                if(!name.startsWith("Wm") || systemPackageHelper.canExtractPackage(name)) {
                                    buffer.append(packageFile.getName());
                                    buffer.append(",");
                                }
                            }
                        }
                    } else {
                        buffer.append(dirs[i].getName());
                        buffer.append(",");
                    }
                    // Config is detected whichever branch ran, so a home with MyPkg and config
                    // yields "MyPkg,config" with run-time export left on.
                    if (CONFIG.equals(packageName)) {
                        foundConfig = true;
                    }
                }
            }
            packageFilter = buffer.toString();

            // Drops the trailing comma left by the append loop; an empty scan gives an empty
            // package list.
            if (packageFilter.endsWith(",")) {
                packageFilter = packageFilter.substring(0, packageFilter.length() - 1);
            }

            if (!foundConfig) {
                SolutionAssembler.generateRuntimeAssets = false;
            }
            System.setProperty("watt.server.deployer.packages", packageFilter);
        } else if (Boolean.getBoolean("watt.server.from.source.project.dir")) {
            // this is a project dir location
            packageFilter = f.getName();
            // Project-dir mode exports the home dir itself as one package and moves the home up
            // one level. For example, /work/MyPkg becomes home /work with package list "MyPkg",
            // and run-time assets stay on only when the directory is named config.
            String newHomeDir = f.getParentFile() != null ? f.getParentFile().getAbsolutePath() : passedHomeDir; 
            System.setProperty("watt.server.homeDir", newHomeDir);
            System.setProperty("watt.server.deployer.packages", packageFilter);
            if (!CONFIG.equals(packageFilter)) {
                SolutionAssembler.generateRuntimeAssets = false;
            }
        }

    }

    /**
     * Deletes the ACL Map files
     * @param pkgdir package directory
     */
    public static void deleteAclMapFiles(File pkgdir) {
        // Only the four package-level map files are removed, and only when the package has a
        // config subdirectory; missing files are skipped.
        File confDir = new File(pkgdir, CONFIG);
        if (confDir.exists()) {
            deleteFile(new File(confDir, "aclmap_pkg.cnf"));
            deleteFile(new File(confDir, "browsemap_pkg.cnf"));
            deleteFile(new File(confDir, "readmap_pkg.cnf"));
            deleteFile(new File(confDir, "writemap_pkg.cnf"));
        }
    }

    /**
     * Determines if the given package is a system package or not
     * @param packageName check to see if this is a system package or not
     * @return if package starts with "Wm"
     */
    public static boolean isWmPackage(final String packageName) {
        // A case-sensitive prefix check only; unlike the helper used during export, it does not
        // consult the system-package list.
        return packageName.startsWith("Wm");
    }

    /**
     * Deletes a given file
     * @param file to delete
     */
    private static void deleteFile(File file) {
        if (file.exists()) {
            // The boolean result of delete is ignored, so a file that cannot be removed fails
            // silently.
            file.delete();
        }
    }

    /**
     * main method. Settings are read from system properties; exits with 1 if
     * any error message was reported.
     */
    public static void main(String[] args) {
        int returnCode = 0;
        // init must run first because export reads the home dir and package list that init writes
        // into system properties.
        init();
        List<AcdlReportMessage> messages = export();

        // Every message is printed, and any ERROR sets the exit code to 1; WARNING and MESSAGE
        // entries leave it at 0.
        for (AcdlReportMessage message : messages) {
            System.out.println(message.toString());
            if (message.getMessageType().equals(
                    AcdlReportMessage.MessageType.ERROR)) {
                returnCode = 1;
            }
        }

        System.exit(returnCode);
    }
}
