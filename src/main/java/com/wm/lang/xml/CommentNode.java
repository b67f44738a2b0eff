package com.wm.lang.xml;

/** A comment of the tree; its text is no part of the element text. */
public class CommentNode extends TextNode implements org.w3c.dom.Comment
{
    public CommentNode(Document doc, String data)
    {
        super(doc, data);
    }

    protected void collectText(StringBuilder sb)
    {
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        sb.append("<!--").append(data).append("-->");
    }

    protected Node shallowCopy()
    {
        return new CommentNode(ownerDocument, data);
    }

    public String getNodeName()
    {
        return "#comment";
    }

    public short getNodeType()
    {
        return COMMENT_NODE;
    }
}
