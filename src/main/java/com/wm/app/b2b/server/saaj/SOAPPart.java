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

    public org.w3c.dom.Element createElement(String a0)
    {
        return document.createElement(a0);
    }

    public org.w3c.dom.DocumentFragment createDocumentFragment()
    {
        return document.createDocumentFragment();
    }

    public org.w3c.dom.Text createTextNode(String a0)
    {
        return document.createTextNode(a0);
    }

    public org.w3c.dom.Comment createComment(String a0)
    {
        return document.createComment(a0);
    }

    public org.w3c.dom.CDATASection createCDATASection(String a0)
    {
        return document.createCDATASection(a0);
    }

    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String a0, String a1)
    {
        return document.createProcessingInstruction(a0, a1);
    }

    public org.w3c.dom.Attr createAttribute(String a0)
    {
        return document.createAttribute(a0);
    }

    public org.w3c.dom.EntityReference createEntityReference(String a0)
    {
        return document.createEntityReference(a0);
    }

    public org.w3c.dom.NodeList getElementsByTagName(String a0)
    {
        return document.getElementsByTagName(a0);
    }

    public org.w3c.dom.Node importNode(org.w3c.dom.Node a0, boolean a1)
    {
        return document.importNode(a0, a1);
    }

    public org.w3c.dom.Element createElementNS(String a0, String a1)
    {
        return document.createElementNS(a0, a1);
    }

    public org.w3c.dom.Attr createAttributeNS(String a0, String a1)
    {
        return document.createAttributeNS(a0, a1);
    }

    public org.w3c.dom.NodeList getElementsByTagNameNS(String a0, String a1)
    {
        return document.getElementsByTagNameNS(a0, a1);
    }

    public org.w3c.dom.Element getElementById(String a0)
    {
        return document.getElementById(a0);
    }


    public String getXmlEncoding()
    {
        return document.getXmlEncoding();
    }

    public boolean getXmlStandalone()
    {
        return document.getXmlStandalone();
    }

    public void setXmlStandalone(boolean a0)
    {
        document.setXmlStandalone(a0);
    }

    public String getXmlVersion()
    {
        return document.getXmlVersion();
    }

    public void setXmlVersion(String a0)
    {
        document.setXmlVersion(a0);
    }

    public boolean getStrictErrorChecking()
    {
        return document.getStrictErrorChecking();
    }

    public void setStrictErrorChecking(boolean a0)
    {
        document.setStrictErrorChecking(a0);
    }

    public String getDocumentURI()
    {
        return document.getDocumentURI();
    }

    public void setDocumentURI(String a0)
    {
        document.setDocumentURI(a0);
    }

    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node a0)
    {
        return document.adoptNode(a0);
    }

    public org.w3c.dom.DOMConfiguration getDomConfig()
    {
        return document.getDomConfig();
    }

    public void normalizeDocument()
    {
        document.normalizeDocument();
    }

    public org.w3c.dom.Node renameNode(org.w3c.dom.Node a0, String a1, String a2)
    {
        return document.renameNode(a0, a1, a2);
    }

    public String getNodeName()
    {
        return document.getNodeName();
    }

    public String getNodeValue()
    {
        return document.getNodeValue();
    }

    public void setNodeValue(String a0)
    {
        document.setNodeValue(a0);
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

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node a0, org.w3c.dom.Node a1)
    {
        return document.insertBefore(a0, a1);
    }

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node a0, org.w3c.dom.Node a1)
    {
        return document.replaceChild(a0, a1);
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node a0)
    {
        return document.removeChild(a0);
    }

    public org.w3c.dom.Node appendChild(org.w3c.dom.Node a0)
    {
        return document.appendChild(a0);
    }

    public boolean hasChildNodes()
    {
        return document.hasChildNodes();
    }

    public org.w3c.dom.Node cloneNode(boolean a0)
    {
        return document.cloneNode(a0);
    }

    public void normalize()
    {
        document.normalize();
    }

    public boolean isSupported(String a0, String a1)
    {
        return document.isSupported(a0, a1);
    }

    public String getNamespaceURI()
    {
        return document.getNamespaceURI();
    }

    public String getPrefix()
    {
        return document.getPrefix();
    }

    public void setPrefix(String a0)
    {
        document.setPrefix(a0);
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

    public short compareDocumentPosition(org.w3c.dom.Node a0)
    {
        return document.compareDocumentPosition(a0);
    }

    public String getTextContent()
    {
        return document.getTextContent();
    }

    public void setTextContent(String a0)
    {
        document.setTextContent(a0);
    }

    public boolean isSameNode(org.w3c.dom.Node a0)
    {
        return document.isSameNode(a0);
    }

    public String lookupPrefix(String a0)
    {
        return document.lookupPrefix(a0);
    }

    public boolean isDefaultNamespace(String a0)
    {
        return document.isDefaultNamespace(a0);
    }

    public String lookupNamespaceURI(String a0)
    {
        return document.lookupNamespaceURI(a0);
    }

    public boolean isEqualNode(org.w3c.dom.Node a0)
    {
        return document.isEqualNode(a0);
    }

    public Object getFeature(String a0, String a1)
    {
        return document.getFeature(a0, a1);
    }

    public Object setUserData(String a0, Object a1, org.w3c.dom.UserDataHandler a2)
    {
        return document.setUserData(a0, a1, a2);
    }

    public Object getUserData(String a0)
    {
        return document.getUserData(a0);
    }
}
