package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Where the result of a window goes. Its IData form holds the target type and the type's own
 * settings.
 */
public interface TargetConfig {

    String KEY_TYPE = "type";
    String KEY_TYPE_DATA = "typeData";

    enum OperationType {
        INVOKE_SERVICE
    }

    OperationType getType();

    /** The settings of this target type. */
    IData getTypeData();

    /** Takes the settings from the type data. */
    void setFromData(IData typeData) throws Exception;

    /** Throws IllegalArgumentException when a required setting is missing. */
    void validate();

    /** The target described by data: {type, typeData}. */
    static TargetConfig newInstance(IData data) throws Exception {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, KEY_TYPE);
        IData typeData = IDataUtil.getIData(c, KEY_TYPE_DATA);
        c.destroy();
        if (OperationType.INVOKE_SERVICE.name().equals(type)) {
            InvokeServiceConfig t = new InvokeServiceConfig();
            t.setFromData(typeData);
            return t;
        }
        throw new IllegalArgumentException("Unsupported target: " + type);
    }
}
