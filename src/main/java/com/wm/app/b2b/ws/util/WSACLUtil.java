package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;

/** Access checks of the web service descriptors. */
public class WSACLUtil
{
    /**
     * Whether the user of the invocation may run the services of every handler of the
     * descriptor. The first service that is refused is appended to failedService.
     */
    public static boolean isHandlerChainAuthorized(NSWSDescriptor wsd, StringBuffer failedService, User user)
    {
        WSHandler[] handlers = wsd == null ? null : wsd.getHandlers();
        for (int i = 0; handlers != null && i < handlers.length; i++) {
            Object h = JAXHandlerRegistry.current().find(handlers[i].getName(), wsd.isInbound());
            if (!(h instanceof HandlerTemplate)) continue;
            HandlerTemplate t = (HandlerTemplate) h;
            for (String svc : new String[] {t.getRequestServiceName(), t.getResponseServiceName(), t.getFaultServiceName()}) {
                if (svc == null || svc.length() == 0) continue;
                if (!ACLManager.executeAcl(svc)) {
                    if (failedService != null) failedService.append(svc);
                    return false;
                }
            }
        }
        return true;
    }
}
