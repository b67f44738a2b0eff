package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.QName;

/**
 * A simple type: its name, its base type, and, for a proxy that stands for a type defined in a
 * schema, the node that owns the target type.
 */
public class SimpleType extends ContentType
{
    private final QName qname;
    private final SimpleType baseType;
    private final boolean proxy;
    private NSName targetOwnerName;

    public SimpleType(QName qname, SimpleType baseType)
    {
        this(qname, baseType, false, null);
    }

    protected SimpleType(QName qname, SimpleType baseType, boolean proxy, NSName targetOwnerName)
    {
        this.qname = qname;
        this.baseType = baseType;
        this.proxy = proxy;
        this.targetOwnerName = targetOwnerName;
    }

    public int getType()
    {
        return SIMPLE;
    }

    public QName getQName()
    {
        return qname;
    }

    public SimpleType getBaseType()
    {
        return baseType;
    }

    /** Whether this type stands for a type defined elsewhere. */
    public boolean isProxy()
    {
        return proxy;
    }

    public NSName getTargetOwnerName()
    {
        return targetOwnerName;
    }

    public void setTargetOwnerName(NSName targetOwnerName)
    {
        this.targetOwnerName = targetOwnerName;
    }

    public IData getIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "type", "simpleType");
        if (qname != null) {
            IDataUtil.put(c, "namespace", qname.getNamespace());
            IDataUtil.put(c, "name", qname.getNCName());
        }
        if (baseType != null) IDataUtil.put(c, "baseType", baseType.getIData());
        if (targetOwnerName != null) IDataUtil.put(c, "targetOwnerName", targetOwnerName.toString());
        c.destroy();
        return d;
    }
}
