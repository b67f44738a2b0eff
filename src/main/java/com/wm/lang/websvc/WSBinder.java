/*
 * Wraps the stored settings of one binder as a Values map and reads binding, port and transport
 * details from its keys. When a key is missing it supplies defaults such as document, literal,
 * SOAP 1.1 Protocol and HTTP. The operations are built once in the constructor and looked up by
 * name, or for an incoming request by identify, which follows the BinderLookupInfo flags. The port
 * address and JMS setters write into the same map the getters read.
 */
package com.wm.lang.websvc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

import javax.xml.namespace.QName;

/** A binder of a web service descriptor: one WSDL port with its binding, transport and operations. */
public class WSBinder
{
    private final Values values;
    private final WSOperation[] operations;

    public WSBinder(Values values)
    {
        this.values = values == null ? new Values() : values;
        // The operations are wrapped once here, and getOperations returns this array itself. Later
        // changes to the operations entry of values are not seen, while changes made to the
        // returned array are seen by every lookup.
        Values[] ops = this.values.getValuesArray("operations");
        operations = new WSOperation[ops == null ? 0 : ops.length];
        for (int i = 0; i < operations.length; i++) operations[i] = new WSOperation(ops[i]);
    }

    public Values getValues()
    {
        return values;
    }

    public String getBindingName()
    {
        return values.getString("bindingName");
    }

    /** "document" or "rpc". */
    public String getBindingStyle()
    {
        String s = values.getString("style");
        return s == null ? "document" : s;
    }

    /** "literal" or "encoded". */
    public String getBindingUse()
    {
        String s = values.getString("use");
        return s == null ? "literal" : s;
    }

    public String getPortName()
    {
        return values.getString("portName");
    }

    public String getPortTypeName()
    {
        return values.getString("portTypeName");
    }

    public String getPortAlias()
    {
        return values.getString("portAlias");
    }

    /** The endpoint alias of the port; without one, the default alias of the transport. */
    public String getPortAliasOrDefault(NSWSDescriptor wsd)
    {
        // An empty alias counts as none. With no portAlias, transportType "https" and a null wsd,
        // the result is DEFAULT_HTTPS_PROVIDER. An outbound wsd with no transportType gives
        // DEFAULT_HTTP_CONSUMER.
        String a = getPortAlias();
        if (a != null && a.length() > 0) return a;
        return "DEFAULT_" + getTransportType().toUpperCase() + ((wsd == null || wsd.isInbound()) ? "_PROVIDER" : "_CONSUMER");
    }

    public String getSOAPProtocol()
    {
        String s = values.getString("soapProtocol");
        return s == null ? "SOAP 1.1 Protocol" : s;
    }

    /** "HTTP", "HTTPS" or "JMS". */
    public String getTransportType()
    {
        String s = values.getString("transportType");
        return s == null ? "HTTP" : s;
    }

    public WSOperation[] getOperations()
    {
        return operations;
    }

    public String[] getOperationNames()
    {
        String[] names = new String[operations.length];
        for (int i = 0; i < names.length; i++) names[i] = operations[i].getOperationName();
        return names;
    }

    public WSOperation getOperation(String name)
    {
        // The first operation in array order with that name wins, and a null name matches nothing.
        for (WSOperation op : operations) {
            if (name != null && name.equals(op.getOperationName())) return op;
        }
        return null;
    }

    /**
     * The operation a request is for: by its SOAP action, then by the name of the first body
     * element, which names the operation (rpc) or the document of its request body.
     */
    public WSOperation identify(BinderLookupInfo info)
    {
        if (info == null) return null;
        String action = info.getSoapAction();
        if (info.isMatchSoapAction() && action != null && action.length() > 0) {
            // A quoted header such as "\"urn:add\"" is compared as urn:add. The length check keeps
            // a lone quote character from being cut to an empty string, and an empty action skips
            // this step.
            String a = action.startsWith("\"") && action.endsWith("\"") && action.length() > 1 ? action.substring(1, action.length() - 1) : action;
            for (WSOperation op : operations) {
                if (a.equals(op.getSoapAction())) return op;
            }
        }
        // Reached when no SOAP action matched or matching by action is off. Operation names are
        // tried over all operations first, then body names, so an operation named like the element
        // wins over one whose body is. Only the local part is compared.
        if (info.isMatchFirstElement()) {
            QName first = info.getFirstElementName();
            if (first != null) {
                for (WSOperation op : operations) {
                    if (first.getLocalPart().equals(op.getOperationName())) return op;
                }
                for (WSOperation op : operations) {
                    // Operations with no request message or no body cannot match in this pass.
                    WSReqMessage req = op.getWSRequest();
                    WSBody body = req == null ? null : req.getWSBody();
                    if (body != null && first.getLocalPart().equals(body.getName())) return op;
                }
            }
        }
        // With no match, a binder with exactly one operation returns it, even if the action or
        // element named something else. With zero or several operations the result is null.
        return operations.length == 1 ? operations[0] : null;
    }

    /** The SOAP action of the operation named operationName in this binder, or null. */
    public String findSOAPAction(String operationName)
    {
        WSOperation op = getOperation(operationName);
        return op == null ? null : op.getSoapAction();
    }

    /**
     * Stored under portAddress in the binder's own map, which is the key getPortAddress reads.
     */
    public void setPortAddress(String address)
    {
        values.put("portAddress", address);
    }

    public String getPortAddress()
    {
        return values.getString("portAddress");
    }

    public void setJmsDeliveryMode(String v)
    {
        values.put("jmsDeliveryMode", v);
    }

    public void setJmsPriority(String v)
    {
        values.put("jmsPriority", v);
    }

    public void setJmsReplyToName(String v)
    {
        values.put("jmsReplyToName", v);
    }

    public void setJmsReplyToType(String v)
    {
        values.put("jmsReplyToType", v);
    }

    public void setJmsTimeToLive(String v)
    {
        values.put("jmsTimeToLive", v);
    }
}
