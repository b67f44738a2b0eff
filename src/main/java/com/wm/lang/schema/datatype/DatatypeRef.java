package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

/** A reference to a named simple type of a schema domain, in the first form of the type model. */
public class DatatypeRef extends SimpleType
{
    private final QName targetName;
    private final String schemaDomain;

    public DatatypeRef(QName targetName, String schemaDomain, NSName targetOwnerName)
    {
        super(targetName, null, true, targetOwnerName);
        this.targetName = targetName;
        this.schemaDomain = schemaDomain;
    }

    public QName getTargetName()
    {
        return targetName;
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    /** The reference as data: its target under "targetNames" (namespace and name) and its domain. */
    public IData getIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "type", "datatypeRef");
        if (targetName != null) {
            IData t = IDataFactory.create();
            IDataCursor tc = t.getCursor();
            IDataUtil.put(tc, "namespace", targetName.getNamespace());
            IDataUtil.put(tc, "name", targetName.getNCName());
            tc.destroy();
            IDataUtil.put(c, "targetNames", new IData[] {t});
        }
        if (schemaDomain != null) IDataUtil.put(c, "schemaDomain", schemaDomain);
        c.destroy();
        return d;
    }
}
