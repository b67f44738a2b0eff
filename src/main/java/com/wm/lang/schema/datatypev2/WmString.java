package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** The string datatype with its constraining facets (length limits, pattern). */
public class WmString extends Datatype
{
    private Constraint[] constraints = new Constraint[0];

    public WmString()
    {
        super("string");
    }

    public void setConstraints(Constraint[] constraints)
    {
        this.constraints = constraints == null ? new Constraint[0] : constraints;
    }

    /** The type as data, with each facet under its name ("minLength", "maxLength", "pattern"). */
    public IData getIData()
    {
        IData d = super.getIData();
        IDataCursor c = d.getCursor();
        for (Constraint k : constraints) {
            IDataUtil.put(c, k.getName(), k.getValues().length == 1 ? k.getValues()[0] : k.getValues());
        }
        c.destroy();
        return d;
    }
}
