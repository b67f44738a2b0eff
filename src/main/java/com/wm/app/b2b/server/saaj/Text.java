/*
 * Wraps a text node as a SAAJ node whose value is its text and which never reports itself as a
 * comment. It joins a tree through the parent's addChild and reports its parent only when that
 * parent is a SAAJ element.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNode;

/** A SAAJ text node. */
public class Text extends TextNode implements javax.xml.soap.Text
{
    public Text(Document doc, String data)
    {
        super(doc, data);
    }

    public boolean isComment()
    {
        return false;
    }

    public String getValue()
    {
        return getText();
    }

    public void setValue(String value)
    {
        setText(value);
    }

    public void setParentElement(javax.xml.soap.SOAPElement parent) throws javax.xml.soap.SOAPException
    {
        // The parent must be a node of this tree, because addChild is what links the text in;
        // other SOAPElement implementations are refused.
        if (!(parent instanceof Node)) throw new javax.xml.soap.SOAPException("parent is no element of this tree");
        ((Node) parent).addChild(this);
    }

    public javax.xml.soap.SOAPElement getParentElement()
    {
        Node p = getParent();
        // Null both when the text is detached and when its parent is not a SAAJ element.
        return p instanceof javax.xml.soap.SOAPElement ? (javax.xml.soap.SOAPElement) p : null;
    }

    public void recycleNode()
    {
    }

    protected Node shallowCopy()
    {
        // The copy has the same owner document and text.
        return new Text(getDocument(), getText());
    }
}
