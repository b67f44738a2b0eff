package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;

/** Writes the elements of one encoding style. */
public abstract class StyleEncoder
{
    /** Opens an element for a value of schemaType; a non-null id makes it a multi-reference target. */
    public abstract void writeOpenTag(String accessor, Name xmlns, QName schemaType, Name id, int position) throws IOException;

    /** Opens an element that refers to the multi-reference value id. */
    public abstract void writeOpenTag(String accessor, Name xmlns, Name id, int position) throws IOException;

    /** Opens an element for an array. */
    public abstract void writeOpenTag(String accessor, Name xmlns, ArrayType arrayType, Name id, int position) throws IOException;

    /** Opens an element for a null value. */
    public abstract void writeNullOpenTag(String accessor, Name xmlns, QName schemaType, int position) throws IOException;

    public abstract void writeValue(String value) throws IOException;

    public abstract void writeCloseTag() throws IOException;
}
