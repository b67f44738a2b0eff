package com.wm.lang.websvc;

import com.wm.util.Values;

/** The request message of a web service operation. */
public class WSReqMessage extends WSMessage
{
    public WSReqMessage(Values values)
    {
        super(values);
    }
}
