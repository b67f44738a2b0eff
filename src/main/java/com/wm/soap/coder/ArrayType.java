package com.wm.soap.coder;

import com.wm.util.QName;

/** The SOAP-ENC:arrayType of an array: its item type and the length of each dimension. */
public class ArrayType
{
    private final QName itemType;
    private final int[] dimensions;

    public ArrayType(QName itemType, int[] dimensions)
    {
        this.itemType = itemType;
        this.dimensions = dimensions;
    }

    public QName getItemType()
    {
        return itemType;
    }

    public int[] getDimensions()
    {
        return dimensions;
    }

    /** The "[n,m]" part of the arrayType value. */
    public String getDimensionString()
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < dimensions.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(dimensions[i]);
        }
        return sb.append(']').toString();
    }
}
