/*
 * Holds a run of character data as a tree node and performs the DOM character-data edits by
 * rebuilding the string. The data is never null, because the constructor and setText turn null
 * into "". Offsets are checked before each edit that takes one, while counts that run past the end
 * are cut to the length.
 */
package com.wm.lang.xml;

import org.w3c.dom.DOMException;

/** Character data of the tree. */
public class TextNode extends Node implements org.w3c.dom.Text
{
    protected String data;

    public TextNode(Document doc, String data)
    {
        super(doc);
        this.data = data == null ? "" : data;
    }

    public String getText()
    {
        return data;
    }

    public void setText(String text)
    {
        this.data = text == null ? "" : text;
    }

    protected void collectText(StringBuilder sb)
    {
        sb.append(data);
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        sb.append(escape(data, false));
    }

    protected Node shallowCopy()
    {
        return new TextNode(ownerDocument, data);
    }

    public String getNodeName()
    {
        return "#text";
    }

    public short getNodeType()
    {
        return TEXT_NODE;
    }

    public String getNodeValue()
    {
        return data;
    }

    public void setNodeValue(String v)
    {
        setText(v);
    }

    public String getTextContent()
    {
        return data;
    }

    public void setTextContent(String v)
    {
        setText(v);
    }

    public String getData() throws DOMException
    {
        return data;
    }

    public void setData(String data) throws DOMException
    {
        setText(data);
    }

    public int getLength()
    {
        return data.length();
    }

    public String substringData(int offset, int count) throws DOMException
    {
        check(offset);
        // Example: data "hello", offset 3 and count 10 give substring(3, 5), which is "lo".
        return data.substring(offset, Math.min(data.length(), offset + count));
    }

    public void appendData(String arg) throws DOMException
    {
        data = data + (arg == null ? "" : arg);
    }

    public void insertData(int offset, String arg) throws DOMException
    {
        check(offset);
        data = data.substring(0, offset) + arg + data.substring(offset);
    }

    public void deleteData(int offset, int count) throws DOMException
    {
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) throws DOMException
    {
        check(offset);
        data = data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count));
    }

    private void check(int offset)
    {
        // An offset equal to the length is allowed, so an edit may append at the end; any offset
        // outside 0..length throws INDEX_SIZE_ERR.
        if (offset < 0 || offset > data.length()) throw new DOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset);
    }

    public org.w3c.dom.Text splitText(int offset) throws DOMException
    {
        check(offset);
        // The copy keeps the owner document and then takes the tail. For example, "abcdef" split
        // at 2 leaves "ab" here and puts "cdef" in rest.
        TextNode rest = (TextNode) shallowCopy();
        rest.data = data.substring(offset);
        data = data.substring(0, offset);
        // Only a node that has a parent gets rest inserted right after it, before the old next
        // sibling; a detached node just returns rest.
        if (parent != null) parent.insertChildNode(nextSibling, rest);
        return rest;
    }

    public boolean isElementContentWhitespace()
    {
        return data.trim().length() == 0;
    }

    public String getWholeText()
    {
        return data;
    }

    public org.w3c.dom.Text replaceWholeText(String content) throws DOMException
    {
        setText(content);
        return this;
    }
}
