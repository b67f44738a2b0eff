package com.wm.lang.websvc;

import com.wm.util.Values;

/** A handler registered on a web service descriptor, by the name it is registered under. */
public class WSHandler
{
    private final Values values;

    public WSHandler(Values values)
    {
        this.values = values == null ? new Values() : values;
    }

    public String getName()
    {
        return values.getString("name");
    }
}
