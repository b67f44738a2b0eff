package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * An operation applied to each event of a stream before the terminal operation: a filter or a
 * mapping service. Its IData form holds the operation type and the type's own settings.
 */
public interface IntermediateConfig {

    String KEY_TYPE = "type";
    String KEY_TYPE_DATA = "typeData";

    enum OperationType {
        FILTER,
        MAP
    }

    OperationType getType();

    /** The settings of this operation type. */
    IData getTypeData();

    /** The operation described by data: {type, typeData}. */
    static IntermediateConfig newInstance(IData data) {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, KEY_TYPE);
        IData typeData = IDataUtil.getIData(c, KEY_TYPE_DATA);
        c.destroy();
        if (OperationType.FILTER.name().equals(type)) {
            return new FilterConfig(typeData);
        }
        if (OperationType.MAP.name().equals(type)) {
            return new MapConfig(typeData);
        }
        throw new IllegalArgumentException("Unsupported intermediate operation: " + type);
    }
}
