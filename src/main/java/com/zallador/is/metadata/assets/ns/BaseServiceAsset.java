package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;

/**
 * A service of the server's own service kinds (flow, Java, specification, adapter ...).
 */
public class BaseServiceAsset extends NSServiceAsset {

    public BaseServiceAsset(BaseService svc, Package pkg) {
        super(svc, pkg);
    }

    public BaseServiceAsset(NSName svcName, Package pkg) {
        super(svcName, pkg);
    }
}
