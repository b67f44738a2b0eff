package com.talrero.fabric.agent.handler.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * The JAX-RPC handler through which the policy agent takes part in a handler chain. The chain
 * treats it specially (the outbound callback service runs before it); on its own it processes
 * the headers its handler configuration names and lets every message pass.
 */
public class JAXRPCFabricHandler extends GenericHandler
{
    private QName[] headers = new QName[0];

    public void init(HandlerInfo config)
    {
        super.init(config);
        if (config != null && config.getHeaders() != null) headers = config.getHeaders();
    }

    public QName[] getHeaders()
    {
        return headers;
    }
}
