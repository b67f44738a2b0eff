/*
 * Implements AdapterContext by delegating every call to the wrapped Axis2 message context, so
 * properties, envelope, action and MTOM or SwA flags read or written here are those of that
 * message context.
 */
package com.zallador.wsstack.adapter;

import com.zallador.wsstack.adapter.api.AdapterContext;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.wsdl.WSDLConstants;

/** An adapter context on an Axis2 message context. */
public class AdapterContextImpl implements AdapterContext
{
    private final MessageContext messageContext;

    /**
     * messageContext must be non-null, since every method dereferences it.
     */
    public AdapterContextImpl(MessageContext messageContext)
    {
        this.messageContext = messageContext;
    }

    public MessageContext getMessageContext()
    {
        return messageContext;
    }

    public Object getProperty(String name)
    {
        return messageContext.getProperty(name);
    }

    public void setProperty(String name, Object value)
    {
        messageContext.setProperty(name, value);
    }

    public SOAPEnvelope getSOAPEnvelope()
    {
        return messageContext.getEnvelope();
    }

    public void setSOAPEnvelope(SOAPEnvelope envelope) throws AxisFault
    {
        // An AxisFault from setting the envelope passes to the caller.
        messageContext.setEnvelope(envelope);
    }

    public String getSOAPAction()
    {
        return messageContext.getSoapAction();
    }

    public QName getOutMessageQName()
    {
        // Null when the message context has no operation yet.
        AxisOperation op = messageContext.getAxisOperation();
        // The output message is looked up by the WSDL "out" label; without one the result is null.
        AxisMessage out = op == null ? null : op.getMessage(WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
        return out == null ? null : out.getElementQName();
    }

    public boolean isDoingMTOM()
    {
        return messageContext.isDoingMTOM();
    }

    public boolean isDoingSwA()
    {
        return messageContext.isDoingSwA();
    }

    public void setWSAAction(String action)
    {
        messageContext.setWSAAction(action);
    }
}
