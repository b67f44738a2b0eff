package com.wm.lang.wsdl;

import com.wm.util.QName;

/** A WSDL binding: a port type bound to a protocol, operation by operation. */
public class Binding
{
    private QName qname;
    private Folder portType;
    private OperationBindingInfo[] operationInfos;
    private ExtendedElement[] extElements;

    public static Binding create(QName qname, Folder portType, OperationBindingInfo[] operationInfos,
            ExtendedElement[] extElements)
    {
        Binding b = new Binding();
        b.qname = qname;
        b.portType = portType;
        b.operationInfos = operationInfos;
        b.extElements = extElements;
        return b;
    }

    public QName getQName()
    {
        return qname;
    }

    public Folder getPortType()
    {
        return portType;
    }

    public OperationBindingInfo[] getOperationInfos()
    {
        return operationInfos;
    }

    public ExtendedElement[] getExtendElements()
    {
        return extElements;
    }

    /** The extensibility element of this name (e.g. soap:binding), or null. */
    public ExtendedElement getExtendedElement(QName qname)
    {
        return ExtendedElement.find(extElements, qname);
    }

    /** The binding information of the operation of this name, or null. */
    public OperationBindingInfo getOperationInfo(String name)
    {
        if (operationInfos != null && name != null) {
            for (OperationBindingInfo info : operationInfos) {
                if (info != null && name.equals(info.getName())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** 1 HTTP, 2 SOAP (1.1 or 1.2), 3 MIME, 0 none of them; read from the binding's extensions. */
    public int getProtocol()
    {
        if (getExtendedElement(WSDLKeys.SOAP_BINDING_1_1) != null || getExtendedElement(WSDLKeys.SOAP_BINDING_1_2) != null) {
            return 2;
        }
        if (getExtendedElement(WSDLKeys.HTTP_BINDING) != null) {
            return 1;
        }
        if (extElements != null) {
            for (ExtendedElement ee : extElements) {
                if (ee != null && ee.getQName() != null && WSDLKeys.MIME_NS.equals(ee.getQName().getNamespace())) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /** Namespace of the SOAP binding element (the SOAP 1.1 or 1.2 binding namespace), or null. */
    public String getSOAPProtocolVersion()
    {
        if (getExtendedElement(WSDLKeys.SOAP_BINDING_1_2) != null) {
            return WSDLKeys.SOAP12_NS;
        }
        if (getExtendedElement(WSDLKeys.SOAP_BINDING_1_1) != null) {
            return WSDLKeys.SOAP11_NS;
        }
        return null;
    }
}
