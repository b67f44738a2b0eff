package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

import javax.mail.internet.ContentType;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * The SOAP part of a message: the parsed document that holds the envelope, with the MIME headers
 * of the part. The DOM methods act on that document.
 */
public class SOAPPart extends javax.xml.soap.SOAPPart implements SOAPConstants
{
    private Document document;
    private String protocol;
    private final boolean validate;
    private final MimeHeaders mimeHeaders = new MimeHeaders();
    private ContentType contentType;

    public SOAPPart(Document document, String protocol, boolean validate) throws com.wm.app.b2b.server.SOAPException
    {
        this.document = document;
        this.protocol = protocol;
        this.validate = validate;
        if (validate && !(document.getFirstElement() instanceof SOAPEnvelope)) {
            throw new com.wm.app.b2b.server.SOAPException("Client", "The message is no SOAP envelope", com.wm.app.b2b.server.SOAP.getSOAPActor(), null, protocol, false);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public String getInputEncoding()
    {
        return document == null ? null : document.getInputEncoding();
    }

    public SOAPEnvelope getEnvelope() throws javax.xml.soap.SOAPException
    {
        Node first = document == null ? null : document.getFirstElement();
        if (first instanceof SOAPEnvelope) return (SOAPEnvelope) first;
        throw new javax.xml.soap.SOAPException("The SOAP part holds no envelope");
    }

    /** Takes the envelope out of the document. */
    public void removeEnvelope()
    {
        Node first = document == null ? null : document.getFirstElement();
        if (first instanceof SOAPEnvelope) first.detachNode();
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(ContentType contentType)
    {
        this.contentType = contentType;
        if (contentType != null) setMimeHeader("Content-Type", contentType.toString());
    }

    public void removeMimeHeader(String header)
    {
        mimeHeaders.removeHeader(header);
    }

    public void removeAllMimeHeaders()
    {
        mimeHeaders.removeAllHeaders();
    }

    public String[] getMimeHeader(String name)
    {
        return mimeHeaders.getHeader(name);
    }

    public void setMimeHeader(String name, String value)
    {
        mimeHeaders.setHeader(name, value);
    }

    public void addMimeHeader(String name, String value)
    {
        mimeHeaders.addHeader(name, value);
    }

    public Iterator<MimeHeader> getAllMimeHeaders()
    {
        return mimeHeaders.getAllHeaders();
    }

    public Iterator<MimeHeader> getMatchingMimeHeaders(String[] names)
    {
        return mimeHeaders.getMatchingHeaders(names);
    }

    public Iterator<MimeHeader> getNonMatchingMimeHeaders(String[] names)
    {
        return mimeHeaders.getNonMatchingHeaders(names);
    }

    /** Replaces the document by the markup of a stream source. */
    public void setContent(Source source) throws javax.xml.soap.SOAPException
    {
        if (!(source instanceof StreamSource)) throw new javax.xml.soap.SOAPException("Only stream sources can be set");
        StreamSource ss = (StreamSource) source;
        try {
            InputStream in = ss.getInputStream();
            Reader reader = ss.getReader();
            String encoding = null;
            if (in == null && reader != null) {
                StringBuilder chars = new StringBuilder();
                for (int c; (c = reader.read()) != -1; ) chars.append((char) c);
                in = new ByteArrayInputStream(chars.toString().getBytes("UTF-8"));
                encoding = "UTF-8";
            }
            Document doc = new Document(in, ss.getSystemId(), encoding, false, Document.SAAJ_BUILDER);
            doc.completeLoad();
            this.document = doc;
            if (validate) getEnvelope();
        } catch (Exception e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }

    public Source getContent() throws javax.xml.soap.SOAPException
    {
        StringBuffer sb = new StringBuffer();
        document.appendGeneratedMarkup(sb);
        String enc = getInputEncoding() == null ? "UTF-8" : getInputEncoding();
        try {
            return new StreamSource(new ByteArrayInputStream(sb.toString().getBytes(enc)));
        } catch (IOException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }

    // ---------------------------------------------------------------- SAAJ node

    public String getValue()
    {
        return null;
    }

    public void setValue(String value)
    {
        throw new IllegalStateException("The SOAP part has no value");
    }

    public void setParentElement(javax.xml.soap.SOAPElement parent) throws javax.xml.soap.SOAPException
    {
        throw new javax.xml.soap.SOAPException("The SOAP part has no parent");
    }

    public javax.xml.soap.SOAPElement getParentElement()
    {
        return null;
    }

    public void detachNode()
    {
    }

    public void recycleNode()
    {
    }

    // ---------------------------------------------------------------- DOM, on the document

    public org.w3c.dom.DocumentType getDoctype()
    {
        return document.getDoctype();
    }

    public org.w3c.dom.DOMImplementation getImplementation()
    {
        return document.getImplementation();
    }

    public org.w3c.dom.Element getDocumentElement()
    {
        return document.getDocumentElement();
    }

    public org.w3c.dom.Element createElement(String tagName)
    {
        return document.createElement(tagName);
    }

    public org.w3c.dom.DocumentFragment createDocumentFragment()
    {
        return document.createDocumentFragment();
    }

    public org.w3c.dom.Text createTextNode(String data)
    {
        return document.createTextNode(data);
    }

    public org.w3c.dom.Comment createComment(String data)
    {
        return document.createComment(data);
    }

    public org.w3c.dom.CDATASection createCDATASection(String data)
    {
        return document.createCDATASection(data);
    }

    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data)
    {
        return document.createProcessingInstruction(target, data);
    }

    public org.w3c.dom.Attr createAttribute(String name)
    {
        return document.createAttribute(name);
    }

    public org.w3c.dom.EntityReference createEntityReference(String name)
    {
        return document.createEntityReference(name);
    }

    public org.w3c.dom.NodeList getElementsByTagName(String tagname)
    {
        return document.getElementsByTagName(tagname);
    }

    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep)
    {
        return document.importNode(importedNode, deep);
    }

    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName)
    {
        return document.createElementNS(namespaceURI, qualifiedName);
    }

    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName)
    {
        return document.createAttributeNS(namespaceURI, qualifiedName);
    }

    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    {
        return document.getElementsByTagNameNS(namespaceURI, localName);
    }

    public org.w3c.dom.Element getElementById(String elementId)
    {
        return document.getElementById(elementId);
    }


    public String getXmlEncoding()
    {
        return document.getXmlEncoding();
    }

    public boolean getXmlStandalone()
    {
        return document.getXmlStandalone();
    }

    public void setXmlStandalone(boolean xmlStandalone)
    {
        document.setXmlStandalone(xmlStandalone);
    }

    public String getXmlVersion()
    {
        return document.getXmlVersion();
    }

    public void setXmlVersion(String xmlVersion)
    {
        document.setXmlVersion(xmlVersion);
    }

    public boolean getStrictErrorChecking()
    {
        return document.getStrictErrorChecking();
    }

    public void setStrictErrorChecking(boolean strictErrorChecking)
    {
        document.setStrictErrorChecking(strictErrorChecking);
    }

    public String getDocumentURI()
    {
        return document.getDocumentURI();
    }

    public void setDocumentURI(String documentURI)
    {
        document.setDocumentURI(documentURI);
    }

    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source)
    {
        return document.adoptNode(source);
    }

