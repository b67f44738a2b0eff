/*
 * A document/literal coder whose payload is the SOAP body node itself.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.Node;

/** The document/literal coder: the body itself holds the message parts. */
public class DocumentLiteralCoder extends LiteralCoder
{
    public DocumentLiteralCoder(String protocol)
    {
        super(CoderConstants.STYLE_USE.document_literal, protocol);
    }

    public Node getPayload(SOAPMessage message)
    {
        try {
            // A body that cannot be read yields null, so callers of getPayload must handle a
            // missing payload.
            return message.getBodyNode();
        } catch (com.wm.app.b2b.server.SOAPException e) {
            return null;
        }
    }
}
