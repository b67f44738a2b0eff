package com.wm.lang.schema;

import com.wm.data.IData;

/** The content model of a field: a simple type (type 1) or a complex type (type 2). */
public abstract class ContentType
{
    public static final int SIMPLE = 1;
    public static final int COMPLEX = 2;

    public abstract int getType();

    /** The content type as pipeline data. */
    public abstract IData getIData();
}
