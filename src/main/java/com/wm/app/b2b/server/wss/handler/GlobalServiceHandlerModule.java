/*
 * Axis2 module with no-op lifecycle hooks; GlobalServiceHandler.executeHandlers checks whether
 * this module is engaged on a message context and skips the handler chain when it is not.
 */
package com.wm.app.b2b.server.wss.handler;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

public class GlobalServiceHandlerModule implements Module {

  /**
   * executeHandlers passes this name to isEngaged; moduleQName is built from it once at class
   * load.
   */
  public static String moduleName = "ServiceHandlerModule";

  public static QName moduleQName = new QName(moduleName);

  public GlobalServiceHandlerModule() {
  }

  public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault {
  }

  public boolean canSupportAssertion(Assertion assertion) {
    // Declines every policy assertion.
    return false;
  }

  public void engageNotify(AxisDescription axisDescription) throws AxisFault {
  }

  public void init(ConfigurationContext configurationContext, AxisModule axisModule) throws AxisFault {
  }

  public void shutdown(ConfigurationContext configurationContext) throws AxisFault {
  }
}
