package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The value classes whose instances can change after they were encoded, so that an encoder that
 * writes multi-references must write each instance once and refer to it after.
 */
public class MutableTypes
{
    /** Whether instances of clazz are mutable: pipelines, collections, maps, dates and arrays. */
    public boolean contains(Class<?> clazz)
    {
        if (clazz == null) return false;
        return clazz.isArray()
                || IData.class.isAssignableFrom(clazz)
                || Collection.class.isAssignableFrom(clazz)
                || Map.class.isAssignableFrom(clazz)
                || Date.class.isAssignableFrom(clazz)
                || StringBuffer.class.isAssignableFrom(clazz)
                || StringBuilder.class.isAssignableFrom(clazz);
    }
}
