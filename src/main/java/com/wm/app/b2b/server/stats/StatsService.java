package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * Placeholder service used for statistics keys when a name resolves to no real service. Both
 * invoke methods do nothing and return null.
 */
public class StatsService extends NSService {

    public StatsService(NSName nsName, NSPackage nsPkg ) {
        super(Namespace.current(), nsPkg == null? new NullPackage() : nsPkg , nsName, new NSServiceType());
    }

    @Override
    public Values invoke(Values input) throws Exception {
        return null;
    }

    public IData invoke(IData input) throws Exception {
        return null;
    }

    /**
     * Stands in when no package is known, so the NSService constructor always gets a non-null
     * package.
     */
    static class NullPackage extends NSPackage {
        NullPackage() {
            super("NullPackage");
        }
    }

}
