package com.wm.app.b2b.server;

import com.wm.lang.xml.Node;

/** A header, body or trailer entry to add to a SOAP message. */
public class SOAPBlock
{
    private Node node;

    public SOAPBlock(Node node)
    {
        this.node = node;
    }

    public Node getNode()
    {
        return node;
    }

    /** Whether the entry's element has a namespace, as SOAP requires of header and body entries. */
    public boolean isNSQualified()
    {
        return node != null && node.getNamespaceURI() != null && node.getNamespaceURI().length() > 0;
    }

    /** Replaces the node by a copy when it still belongs to another tree, so that it can be moved. */
    public void maybeClone()
    {
        if (node != null && node.getParent() != null) node = node.getClone();
    }
}
