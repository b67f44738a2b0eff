package com.wm.lang.websvc;

import javax.xml.namespace.QName;

/**
 * What is known of a request when its binder and operation are looked up: the service name of
 * the URL, the SOAP action and protocol, and which of these the lookup may use. The name of the
 * first body element is asked for only when it is needed.
 */
public class BinderLookupInfo
{
    private final WSDServiceName serviceName;
    private final String soapAction;
    private final String soapProtocol;
    private final boolean matchSoapAction;
    private final boolean matchPortName;
    private final boolean matchFirstElement;
    private final boolean matchWSAAction;

    public BinderLookupInfo(WSDServiceName serviceName, String soapAction, String soapProtocol, boolean matchSoapAction,
            boolean matchPortName, boolean matchFirstElement, boolean matchWSAAction)
    {
        this.serviceName = serviceName;
        this.soapAction = soapAction;
        this.soapProtocol = soapProtocol;
        this.matchSoapAction = matchSoapAction;
        this.matchPortName = matchPortName;
        this.matchFirstElement = matchFirstElement;
        this.matchWSAAction = matchWSAAction;
    }

    public WSDServiceName getServiceName()
    {
        return serviceName;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public String getSoapProtocol()
    {
        return soapProtocol;
    }

    public boolean isMatchSoapAction()
    {
        return matchSoapAction;
    }

    public boolean isMatchPortName()
    {
        return matchPortName;
    }

    public boolean isMatchFirstElement()
    {
        return matchFirstElement;
    }

    public boolean isMatchWSAAction()
    {
        return matchWSAAction;
    }

    /** The name of the first element of the request body; null when it is not known. */
    public QName getFirstElementName()
    {
        return null;
    }
}
