/*
 * Configures the mapping intermediate operation through the name of the service applied to each
 * event, read from or written to type data under serviceName.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/** Replaces each event by what a mapping service makes of it. */
public class MapConfig implements IntermediateConfig {

    public static final String KEY_SERVICE_NAME = "serviceName";

    private final String serviceName;

    public MapConfig(String serviceName) {
        this.serviceName = serviceName;
    }

    /** From the type data {serviceName}. */
    public MapConfig(IData typeData) {
        // Null type data gives a null service name.
        this(typeData == null ? null : IDataUtil.getString(typeData.getCursor(), KEY_SERVICE_NAME));
    }

    public OperationType getType() {
        return OperationType.MAP;
    }

    public NSName getServiceName() {
        // A new NSName is built on each call; null when no name is set.
        return (serviceName == null) ? null : NSName.create(serviceName);
    }

    /**
     * IntermediateConfig.newInstance passes this map back to the IData constructor for type MAP.
     */
    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_SERVICE_NAME, serviceName);
        c.destroy();
        return data;
    }
}
