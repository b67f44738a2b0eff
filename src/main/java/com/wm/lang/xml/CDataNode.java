/*
 * Represents a CDATA section as a text node whose markup is its data, unescaped, between CDATA
 * delimiters, and which copies itself as a new section of the same document.
 */
package com.wm.lang.xml;

/** A CDATA section of the tree. */
public class CDataNode extends TextNode implements org.w3c.dom.CDATASection
{
    public CDataNode(Document doc, String data)
    {
        super(doc, data);
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        sb.append("<![CDATA[").append(data).append("]]>");
    }

    protected Node shallowCopy()
    {
        return new CDataNode(ownerDocument, data);
    }

    public String getNodeName()
    {
        return "#cdata-section";
    }

    public short getNodeType()
    {
        return CDATA_SECTION_NODE;
    }
}
