package com.wm.soap.coder;

import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/** Schema helpers of the SOAP coders. */
public class SchemaUtil
{
    /**
     * The first type, from simpleType up its base types, that the registry has a coder for;
     * null when there is none.
     */
    public static QName computeCoderPrimitiveType(SimpleType simpleType, EncodingRegistry er)
    {
        int guard = 0;
        for (SimpleType t = simpleType; t != null && guard++ < 64; t = t.getBaseType()) {
            QName q = t.getQName();
            if (q != null && er != null && er.getTypeCoder(q) != null) return q;
        }
        return null;
    }
}
