package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * How the events of a stream are grouped before processing: one by one, by count, or by time.
 * This class itself is the single-event window; its IData form holds the type and the type's
 * own settings.
 */
public class WindowConfig {

    public static final String KEY_TYPE = "type";
    public static final String KEY_TYPE_DATA = "typeData";

    public enum WindowType {
        SINGLE_EVENT,
        COUNT_BASED,
        TIME_BASED
    }

    public WindowType getType() {
        return WindowType.SINGLE_EVENT;
    }

    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_TYPE, getType().name());
        IDataUtil.put(c, KEY_TYPE_DATA, getTypeData());
        c.destroy();
        return data;
    }

    /** The settings of this window type. */
    public IData getTypeData() {
        return IDataFactory.create();
    }

    protected void setTypeData(IData typeData) {
    }

    /** The window described by data, as getAsData gives it; single-event when data has no type. */
    public static WindowConfig newInstance(IData data) {
        String type = null;
        IData typeData = null;
        if (data != null) {
            IDataCursor c = data.getCursor();
            type = IDataUtil.getString(c, KEY_TYPE);
            typeData = IDataUtil.getIData(c, KEY_TYPE_DATA);
            c.destroy();
        }
        WindowConfig w;
        if (WindowType.COUNT_BASED.name().equals(type)) {
            w = new CountWindowConfig();
        } else if (WindowType.TIME_BASED.name().equals(type)) {
            w = new TimeWindowConfig();
        } else {
            w = new WindowConfig();
        }
        if (typeData != null) {
            w.setTypeData(typeData);
        }
        return w;
    }

    /** The long under key, or dflt. */
    protected static long getLong(IData data, String key, long dflt) {
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return (v == null) ? dflt : Long.parseLong(v.toString().trim());
    }
}
