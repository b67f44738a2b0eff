package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.util.FileUtil.TemporaryOutputStream;

/**
 * Stores a bundle (the zip of its files and its ACDL descriptor) in a deployment repository.
 */
public interface DeploymentRepositoryWriter {

    void write(TemporaryOutputStream zipStream, TemporaryOutputStream descriptorStream, String version,
            String bundleName) throws DeployerException;
}
