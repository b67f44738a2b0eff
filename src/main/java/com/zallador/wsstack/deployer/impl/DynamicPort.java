/*
 * Wraps an Axis2 AxisEndpoint as a port. Its name is the endpoint's own, and getBinding wraps the
 * endpoint's binding anew on each call, or gives null when the endpoint has none.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicPort;

import org.apache.axis2.description.AxisEndpoint;

/** An endpoint of an Axis2 service. */
public class DynamicPort implements IDynamicPort
{
    private final AxisEndpoint endpoint;

    public DynamicPort(AxisEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    public String getName()
    {
        return endpoint.getName();
    }

    public IDynamicBinding getBinding()
    {
        return endpoint.getBinding() == null ? null : new DynamicBinding(endpoint.getBinding());
    }
}
