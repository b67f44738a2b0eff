/*
 * Holds the factory class name of one node-type plug-in entry and turns it into and out of an
 * IData record under the key "factoryClass".
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * An entry of a package's nsplugins.cnf that names the class making the nodes of a plug-in type.
 */
public class NSPlugin implements IDataCodable {

    private String factoryClass;

    /**
     * Leaves factoryClass null until setIData fills it.
     */
    public NSPlugin() {
    }

    public NSPlugin(String factoryClass) {
        this.factoryClass = factoryClass;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public IData getIData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "factoryClass", factoryClass);
        c.destroy();
        return d;
    }

    /**
     * The record must not be null; the value read replaces any name given to the constructor.
     */
    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        factoryClass = IDataUtil.getString(c, "factoryClass");
        c.destroy();
    }
}
