package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/** A built-in XML schema datatype used as the content type of a field. */
public class Datatype extends SimpleType
{
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    protected Datatype(String name)
    {
        super(QName.create(XSD_NS, name), null);
    }

    /**
     * A fresh instance of the named built-in datatype, so that constraints can be set on it.
     * @throws NSException for a name that is no datatype known here
     */
    public static Datatype create(String name) throws NSException
    {
        if ("string".equals(name)) {
            return new WmString();
        }
        throw new NSException("Unknown datatype: " + name);
    }
}
