package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;

/** The rpc/literal coder: the first element of the body, the operation wrapper, holds the parts. */
public class RPCLiteralCoder extends LiteralCoder
{
    public RPCLiteralCoder(String protocol)
    {
        super(CoderConstants.STYLE_USE.rpc_literal, protocol);
    }

    public Node getPayload(SOAPMessage message)
    {
        try {
            Node body = message.getBodyNode();
            return body instanceof ElementNodeBase ? ((ElementNodeBase) body).getFirstElement() : null;
        } catch (com.wm.app.b2b.server.SOAPException e) {
            return null;
        }
    }
}
