package com.wm.lang.websvc;

import com.wm.util.Values;

/** The response message of a web service operation. */
public class WSRespMessage extends WSMessage
{
    public WSRespMessage(Values values)
    {
        super(values);
    }
}