    public org.w3c.dom.DOMConfiguration getDomConfig()
    {
        return document.getDomConfig();
    }

    public void normalizeDocument()
    {
        document.normalizeDocument();
    }

    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName)
    {
        return document.renameNode(n, namespaceURI, qualifiedName);
    }

    public String getNodeName()
    {
        return document.getNodeName();
    }

    public String getNodeValue()
    {
        return document.getNodeValue();
    }

    public void setNodeValue(String nodeValue)
    {
        document.setNodeValue(nodeValue);
    }

    public short getNodeType()
    {
        return document.getNodeType();
    }

    public org.w3c.dom.Node getParentNode()
    {
        return document.getParentNode();
    }

    public org.w3c.dom.NodeList getChildNodes()
    {
        return document.getChildNodes();
    }

    public org.w3c.dom.Node getFirstChild()
    {
        return document.getFirstChild();
    }

    public org.w3c.dom.Node getLastChild()
    {
        return document.getLastChild();
    }

    public org.w3c.dom.Node getPreviousSibling()
    {
        return document.getPreviousSibling();
    }

    public org.w3c.dom.Node getNextSibling()
    {
        return document.getNextSibling();
    }

    public org.w3c.dom.NamedNodeMap getAttributes()
    {
        return document.getAttributes();
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return document.getOwnerDocument();
    }

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild)
    {
        return document.insertBefore(newChild, refChild);
    }

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild)
    {
        return document.replaceChild(newChild, oldChild);
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild)
    {
        return document.removeChild(oldChild);
    }

    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild)
    {
        return document.appendChild(newChild);
    }

    public boolean hasChildNodes()
    {
        return document.hasChildNodes();
    }

    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        return document.cloneNode(deep);
    }

    public void normalize()
    {
        document.normalize();
    }

    public boolean isSupported(String feature, String version)
    {
        return document.isSupported(feature, version);
    }

    public String getNamespaceURI()
    {
        return document.getNamespaceURI();
    }

    public String getPrefix()
    {
        return document.getPrefix();
    }

    public void setPrefix(String prefix)
    {
        document.setPrefix(prefix);
    }

    public String getLocalName()
    {
        return document.getLocalName();
    }

    public boolean hasAttributes()
    {
        return document.hasAttributes();
    }

    public String getBaseURI()
    {
        return document.getBaseURI();
    }

    public short compareDocumentPosition(org.w3c.dom.Node other)
    {
        return document.compareDocumentPosition(other);
    }

    public String getTextContent()
    {
        return document.getTextContent();
    }

    public void setTextContent(String textContent)
    {
        document.setTextContent(textContent);
    }

    public boolean isSameNode(org.w3c.dom.Node other)
    {
        return document.isSameNode(other);
    }

    public String lookupPrefix(String namespaceURI)
    {
        return document.lookupPrefix(namespaceURI);
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        return document.isDefaultNamespace(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix)
    {
        return document.lookupNamespaceURI(prefix);
    }

    public boolean isEqualNode(org.w3c.dom.Node arg)
    {
        return document.isEqualNode(arg);
    }

    public Object getFeature(String feature, String version)
    {
        return document.getFeature(feature, version);
    }

    public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler)
    {
        return document.setUserData(key, data, handler);
    }

    public Object getUserData(String key)
    {
        return document.getUserData(key);
    }
}
