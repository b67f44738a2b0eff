/*
 * Builds file-based deployment repository writers: the no-argument form and a null directory both
 * fall back to the build.output.dir system property, or replicate/deployer when it is unset, and
 * wrap the chosen directory in a FileDeploymentRepositoryConfig.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;

public class DeploymentRepositoryProvider
{
	public static DeploymentRepositoryWriter getDeploymentRepositoryWriter()
	{
		String deployLocation = System.getProperty("build.output.dir", "replicate/deployer");
		return getDeploymentRepositoryWriter(deployLocation);
	}

	public static DeploymentRepositoryWriter getDeploymentRepositoryWriter(String dir)
	{
		if(dir == null)
		{
			dir = System.getProperty("build.output.dir", "replicate/deployer");
		}
		FileDeploymentRepositoryConfig repositoryConfig = new FileDeploymentRepositoryConfig(dir);
		return new FileDeploymentRepositoryWriter(repositoryConfig);
	}

}
