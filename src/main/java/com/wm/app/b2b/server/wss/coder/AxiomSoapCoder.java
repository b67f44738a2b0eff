/*
 * Converts between Axiom SOAP objects and the server's own SOAP message model. Each decode turns
 * an OMElement or envelope into the server's element or message form and hands it to a SOAP coder
 * for the binding style and use. Each encode runs the same path in reverse. The coder is built
 * again on every call from the current AxiomSoapCoderContext, so a change to the context or a new
 * context takes effect on the next call. Runtime failures during conversion or coding are rethrown
 * as AxiomCoderException.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * The SOAP coder of the web service stack: it converts the Axiom objects to and from the
 * server's SOAP message and lets the SOAP coder of the binding style and use do the coding.
 */
public class AxiomSoapCoder
{
    private final CoderConstants.STYLE_USE styleAndUse;
    /**
     * Default context: no descriptor and SOAP 1.1, with no fixed encoding, so each message's own
     * encoding is used, and with QName encoding on.
     */
    private AxiomSoapCoderContext context = new AxiomSoapCoderContext(null, "SOAP 1.1 Protocol", null, true);

    public AxiomSoapCoder(CoderConstants.STYLE_USE styleAndUse)
    {
        this.styleAndUse = styleAndUse;
    }

    public AxiomSoapCoderContext getAxiomSoapCoderContext()
    {
        return context;
    }

    public void setAxiomSoapCoderContext(AxiomSoapCoderContext context)
    {
        this.context = context;
    }

    private ISoapCoder coder()
    {
        // The protocol string selects the factory's version argument: exactly "SOAP 1.2 Protocol"
        // gives 1, and any other value, including the SOAP 1.1 default, gives 0.
        ISoapCoder c = SoapCoderFactory.create("SOAP 1.2 Protocol".equals(context.getSoapProtocol()) ? 1 : 0, styleAndUse);
        context.configure(c);
        return c;
    }

    private String encoding(OMElement e)
    {
        // An encoding set in the context overrides the one read from the element.
        return context.getEncoding() != null ? context.getEncoding() : WSStackUtils.getEncoding(e);
    }

    /** Decodes element (a body, a body entry or a header block) with record. */
    public IData decodeOMElement(OMElement element, NSRecord record) throws AxiomCoderException
    {
        if (element == null) return null;
        try {
            ElementNode node = WSStackUtils.createISElementNode(element, encoding(element));
            // Element-level decoding always goes through decodeHeaderElement, whether the element
            // is a header block, a body or a body entry.
            return coder().decodeHeaderElement(node, record);
        } catch (RuntimeException e) {
            throw new AxiomCoderException(e);
        }
    }

    public IData decodeSOAPEnvelope(SOAPEnvelope envelope, NSRecord record) throws AxiomCoderException
    {
        try {
            return coder().decode(WSStackUtils.createISSoapMessage(envelope), record);
        } catch (RuntimeException e) {
            throw new AxiomCoderException(e);
        }
    }

    private com.wm.app.b2b.server.saaj.SOAPMessage encode(IData data, NSRecord record)
    {
        ISoapCoder c = coder();
        // When the context holds an input record, the coder gets both records; otherwise it gets
        // only record.
        return context.getInputRecord() != null ? c.encode(data, context.getInputRecord(), record) : c.encode(data, record);
    }

    public SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord record) throws AxiomCoderException
    {
        try {
            return WSStackUtils.createAxisSoapEnvelope(encode(data, record));
        } catch (RuntimeException e) {
            throw new AxiomCoderException(e);
        }
    }

    /** Encodes data with record and gives the body entries that the encoding makes. */
    public Iterator<OMNode> encodeOMElement(IData data, NSRecord record) throws AxiomCoderException
    {
        try {
            SOAPEnvelope env = WSStackUtils.createAxisSoapEnvelope(encode(data, record));
            List<OMNode> nodes = new ArrayList<OMNode>();
            if (env != null && env.getBody() != null) {
                // Body children are first copied into a list and only detached afterwards, so
                // detaching does not alter the sequence being iterated.
                for (Iterator<?> it = env.getBody().getChildren(); it.hasNext(); ) nodes.add((OMNode) it.next());
            }
            // Detaching takes the nodes off the temporary envelope, so the caller receives them
            // without a parent.
            for (OMNode n : nodes) n.detach();
            return nodes.iterator();
        } catch (RuntimeException e) {
            throw new AxiomCoderException(e);
        }
    }
}
