/*
 * Holds a processing instruction's target and data and renders it as "<?target data?>" markup. The
 * data is kept non-null by the constructor and setData, so rendering and the getters never see
 * null. It adds nothing when the tree's text is collected, and a copy keeps the same owner
 * document.
 */
package com.wm.lang.xml;

import org.w3c.dom.DOMException;

/** A processing instruction of the tree. */
public class PINode extends Node implements org.w3c.dom.ProcessingInstruction
{
    private final String target;
    private String data;

    public PINode(Document doc, String target, String data)
    {
        super(doc);
        this.target = target;
        this.data = data == null ? "" : data;
    }

    protected void collectText(StringBuilder sb)
    {
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        sb.append("<?").append(target);
        // The space is written only with data, so target "x" with empty data gives "<?x?>".
        if (data.length() > 0) sb.append(' ').append(data);
        sb.append("?>");
    }

    protected Node shallowCopy()
    {
        return new PINode(ownerDocument, target, data);
    }

    public String getNodeName()
    {
        return target;
    }

    public short getNodeType()
    {
        return PROCESSING_INSTRUCTION_NODE;
    }

    public String getNodeValue()
    {
        return data;
    }

    public String getTarget()
    {
        return target;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data) throws DOMException
    {
        this.data = data == null ? "" : data;
    }
}
