package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.QName;

/** Finds the document type that stands for a schema type, for xsi:type derivation. */
public class SchemaDoctypeRegistry
{
    /**
     * The document type of the domain record that was made for the schema type typeName: the
     * target of a document reference field whose schema type name is typeName, else that of the
     * reference named after the local part of typeName. Null when the domain has none.
     */
    public static NSName resolve(QName typeName, NSRecord docTypeDomain)
    {
        if (typeName == null || docTypeDomain == null) return null;
        NSField[] fields = docTypeDomain.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (fields[i] instanceof NSRecordRef && typeName.equals(fields[i].getSchemaTypeName())) {
                return ((NSRecordRef) fields[i]).getTargetName();
            }
        }
        NSField f = docTypeDomain.getFieldByName(typeName.getNCName());
        return f instanceof NSRecordRef ? ((NSRecordRef) f).getTargetName() : null;
    }
}
