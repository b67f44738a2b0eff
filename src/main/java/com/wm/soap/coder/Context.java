package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The state of one SOAP encoding or decoding run. */
public class Context
{
    private final Deque<Name> encodingStyles = new ArrayDeque<Name>();
    private final Map<Name, StyleEncoder> styleEncoders = new HashMap<Name, StyleEncoder>();
    private final Map<Name, StyleDecoder> styleDecoders = new HashMap<Name, StyleDecoder>();
    private final Map<Object, Name> oids = new IdentityHashMap<Object, Name>();
    private final Map<Name, Object> objects = new HashMap<Name, Object>();
    private final Map<Object, QName> encodingTypeNames = new HashMap<Object, QName>();
    private final Map<String, String> prefixes = new HashMap<String, String>();
    private final Deque<ProcessingState> states = new ArrayDeque<ProcessingState>();
    private final List<SoapForwardRef> forwardRefs = new ArrayList<SoapForwardRef>();
    private final IData pipeline = IDataFactory.create();
    private int nextOid = 1;
    private int nextPrefix = 1;
    private int nextTypeName = 1;
    private boolean legacyCall;
    private boolean providerSideCoder;
    private boolean wsdlFirstProvider;
    private boolean makeItPretty;
    private Name nominatedURI;
    private QName root;
    private NSRecord schema;

    protected Context()
    {
    }

    /** A new context; the flags are not used. */
    public static Context create(int flags)
    {
        return new Context();
    }

    // ---------------------------------------------------------------- settings

    public boolean isLegacyCall()
    {
        return legacyCall;
    }

    public void setLegacyCall(boolean legacyCall)
    {
        this.legacyCall = legacyCall;
    }

    public boolean isProviderSideCoder()
    {
        return providerSideCoder;
    }

    public void setProviderSideCoder(boolean providerSideCoder)
    {
        this.providerSideCoder = providerSideCoder;
    }

    public boolean isWsdlFirstProvider()
    {
        return wsdlFirstProvider;
    }

    public void setWsdlFirstProvider(boolean wsdlFirstProvider)
    {
        this.wsdlFirstProvider = wsdlFirstProvider;
    }

    public boolean isMakeItPretty()
    {
        return makeItPretty;
    }

    public void setMakeItPretty(boolean makeItPretty)
    {
        this.makeItPretty = makeItPretty;
    }

    public void setNominatedURI(Name nominatedURI)
    {
        this.nominatedURI = nominatedURI;
    }

    public Name getNominatedURI()
    {
        return nominatedURI;
    }

    public void setRoot(QName root)
    {
        this.root = root;
    }

    public QName getRoot()
    {
        return root;
    }

    public void setSchema(NSRecord schema)
    {
        this.schema = schema;
    }

    public NSRecord getSchema()
    {
        return schema;
    }

    // ---------------------------------------------------------------- encoding styles

    public void pushEncodingStyle(Name style)
    {
        encodingStyles.push(style);
    }

    public Name popEncodingStyle()
    {
        return encodingStyles.isEmpty() ? null : encodingStyles.pop();
    }

    public Name getEncodingStyle()
    {
        return encodingStyles.isEmpty() ? SoapConstants.DEFAULT_ENCODING_STYLE : encodingStyles.peek();
    }

    public EncodingRegistry getEncodingRegistry()
    {
        return EncodingStyles.current().getEncodingRegistry(getEncodingStyle());
    }

    public void putStyleEncoder(Name style, StyleEncoder encoder)
    {
        styleEncoders.put(style, encoder);
    }

    public StyleEncoder getStyleEncoder(Name style)
    {
        return styleEncoders.get(style);
    }

    /** The encoder of the current style, or of the default style. */
    public StyleEncoder getStyleEncoder()
    {
        StyleEncoder e = styleEncoders.get(getEncodingStyle());
        return e != null ? e : styleEncoders.get(SoapConstants.DEFAULT_ENCODING_STYLE);
    }

    public void putStyleDecoder(Name style, StyleDecoder decoder)
    {
        styleDecoders.put(style, decoder);
    }

    public StyleDecoder getStyleDecoder()
    {
        return styleDecoders.get(getEncodingStyle());
    }

