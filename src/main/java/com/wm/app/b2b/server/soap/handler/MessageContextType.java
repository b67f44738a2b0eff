package com.wm.app.b2b.server.soap.handler;

/** The stack a message context belongs to. */
public enum MessageContextType
{
    /** The server's own SOAP stack. */
    IS_MESSAGE_CONTEXT,
    /** The Axis2 web service stack. */
    AXIS2_MESSAGE_CONTEXT
}
