package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The coder between bytes holding an XML document, in a given character set (UTF-8 unless set),
 * and a document of the given document type.
 */
public class XMLCoderConfig extends DefaultCoderConfig {

    public static final String KEY_DOCUMENT_TYPE = "documentTypeName";
    public static final String KEY_CHARSET = "charsetName";

    private String documentTypeName;
    private String charsetName = "UTF-8";

    public CoderType getCoderType() {
        return CoderType.XML;
    }

    public String getDocumentTypeName() {
        return documentTypeName;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_DOCUMENT_TYPE, documentTypeName);
        IDataUtil.put(c, KEY_CHARSET, charsetName);
        c.destroy();
        return data;
    }

    protected void setTypeData(IData typeData) {
        documentTypeName = get(typeData, KEY_DOCUMENT_TYPE, documentTypeName);
        charsetName = get(typeData, KEY_CHARSET, charsetName);
    }
}
