/*
 * Writes bundles into a folder repository. Each write resolves the target folder, creates it when
 * needed, then copies the zip and then the descriptor from their temporary streams, replacing
 * files of the same name.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil.TemporaryOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A repository in a folder: each bundle is written as BUNDLE.zip and BUNDLE.acdl, under a
 * sub-folder named after the version when one is given.
 */
public class FileDeploymentRepositoryWriter implements DeploymentRepositoryWriter {

    private final FileDeploymentRepositoryConfig config;

    public FileDeploymentRepositoryWriter(FileDeploymentRepositoryConfig config) {
        this.config = config;
    }

    @Override
    public void write(TemporaryOutputStream zipStream, TemporaryOutputStream descriptorStream, String version,
            String bundleName) throws DeployerException {
        File dir = config.getRootDir();
        // The version is trimmed. Null or blank writes into the root folder, and " 1.0 " writes
        // into the sub-folder "1.0".
        if (version != null && version.trim().length() > 0) {
            dir = new File(dir, version.trim());
        }
        // An existing folder is reused; a folder that cannot be created stops the write before any
        // file is copied.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DeployerException("Unable to create the repository folder " + dir.getAbsolutePath());
        }
        // The zip is copied first, so if it fails the descriptor is not written.
        copy(zipStream, new File(dir, DeployerUtils.createBundleZipFileName(bundleName)));
        copy(descriptorStream, new File(dir, DeployerUtils.createBundleDescriptorFileName(bundleName)));
    }

    private static void copy(TemporaryOutputStream stream, File target) throws DeployerException {
        // A null stream writes no file, so a bundle may be stored with only one of the two files.
        if (stream == null) {
            return;
        }
        try (InputStream in = stream.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new DeployerException(ex);
        }
    }
}
