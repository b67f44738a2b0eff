package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The coder that passes bytes through unchanged; it has no settings. The other coder
 * configurations extend it with theirs.
 */
public class DefaultCoderConfig implements CoderConfig {

    public CoderType getCoderType() {
        return CoderType.DEFAULT;
    }

    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_CODER_TYPE, getCoderType().name());
        IDataUtil.put(c, KEY_TYPE_DATA, getTypeData());
        c.destroy();
        return data;
    }

    public IData getTypeData() {
        return IDataFactory.create();
    }

    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        IData typeData = IDataUtil.getIData(c, KEY_TYPE_DATA);
        c.destroy();
        if (typeData != null) {
            setTypeData(typeData);
        }
    }

    /** Reads the settings of this coder type. */
    protected void setTypeData(IData typeData) {
    }

    /** The string under key, or dflt. */
    protected static String get(IData data, String key, String dflt) {
        IDataCursor c = data.getCursor();
        String s = IDataUtil.getString(c, key);
        c.destroy();
        return (s == null) ? dflt : s;
    }
}
