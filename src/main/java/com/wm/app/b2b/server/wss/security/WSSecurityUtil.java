package com.wm.app.b2b.server.wss.security;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMException;
import org.apache.axis2.AxisFault;
import org.apache.rampart.RampartException;
import org.apache.ws.security.WSSecurityException;

/** Turns security and parser failures of the web service stack into SOAP faults. */
public class WSSecurityUtil
{
    private static Throwable find(Throwable t, Class<?> type)
    {
        for (int i = 0; t != null && i < 16; i++, t = t.getCause()) {
            if (type.isInstance(t)) return t;
        }
        return null;
    }

    /**
     * A fault with faultCode for a fault caused by Rampart or WSS4J, whose text names the security
     * problem; other faults are given as they are.
     */
    public static AxisFault createAxisFaultForRampartException(AxisFault fault, QName faultCode)
    {
        Throwable cause = find(fault, RampartException.class);
        if (cause == null) cause = find(fault, WSSecurityException.class);
        if (cause == null) return fault;
        AxisFault f = new AxisFault(faultCode, cause.getMessage(), cause);
        if (fault.getFaultAction() != null) f.setFaultAction(fault.getFaultAction());
        return f;
    }

    /** A fault with faultCode for a message that could not be parsed. */
    public static AxisFault createAxisFaultForOMException(AxisFault fault, QName faultCode)
    {
        Throwable cause = find(fault, OMException.class);
        if (cause == null) return fault;
        String reason = cause.getMessage();
        Throwable root = cause.getCause();
        if (root != null && root.getMessage() != null) reason = root.getMessage();
        return new AxisFault(faultCode, reason == null ? "Invalid message" : reason, cause);
    }
}
