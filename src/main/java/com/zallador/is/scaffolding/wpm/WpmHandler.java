/*
 * Installs or updates one package at a time through the CoreManager returned by API.get(), after
 * building a Git remote repository for it. The repository comes either from the bundled YAML
 * resource (the three-argument overloads) or from a caller-supplied URL with basic or JWT
 * credentials. Each method wraps the single name/version pair in a one-element set, hands it with
 * the repository to install or update, and logs a numbered message only after that call returns.
 * getLibrary only logs.
 */
package com.zallador.is.scaffolding.wpm;

import com.zallador.is.scaffolding.manifest.ManifestProcessorLogger;
import com.zallador.is.wpm.CoreManager;
import com.zallador.is.wpm.api.API;
import com.zallador.is.wpm.api.IPackage;
import com.zallador.is.wpm.api.IRepository;
import com.zallador.is.wpm.api.IResponse;
import com.zallador.is.wpm.api.WpmException;
import com.zallador.is.wpm.config.CoreConfig;
import com.zallador.is.wpm.config.GitRepoConfig;
import com.zallador.is.wpm.config.JwtConfig;
import com.zallador.is.wpm.impl.ISPackage;
import com.zallador.is.wpm.repo.git.GitRemoteRepository;
import com.zallador.is.wpm.repo.git.GitRepository;
import com.zallador.is.wpm.security.git.GitAuthStrategyBasic;
import com.zallador.is.wpm.security.git.GitAuthStrategyJwt;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class WpmHandler {

    /**
     * Classpath resource read by configuredRepository through the class loader; a missing resource
     * makes getResourceAsStream return null, which is then passed to setConfigSource.
     */
    private final static String configFile = "com/zallador/is/scaffolding/wpm/wpmCoreManagerTest.yaml";
    /**
     * Repository name for every URL-based overload; configuredRepository names its repository
     * "repository" instead.
     */
    private final static String CLOUD_REPO_NAME = "cloudrepo";
    /**
     * Passed as the second log argument by the URL-based overloads, in the slot where the
     * config-file overloads pass the version.
     */
    private final static String VERSION_KEY = "version";

    /**
     * The repo argument only reaches the log message; the location and credentials come from the
     * config file.
     */
    public void installPackage(String repo, String packageName, String version) throws WpmException {
        System.out.println("WpmHandler : invoking installPackage");
        CoreManager coreManager = (CoreManager)API.get();
        GitRepository gitRepository = configuredRepository(coreManager);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, version));
        // The response from install is dropped; a WpmException propagates and skips the log line
        // below.
        coreManager.install(gitRepository, packages);
        ManifestProcessorLogger.logInfo(16, new String[]{packageName, version, repo});

    }

    /**
     * Returns the CoreManager's response to the caller instead of discarding it.
     */
    public IResponse installPackage(String repoUrl, String packageName, String packageVersion, String username, String password, File workingDir, long startTime) throws WpmException {
        CoreManager coreManager = (CoreManager)API.get();
        System.out.println("WpmHandler : invoking installPackage with username pwd");
        // A new repository is built on each call, and location, credentials and working directory
        // are all set before install sees it.
        GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
        gitRepository.setLocation(repoUrl);
        gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
        gitRepository.setWorkingDir(workingDir);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, packageVersion));
        IResponse response = coreManager.install(gitRepository, packages);
        // Reached only if install returns normally, so message 16 records a completed install.
        ManifestProcessorLogger.logInfo(16, new String[]{packageName, VERSION_KEY, repoUrl});
        return response;
    }

    /**
     * Same as the basic-auth install except for the credentials; jwtConfig must be non-null
     * because its token is read when the auth strategy is built.
     */
    public IResponse installPackage(String repoUrl, String packageName, String packageVersion, JwtConfig jwtConfig, File workingDir, long startTime) throws WpmException {
        CoreManager coreManager = (CoreManager)API.get();
        System.out.println("WpmHandler : invoking installPackage with jwtConfig ");
        GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
        gitRepository.setLocation(repoUrl);
        gitRepository.setAuthStrategy(new GitAuthStrategyJwt(jwtConfig.getJwtToken()));
        gitRepository.setWorkingDir(workingDir);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, packageVersion));
        IResponse response = coreManager.install(gitRepository, packages);
        ManifestProcessorLogger.logInfo(16, new String[]{packageName, VERSION_KEY, repoUrl});
        return response;
    }

    /**
     * Mirrors the basic-auth install but calls update, and still logs message 16.
     */
    public IResponse updatePackage(String repoUrl, String packageName, String packageVersion, String username, String password, File workingDir) throws WpmException {
        CoreManager coreManager = (CoreManager)API.get();
        System.out.println("WpmHandler : invoking updatePackage with username pwd");
        GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
        gitRepository.setLocation(repoUrl);
        gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
        gitRepository.setWorkingDir(workingDir);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, packageVersion));
        IResponse response = coreManager.update(gitRepository, packages);
        ManifestProcessorLogger.logInfo(16, new String[]{packageName, VERSION_KEY, repoUrl});
        return response;
    }

    /**
     * JWT counterpart of the update above; the token is read from jwtConfig at call time.
     */
    public IResponse updatePackage(String repoUrl, String packageName, String packageVersion, JwtConfig jwtConfig, File workingDir) throws WpmException {
        CoreManager coreManager = (CoreManager)API.get();
        System.out.println("WpmHandler : invoking updatePackage with jwtConfig");
        GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
        gitRepository.setLocation(repoUrl);
        gitRepository.setAuthStrategy(new GitAuthStrategyJwt(jwtConfig.getJwtToken()));
        gitRepository.setWorkingDir(workingDir);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, packageVersion));
        IResponse response = coreManager.update(gitRepository, packages);
        ManifestProcessorLogger.logInfo(16, new String[]{packageName, VERSION_KEY, repoUrl});
        return response;
    }

    /**
     * This overload performs an update through the config-file path and then logs message 17.
     */
    public void updatePackage(String repo, String packageName, String version) throws WpmException {
        System.out.println("WpmHandler : invoking updatePackage");
        CoreManager coreManager = (CoreManager)API.get();
        GitRepository gitRepository = configuredRepository(coreManager);
        Set<IPackage> packages = new HashSet<IPackage>();
        packages.add(new ISPackage(packageName, version));
        // As in the config-file install, the response is dropped and a failure skips the log.
        coreManager.update(gitRepository, packages);
        // Uses message 17, while the URL-based update overloads log 16.
        ManifestProcessorLogger.logInfo(17, new String[]{packageName, version, repo});
    }

    /** The repository of the config file's alias customer_repo3, for the config-file overloads. */
    private GitRepository configuredRepository(CoreManager coreManager) throws WpmException {
        // The config source has to be set before getCoreConfig is read, or the alias lookup below
        // would not see this file's settings.
        coreManager.setConfigSource(this.getClass().getClassLoader().getResourceAsStream(configFile));
        CoreConfig config = (CoreConfig)coreManager.getCoreConfig();
        // Both casts assume the config holds Git-specific types; another type there fails with
        // ClassCastException.
        GitRepoConfig gitRepoConfig = (GitRepoConfig)config.getRepoConfigByAlias("customer_repo3");
        GitRepository gitRepository = new GitRemoteRepository("repository");
        gitRepository.setLocation(gitRepoConfig.getLocation());
        // Always basic auth, with the user and password taken from the config entry.
        gitRepository.setAuthStrategy(new GitAuthStrategyBasic(gitRepoConfig.getUser(), gitRepoConfig.getPassword()));
        // The working directory is stored as a path string in the config and wrapped in a File
        // here.
        gitRepository.setWorkingDir(new File(gitRepoConfig.getWorkingDir()));
        return gitRepository;
    }

    /**
     * Moves no files; it only logs message 18 with the source, target and repo.
     */
    public void getLibrary(String repo, String librarySource, String libraryTarget) {
        ManifestProcessorLogger.logInfo(18, new String[]{librarySource, libraryTarget, repo});
    }

}
