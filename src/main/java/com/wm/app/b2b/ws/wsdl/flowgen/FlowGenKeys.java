package com.wm.app.b2b.ws.wsdl.flowgen;

/** Constants shared by the flow builders; the builders of this folder need none, so it declares none. */
public interface FlowGenKeys
{
}
