package com.wm.app.b2b.server.deployer.config;

import java.io.File;

/**
 * Where a file deployment repository lives: the folder that receives the bundles.
 */
public class FileDeploymentRepositoryConfig {

    private final File rootDir;

    public FileDeploymentRepositoryConfig(String dir) {
        this.rootDir = new File(dir);
    }

    public File getRootDir() {
        return rootDir;
    }
}
