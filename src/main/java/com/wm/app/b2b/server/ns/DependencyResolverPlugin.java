/*
 * Holds the resolver class name of one dependency-resolver plug-in entry and turns it into and out
 * of an IData record under the key "resolverClass".
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * An entry of a package's nsplugins.cnf that names the class resolving the dependencies of a
 * node type.
 */
public class DependencyResolverPlugin implements IDataCodable {

    private String resolverClass;

    /**
     * Leaves resolverClass null until setIData fills it.
     */
    public DependencyResolverPlugin() {
    }

    public DependencyResolverPlugin(String resolverClass) {
        this.resolverClass = resolverClass;
    }

    public String getResolverClass() {
        return resolverClass;
    }

    public IData getIData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "resolverClass", resolverClass);
        c.destroy();
        return d;
    }

    /**
     * The record must not be null; the value read replaces any name given to the constructor.
     */
    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        resolverClass = IDataUtil.getString(c, "resolverClass");
        c.destroy();
    }
}
