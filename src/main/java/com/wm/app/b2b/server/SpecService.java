/*
 * Represents a specification node as a service of type spec/default whose node values hold the
 * signature; both invoke paths throw a ServiceException naming the node, so it can be described
 * but never run.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * A specification: a signature that other services take as theirs. It is no service that runs.
 */
public class SpecService extends BaseService {

    public SpecService(Package pkg, NSName name, Values vals) {
        super(pkg, name, NSServiceType.create("spec", "default"));
        setNodeValues(vals);
    }

    /**
     * A null name yields null instead of a node.
     */
    public static SpecService create(Package pkg, NSName name, Values vals) {
        return name == null ? null : new SpecService(pkg, name, vals);
    }

    public Values baseInvoke(Values in) throws Exception {
        throw new ServiceException("'" + getNSName() + "' is a specification and cannot be invoked");
    }

    public IData baseInvoke(IData in) throws Exception {
        throw new ServiceException("'" + getNSName() + "' is a specification and cannot be invoked");
    }
}
