/*
 * Writes SOAP 1.1 encoded XML elements straight to a Writer, one opening tag per call and one
 * closing tag per writeCloseTag. Each opening tag is built in a StringBuilder by start, which
 * records the element's default namespace. Then come the type, id, href, arrayType or nil
 * attributes, and open writes the tag and remembers its name. The two stacks get one entry per
 * opened element and lose one per close, so an open call must be matched by a close. Prefixes for
 * type names come from the shared Context, which may create and declare new ones.
 */
package com.wm.soap.coder;

import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/** Writes SOAP 1.1 encoded elements: typed with xsi:type, arrays with SOAP-ENC:arrayType. */
class SoapStyleEncoder extends StyleEncoder
{
    /**
     * Receives every tag and value as soon as it is complete; nothing is buffered across calls.
     */
    private final Writer writer;
    private final Context context;
    /**
     * Names of the open elements, innermost first, so writeCloseTag can emit the matching end tag.
     */
    private final Deque<String> openTags = new ArrayDeque<String>();
    /**
     * The default namespace in effect inside each open element, innermost first; the empty string
     * means no default namespace.
     */
    private final Deque<String> defaultNs = new ArrayDeque<String>();

    SoapStyleEncoder(Writer writer, Context context)
    {
        this.writer = writer;
        this.context = context;
    }

    /**
     * Begins an opening tag and pushes the namespace that will be the default inside it. Only the
     * namespace declaration is written here; the caller adds the other attributes and then calls
     * open.
     */
    private StringBuilder start(String accessor, Name xmlns)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(accessor);
        String ns = xmlns == null ? "" : xmlns.toString();
        String inherited = defaultNs.isEmpty() ? "" : defaultNs.peek();
        // A colon after the first character means a prefixed name; a colon at index 0 is treated
        // as unprefixed.
        int colon = accessor.indexOf(':');
        if (colon > 0) {
            // The prefix is declared for the given namespace. The inherited default namespace is
            // pushed again, because a prefixed element does not change it.
            if (ns.length() > 0) attr(sb, "xmlns:" + accessor.substring(0, colon), ns);
            defaultNs.push(inherited);
        } else {
            // A declaration is written only when the default changes. With parent default urn:a, a
            // child given urn:a writes nothing, while a child given null writes xmlns="" to leave
            // urn:a.
            if (!ns.equals(inherited)) attr(sb, "xmlns", ns);
            defaultNs.push(ns);
        }
        return sb;
    }

    /**
     * Escapes the value through the entity table before quoting it.
     */
    private static void attr(StringBuilder sb, String name, String value)
    {
        sb.append(' ').append(name).append("=\"").append(EntityTable.getXmlString(value, true)).append('"');
    }

    /** The prefixed name of q; an undeclared namespace is declared on the element in sb. */
    private String qualified(StringBuilder sb, QName q)
    {
        String ns = q.getNamespace();
        String local = q.getNCName();
        if (ns == null || ns.length() == 0) return local;
        // A prefix the context does not yet know is created and declared on this element. Because
        // the argument is evaluated first, the declaration comes before the attribute that uses
        // the prefix.
        String p = context.getPrefix(ns);
        if (p == null) {
            p = context.createPrefix(ns);
            attr(sb, "xmlns:" + p, ns);
        }
        return p + ":" + local;
    }

    /**
     * Closes and writes the tag, then pushes the name so writeCloseTag can pair with it.
     */
    private void open(StringBuilder sb, String accessor) throws IOException
    {
        sb.append('>');
        writer.write(sb.toString());
        openTags.push(accessor);
    }

    public void writeOpenTag(String accessor, Name xmlns, QName schemaType, Name id, int position) throws IOException
    {
        StringBuilder sb = start(accessor, xmlns);
        if (schemaType != null) attr(sb, SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP + ":type", qualified(sb, schemaType));
        if (id != null) attr(sb, "id", id.toString());
        open(sb, accessor);
    }

    public void writeOpenTag(String accessor, Name xmlns, Name id, int position) throws IOException
    {
        StringBuilder sb = start(accessor, xmlns);
        // A reference element carries only href="#id" and no type.
        if (id != null) attr(sb, "href", "#" + id);
        open(sb, accessor);
    }

    public void writeOpenTag(String accessor, Name xmlns, ArrayType arrayType, Name id, int position) throws IOException
    {
        StringBuilder sb = start(accessor, xmlns);
        attr(sb, SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP + ":type", qualified(sb, SoapConstants.ARRAY_TYPE));
        if (arrayType != null) {
            // An array without an item type is declared with the any type. The dimension string is
            // appended directly after the qualified item name.
            QName item = arrayType.getItemType() == null ? SoapConstants.ANY_TYPE : arrayType.getItemType();
            attr(sb, SoapConstants.PREFIX_FOR_SOAP_ENCODING_11 + ":arrayType", qualified(sb, item) + arrayType.getDimensionString());
        }
        if (id != null) attr(sb, "id", id.toString());
        open(sb, accessor);
    }

    public void writeNullOpenTag(String accessor, Name xmlns, QName schemaType, int position) throws IOException
    {
        StringBuilder sb = start(accessor, xmlns);
        if (schemaType != null) attr(sb, SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP + ":type", qualified(sb, schemaType));
        // xsi:nil marks the null. The element can still carry its type.
        attr(sb, SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP + ":nil", "true");
        open(sb, accessor);
    }

    public void writeValue(String value) throws IOException
    {
        // A null value writes no text, which leaves the element empty.
        if (value != null) writer.write(EntityTable.getXmlString(value, false));
    }

    public void writeCloseTag() throws IOException
    {
        // A close with no open element writes nothing, so an extra call is ignored.
        if (openTags.isEmpty()) return;
        writer.write("</" + openTags.pop() + ">");
        // Drops the namespace entry pushed by start for the element just closed.
        if (!defaultNs.isEmpty()) defaultNs.pop();
        if (context.isMakeItPretty()) writer.write("\n");
    }
}
