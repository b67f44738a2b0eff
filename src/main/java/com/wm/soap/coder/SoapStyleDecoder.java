package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.util.Name;
import com.wm.util.QName;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Builds pipeline values from SOAP 1.1 encoded elements. The first element at the top is the
 * wrapper whose children are the fields of the pipeline; later top elements with an id are
 * multi-reference values. Values are decoded by their xsi:type; an element with child elements
 * is a structure, or an array when it is typed SOAP-ENC:Array or has SOAP-ENC:arrayType.
 */
class SoapStyleDecoder extends StyleDecoder
{
    private final Context context;

    SoapStyleDecoder(Context context)
    {
        this.context = context;
    }

    public void startDecoding()
    {
    }

    public void endDecoding()
    {
    }

    public void startElement(ElementNode node)
    {
        ProcessingState parent = context.peekState();
        ProcessingState s = new ProcessingState();
        s.name = node.getLocalName();
        for (Attribute a : node.getAttributeList()) {
            String ns = a.getNamespaceURI();
            String local = a.getLocalName();
            String v = a.getValue();
            if (SoapConstants.SCHEMA_10_INSTANCE_URI.equals(ns) || (ns == null && "xsi".equals(a.getPrefix()))) {
                if ("type".equals(local)) s.xsiType = resolve(node, v);
                else if (("nil".equals(local) || "null".equals(local)) && ("true".equals(v) || "1".equals(v))) s.nil = true;
            } else if (SoapConstants.SOAP_ENCODING_11_URI.equals(ns) && "arrayType".equals(local)) {
                s.array = true;
            } else if (ns == null && "id".equals(local)) {
                s.id = Name.create(v);
            } else if (ns == null && "href".equals(local)) {
                s.href = Name.create(v.startsWith("#") ? v.substring(1) : v);
            }
        }
        if (s.xsiType != null && SoapConstants.ARRAY_TYPE.equals(s.xsiType)) s.array = true;
        if (parent != null) {
            parent.hasChildren = true;
            if (parent.isRoot() && !parent.wrapperSeen) {
                // the wrapper: its children are the fields of the pipeline
                parent.wrapperSeen = true;
                s.fields = context.getPipeline();
                s.wrapper = true;
            }
        }
        context.pushState(s);
    }

    private static QName resolve(ElementNode node, String qname)
    {
        int c = qname.indexOf(':');
        String prefix = c < 0 ? null : qname.substring(0, c);
        NamespaceDecl d = node.lookUpInScopeNSDeclByPrefix(prefix == null ? null : Name.create(prefix));
        return QName.create(d == null ? "" : d.getValue(), c < 0 ? qname : qname.substring(c + 1));
    }

    public void characters(String text)
    {
        ProcessingState s = context.peekState();
        if (s != null && text != null) s.text.append(text);
    }

    public void endElement()
    {
        ProcessingState s = context.popState();
        ProcessingState parent = context.peekState();
        if (s == null || parent == null) return;

        if (parent.isRoot()) {
            // the wrapper is done; a later top element is an independent multi-reference value
            if (!s.wrapper && s.id != null) valueOf(s);
            return;
        }

        Object value = valueOf(s);
        if (s.href != null && value == null) {
            if (parent.array) {
                parent.items().add(null);
                context.addForwardRef(new SoapForwardRef(s.href, null, parent.items(), parent.items().size() - 1));
            } else {
                if (parent.fields == null) parent.fields = IDataFactory.create();
                int at = put(parent.fields, s.name, null);
                context.addForwardRef(new SoapForwardRef(s.href, null, parent.fields, s.name, at));
            }
            return;
        }
        if (parent.array) {
            parent.items().add(value);
        } else {
            if (parent.fields == null) parent.fields = IDataFactory.create();
            put(parent.fields, s.name, value);
        }
    }

    /**
     * Puts value under key; a key that is there already collects its values into an array.
     * Returns the place of value among the values of key.
     */
    private static int put(IData target, String key, Object value)
    {
        IDataCursor c = target.getCursor();
        int at = 0;
        if (c.first(key)) {
            Object old = c.getValue();
            Object[] arr;
            if (old != null && old.getClass().isArray() && !(old instanceof byte[])) {
                Object[] o = (Object[]) old;
                arr = (Object[]) Array.newInstance(common(o.getClass().getComponentType(), value), o.length + 1);
                System.arraycopy(o, 0, arr, 0, o.length);
                arr[o.length] = value;
                at = o.length;
            } else {
                arr = (Object[]) Array.newInstance(common(old == null ? Object.class : old.getClass(), value), 2);
                arr[0] = old;
                arr[1] = value;
                at = 1;
            }
            c.setValue(arr);
        } else {
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
        return at;
    }

    private static Class<?> common(Class<?> a, Object value)
    {
        if (value == null || a.isInstance(value)) return a;
        if (a == String.class && value instanceof String) return String.class;
        if (IData.class.isAssignableFrom(a) && value instanceof IData) return IData.class;
        return Object.class;
    }

    private Object valueOf(ProcessingState s)
    {
        Object value;
        if (s.href != null) {
            value = context.getObject(s.href);
        } else if (s.nil) {
            value = null;
        } else if (s.array) {
            List<Object> items = s.items();
            Class<?> comp = null;
            for (Object o : items) {
                if (o == null) continue;
                Class<?> k = o instanceof IData ? IData.class : o.getClass();
                comp = comp == null ? k : (comp == k ? comp : Object.class);
            }
            boolean pending = context.hasForwardRefsInto(items);
            Object[] arr = (Object[]) Array.newInstance(pending ? Object.class : comp == null ? String.class : comp, items.size());
            value = items.toArray(arr);
            // forward references into the items now fill the array
            if (pending) context.retargetForwardRefs(items, arr);
        } else if (s.hasChildren) {
            value = s.fields == null ? IDataFactory.create() : s.fields;
        } else {
            value = decodeText(s);
        }
        if (s.id != null) context.putObject(s.id, value);
        return value;
    }

    private Object decodeText(ProcessingState s)
    {
        String text = s.text.toString();
        if (s.xsiType == null) return text;
        EncodingRegistry er = context.getEncodingRegistry();
        ITypeCoder coder = er == null ? null : er.getTypeCoder(s.xsiType);
        if (coder instanceof ISimpleTypeCoder) {
            try {
                return ((ISimpleTypeCoder) coder).decode(text);
            } catch (SoapCoderException e) {
                throw new SoapCoderRuntimeException(e);
            }
        }
        return text;
    }

}
