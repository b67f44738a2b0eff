/*
 * The Axis2 module lifecycle is implemented here with no work of its own. The init, engage, policy
 * and shutdown callbacks all do nothing. The class only supplies the module's name and its answer
 * about policy assertions.
 */
package com.wm.app.b2b.server.wss.auth;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

/** The module, engaged on every deployed descriptor, whose handler enforces access denials. */
public class AuthorizationModule implements Module
{
    /**
     * Name of the module as a string; code elsewhere refers to the module by this value.
     */
    public static final String moduleName = "ISAuthorizationModule";

    public void init(ConfigurationContext configContext, AxisModule module) throws AxisFault
    {
    }

    public void engageNotify(AxisDescription axisDescription) throws AxisFault
    {
    }

    /**
     * Answers no for every WS-Policy assertion, so this module claims none of a policy's
     * assertions.
     */
    public boolean canSupportAssertion(Assertion assertion)
    {
        return false;
    }

    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault
    {
    }

    public void shutdown(ConfigurationContext configurationContext) throws AxisFault
    {
    }
}
