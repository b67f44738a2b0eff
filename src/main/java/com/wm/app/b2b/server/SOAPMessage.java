/*
 * Wraps one SOAP 1.1 or 1.2 envelope, parsed from a stream or built from a default template, as a
 * SAAJ message that server code can read and edit. The constructor reads the MIME headers and then
 * hands off to init, which parses the document into a SOAPPart, takes the protocol from the
 * envelope namespace, ensures a Header if asked, and reconciles the outer Content-Type through
 * validateContentType. Later calls reach the envelope through getEnvelope and add, list or remove
 * header, body and SOAP 1.1 trailer entries. The same object also validates the document against
 * schemas, holds RPC context for a later response, and forwards attachment calls to a lazily
 * created helper.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SAAJDocumentBuilder;
import com.wm.app.b2b.server.saaj.SOAPBodyElement;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.app.b2b.server.saaj.SOAPElement;
import com.wm.app.b2b.server.saaj.SOAPEnvelope;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.saaj.SOAPPart;
import com.wm.app.b2b.server.soap.attachments.AttachmentsHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.EntityTable;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.StringCodable;
import com.wm.util.text.UUID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPHeader;

/**
 * Both the SAAJ contract and the StringCodable contract are served by the same parsed document:
 * getValue and toString serialize it, and writeTo writes those characters as bytes. The protocol,
 * content type and content encoding fields are shared state that init, validateContentType and the
 * MIME-related setters all read and rewrite.
 */
public class SOAPMessage extends javax.xml.soap.SOAPMessage implements StringCodable, SOAPConstants {

     public static final String CONTENT_ENCODING = "Content-Encoding";
     public static final String CONTENT_TYPE = "Content-Type";
     public static final String ENFORCE_NS_KEY = "watt.server.SOAP.enforceMsgPartNS";

     /**
      * MIME headers given at construction; init reads Content-Id from them after parsing.
      */
     private MimeHeaders _headers = null;
     /**
      * Holds the parsed document and envelope; null until init finishes, which is why getEnvelope
      * checks it.
      */
     private SOAPPart _soapPart = null;
     private String _contentDescription = "";
     /**
      * Defaults to SOAP 1.1; init overwrites it from the envelope namespace, so after parsing it
      * reflects the document rather than the caller's hint.
      */
     private String _protocol = "SOAP 1.1 Protocol";
     /**
      * Outer content type of the whole message; validateContentType fills it in when absent, so
      * after a successful init it is never null.
      */
     private ContentType _contentType;
     /**
      * Charset name used to decode input and encode output; it comes from the Content-Encoding
      * header, the charset parameter, or the parsed document, in that order of preference.
      */
     private String _contentEncoding;
     private boolean _writeXMLDeclaration = false;
     /**
      * Created only by createAttachmentPart; until then the attachment methods act on an empty
      * set.
      */
     private AttachmentsHelper attachments = null;
    
     /**
      * Whether init should create an empty Header element when the envelope has none.
      */
     private boolean _addEmptyHeader = true;
     
     /**
      * Set only through setSoapAction, so during construction it is always null and only later
      * calls to validateContentType can add it as the SOAP 1.2 action parameter.
      */
     private String soapAction = null;

     /**
      * Convenience form that validates the SOAP data and adds an empty Header when missing.
      */
     public SOAPMessage (MimeHeaders headers, InputStream is, String protocol) throws SOAPException {
          this(headers, is, protocol, true, true);
     }

     /**
      * A null stream builds a default empty envelope; otherwise the stream is parsed. A
      * ParseException here can only come from an unparsable Content-Type header value, and it is
      * reported as an invalid root part content type.
      */
     public SOAPMessage (MimeHeaders headers, InputStream is, String protocol, boolean validateSOAPData, boolean addEmptyHeader) throws SOAPException {
          try {
               _addEmptyHeader = addEmptyHeader;
               _headers = headers;
               // Only the exact string for SOAP 1.2 is accepted; anything else leaves SOAP 1.1.
               // This value matters mainly for defaultInit, because init replaces it from the
               // envelope namespace.
               if (protocol != null && protocol.equals("SOAP 1.2 Protocol")) {
                    this._protocol = protocol;
               }
               if (headers != null) {
                    // Only the first Content-Type value is used when the header is repeated.
                    String[] contentTypes = headers.getHeader(CONTENT_TYPE);
                    String contentType = contentTypes != null ? contentTypes[0] : null;
                    if (contentType != null) {
                         _contentType = new ContentType(contentType);
                    }

                    String[] contentEncodings = headers.getHeader(CONTENT_ENCODING);
                    // An explicit Content-Encoding header wins over the charset parameter of the
                    // content type.
                    if (contentEncodings != null && contentEncodings[0] != null) {
                         _contentEncoding = contentEncodings[0];
                    }

                    if (_contentEncoding == null && _contentType != null) {
                         // Example: Content-Type "text/xml; charset=ISO-8859-1" with no
                         // Content-Encoding header gives the encoding "ISO-8859-1", which init
                         // then uses to decode the stream.
                         _contentEncoding = _contentType.getParameter("charset");
                    }
               }

               if (is != null) {
                    init(is, validateSOAPData, addEmptyHeader);
               } else {
                    defaultInit(validateSOAPData, addEmptyHeader);
               }
          } catch (SOAPException e) {
               // Rethrown as is so the ParseException branch below does not wrap SOAP faults a
               // second time.
               throw e;
          } catch (ParseException e) {
               JournalLogger.logError(9327, 88);
               // Uses the constructor argument as the protocol for the fault, not the field, since
               // parsing may not have run yet.
               throw new SOAPException("Server", SOAPExceptionBundle.INVALID_ROOT_PART_CONTENT_TYPE, SOAP.getSOAPActor(), null, null, e, null, true, protocol);
          }
     }

     /**
      * Reparses a message with validation on, keeping the header policy chosen at construction.
      */
     private void init(Object message) throws SOAPException {
          init(message, true, this._addEmptyHeader);
     }

