package com.wm.app.b2b.ws.wsdl.flowgen;

/** Constants shared by the flow builders (the builders of this folder use none of their own yet). */
public interface FlowGenKeys
{
}
