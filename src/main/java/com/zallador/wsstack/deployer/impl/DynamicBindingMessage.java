/*
 * Wraps an Axis2 AxisBindingMessage. getAxisBindingMessage returns the wrapped instance, which
 * PolicyManager casts to reach when it attaches or clears policies.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBindingMessage;

import org.apache.axis2.description.AxisBindingMessage;

/** A binding message of Axis2. */
public class DynamicBindingMessage implements IDynamicBindingMessage
{
    private final AxisBindingMessage message;

    public DynamicBindingMessage(AxisBindingMessage message)
    {
        this.message = message;
    }

    public AxisBindingMessage getAxisBindingMessage()
    {
        return message;
    }

    public String getName()
    {
        return message.getName();
    }
}
