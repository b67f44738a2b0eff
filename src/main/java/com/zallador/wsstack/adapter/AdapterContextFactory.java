package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;

import org.apache.axis2.context.MessageContext;

/** Makes the adapter contexts of Axis2 message contexts. */
public class AdapterContextFactory
{
    public static AdapterContext newContext(MessageContext messageContext)
    {
        return new AdapterContextImpl(messageContext);
    }
}
