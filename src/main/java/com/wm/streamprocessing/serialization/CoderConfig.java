package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The configuration of a coder, which turns the key or the value of a streamed event from bytes
 * into a value and back. Its IData form holds the coder type and the type's own settings.
 */
public interface CoderConfig {

    String KEY_CODER_TYPE = "coderType";
    String KEY_TYPE_DATA = "typeData";

    enum CoderType {
        DEFAULT,
        STRING,
        INTEGER,
        XML
    }

    CoderType getCoderType();

    /** The coder type and its settings. */
    IData getAsData();

    /** The settings of this coder type alone. */
    IData getTypeData();

    void setFromData(IData data);

    /** The configuration described by data, as getAsData gives it. */
    static CoderConfig newInstance(IData data) throws Exception {
        String type = null;
        if (data != null) {
            IDataCursor c = data.getCursor();
            type = IDataUtil.getString(c, KEY_CODER_TYPE);
            c.destroy();
        }
        if (type == null) {
            throw new IllegalArgumentException("Missing " + KEY_CODER_TYPE);
        }
        CoderConfig config;
        switch (CoderType.valueOf(type)) {
            case STRING:
                config = new StringCoderConfig();
                break;
            case INTEGER:
                config = new IntegerCoderConfig();
                break;
            case XML:
                config = new XMLCoderConfig();
                break;
            default:
                config = new DefaultCoderConfig();
                break;
        }
        config.setFromData(data);
        return config;
    }
}