     /**
      * Accepts either an InputStream or an already built Document. Steps run in a fixed order:
      * configure the builder, drop any prior envelope, finish loading, wrap in a SOAPPart, fix the
      * protocol, ensure the header, reconcile the content type, then set the Content-Id, because
      * each later step reads what the earlier one produced.
      */
     private void init(Object message, boolean validateSOAPData, boolean addEmptyHeader) throws SOAPException {
          try {
               Document document = null;
               if (message instanceof InputStream) {
                    // Decodes using the known content encoding; when it is null the Document works
                    // out the encoding from the input itself.
                    document = new Document((InputStream) message, null, _contentEncoding, false, 3);
               } else if (message instanceof Document) {
                    document = (Document) message;
               }

               // Only the SAAJ tree builder knows about SOAP-specific validation, so the flag is
               // passed on just when that builder is in use.
               if ((Object) document.getTreeBuilder() instanceof SAAJDocumentBuilder) {
                    ((SAAJDocumentBuilder) (Object) document.getTreeBuilder()).setValidateSoapMessage(validateSOAPData);
               }

               if (getEnvelope() != null) {
                    // Clears the envelope of a previous parse before the new document replaces the
                    // SOAPPart.
                    _soapPart.removeEnvelope();
               }

               // Loading must be complete before the input encoding can be read and before the
               // SOAPPart walks the tree.
               document.completeLoad();
               if (_contentEncoding == null) {
                    // Falls back to the encoding the parser detected, mapped to its IANA name, so
                    // writeTo later uses the same charset.
                    _contentEncoding = EncodingNames.getIANAName(document.getInputEncoding());
               }

               _soapPart = new SOAPPart(document, _protocol, validateSOAPData);

               String primary = getEnvelope().getNamespaceURI();
               // The envelope namespace decides the protocol: only the SOAP 1.2 namespace,
               // compared ignoring case, selects 1.2, and any other namespace is treated as 1.1.
               if ("http://www.w3.org/2003/05/soap-envelope".equalsIgnoreCase(primary)) {
                    _protocol = "SOAP 1.2 Protocol";
                    // Pushes the protocol down into the envelope so its child elements agree with
                    // the message.
                    getEnvelope().propagateProtocol(_protocol);
               } else {
                    _protocol = "SOAP 1.1 Protocol";
                    getEnvelope().propagateProtocol(_protocol);
                    
               }

               // The returned node is not needed here; the call only ensures a Header exists when
               // addEmptyHeader is true.
               getHeaderNode(addEmptyHeader);
               // Must run before the Content-Id lookup below, since it guarantees _contentType is
               // not null.
               validateContentType();
               if (_headers != null) {
                    String[] contentIds = _headers.getHeader("Content-Id");
                    String contentId = contentIds != null ? contentIds[0] : null;
                    
                    // Fall back to the "start" parameter of the outer content type
                    if (contentId == null) {
                         // For a multipart message the start parameter names the root part, so it
                         // doubles as the root part's Content-Id.
                         contentId = _contentType.getParameter("start");
                    }
                    
                    if (contentId != null) {
                         _soapPart.setContentId(contentId);
                    }
               }
          }

          catch (ParseException e) {
               JournalLogger.logError(9327, 88);
               throw new SOAPException("Server", SOAPExceptionBundle.INVALID_ROOT_PART_CONTENT_TYPE, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          } catch (WMDocumentException e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          } catch (IOException e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
     }

     /**
      * Builds an empty envelope for the current protocol and parses it through init, so new
      * messages take the same path as received ones.
      */
     private void defaultInit(boolean validateSOAPData, boolean addEmptyHeader) throws SOAPException {
          String envelope;

          if (_protocol.equals("SOAP 1.2 Protocol")) {
               envelope = SOAP.getDefaultEnvelope12(_contentEncoding);
          } else {
               envelope = SOAP.getDefaultEnvelope(_contentEncoding);
          }

          try {
               // The template is encoded with the known content encoding, or UTF-8 when none is
               // known, and init decodes it with that same encoding. Any failure, including an
               // unknown charset name, is reported as a document error.
               init(new ByteArrayInputStream(envelope.getBytes(_contentEncoding != null ? _contentEncoding : "UTF-8")), validateSOAPData, addEmptyHeader);
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
     }

     /**
      * Makes the outer content type and the SOAP part's content type agree with the protocol and
      * the XOP packaging. A missing type gets a default; multipart/related gets start, start-info
      * and type parameters; a single-part type must match the protocol or the call fails. The
      * charset parameter is added last.
      */
     private void validateContentType() throws SOAPException, ParseException {
          // Make sure the _soapPart has a Content-Type header
          if (_protocol.equals("SOAP 1.2 Protocol")) {
               if (_contentType == null) {
                    // Example: SOAP 1.2 with no type and soapAction "urn:op" gives
                    // "application/soap+xml; action=urn:op".
                    _contentType = new ContentType("application/soap+xml");
                    if (soapAction != null) {
                         _contentType.setParameter("action", soapAction);
                    }
               }
               else if (!_contentType.getBaseType().equalsIgnoreCase("multipart/related")) {
                    // An action already present in the content type is kept, and soapAction only
                    // fills a gap.
                    String action = _contentType.getParameter("action");
                    if (action == null && soapAction != null) {
                         _contentType.setParameter("action", soapAction);
                    }
               }
          } else if (_protocol.equals("SOAP 1.1 Protocol") && this._contentType == null) {
               _contentType = new ContentType("text/xml");
          }
          
          // The base type is trimmed and lowercased so "Multipart/Related" and similar spellings
          // match the comparisons below.
          String baseType = _contentType.getBaseType();
          if (baseType != null) {
               baseType = baseType.trim().toLowerCase();
          }

          if (baseType.equals("multipart/related")) {
               String cid = _contentType.getParameter("start");
               if (cid == null) {
                    // No root id was given, so a fresh one in angle brackets is generated and
                    // written both to the SOAP part and to the start parameter so they refer to
                    // each other.
                    cid = "<" + UUID.generate() + ">";
                    _soapPart.setContentId(cid);
                    _contentType.setParameter("start", cid);
               }

               // start-info gives the media type of the root part: text/xml for SOAP 1.1, and
               // application/soap+xml for 1.2, with the action appended when known.
               String startInfo = _contentType.getParameter("start-info");
               if (startInfo == null) {
                    String startInfoStr = null;
                    if (_protocol.equals("SOAP 1.1 Protocol")) {
                         startInfoStr = "text/xml";
                    } else {
                         if (soapAction == null) {
                              startInfoStr = "application/soap+xml";
                         } else {
                              startInfoStr = "application/soap+xml; action=\"" + soapAction + "\"";
                         }

                    }
                    _contentType.setParameter("start-info", startInfoStr);
               }

               String type = _contentType.getParameter("type");
               if (type == null) {
                    // Without a type parameter the root is packaged as XOP: the SOAP part gets
                    // application/xop+xml with an inner type of the SOAP media type, and the outer
                    // type parameter names application/xop+xml.
                    ContentType partType = new ContentType("application/xop+xml");
                    _soapPart.setContentType(partType);
                    _contentType.setParameter("type", partType.getBaseType());

                    String typeStr = null;
                    if (_protocol.equals("SOAP 1.1 Protocol")) {
                         typeStr = "text/xml";
                    } else {
                         if (soapAction == null) {
                              typeStr = "application/soap+xml";
                         } else {
                              typeStr = "application/soap+xml; action=\"" + soapAction + "\"";
                         }
                    }

                    _soapPart.getContentType().setParameter("type", typeStr);
               } else {
                    // An existing type parameter is parsed as a content type in its own right;
                    // when it carries no inner type, one matching the protocol is added and that
                    // becomes the SOAP part's content type. When it already has one, the SOAP
                    // part's type is left unchanged.
                    ContentType partType = new ContentType(type);
                    type = partType.getParameter("type");
                    if (type == null) {
                         if (_protocol.equals("SOAP 1.1 Protocol")) {
                              partType.setParameter("type", "text/xml");
                         } else {
                              partType.setParameter("type", "application/soap+xml");
                         }
                         _soapPart.setContentType(partType);
                    }
               }
          } else {
               // For a single-part message the SOAP part shares the same ContentType object as the
               // outer type, so the charset added at the end shows on both.
               if (baseType.startsWith("application/soap+xml") && _protocol.equals("SOAP 1.2 Protocol")) {
                    _soapPart.setContentType(_contentType);
               } else {
                    // Example: text/xml under SOAP 1.2, or application/soap+xml under SOAP 1.1,
                    // reaches this branch and fails with an invalid outer content type.
                    if (!baseType.startsWith("text/xml") || !_protocol.equals("SOAP 1.1 Protocol")) {
                         JournalLogger.logError(9327, 88);
                         throw new SOAPException("Server", SOAPExceptionBundle.INVALID_OUTER_CONTENT_TYPE, SOAP.getSOAPActor(), null, null, null, null, false, this._protocol);
                    }
                    
                    _soapPart.setContentType(_contentType);
               }
          }

          if (_contentEncoding != null) {
               // Example: encoding "UTF-8" turns "text/xml" into "text/xml; charset=UTF-8".
               _contentType.setParameter("charset", _contentEncoding);
          }
     }

     public String getProtocol() {
          return _protocol;
     }
     
     /**
      * Sets the protocol of this message.
      * 
      * @param protocol
      */
     public void setProtocol(final String protocol) {
          // Changes only the field. The envelope is not re-propagated and the content type is not
          // rechecked, so a caller that needs those must reparse or call setContentType.
          this._protocol = protocol;
     }

     public Document getDocument() {
          return _soapPart.getDocument();
     }

     /**
      * Returns the document's first element, normally the Envelope; null when the SOAP part has no
      * document.
      */
     public Node getNode() throws SOAPException {
          Document document = _soapPart.getDocument();
          if (document == null) {
               return null;
          }

          try {
               return document.getFirstElement();
          } catch (Exception e) {
               throw new SOAPException("Client", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
     }

     /**
      * Queries the envelope, which records header blocks marked mustUnderstand that were not
      * understood.
      */
     public boolean getUnableToUnderstand() {
          return getEnvelope().getUnableToUnderstand();
     }

     public Vector getUnableToUnderstandNodes() {
          return getEnvelope().getUnableToUnderstandNodes();
     }

     public void setUnableToUnderstand(Node n) {
          getEnvelope().setUnableToUnderstand(n);
     }

     /**
      * Fills in the encoding lazily from the SOAP part's input encoding when no header or property
      * has set it.
      */
     public String getContentEncoding() {
          if (_contentEncoding == null) {
               _contentEncoding = EncodingNames.getIANAName(this._soapPart.getInputEncoding());
          }
          return _contentEncoding;
     }

     public Node getHeaderNode() throws SOAPException {
          return getHeaderNode(true);
     }
     
     
     /**
      * A missing header shows up as a SOAPException from getHeader. When addEmptyHeader is true a
      * new Header is added in its place; otherwise null is returned. Any other throwable from the
      * lookup also leaves the result null.
      */
     public Node getHeaderNode(final boolean addEmptyHeader) throws SOAPException {
          /**
           * Don't add the empty header if flag is false.
           */
          SOAPHeader header = null;
          try {
               header = this.getEnvelope().getHeader();
          } catch (javax.xml.soap.SOAPException se) {
               try {
                    if (addEmptyHeader) {
                         header = this.getEnvelope().addHeader();
                    }
               } catch (javax.xml.soap.SOAPException se2) {
                    throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, se2, null, true, this._protocol);
               }
          } catch (Throwable e) {
          }
          return (com.wm.app.b2b.server.saaj.SOAPHeader) header;
     }
     
     @SuppressWarnings("unchecked")
     public Node getBodyNode() throws SOAPException {
          SOAPBody body = null;
          try {
               body = getEnvelope().getBody();
          } catch (javax.xml.soap.SOAPException se) {
               try {
                    body = getEnvelope().addBody();
               } catch (javax.xml.soap.SOAPException se2) {
                    throw new SOAPException("Server", SOAPExceptionBundle.BODY_EXCEPTION, SOAP.getSOAPActor(), null, null, se2, null, true, this._protocol);
               }
          }
          return (com.wm.app.b2b.server.saaj.SOAPBody) body;
     }

     @SuppressWarnings("unchecked")
     public boolean addHeader(SOAPBlock block) throws SOAPException, ServiceException {
          boolean enforceNS = true;
          String enforceNSStr = System.getProperty(ENFORCE_NS_KEY);
          if (enforceNSStr != null && enforceNSStr.equals("false")) {
               enforceNS = false;
          }

          //Enforce that the header element in the input pipeline is namespace qualified
          if (enforceNS && !block.isNSQualified()) {
               throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.HEADER_MISSING_NS, "");
          }

          return addHeaderElement(block.getNode());
     }

     @SuppressWarnings("unchecked")
     public boolean addHeaderElement(Node original) throws SOAPException {
          boolean success = true;
          SOAPHeader header = null;
          try {
               header = this.getEnvelope().getHeader();
          } catch (javax.xml.soap.SOAPException se) {
               try {
                    header = this.getEnvelope().addHeader();
               } catch (javax.xml.soap.SOAPException se2) {
                    throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, se2, null, true, this._protocol);
               }
          }
          try {
               Node n = original;
               while (n != null) {
                    if (n instanceof ElementNode) {
                         com.wm.app.b2b.server.saaj.Name name = (com.wm.app.b2b.server.saaj.Name) com.wm.app.b2b.server.saaj.Name.create(n.getNodeName());

                         ((com.wm.app.b2b.server.saaj.SOAPHeader) header).copyHeaderElement(name, (ElementNode) n);
                    }
                    else if (n instanceof TextNode) {
                       header.addTextNode(((TextNode) n).getText());
                    }
                    // Siblings are walked, not children, so passing the first of several nodes
                    // adds them all.
                    n = n.getNextSiblingWm();
               }
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
          return success;
     }

     @SuppressWarnings("unchecked")
     public boolean addBody(SOAPBlock block) throws SOAPException, ServiceException {
          boolean enforceNS = true;
          String enforceNSStr = System.getProperty(ENFORCE_NS_KEY);
          if (enforceNSStr != null && enforceNSStr.equals("false")) {
               enforceNS = false;
          }

          //Enforce that the body element in the input pipeline is namespace qualified
          if (enforceNS && !block.isNSQualified()) {
               throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.BODY_MISSING_NS, "");
          }
          return addBodyElement(block.getNode());
     }

     @SuppressWarnings("unchecked")
     public boolean addBodyElement(Node original) throws SOAPException {
          boolean success = true;
          SOAPBody body = null;
          try {
               body = getEnvelope().getBody();
          } catch (javax.xml.soap.SOAPException se) {
               try {
                    body = getEnvelope().addBody();
               } catch (javax.xml.soap.SOAPException se2) {
                    throw new SOAPException("Server", SOAPExceptionBundle.BODY_EXCEPTION, SOAP.getSOAPActor(), null, null, se2, null, true, this._protocol);
               }
          }
          try {
               Node n = original;
               while (n != null) {
                    if (n instanceof ElementNode) {
                         com.wm.app.b2b.server.saaj.Name name = (com.wm.app.b2b.server.saaj.Name) com.wm.app.b2b.server.saaj.Name.create(n.getNodeName());

                         ((com.wm.app.b2b.server.saaj.SOAPBody) body).copyBodyElement(name, (ElementNode) n);
                    }
                    else if (n instanceof TextNode) {
                      body.addTextNode(((TextNode) n).getText());
                   }
                    n = n.getNextSiblingWm();
               }
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.HEADER_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
          return success;
     }

     /**
      * maybeClone runs before the node is fetched, so the node attached is whatever the block
      * holds after that call. father must be an ElementNode; otherwise the cast failure is wrapped
      * as a document error.
      */
     public boolean addChildren(Node father, SOAPBlock block) throws SOAPException {
          block.maybeClone();
          Node child = block.getNode();
          try {
               ((ElementNode) father).addChildren(child);
               return true;
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }

     }

     /**
      * Trailers are envelope children after the Body and exist only in SOAP 1.1, so SOAP 1.2
      * messages throw UnsupportedOperationException.
      */
     public boolean addTrailer(SOAPBlock trailer) throws SOAPException {
          if (getProtocol().equals("SOAP 1.2 Protocol")) {
               throw new UnsupportedOperationException("SOAPMessage.addTrailer");
          }
          return addTrailerEntry((ElementNode) trailer.getNode());
     }

     /**
      * Appends the element as a child of the envelope. Returns false only when no envelope is
      * present, and wraps any failure while adding.
      */
     public boolean addTrailerEntry(ElementNode trailer) throws SOAPException {
          if (getProtocol().equals("SOAP 1.2 Protocol")) {
               throw new UnsupportedOperationException("SOAPMessage.addTrailerEntry");
          }
          try {
               SOAPEnvelope envelope = getEnvelope();
               if (envelope == null) {
                    return false;
               }
               envelope.addChildren(trailer);
               return true;
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
     }

     /**
      * The array is sized by the header's child count, but only header elements from the iterator
      * fill it, so trailing slots can stay null when the header also holds other children.
      * putElementNodeClonesIntoPipeline skips those nulls. An empty header yields a zero-length
      * array.
      */
     public Node[] getHeaderNodes() throws SOAPException {
          Node[] nodes = new Node[0];
          try {
               Iterator iter = getEnvelope().getHeader().examineAllHeaderElements();
               nodes = new Node[((com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader()).getNumberOfChildren()];
               if (!iter.hasNext()) {
                    return new Node[0];
               } else {
                    int indx = 0;
                    while (iter.hasNext()) {
                         nodes[indx++] = (Node) iter.next();
                    }
               }
               return nodes;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.HEADER_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     @SuppressWarnings("unchecked")
     public Node[] getHeaderMustUnderstandNodes() throws SOAPException {
          Node[] nodes = new Node[0];
          try {
               Iterator iter = getEnvelope().getHeader().examineMustUnderstandHeaderElements("");
               nodes = (Node[]) new Node[((com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader()).getNumberOfChildren()];
               if (!iter.hasNext()) {
                    return new Node[0];
               } else {
                    int indx = 0;
                    while (iter.hasNext()) {
                         nodes[indx++] = (Node) iter.next();
                    }
               }

          } catch (javax.xml.soap.SOAPException e) {
          }

          return nodes;
     }

     /**
      * Same sizing and filling as getHeaderNodes, applied to Body elements.
      */
     public Node[] getBodyNodes() throws SOAPException {
          Node[] nodes = new Node[0];
          try {
               Iterator iter = ((com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody()).examineAllBodyElements();
               nodes = new Node[((com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody()).getNumberOfChildren()];
               if (!iter.hasNext()) {
                    return new Node[0];
               } else {
                    int indx = 0;
                    while (iter.hasNext()) {
                         nodes[indx++] = (Node) iter.next();
                    }
               }
               return nodes;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.BODY_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     /**
      * A SOAPException whose message contains the missing-header text yields an empty vector; any
      * other exception becomes a client header-entry fault.
      */
     public Vector<SOAPHeaderElement> getHeaderEntries() throws Exception {
          Vector<SOAPHeaderElement> headers = new Vector<SOAPHeaderElement>();

          try {
               com.wm.app.b2b.server.saaj.SOAPHeader header = (com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader();
               if (header != null) {
                    Iterator iter = header.examineAllHeaderElements();

                    while (iter.hasNext()) {
                         headers.add((SOAPHeaderElement) iter.next());
                    }
               }
          } catch (javax.xml.soap.SOAPException se) {
               if (se.getMessage().indexOf(SOAPExceptionBundle.NO_HEADER_EXISTS) == -1) {
                    throw new SOAPException("Client", SOAPExceptionBundle.HEADER_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
               }
          }

          return headers;
     }

     public void getHeaderEntries(IData pipeline, String outvar) throws SOAPException {
          putElementNodeClonesIntoPipeline(pipeline, outvar, getHeaderNodes());
     }

     /**
      * Keeps only non-null nodes of type 1, which is the DOM element type, and stores them as a
      * fresh array under outvar. When no elements remain, the pipeline is left untouched, so
      * outvar is absent rather than empty.
      */
     public void putElementNodeClonesIntoPipeline(IData pipeline, String outvar, Node[] nodes) throws SOAPException {
          if (nodes == null) {
               return;
          }
          Vector v = new Vector();
          for (int i = 0; i < nodes.length; i++) {
               if (nodes[i] != null && nodes[i].getNodeType() == 1) {
                    v.addElement(nodes[i]);
               }
          }

          if (v.size() == 0) {
               return;
          }

          Node[] elements = new Node[v.size()];
          v.copyInto(elements);

          IDataCursor idc = pipeline.getCursor();
          IDataUtil.put(idc, outvar, elements);
     }

     /**
      * Puts the Body's element entries into the pipeline under outvar, using the same filtering as
      * the header version.
      */
     public void getBodyEntries(IData pipeline, String outvar) throws SOAPException {
          putElementNodeClonesIntoPipeline(pipeline, outvar, getBodyNodes());
     }

     public Vector getBodyEntries() throws Exception {
          Iterator iter = ((com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody()).examineAllBodyElements();
          Vector bodies = new Vector();

          while (iter.hasNext()) {
               bodies.addElement((SOAPElement) iter.next());
          }

          return bodies;
     }

     /**
      * Collects clones of every element that follows the Body among its siblings, and stores them
      * under outvar. Nothing is written when the Body is missing or has no element siblings. SOAP
      * 1.2 messages throw.
      */
     public void getTrailerEntries(IData pipeline, String outvar) throws SOAPException {
          if (getProtocol().equals("SOAP 1.2 Protocol")) {
               throw new UnsupportedOperationException("SOAPMessage.addTrailer");
          }
          try {
               Node body = getBodyNode();
               if (body == null) {
                    return;
               }
               body = body.getNextSiblingWm();
               if (body == null) {
                    return;
               }

               Vector v = new Vector();
               while (body != null) {
                    if (body.getNodeType() == 1) {
                         v.addElement(body.getClone());
                    }
                    body = body.getNextSiblingWm();
               }

               int size = v.size();
               if (size == 0) {
                    return;
               }

               Node[] trailers = new Node[size];
               v.copyInto(trailers);
               for (int i = 0; i < size; i++) {
                    trailers[i] = (Node) v.elementAt(i);
               }

               IDataCursor idc = pipeline.getCursor();
               IDataUtil.put(idc, outvar, trailers);
          } catch (Exception e) {
               throw new SOAPException("Client", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }
     }

     @SuppressWarnings("unchecked")
     public boolean removeHeaderEntry(Node entry) throws SOAPException {
          SOAPElement element = null;
          try {
               Iterator iter;
               com.wm.app.b2b.server.saaj.SOAPHeader header = (com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader();

               for (iter = header.examineHeaderElement(entry); iter.hasNext();) {
                    element = (SOAPHeaderElement) iter.next();
                    header.removeHeaderElement((SOAPHeaderElement) element);
               }
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.HEADER_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     /**
      * Removes the header element at the given index; the header's own method decides the meaning
      * of the index and how a bad one is handled.
      */
     public boolean removeHeaderEntry(int index) throws SOAPException {
          try {
               com.wm.app.b2b.server.saaj.SOAPHeader header = (com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader();

               header.removeHeaderElement(index);
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.HEADER_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     public boolean removeHeaderEntry(String localName, String URI) throws SOAPException {
          try {
               com.wm.app.b2b.server.saaj.SOAPHeader header = (com.wm.app.b2b.server.saaj.SOAPHeader) getEnvelope().getHeader();

               header.removeHeaderElement(localName, URI);
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.HEADER_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     public boolean removeHeader(SOAPHeader header) {
          return getEnvelope().removeHeader((com.wm.app.b2b.server.saaj.SOAPHeader) header);
     }

     public boolean removeBodyEntry(int index) throws SOAPException {
          try {
               com.wm.app.b2b.server.saaj.SOAPBody body = (com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody();
               body.removeBodyElement(index);
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.BODY_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     public boolean removeBodyEntry(Node entry) throws SOAPException {
          SOAPElement element = null;
          try {
               com.wm.app.b2b.server.saaj.SOAPBody body = (com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody();

               Iterator iter;
               for (iter = body.examineBodyElement(entry); iter.hasNext();) {
                    element = (SOAPBodyElement) iter.next();
                    body.removeBodyElement((SOAPBodyElement) element);
               }
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.BODY_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     /**
      * Removes body elements matching the local name and namespace URI through the body's own
      * method, and maps any SOAPException to a body-entry fault.
      */
     public boolean removeBodyEntry(String localName, String URI) throws SOAPException {
          try {
               com.wm.app.b2b.server.saaj.SOAPBody body = (com.wm.app.b2b.server.saaj.SOAPBody) getEnvelope().getBody();

               body.removeBodyElement(localName, URI);
               return true;
          } catch (javax.xml.soap.SOAPException se) {
               throw new SOAPException("Client", SOAPExceptionBundle.BODY_ENTRY_EXCEPTION, SOAP.getSOAPActor(), null, null, se, null, true, this._protocol);
          }
     }

     /**
      * index counts element-or-text siblings after the Body starting from zero. The loop moves
      * index plus one steps, so index 1 removes the second sibling after the Body. Returns false
      * when the Body or that sibling does not exist.
      */
     public boolean removeTrailer(int index) throws SOAPException {
          if (getProtocol().equals("SOAP 1.2 Protocol")) {
               throw new UnsupportedOperationException("SOAPMessage.removeTrailer");
          }
          Node node = getBodyNode();
          if (node == null) {
               return false;
          }

          Node parent = node.getParent();
          try {
               for (int i = 0; i <= index; ++i) {
                    node = node.getNextSiblingWm();
                    if (node == null) {
                         return false;
                    }
               }
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }

          parent.removeChild(node);
          return true;
     }

     /**
      * Detaches the node from its parent; a node that has no parent gives false.
      */
     public boolean removeNode(Node entry) throws SOAPException {
          Node parent = entry.getParent();
          if (parent == null) {
               return false;
          }
          parent.removeChild(entry);
          return true;
     }

     /**
      * Serializes the whole document as markup. On failure it returns the exception message
      * instead of throwing, so callers always get a string.
      */
     @Override
     public String toString() {
          try {
               StringBuffer sb = new StringBuffer();
               _soapPart.getDocument().appendGeneratedMarkup(sb);
               return sb.toString();
          } catch (Exception e) {
               return e.getMessage();
          }
     }

     /**
      * Decoding from a string is not supported; the value passed in is ignored.
      */
     public void setValue(String val) {
     }

     @Override
     public String getValue() {
          return toString();
     }

     /**
      * Read once when the class loads, so a later change to the system property does not take
      * effect. Validation is on unless the property says "false".
      */
     private static boolean validateIt = Boolean.valueOf(System.getProperty("watt.server.SOAP.validateSOAPMessage", "true")).booleanValue();
     public static final int VALIDATING_REQUEST = 1;
     public static final int VALIDATING_RESPONSE = 2;
     public static final int VALIDATING_OTHER = 3;

     /**
      * An explicit doValidateStr overrides the global flag: "false" skips validation, null defers
      * to the system property, and any other value validates. Only an isValid result of exactly
      * "false" leads to a fault. All reported errors are collected into the fault detail as
      * validationError entries.
      */
     public void validate(final int validating, final String doValidateStr) throws SOAPException {
          if (doValidateStr == null) {
               if (!validateIt) {
                    return;
               }
          } else if (doValidateStr.equals("false")) {
               return;
          }

          Document doc = getDocument();

          // create schema validator
          Validator validator = Validator.create(doc, null);
          if (validator == null) {
               throw new SOAPException("Server", SOAPExceptionBundle.VALIDATOR_MISSING, SOAP.getSOAPActor(), null, null, null, null, true, this._protocol);
          }
          validator.setNamespace(Namespace.current());

          // set options
          validator.setIgnoreContent(false);
          validator.setVerbose(false);
          // -1 leaves the number of reported errors unbounded, so every problem ends up in the
          // fault detail.
          validator.setMaximumErrors(-1);

          // validate
          Values result;
          try {
               result = Values.use(validator.validate());
          } catch (Exception e) {
               throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }

          // check results
          String isValid = (String) result.get("isValid");
          if (!isValid.equals("false")) {
               return; // valid message, so bail out
          }

          IData id = IDataFactory.create();
          IDataCursor idc = id.getCursor();
          Object errors = result.get("errors");
          // The validator may report one error as a single Values or several as an array, so both
          // shapes are handled.
          if (errors instanceof Values[]) {
               Values[] v = (Values[]) errors;
               for (int i = 0; i < v.length; i++) {
                    idc.insertAfter("validationError", formatValidationError(v[i]));
               }
          } else if (errors instanceof Values) {
               idc.insertAfter("validationError", formatValidationError((Values) errors));
          }

          String faultType = "Server";
          String bundle = SOAPExceptionBundle.VALIDATE_FAILED;
          Object[] subs = null;
          Node firstNode = getNode();
          if (firstNode instanceof ElementNode || firstNode instanceof SOAPEnvelope) {
               // An Envelope whose namespace doesn't match the message protocol is reported as
               // VersionMismatch, with the actual and expected namespaces as substitutions.
               // Example: a SOAP 1.1 message whose Envelope uses the 1.2 namespace. Other failures
               // become Client plus VALIDATE_REQUEST_FAILED for requests, Server plus
               // VALIDATE_RESPONSE_FAILED for responses, and Server plus VALIDATE_FAILED
               // otherwise.
               if (firstNode.getLocalNameWm().toString().equals("Envelope")
                         && (this._protocol.equalsIgnoreCase("SOAP 1.1 Protocol") && !firstNode.getNamespaceUri().toString().equals("http://schemas.xmlsoap.org/soap/envelope/") || this._protocol
                                   .equalsIgnoreCase("SOAP 1.2 Protocol")
                                   && !firstNode.getNamespaceUri().toString().equals("http://www.w3.org/2003/05/soap-envelope"))) {
                    faultType = "VersionMismatch";
                    bundle = SOAPExceptionBundle.VERSION_MISMATCH;
                    String expectedNS = "http://schemas.xmlsoap.org/soap/envelope/";
                    if (this._protocol.equalsIgnoreCase("SOAP 1.2 Protocol")) {
                         expectedNS = "http://www.w3.org/2003/05/soap-envelope";
                    }
                    subs = new Object[] { firstNode.getNamespaceUri(), expectedNS };
               } else {
                    if (validating == VALIDATING_REQUEST) {
                         faultType = "Client";
                    }

                    if (validating == VALIDATING_REQUEST) {
                         bundle = SOAPExceptionBundle.VALIDATE_REQUEST_FAILED;
                    }
                    if (validating == VALIDATING_RESPONSE) {
                         bundle = SOAPExceptionBundle.VALIDATE_RESPONSE_FAILED;
                    }
               }
          }

          throw new SOAPException(faultType, bundle, SOAP.getSOAPActor(), null, subs, null, id, true, this._protocol);
     }

     /**
      * Builds one validationError XML fragment holding pathName, errorCode and errorMessage, with
      * each tag under the default prefix. Only the message is escaped, and its xml:lang comes from
      * the locale of the current session, so this must run on a thread that has an invoke state.
      */
     private String formatValidationError(Values v) {
          StringBuffer sb = new StringBuffer();
          sb.append("        <");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":validationError>\n");

          sb.append("            <");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":pathName>");
          sb.append(v.get("pathName"));
          sb.append("</");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":pathName>\n");

          sb.append("            <");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":errorCode>");
          sb.append(v.get("errorCode"));
          sb.append("</");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":errorCode>\n");

          String message = EntityTable.getXmlString((String) v.get("errorMessage"), false);
          iContext ic = InvokeState.getCurrentState().getSession().getIContext();

          sb.append("            <");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":errorMessage xml:lang=\"");
          sb.append(ic.getRfc3066());
          sb.append("\">");
          sb.append((String) message);
          sb.append("</");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":errorMessage>\n");

          sb.append("        </");
          sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
          sb.append(":validationError>\n");

          return sb.toString();
     }

     /**
      * RPC context is stored so response building can read it later; nothing in this class reads
      * it.
      */
     private IData rpcPipeline = null;
     private NSName rpcSvcName = null;
     private NSRecord rpcOutputSig = null;
     private QName rpcResponse = null;
     private Name rpcNominatedURI = null;
     private NSRecord rpcInputSig = null;

     /**
      * This overload leaves any earlier input signature in place.
      */
     public void saveRPCInfo(IData pipe, NSName svc, NSRecord sig, QName response, Name nominatedURI) {
          this.rpcPipeline = pipe;
          this.rpcSvcName = svc;
          this.rpcOutputSig = sig;
          this.rpcResponse = response;
          this.rpcNominatedURI = nominatedURI;
     }

     public void saveRPCInfo(IData pipe, NSName svc, NSRecord inSig, NSRecord outSig, QName response, Name nominatedURI) {
          this.rpcPipeline = pipe;
          this.rpcSvcName = svc;
          this.rpcOutputSig = outSig;
          this.rpcResponse = response;
          this.rpcNominatedURI = nominatedURI;
          this.rpcInputSig = inSig;
     }

     public IData getRPCPipeline() {
          return this.rpcPipeline;
     }

     public QName getResponseName() {
          return this.rpcResponse;
     }

     public NSName getSvcName() {
          return this.rpcSvcName;
     }

     public NSRecord getOutputSig() {
          return this.rpcOutputSig;
     }

     public NSRecord getInputSig() {
          return this.rpcInputSig;
     }

     public Name getNominatedURI() {
          return this.rpcNominatedURI;
     }

     public ContentType getContentType() {
          return this._contentType;
     }

     
     public String getSoapAction() {
          return soapAction;
     }

     /**
      * Replaces the whole content type, dropping earlier parameters, then lets validateContentType
      * add the start, type, action and charset parameters again. Example: true on a SOAP 1.1
      * message gives multipart/related with a generated start id and an application/xop+xml root
      * part.
      */
     public void setXopPackage(boolean xopPackage) throws SOAPException {
          try {
               if (xopPackage) {
                    _contentType = new ContentType("multipart/related");
               } else {
                    if (getProtocol().equals("SOAP 1.2 Protocol")) {
                         _contentType = new ContentType("application/soap+xml");
                    } else {
                         _contentType = new ContentType("text/xml");
                    }
               }
               validateContentType();
          } catch (ParseException e) {
               JournalLogger.logError(9327, 88);
               throw new SOAPException("Server", SOAPExceptionBundle.INVALID_OUTER_CONTENT_TYPE, SOAP.getSOAPActor(), null, null, e, null, true, this._protocol);
          }

     }

     /**
      * Compares the stored base type exactly with the lowercase form, and gives false when no
      * content type is set.
      */
     public boolean isXopPackage() {
          String bType = null;
          if (_contentType != null && (bType = _contentType.getBaseType()) != null) {
               return (bType.equals("multipart/related"));
          }
          return false;
     }

     /**
      * The new type is checked at once against the protocol; a single-part type that doesn't match
      * throws, and by then the field has already been replaced.
      */
     public void setContentType(ContentType cType) throws Exception {
          _contentType = cType;
          validateContentType();
     }

     public void setSoapAction(String soapAction) {
          this.soapAction = soapAction;
     }

     @Override
     public void setContentDescription(String description) {
          this._contentDescription = description;
     }

     @Override
     public String getContentDescription() {
          return this._contentDescription;
     }

     /**
      * Only the character set and XML declaration properties are supported, and both expect String
      * values; any other name raises a client fault naming the property. The declaration value is
      * parsed the same way as Boolean parsing, so only "true", in any case, sets it.
      */
     @Override
     public void setProperty(String property, Object value) throws javax.xml.soap.SOAPException {
          if (property.equals(SOAPMessage.CHARACTER_SET_ENCODING)) {
               this._contentEncoding = (String) value;
          } else if (property.equals(SOAPMessage.WRITE_XML_DECLARATION)) {
               this._writeXMLDeclaration = new Boolean((String) value);
          } else {
               throw new com.wm.app.b2b.server.saaj.SOAPException(new SOAPException("Client", SOAPExceptionBundle.UNKNOWN_PROPERTY, SOAP.getSOAPActor(), null, new Object[] {property},
                         null, null, true, this._protocol));
          }
     }

     @Override
     public Object getProperty(String property) throws javax.xml.soap.SOAPException {
          if (property.equals(SOAPMessage.CHARACTER_SET_ENCODING)) {
               return this._contentEncoding;
          } else if (property.equals(SOAPMessage.WRITE_XML_DECLARATION)) {
               // Returns the declaration flag boxed as a Boolean, whatever form was used to set
               // it.
               return new Boolean(this._writeXMLDeclaration);
          } else {
               throw new com.wm.app.b2b.server.saaj.SOAPException(new SOAPException("Client", SOAPExceptionBundle.UNKNOWN_PROPERTY, SOAP.getSOAPActor(), null, new Object[] {property},
                         null, null, true, this._protocol));
          }
     }

     @Override
     public javax.xml.soap.SOAPPart getSOAPPart() {
          return _soapPart;
     }

     @Override
     public SOAPBody getSOAPBody() throws javax.xml.soap.SOAPException {
          return _soapPart.getEnvelope().getBody();
     }

     @Override
     public SOAPHeader getSOAPHeader() throws javax.xml.soap.SOAPException {
          return _soapPart.getEnvelope().getHeader();
     }

     @Override
     @SuppressWarnings("unchecked")
     public void removeAllAttachments() {
          if (attachments != null) {
               attachments.removeAllAttachments();
          }
     }

     @Override
     public int countAttachments() {
          if (attachments != null) {
               return attachments.countAttachments();
          } else {
               return 0;
          }
     }

     /**
      * Without a helper this returns an iterator over an empty list instead of null.
      */
     @Override
     public Iterator getAttachments() {
          if (attachments != null) {
               return attachments.getAttachments();
          } else {
               return new LinkedList().iterator();
          }
     }

     @Override
     public Iterator getAttachments(MimeHeaders headers) {
          throw new UnsupportedOperationException("SOAPMessage.getAttachments(MimeHeaders )");
     }

     /**
      * Has no effect until createAttachmentPart has created the helper.
      */
     @Override
     public void addAttachmentPart(AttachmentPart part) {
          if (attachments != null) {
               attachments.addAttachmentPart(part);
          }
     }

     /**
      * Creates the attachments helper on first use; this is the only place it is created.
      */
     @Override
     public AttachmentPart createAttachmentPart() {
          if (attachments == null) {
               attachments = new AttachmentsHelper();
          }
          return attachments.createAttachmentPart();
     }

     @Override
     public MimeHeaders getMimeHeaders() {
          throw new UnsupportedOperationException("SOAPMessage.getMimeHeaders");
     }

     /**
      * Nothing is cached apart from the document, so there is nothing to save, and saveRequired
      * always reports false.
      */
     @Override
     public void saveChanges() throws javax.xml.soap.SOAPException {
     }

     @Override
     public boolean saveRequired() {
          return false;
     }

     @Override
     @SuppressWarnings("unchecked")
     public void writeTo(OutputStream os) throws javax.xml.soap.SOAPException, IOException {
          String encoding = getContentEncoding();
          os.write(toString().getBytes(encoding == null || "".equals(encoding) ? "UTF-8" : encoding));
     }

     /**
      * Gives null both before init has created a SOAP part and when the part can't provide an
      * envelope, so callers can test for null instead of catching.
      */
     protected SOAPEnvelope getEnvelope() {
          SOAPEnvelope envelope = null;

          if (_soapPart != null) {
               try {
                    envelope = _soapPart.getEnvelope();
               } catch (javax.xml.soap.SOAPException se) {
                    return null;
               }
          }
          return envelope;
     }

     @Override
     public AttachmentPart getAttachment(javax.xml.soap.SOAPElement element) {
          throw new UnsupportedOperationException("SOAPMessage.getAttachment(SOAPElement)");
     }

     @Override
     @SuppressWarnings("unchecked")
     public void removeAttachments(MimeHeaders headers) {
          if (attachments != null) {
               attachments.removeAttachments(headers);
          }
     }

}