    // ---------------------------------------------------------------- namespace prefixes

    public void addNamespaceDeclaration(Name uri, String prefix)
    {
        prefixes.put(uri.toString(), prefix);
    }

    public String getPrefix(String uri)
    {
        return prefixes.get(uri);
    }

    /** A new prefix for uri, remembered for the rest of the run. */
    String createPrefix(String uri)
    {
        String p;
        do {
            p = "ns" + nextPrefix++;
        } while (prefixes.containsValue(p));
        prefixes.put(uri, p);
        return p;
    }

    // ---------------------------------------------------------------- multi-references

    public Name getOID(Object value)
    {
        return oids.get(value);
    }

    public Name createOID(Object value)
    {
        Name id = Name.create("id" + nextOid++);
        oids.put(value, id);
        return id;
    }

    public void removeOID(Object value)
    {
        oids.remove(value);
    }

    public void putObject(Name id, Object value)
    {
        objects.put(id, value);
    }

    public Object getObject(Name id)
    {
        return objects.get(id);
    }

    public void addForwardRef(SoapForwardRef ref)
    {
        forwardRefs.add(ref);
    }

    boolean hasForwardRefsInto(List<Object> items)
    {
        for (SoapForwardRef r : forwardRefs) if (r.pointsInto(items)) return true;
        return false;
    }

    void retargetForwardRefs(List<Object> items, Object[] array)
    {
        for (SoapForwardRef r : forwardRefs) if (r.pointsInto(items)) r.retarget(array);
    }

    /** The forward references, under their ids in order, or null when there are none. */
    public IData getForwardRefIData()
    {
        if (forwardRefs.isEmpty()) return null;
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        int i = 0;
        for (SoapForwardRef r : forwardRefs) c.insertAfter(r.getID() + "#" + i++, r);
        c.destroy();
        return d;
    }

    // ---------------------------------------------------------------- schema type names

    /** Whether anonymous types get generated names: for a provider that made its own WSDL. */
    public boolean generateEncodingTypeName()
    {
        return providerSideCoder && !wsdlFirstProvider;
    }

    private String typeNamespace()
    {
        if (nominatedURI != null) return nominatedURI.toString();
        return root == null ? "" : root.getNamespace();
    }

    public QName createEncodingTypeName(String accessor)
    {
        return createEncodingTypeName(typeNamespace(), accessor);
    }

    public QName createEncodingTypeName(String namespace, String accessor)
    {
        return QName.create(namespace == null ? "" : namespace, NCName.encode(accessor) + "Type" + (nextTypeName++ > 1 ? String.valueOf(nextTypeName - 1) : ""));
    }

    public QName createEncodingTypeName(QName id)
    {
        return createEncodingTypeName(id.getNamespace(), id.getNCName());
    }

    public QName createEncodingTypeName(NSName name)
    {
        return createEncodingTypeName(typeNamespace(), name.getNodeName().toString());
    }

    public QName getEncodingTypeName(Object key)
    {
        return encodingTypeNames.get(key);
    }

    public QName getEncodingTypeName(NSField field)
    {
        return encodingTypeNames.get(field);
    }

    public QName getEncodingTypeName(NSName name)
    {
        return encodingTypeNames.get(name);
    }

    public QName getEncodingTypeName(QName id)
    {
        return encodingTypeNames.get(id);
    }

    public void addEncodingTypeName(NSField field, QName typeName)
    {
        encodingTypeNames.put(field, typeName);
    }

    public void addEncodingTypeName(NSName name, QName typeName)
    {
        encodingTypeNames.put(name, typeName);
    }

    public void addEncodingTypeName(QName id, QName typeName)
    {
        encodingTypeNames.put(id, typeName);
    }

    // ---------------------------------------------------------------- decoding

    public void pushState(ProcessingState state)
    {
        states.push(state);
    }

    public ProcessingState popState()
    {
        return states.isEmpty() ? null : states.pop();
    }

    public ProcessingState peekState()
    {
        return states.peek();
    }

    /** The decoded fields. */
    public IData getPipeline()
    {
        return pipeline;
    }
}
