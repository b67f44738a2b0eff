/*
 * Turns a stored node definition into a web service descriptor, first adding a marker flag and the
 * node's store path to the definition, then binding the result to its package and name.
 */
package com.wm.app.b2b.server;

import com.zallador.msc.Features;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

public class NSWSDescriptorFactory implements NodeFactory {
    @Override
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        if (nodeDef == null) {
            return null;
        } else {
            nodeDef.put("NSWSDescriptorFactory", "yes");
            nodeDef.put("nsPath", pkg.getStore().getNodePath(name));
            NSWSDescriptor desc = NSWSDescriptor.create(Namespace.current(), nodeDef);
            desc.setPackage(pkg);
            desc.setNSName(name);
            // Addressing setup runs only when the server is online and the WebServices feature is
            // available.
            if (!PackageManager.isOffline() && Features.isAvailable("WebServices")) {
                WSStackDeploymentUtils.setAddressingProperties(desc);
            }

            return desc;
        }
    }
}
