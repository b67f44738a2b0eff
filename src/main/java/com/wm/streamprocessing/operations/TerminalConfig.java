package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The operation that gathers the events of a window: collecting them or calculating over them,
 * for all events together or for each event key. Its IData form holds the operation type and the
 * type's own settings.
 */
public interface TerminalConfig {

    String KEY_TYPE = "type";
    String KEY_TYPE_DATA = "typeData";
    String KEY_GROUP_BY = "groupBy";

    enum OperationType {
        COLLECT,
        CALCULATE
    }

    /** Whether the events are gathered all together or per event key. */
    enum GroupBy {
        NONE,
        KEY
    }

    OperationType getType();

    /** The settings of this operation type. */
    IData getTypeData();

    GroupBy getGroupBy();

    void setGroupBy(GroupBy groupBy);

    /** The operation described by data: {type, typeData}. */
    static TerminalConfig newInstance(IData data) {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, KEY_TYPE);
        IData typeData = IDataUtil.getIData(c, KEY_TYPE_DATA);
        c.destroy();
        if (OperationType.COLLECT.name().equals(type)) {
            return new CollectConfig(typeData);
        }
        if (OperationType.CALCULATE.name().equals(type)) {
            return new CalculateConfig(typeData);
        }
        throw new IllegalArgumentException("Unsupported terminal operation: " + type);
    }
}
