/*
 * Wraps the AxisService built by DynamicDeployerFactory. Callers can rename it, add parameters and
 * message receivers, engage modules and strip policies before DynamicDeployer unwraps it through
 * getAxisService to deploy it. Module lookup uses the service's own configuration once it has one,
 * else the one from DeployerConfigurationContext. Ports, bindings, operations and messages are
 * handed out as new wrappers around the same Axis2 objects, so changes made through them act on
 * this service.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingMessage;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;

/** An Axis2 service made from a WSDL. */
public class DynamicService implements IDynamicService
{
    private final AxisService service;

    public DynamicService(AxisService service)
    {
        this.service = service;
    }

    public AxisService getAxisService()
    {
        return service;
    }

    public String getName()
    {
        return service.getName();
    }

    public void setName(String name)
    {
        service.setName(name);
    }

    public void setClientSide(boolean clientSide)
    {
        service.setClientSide(clientSide);
    }

    public void addParameter(String name, String value) throws DynamicDeployerException
    {
        try {
            service.addParameter(name, value);
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }

    public void addParameter(String name, boolean value) throws DynamicDeployerException
    {
        try {
            // The boolean is stored as a Boolean object, not as text.
            service.addParameter(name, Boolean.valueOf(value));
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }

    public void addMessageReceiver(String mep, MessageReceiver receiver)
    {
        // The receiver is recorded on the service by MEP. The loop also sets it on each existing
        // operation whose pattern equals mep exactly. Example: given the in-out pattern, only
        // in-out operations change, and in-only operations keep their receiver.
        service.addMessageReceiver(mep, receiver);
        for (Iterator<AxisOperation> it = service.getOperations(); it.hasNext(); ) {
            AxisOperation op = it.next();
            if (mep.equals(op.getMessageExchangePattern())) op.setMessageReceiver(receiver);
        }
    }

    private AxisConfiguration configuration()
    {
        // A service that already has a configuration uses it. Otherwise this falls back to the
        // thread's or the server's configuration, and the result may be null.
        if (service.getAxisConfiguration() != null) return service.getAxisConfiguration();
        ConfigurationContext cc = DeployerConfigurationContext.getCurrentConfigurationContext();
        return cc == null ? null : cc.getAxisConfiguration();
    }

    public void engageModule(String moduleName) throws DynamicDeployerException
    {
        AxisConfiguration config = configuration();
        AxisModule module = config == null ? null : config.getModule(moduleName);
        // A missing configuration and an unknown module both end here, before Axis2 is asked to
        // engage anything.
        if (module == null) throw new DynamicDeployerException("Module " + moduleName + " is not available");
        try {
            service.engageModule(module);
        } catch (AxisFault e) {
            throw new DynamicDeployerException(e);
        }
    }

    public boolean isEngaged(String moduleName)
    {
        return service.isEngaged(moduleName);
    }

    public void cleanPolicy(boolean ofService, boolean ofBindings)
    {
        // Service-level and binding-level policies are cleared independently. With ofBindings
        // false, the walk below is skipped.
        if (ofService) service.getPolicySubject().clear();
        if (!ofBindings) return;
        for (Iterator<AxisEndpoint> it = service.getEndpoints().values().iterator(); it.hasNext(); ) {
            AxisBinding b = it.next().getBinding();
            // Endpoints without a binding are skipped.
            if (b == null) continue;
            b.getPolicySubject().clear();
            for (Iterator<?> ops = b.getChildren(); ops.hasNext(); ) {
                Object o = ops.next();
                if (!(o instanceof AxisBindingOperation)) continue;
                AxisBindingOperation op = (AxisBindingOperation) o;
                op.getPolicySubject().clear();
                // Input and output messages are children of the operation, while faults are held
                // in a separate list, so both are walked and cleared.
                for (Iterator<?> ms = op.getChildren(); ms.hasNext(); ) {
                    Object m = ms.next();
                    if (m instanceof AxisBindingMessage) ((AxisBindingMessage) m).getPolicySubject().clear();
                }
                if (op.getFaults() != null) {
                    for (Object f : op.getFaults()) ((AxisBindingMessage) f).getPolicySubject().clear();
                }
            }
        }
    }

    public List<IDynamicPort> getPorts()
    {
        List<IDynamicPort> l = new ArrayList<IDynamicPort>();
        // One port per endpoint, in the order of the endpoint map's values.
        for (AxisEndpoint e : service.getEndpoints().values()) l.add(new DynamicPort(e));
        return l;
    }
}
