package com.zallador.wsstack.adapter.api;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;

/** One side (request or response) of an exchange as an adapter of the web service stack sees it. */
public interface AdapterContext
{
    Object getProperty(String name);

    void setProperty(String name, Object value);

    SOAPEnvelope getSOAPEnvelope();

    void setSOAPEnvelope(SOAPEnvelope envelope) throws AxisFault;

    String getSOAPAction();

    /** The element name of the output message of the operation; null when it has none. */
    QName getOutMessageQName();

    boolean isDoingMTOM();

    boolean isDoingSwA();

    void setWSAAction(String action);
}
