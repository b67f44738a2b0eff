package com.wm.soap.coder;

import com.wm.data.IData;

/** Codes a value of a complex type as a structure of fields. */
public interface IComplexTypeCoder extends ITypeCoder
{
    /** The fields of value. */
    IData breakup(Object value);
}
