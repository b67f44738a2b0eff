/*
 * Holds the string coder's one setting, the charset name: getTypeData writes it into a fresh IData
 * under charsetName, and setTypeData reads it back with the current name as the fallback.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** The coder between bytes and a String in a given character set (UTF-8 unless set). */
public class StringCoderConfig extends DefaultCoderConfig {

    public static final String KEY_CHARSET = "charsetName";

    /**
     * UTF-8 until setTypeData supplies another name.
     */
    private String charsetName = "UTF-8";

    public CoderType getCoderType() {
        return CoderType.STRING;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_CHARSET, charsetName);
        // Released once the value is in the IData.
        c.destroy();
        return data;
    }

    protected void setTypeData(IData typeData) {
        charsetName = get(typeData, KEY_CHARSET, charsetName);
    }
}
