package com.wm.lang.websvc;

import com.wm.util.Values;

/**
 * A policy attached to the messages of a descriptor. The message type is a bit set: 1 the input,
 * 2 the output, 4 the faults.
 */
public class WSPolicyAttachment
{
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    public static final int FAULT = 4;

    private final Values values;

    public WSPolicyAttachment(Values values)
    {
        this.values = values == null ? new Values() : values;
    }

    public String getPolicyId()
    {
        return values.getString("policyId");
    }

    public int getBindingOperationMessageType()
    {
        return values.getInt("bindingOperationMessageType", INPUT | OUTPUT | FAULT);
    }
}
