package com.wm.lang.wsdl;

import com.wm.util.QName;

/** An extensibility element of a WSDL (soap:binding, http:address, mime:content, ...). */
public class ExtendedElement
{
    private QName qname;
    private ExtendedAttribute[] attributes;
    private ExtendedElement[] children;

    public static ExtendedElement create(QName qname, ExtendedAttribute[] attributes, ExtendedElement[] children)
    {
        ExtendedElement ee = new ExtendedElement();
        ee.qname = qname;
        ee.attributes = attributes;
        ee.children = children;
        return ee;
    }

    public QName getQName()
    {
        return qname;
    }

    public ExtendedElement[] getChildren()
    {
        return children;
    }

    /** The attribute of this name, or null. */
    public ExtendedAttribute getExtAttr(QName name)
    {
        if (attributes != null && name != null) {
            for (ExtendedAttribute ea : attributes) {
                if (ea != null && name.equals(ea.getQName())) {
                    return ea;
                }
            }
        }
        return null;
    }

    /** The first child element of this name, or null. */
    public ExtendedElement getChildByQName(QName name)
    {
        return find(children, name);
    }

    /** The first element of this name in the array, or null. */
    static ExtendedElement find(ExtendedElement[] elements, QName name)
    {
        if (elements != null && name != null) {
            for (ExtendedElement ee : elements) {
                if (ee != null && name.equals(ee.getQName())) {
                    return ee;
                }
            }
        }
        return null;
    }
}
