package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The values of an XML element while a document is bound, with what has been seen of it: text
 * (hasBody), child elements (hasChld), an xsi:nil (hasNil), whether it is a document (complex),
 * whether repeated children were gathered into vectors, and how likely it is an array.
 */
public class CValues extends Values {

    private static final long serialVersionUID = 1L;

    public boolean hasBody;
    public boolean hasChld;
    public boolean hasNil;
    public boolean complex;
    public boolean vectors;
    public int arrayMaybe;

    public boolean hasBody() {
        return hasBody;
    }

    public boolean hasChld() {
        return hasChld;
    }

    public boolean isComplex() {
        return complex;
    }

    /** Adds the value under key, after any earlier value of that key when dupAllowed, else replacing it. */
    public Object put(String key, Object value, boolean dupAllowed) {
        if (dupAllowed && containsKey(key)) {
            append(key, value);
            return null;
        }
        return put(key, value);
    }

    /** The bound values as a document. */
    public IData getData() {
        return getIData();
    }
}
