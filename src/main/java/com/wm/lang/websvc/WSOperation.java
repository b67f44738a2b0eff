package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.Values;

/** An operation of a web service descriptor and the service that implements or calls it. */
public class WSOperation
{
    /** Suffix of the service that handles the asynchronous response of a consumer operation. */
    public static final String RESPONSE_SERVICE_SUFFIX = "_Response";
    /** Node name of the service that handles faults without a declared type. */
    public static final String GENERIC_FAULT_SERVICE = "genericFault_Response";

    private final Values values;
    private final WSReqMessage request;
    private final WSRespMessage response;
    private NSService service;

    public WSOperation(Values values)
    {
        this.values = values == null ? new Values() : values;
        Values req = this.values.getValues("request");
        Values resp = this.values.getValues("response");
        request = req == null ? null : new WSReqMessage(req);
        response = resp == null ? null : new WSRespMessage(resp);
    }

    public String getOperationName()
    {
        return values.getString("operationName");
    }

    public String getSoapAction()
    {
        return values.getString("soapAction");
    }

    public NSName getServiceName()
    {
        String s = values.getString("serviceName");
        return s == null ? null : NSName.create(s);
    }

    /** The service of the operation, looked up by name on first use. */
    public NSService getService()
    {
        if (service == null) {
            NSName n = getServiceName();
            com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
            NSNode node = n == null || ns == null ? null : ns.getNode(n);
            if (node instanceof NSService) service = (NSService) node;
        }
        return service;
    }

    public void setService(NSService service)
    {
        this.service = service;
        if (service != null && service.getNSName() != null) values.put("serviceName", service.getNSName().toString());
    }

    public MEPType getMEPType()
    {
        return MEPType.fromURI(values.getString("mep"));
    }

    /** Whether the request (else the response) message holds an XOP object, as saved with it ("xopObjectPresent"). */
    public boolean isXOPObjectPresent(boolean request)
    {
        WSMessage m = request ? this.request : response;
        return m != null && "true".equalsIgnoreCase(m.values.getString("xopObjectPresent"));
    }

    public WSReqMessage getWSRequest()
    {
        return request;
    }

    public WSRespMessage getWSResponse()
    {
        return response;
    }

    /** The service, beside svc, that gets the asynchronous response of svc. */
    public static NSName resolveResponseServiceName(NSName svc)
    {
        if (svc == null) return null;
        return NSName.create(svc.getInterfaceName() == null ? "" : svc.getInterfaceName().toString(),
                svc.getNodeName() + RESPONSE_SERVICE_SUFFIX);
    }

    /** The service, in the folder of wsd, that gets the faults of its operations. */
    public static NSName resolveGenericFaultServiceName(NSWSDescriptor wsd)
    {
        return resolveGenericFaultServiceName(wsd == null ? null : wsd.getNSName());
    }

    /** The service, in the folder of the node n (a descriptor or a connector), that gets the faults. */
    public static NSName resolveGenericFaultServiceName(NSName n)
    {
        if (n == null) return null;
        return NSName.create(n.getInterfaceName() == null ? "" : n.getInterfaceName().toString(), GENERIC_FAULT_SERVICE);
    }
}
