package com.wm.soap.coder;

import com.wm.util.QName;

/** The schema type of a value and the primitive type whose coder writes it. */
public class TypeInformation
{
    private final QName schemaType;
    private final QName coderPrimitiveType;

    protected TypeInformation(QName schemaType, QName coderPrimitiveType)
    {
        this.schemaType = schemaType;
        this.coderPrimitiveType = coderPrimitiveType;
    }

    public static TypeInformation create(QName schemaType, QName coderPrimitiveType)
    {
        return new TypeInformation(schemaType, coderPrimitiveType);
    }

    public QName getSchemaType()
    {
        return schemaType;
    }

    public QName getCoderPrimitiveType()
    {
        return coderPrimitiveType;
    }
}
