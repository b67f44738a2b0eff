/*
 * Holds an extensibility attribute's qualified name and string value, both set by create; there
 * are no setters, so they stay fixed afterwards.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

/** An attribute of an extensibility element (e.g. location="..." of soap:address). */
public class ExtendedAttribute
{
    private QName qname;
    /**
     * Stored as given; may be null.
     */
    private String value;

    public static ExtendedAttribute create(QName qname, String value)
    {
        ExtendedAttribute ea = new ExtendedAttribute();
        ea.qname = qname;
        ea.value = value;
        return ea;
    }

    public QName getQName()
    {
        return qname;
    }

    public String getValue()
    {
        return value;
    }
}
