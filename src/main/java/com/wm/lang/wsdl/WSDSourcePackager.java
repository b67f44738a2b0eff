package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Packs a WSDL into the pipeline form that the WSDL compiler and the builder read: "url" (where it
 * came from) and "source" (its text). The schemas of its types section are unpacked from that
 * form, each with the namespace declarations that it inherits from the definitions element.
 */
public class WSDSourcePackager
{
    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** Reads the WSDL at url, from the resolver's kept copy when it holds one. */
    public static IData build(String url, ISImportsResolver importsResolver, String encoding) throws Exception
    {
        InputSource in = importsResolver == null ? null : importsResolver.getBaseInputSource();
        byte[] bytes;
        try (InputStream is = in != null ? in.getByteStream() : new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            bytes = out.toByteArray();
        }
        String source = encoding == null ? new String(bytes, StandardCharsets.UTF_8) : new String(bytes, encoding);
        return pack(url, source);
    }

    /** Packs a WSDL already parsed from inline source. */
    public static IData build(Document wsdlDoc, String url, ISImportsResolver importsResolver) throws Exception
    {
        return pack(url, serialize(wsdlDoc.getDocumentElement()));
    }

    /** The schemas of the WSDL's types section, each as "url" and "source". */
    public static IData[] getXSDArray(IData wsdSource, ISImportsResolver importsResolver) throws Exception
    {
        if (wsdSource == null) {
            return new IData[0];
        }
        IDataCursor c = wsdSource.getCursor();
        String url = IDataUtil.getString(c, "url");
        String source = IDataUtil.getString(c, "source");
        c.destroy();
        if (source == null) {
            return new IData[0];
        }
        Element defs = parse(source, url);
        List<IData> xsds = new ArrayList<IData>();
        for (Node t = defs.getFirstChild(); t != null; t = t.getNextSibling()) {
            if (!isElement(t, WSDL_NS, "types")) {
                continue;
            }
            for (Node s = t.getFirstChild(); s != null; s = s.getNextSibling()) {
                if (isElement(s, XSD_NS, "schema")) {
                    Element schema = (Element) s.cloneNode(true);
                    inheritNamespaces(defs, schema);
                    inheritNamespaces((Element) t, schema);
                    xsds.add(pack(url, serialize(schema)));
                }
            }
        }
        return xsds.toArray(new IData[0]);
    }

    static IData pack(String url, String source)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "url", url);
        IDataUtil.put(c, "source", source);
        c.destroy();
        return d;
    }

    /** The root element of an XML text, namespace aware, with url as its base. */
    public static Element parse(String source, String url) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setXIncludeAware(false);
        InputSource in = new InputSource(new java.io.StringReader(source));
        in.setSystemId(url);
        return f.newDocumentBuilder().parse(in).getDocumentElement();
    }

    static boolean isElement(Node n, String ns, String localName)
    {
        return n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
    }

    private static void inheritNamespaces(Element from, Element to)
    {
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLNS_NS.equals(a.getNamespaceURI()) && !to.hasAttributeNS(XMLNS_NS, a.getLocalName())) {
                to.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
            }
        }
    }

    static String serialize(Element e) throws Exception
    {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }
}
