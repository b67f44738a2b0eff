package com.wm.lang.wsdl;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSOperation;

/** Helpers for the WSDL side of web service descriptors. */
public class WSDUtil
{
    /** Descriptor type of a provider made from a WSDL. */
    public static final int WSDL_FIRST_PROVIDER = 2;

    /**
     * Whether the descriptor is a provider made from a WSDL that this server generated: its
     * body then keeps the name of the document type it was generated from.
     */
    public static boolean isWSDCreatedFromISGeneratedWSDL(NSWSDescriptor wsd, WSBody body)
    {
        return wsd != null && body != null && wsd.getWSDType() == WSDL_FIRST_PROVIDER
                && body.getOriginalDocName() != null && body.getOriginalDocName().length() > 0;
    }

    /**
     * The default WS-Addressing action of a fault: [target namespace][delimiter][port type]
     * [delimiter][operation][delimiter]Fault[delimiter][fault name], the delimiter being ":" for
     * a URN namespace and "/" otherwise.
     */
    public static String generateFaultWSAAction(NSWSDescriptor wsd, WSOperation operation, WSFault fault, String portTypeName)
    {
        String ns = wsd == null || wsd.getTargetNamespace() == null ? "" : wsd.getTargetNamespace();
        String d = ns.toLowerCase().startsWith("urn:") ? ":" : "/";
        StringBuilder sb = new StringBuilder(ns);
        if (ns.length() > 0 && !ns.endsWith(d)) sb.append(d);
        sb.append(portTypeName).append(d).append(operation == null ? "" : operation.getOperationName());
        sb.append(d).append("Fault").append(d).append(fault == null ? "" : fault.getName());
        return sb.toString();
    }
}
