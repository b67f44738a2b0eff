package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.util.Values;

/** Access checks of the web service descriptors. */
public class WSACLUtil
{
    /**
     * Whether the user (the user of the invocation when it is null) may run the services of every
     * handler of the descriptor. The first service that is refused is appended to failedService.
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
                Values acls = new Values();
                String acl = ACLManager.getAclGroup(svc, acls);
                if (acls.getBoolean("check_internal_acls") && !ACLManager.allow(acl, user != null ? user : InvokeState.getCurrentUser())) {
                    if (failedService != null) failedService.append(svc);
                    return false;
                }
            }
        }
        return true;
    }
}
