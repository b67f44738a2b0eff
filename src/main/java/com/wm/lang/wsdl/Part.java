package com.wm.lang.wsdl;

import com.wm.util.QName;

/** A part of a WSDL message; it refers either to a schema element or to a schema type. */
public class Part
{
    private String name;
    private QName element;
    private QName type;

    public static Part create(String name, QName element, QName type)
    {
        Part p = new Part();
        p.name = name;
        p.element = element;
        p.type = type;
        return p;
    }

    public String getName()
    {
        return name;
    }

    public QName getElement()
    {
        return element;
    }

    public QName getType()
    {
        return type;
    }
}
