package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

/** Deploys services to, and removes them from, the web service stack. */
public interface IDynamicDeployer
{
    /** Deploys service into the service group groupName; with replace, a deployed one of the same name is replaced. */
    void deployService(String groupName, IDynamicService service, boolean replace, boolean start) throws DynamicDeployerException;

    /** The deployed service of that name, or null. */
    IDynamicService getService(String name) throws DynamicDeployerException;

    void undeployService(String name) throws DynamicDeployerException;
}
