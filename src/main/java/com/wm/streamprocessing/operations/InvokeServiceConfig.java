/*
 * Configures the target that invokes a service with each window's result. TargetConfig.newInstance
 * creates it empty and fills it through setFromData. validate is a separate call that checks a
 * service name is present.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/** Invokes a service with the result of each window. */
public class InvokeServiceConfig implements TargetConfig {

    public static final String KEY_SERVICE_NAME = "serviceName";

    /**
     * Null until setFromData supplies it, and replaced by each later call.
     */
    private String serviceName;

    public OperationType getType() {
        return OperationType.INVOKE_SERVICE;
    }

    /**
     * A new NSName is built on each call; null when no name is set.
     */
    public NSName getServiceName() {
        return (serviceName == null) ? null : NSName.create(serviceName);
    }

    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_SERVICE_NAME, serviceName);
        c.destroy();
        return data;
    }

    /**
     * Null type data leaves the current name unchanged.
     */
    public void setFromData(IData typeData) {
        if (typeData != null) {
            IDataCursor c = typeData.getCursor();
            serviceName = IDataUtil.getString(c, KEY_SERVICE_NAME);
            c.destroy();
        }
    }

    public void validate() {
        // Rejects null, empty and whitespace-only names, such as "  ".
        if (serviceName == null || serviceName.trim().length() == 0) {
            throw new IllegalArgumentException("Missing required input: " + KEY_SERVICE_NAME);
        }
    }
}
