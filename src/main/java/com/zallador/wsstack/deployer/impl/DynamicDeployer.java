/*
 * Deploys, looks up and removes services in the AxisConfiguration. On every call it takes that
 * configuration from DeployerConfigurationContext: the one set for the thread, else the server's.
 * Services are unwrapped to their AxisService, so they must be DynamicService instances. AxisFault
 * from Axis2 is rethrown as DynamicDeployerException.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.IDynamicDeployer;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.engine.AxisConfiguration;

/** Deploys services to the Axis2 configuration of DeployerConfigurationContext. */
public class DynamicDeployer implements IDynamicDeployer
{
    private static AxisConfiguration configuration() throws DynamicDeployerException
    {
        ConfigurationContext cc = DeployerConfigurationContext.getCurrentConfigurationContext();
        // Without a thread or server configuration, every method fails here before Axis2 is
        // touched.
        if (cc == null) throw new DynamicDeployerException("No web service stack configuration to deploy to");
        return cc.getAxisConfiguration();
    }

    public void deployService(String groupName, IDynamicService service, boolean replace, boolean start) throws DynamicDeployerException
    {
        AxisConfiguration config = configuration();
        // The cast requires a service made by DynamicDeployerFactory or returned by getService.
        AxisService axisService = ((DynamicService) service).getAxisService();
        try {
            // The old service is removed first, so adding one of the same name does not clash with
            // it. Without replace, an existing service of that name stays in place.
            if (replace && config.getServiceForActivation(axisService.getName()) != null) config.removeService(axisService.getName());
            // An existing group is joined. Otherwise a new group of that name is created holding
            // only this service.
            if (config.getServiceGroup(groupName) != null) {
                config.addServiceToExistingServiceGroup(axisService, groupName);
            } else {
                AxisServiceGroup group = new AxisServiceGroup(config);
                group.setServiceGroupName(groupName);
                group.addService(axisService);
                config.addServiceGroup(group);
            }
            // The service is added first and then stopped, so with start false it is deployed but
            // inactive.
            if (!start) config.stopService(axisService.getName());
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }

    public IDynamicService getService(String name) throws DynamicDeployerException
    {
        // Each found service gets a new wrapper around the same AxisService. An unknown name gives
        // null.
        AxisService s = configuration().getServiceForActivation(name);
        return s == null ? null : new DynamicService(s);
    }

    public void undeployService(String name) throws DynamicDeployerException
    {
        try {
            configuration().removeService(name);
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }
}
