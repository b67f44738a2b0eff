/*
 * Converts IData pipelines into SOAP-encoded XML and back. Encoding writes either a full envelope
 * or a single header element as text, then walks the IData with a cursor. Each key goes to the
 * schema-driven encode when the NSRecord has a field of that name, and to the schema-less encode
 * otherwise. Both recurse through records and arrays and pass tags and values to a StyleEncoder
 * held in a per-call Context. Decoding builds a Context with a StyleDecoder, feeds it start,
 * character and end events for each element, patches forward multi-references, and returns the
 * Context pipeline. The instance fields are options read throughout a call, so set them before
 * encode or decode.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.ArrayType;
import com.wm.soap.coder.ArrayTypeParser;
import com.wm.soap.coder.Context;
import com.wm.soap.coder.EncodingRegistry;
import com.wm.soap.coder.EncodingStyles;
import com.wm.soap.coder.IComplexTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.ITypeCoder;
import com.wm.soap.coder.ProcessingState;
import com.wm.soap.coder.SchemaUtil;
import com.wm.soap.coder.SoapCoderException;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.SoapConstants;
import com.wm.soap.coder.SoapForwardRef;
import com.wm.soap.coder.StyleDecoder;
import com.wm.soap.coder.StyleEncoder;
import com.wm.soap.coder.TypeInformation;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.soap.encoding.CharacterCoder;
import com.wm.soap.encoding.XOPObjectCoder;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Table;
import com.wm.util.XMLUtils;
import com.wm.util.XOPObject;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.ValuesCodable;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * One instance holds the options for a kind of call and creates a fresh Context for each encode or
 * decode. Options may change between calls, but are read at many points inside one.
 */
public class SoapCoder extends IDataCoder implements ISoapCoder
{

  /**
   * Read once in the constructor from system properties. It is the only source of
   * configSecondryType, which enables precomputed secondary type names for provider-side,
   * non-WSDL-first, non-legacy encoding.
   */
  public static final String WATT_SERVER_SOAPRPC_USESECONDARYTYPE = "watt.server.SoapRPC.useSecondaryType";

  private static final boolean debug = false;
  private static final boolean debug2 = false;
  private static final boolean debugDecode = false;

  // Whether the sent SOAP message should have an XML declaration at the top
  private boolean _useXMLDeclaration = true;

  /**
   * When true, the writer and the re-parse of header XML both use UTF8, and the fixed UTF-8
   * declaration is written. When false, _fileEncoding is used for both and its IANA name goes into
   * the declaration.
   */
  private boolean _useUTF8 = true;

  /**
   * When true, a value whose class is in MUTABLE_TYPES gets an OID on first sight, and later
   * sightings of the same object become hrefs. The constructor replaces this default with the
   * server property.
   */
  private boolean _useMultiReferences = true;

  /**
   * Copied into each encoding Context, so the style encoders decide the layout; the root tags
   * written here use fixed indentation either way.
   */
  private boolean _makeItPretty = true;

  /**
   * Java charset name used only when _useUTF8 is false. It defaults to the platform file encoding.
   */
  private String  _fileEncoding;

  private String  _protocol; // protocol of SOAP request/incoming response

  /**
   * RPC wrapper element written inside Body, falling back to _defaultRoot when null. Its namespace
   * also seeds generated type names and Character/XOPObject schema types, and it is given to
   * ArrayTypeParser and to the decoding Context.
   */
  private QName root;
  /**
   * Element that wraps a header encode when isEncodingBody is false. Non-legacy body decoding
   * overwrites it with the namespace of each body entry and an empty local name.
   */
  private QName rootElementName;
  /**
   * Nominated URI given to the Context only when a full body is encoded; header encodes ignore it.
   */
  private Name aURI;

  /**
   * When true, accessors keep the raw key in non-legacy mode, and arrays may drop SOAP array
   * wrapping just as on the client side.
   */
  private boolean wsdlFirstProvider = false;
  private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL = false;
  /**
   * Set to true by encodeAsStream whenever type names are precomputed, and read by
   * computeSecondaryType to pick namespaced type names. No method of this class sets it back to
   * false, so it stays true for later encodes on this instance.
   */
  private boolean useSecondryType = false;
  /**
   * Snapshot of the system property named by WATT_SERVER_SOAPRPC_USESECONDARYTYPE, taken in the
   * constructor.
   */
  private boolean configSecondryType = false;
  /**
   * Only stored and returned by this class.
   */
  private boolean is71xRuntime = false;
  /**
   * Names of records without a schema. Any field nested under one of them, at any depth, keeps
   * SOAP array encoding even when its own flag says otherwise.
   */
  private ArrayList<NSName> userAddedRecords = new ArrayList<NSName>();

  public boolean isIs71xRuntime() {
    return is71xRuntime;
  }

  /**
   * Duplicates are ignored, so each name appears once. contains uses NSName equality, which is
   * also what userAdded relies on.
   */
  public void addUserAddedRecord(NSName nsr) {
    if( userAddedRecords.contains(nsr))
      return;
    userAddedRecords.add(nsr);
  }

  public void setIs71xRuntime(boolean is71xRuntime) {
    this.is71xRuntime = is71xRuntime;
  }

  public boolean isWsdlFirstProvider() {
      return wsdlFirstProvider;
  }

  public void setWsdlFirstProvider(boolean isWsdlFirstProvider) {
      this.wsdlFirstProvider = isWsdlFirstProvider;
  }

  public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {
    return wsdlFirstProviderCreatedFromISGeneratedWSDL;
  }

  public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {
    this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
  }
  /**
   * When true and not WSDL-first, accessors go through XMLUtils.encodeQName, and arrays are always
   * wrapped in an array-typed element.
   */
  private boolean providerSideCoder = false;

  /**
   * Defaults to true. Legacy mode NCName-encodes plain keys, names types with
   * createEncodingTypeName, and lets unknown keys through even into closed records.
   */
  private boolean legacyCall = true;

  /**
   * Passed only to SoapUtil.convertIDataToXMLNode on the schema-less header path.
   */
  private boolean isEncodeQName = true;

  private static final QName _defaultRoot         = SoapConstants.DEFAULT_ROOT;
  private static final com.wm.util.Name  _defaultEncodingStyle = SoapConstants.DEFAULT_ENCODING_STYLE;


  /**
   * The six leading spaces indent the RPC root tag inside Body.
   */
  private static final String LESS_THAN = "      <";
  private static final String LESS_THAN_ENDTAG = "\n      </"; // CR for Pretty
  private static final String GREATER_THAN = ">";
  private static final String GREATER_THAN_AND_NEW_LINE = ">\n";
  private static final String COLON = ":";
  private static final String EXPLICIT_NAMESPACE_DECL_PREFIX = " xmlns:";
  private static final String EQUALS_QUOTE = "=\"";
  /**
   * Only part of the initial capacity estimate in writeOpenRootTag. It sizes the buffer and has no
   * effect on the text written.
   */
  private static final int OPENTAG_DEAD_LENGTH = 12;
  private static final String QUOTE = "\"";

  /**
   * Used when _useUTF8 is true; the two constants below bracket the IANA charset name otherwise.
   */
  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
  private static final String XML_DECLARATION_OPEN_TAG = "<?xml version=\"1.0\" encoding=\"" ;
  private static final String XML_DECLARATION_CLOSE_TAG = "\" ?>\n" ;
  /**
   * Pipeline key whose string value names a document type that replaces the declared field while
   * encoding. encodeRecord never writes this key as an element.
   */
  private static final String STAR_DOC_TYPE = "*doctype";

  /**
   * Together with SOAP_NS, this identifies the SOAP-ENV:encodingStyle attribute that decoding
   * reads on each element.
   */
  private static final Name ENCODING_STYLE = Name.create ("encodingStyle");
  private static final Name SOAP_NS        = Name.create ("http://schemas.xmlsoap.org/soap/envelope/");

  /**
   * Only values whose exact class it contains take part in multi-reference OID tracking;
   * subclasses are not matched, since the lookup uses getClass.
   */
  private static final MutableTypes MUTABLE_TYPES = new MutableTypes();

  /**
   * Codes 0 to 4 come from computeType, codes 5 to 10 from computePrimaryType, and 12 to 15 mark
   * IData-like wrappers. Both encode paths switch on them, and TYPE_HREF is shared.
   */
  private static final int TYPE_NULL = 0;
  private static final int TYPE_OBJECT_ARRAY = 1;
  private static final int TYPE_CLASS = 2;
  private static final int TYPE_IDATA = 3;
  static final int TYPE_HREF  = 4;

  // the next three types represent array members
  private static final int TYPE_STRING = 5;
  private static final int TYPE_RECORD = 6;
  private static final int TYPE_OBJECT = 7;

  // the next two become array types
  private static final int TYPE_STRING_ARRAY = 8;
  private static final int TYPE_RECORD_ARRAY = 9;

  // these are used to represent orphaned types that are not
  // contained in a specific parent subrecord
  private static final int TYPE_ORPHAN = 10;

  private static final int TYPE_IDATACODABLE = 12;
  private static final int TYPE_IDATAPORTABLE = 13;
  private static final int TYPE_VALUESCODABLE = 14;

  private static final int TYPE_TABLE = 15;

  /**
   * Starting value before classification. In the schema-less encode it reaches the default case,
   * which writes the value through the String coder.
   */
  private static final int TYPE_UNKNOWN = 500;

  /**
   * Package-private, so instances come from elsewhere in this package. Multi-reference use comes
   * from the server Config, the secondary-type switch from system properties with "false" as the
   * fallback.
   */
  SoapCoder()
  {
    _useMultiReferences = Boolean.parseBoolean(Config.getProperty("true", "watt.server.SOAP.useMultiReference"));
    configSecondryType = Boolean.parseBoolean(System.getProperty(WATT_SERVER_SOAPRPC_USESECONDARYTYPE, "false"));

    _fileEncoding = EncUtil.getFileEncoding();
    rootElementName = null;
    providerSideCoder = false;
  }

  // ---------------------- Coder Options -----------------------------------

  public void setUseXMLDeclaration(boolean use)
  {
    // Only consulted when a full envelope is written; header encodes never write a declaration.
    _useXMLDeclaration = use;
  }

  public void setUseUTF8(boolean use)
  {
    _useUTF8 = use;
  }

  /**
   * This name is used for the writer, for re-parsing header output and, after IANA mapping, in the
   * declaration. All three must agree, or the re-parse in encodeNode reads bytes in a different
   * charset than they were written.
   */
  public void setEncoding(String encoding)
  {
    _fileEncoding = encoding;
  }

  public String getEncoding()
  {
    return _fileEncoding;
  }

  public void setUseMultiReferences(boolean use)
  {
    _useMultiReferences = use;
  }

  public void setMakeItPretty(boolean makeItPretty)
  {
    _makeItPretty = makeItPretty;
  }

  public void setProtocol(String protocol)
  {
    _protocol = protocol;
  }

  public String getProtocol()
  {
    return _protocol;
  }

  public QName getRootElementName() {
    return rootElementName;
  }

 /**
  * encodeHeaderElement with a null record takes the streaming path only when this is non-null;
  * otherwise it uses SoapUtil.convertIDataToXMLNode.
  */
 public void setRootElementName(QName responseName) {
    rootElementName = responseName;
  }

 public void setProviderSideCoder (boolean isProviderSideCoder) {
   providerSideCoder = isProviderSideCoder;
 }

  public boolean isProviderSideCoder () {
    return providerSideCoder;
  }

  public void setLegacyCall(boolean isLegacyCall) {
    legacyCall = isLegacyCall;
  }

  public boolean isLegacyCall() {
    return legacyCall;
  }

  public void setWrappedArray(boolean isWrappedArrays) {

  }

  public boolean isWrappedArray() {
    return false;
  }

  public void setEncodeQName(boolean isEncodeQName) {
    this.isEncodeQName = isEncodeQName;
  }

  public boolean isEncodeQName() {
    return this.isEncodeQName;
  }

// -----------------------------------------------------------------------------


  public void encode (OutputStream os, IData data) throws  IOException, SoapCoderRuntimeException {

    // No schema, no root and no nominated URI, so _defaultRoot wraps the body and every key takes
    // the schema-less path.
    this.encode(os, data, null, null, null);
  }

  public SOAPMessage encode (IData data, NSRecord record) throws SoapCoderRuntimeException {

    return this.encode(data, null, record);
  }

  /**
   * Serializes into memory with the instance root and aURI, then parses those bytes back into a
   * SOAPMessage. Any failure, including I/O or parse errors, becomes a SoapCoderRuntimeException
   * carrying only e.toString(), so the original stack trace is not kept.
   */
  public SOAPMessage encode (IData data, NSRecord inputRecord, NSRecord record)
     throws SoapCoderRuntimeException {

   try {
     ByteArrayOutputStream bos = new ByteArrayOutputStream();
     this.encode(bos, data, inputRecord, record, root, aURI);
     SOAPMessage response = (SOAPMessage) MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(bos.toByteArray()));
     bos.close();
     return response;
   } catch (Exception e) {
     throw new SoapCoderRuntimeException(e.toString());
   }

  }

  /**
   * Chooses one of three ways: with a record it delegates to encodeNode; without one it streams
   * and re-parses if rootElementName is set, and otherwise converts the IData straight to an XML
   * node. Every exception is rethrown as SoapCoderRuntimeException with the localized message.
   */
  public ElementNode encodeHeaderElement(IData document,NSRecord record) throws SoapCoderRuntimeException
  {
    if (record == null) {
      try {
        ElementNode node = null;
        if (this.getRootElementName()!= null) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          this.encodeAsStream(bos, document, null, record, null, null, false);
          bos.close();
          InputStream is = new ByteArrayInputStream(bos.toByteArray());
          // Parses with the same charset the writer in encodeAsStream used, so the bytes read back
          // match the bytes written.
          Document documentNode = new Document(is, null, _useUTF8 ? "UTF8" : _fileEncoding, false, true);
          // Finishes loading the document before getFirstElement is called.
          documentNode.completeLoad();
          node = (ElementNode) documentNode.getFirstElement();
        } else {
          node = SoapUtil.convertIDataToXMLNode(document, _fileEncoding, isEncodeQName());
        }

        return node;
      }
      catch (Exception e) {
        throw new SoapCoderRuntimeException(e.getLocalizedMessage());
      }
    }
    try {
      return encodeNode(document, record);
    }
    catch (Exception e) {
      throw new SoapCoderRuntimeException(e.getLocalizedMessage());
    }
  }

  /**
   * Writes the record's data as bare elements, wrapped by rootElementName when set, and returns
   * the first element of the re-parsed result.
   */
  public ElementNode encodeNode(IData document, NSRecord record) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      this.encodeAsStream(bos, document, null, record, null, null, false);
      bos.close();
      InputStream is = new ByteArrayInputStream(bos.toByteArray());
      Document node = new Document(is, null, _useUTF8 ? "UTF8" : _fileEncoding, false, true);
      // The four standard prefixes are registered with the parser before completeLoad. When
      // rootElementName is null, no wrapper element declares them in the written text.
      node.assignNamespaceDecl(Name.create("SOAP-ENV"), Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
      node.assignNamespaceDecl(Name.create("SOAP-ENC"), Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
      node.assignNamespaceDecl(Name.create("xsd"), Name.create("http://www.w3.org/2001/XMLSchema"));
      node.assignNamespaceDecl(Name.create("xsi"), Name.create("http://www.w3.org/2001/XMLSchema-instance"));
      node.completeLoad();
      ElementNode elemNode = (ElementNode) node.getFirstElement();

      return elemNode;
    } catch (SoapCoderRuntimeException scre) {
      throw scre;
    } catch(WMDocumentException wmde) {
      throw new SoapCoderRuntimeException(wmde);
    } catch(Exception e) {
      throw new SoapCoderRuntimeException(e.getLocalizedMessage());
    }
  }

  public void encode (OutputStream os, IData data, NSRecord record, QName root, Name aURI ) throws IOException, SoapCoderRuntimeException {

    this.encode(os, data, null, record, root, aURI);

  }

  /**
   * Always writes a complete envelope; only encodeHeaderElement and encodeNode use the
   * element-only mode.
   */
  public void encode (OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName root, Name aURI ) throws IOException, SoapCoderRuntimeException {
      this.encodeAsStream(os, data,  inputRecord, record, root, aURI,true);
  }

 // If isEncodingBody is false then this method encodes a single record passed to it as an element
 // instead of a full SOAP envelope.
  private void encodeAsStream (OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName root, Name aURI, boolean isEncodingBody) throws IOException, SoapCoderRuntimeException {

    // Debug logging of the inputs runs before the schema match, so inputs are logged even when the
    // match rejects them.
    if( SoapUtil.isDebug() ) {
      JournalLogger.logDebugPlus(24, 88, new Object[]{"IData", data != null? data.toString(): ""});
      JournalLogger.logDebugPlus(24, 88, new Object[]{"NSRecord 1", inputRecord != null? inputRecord.toString(): ""});
      JournalLogger.logDebugPlus(24, 88, new Object[]{"NSRecord 2", record != null? record.toString(): ""});
    }

    if (record != null)
    {
      SoapCoderUtil.match(data, record);
    }

    NSField field = null;
    int index = -1;

    // The BufferedWriter wraps the caller's stream and is closed at the end, which also closes
    // that stream.
    Writer writer = _useUTF8
                       ? new BufferedWriter(new OutputStreamWriter(os, "UTF8"))
                       : new BufferedWriter(new OutputStreamWriter(os, _fileEncoding));
  if (isEncodingBody) {

    if ( _useXMLDeclaration )
      {
      if (_useUTF8) {
        writer.write(XML_DECLARATION);
      } else {
        // Java charset names and IANA names can differ, so the declaration uses the mapped name.
        String tempFileEncoding = EncodingNames.getIANAName(_fileEncoding);
        StringBuilder builder = new StringBuilder();
        builder.append(XML_DECLARATION_OPEN_TAG);
        builder.append(tempFileEncoding);
        builder.append(XML_DECLARATION_CLOSE_TAG);
        writer.write(builder.toString());
      }
      }

     // The envelope text is fixed. It declares SOAP-ENV, SOAP-ENC, xsd and xsi and sets SOAP 1.1
     // encoding as the encoding style for everything inside.
     writer.write("<SOAP-ENV:Envelope\n" +
       " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
       " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
       " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
       " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
       " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
       "  <SOAP-ENV:Body>\n"
       ) ;

      // The close written after the loop must use the same root so the tags pair up.
      writeOpenRootTag(writer, root);
    }
  else
    writeOpenRootElementTag(writer);

    // A fresh Context per call, so OIDs and type names registered here are not carried into the
    // next encode.
    Context context = Context.create (0);
    context.setLegacyCall(isLegacyCall());
    context.setProviderSideCoder(isProviderSideCoder());
    context.setWsdlFirstProvider(isWsdlFirstProvider());
    // The nominated URI applies only to a body encode; element-only encodes leave it unset.
    if (isEncodingBody) {
      context.setNominatedURI(aURI);
    }

    context.setMakeItPretty(_makeItPretty);


    // The default style encoder is registered first so that keys with no field, or fields with no
    // style, have a stylist. It writes to the same writer as the envelope, so all output lands in
    // one stream.
    context.putStyleEncoder (_defaultEncodingStyle,
      EncodingStyles.createStyleEncoder (_defaultEncodingStyle, writer, context));
    if (isEncodingBody) {
      // always declare the following namespaces
      context.addNamespaceDeclaration (SoapConstants.SCHEMA_10_NS, SoapConstants.PREFIX_FOR_SCHEMA_10_NS);
      context.addNamespaceDeclaration (SoapConstants.SCHEMA_10_RELATED_MARKUP, SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP);
      context.addNamespaceDeclaration (SoapConstants.SOAP_ENCODING_11_NS, SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
      // Type names are precomputed in three cases. A provider-side, non-WSDL-first, non-legacy
      // call with the config switch on uses both records. A legacy call does so only when both
      // records are given. A header encode does so only in the first case, and only for the output
      // record.
      if(configSecondryType && this.providerSideCoder && !wsdlFirstProvider && !isLegacyCall()) {
        useSecondryType = true;
        this.populateTypeNames(inputRecord, record, context, writer);
      } else if(isLegacyCall() && inputRecord != null && record != null) {
        useSecondryType = true;
        this.populateTypeNames(inputRecord, record, context, writer);
      }

    } else if(configSecondryType && this.providerSideCoder && !wsdlFirstProvider && !isLegacyCall()) {
      // With a null output record, populateTypeNames returns at once, so nothing is precomputed
      // here.
      useSecondryType = true;
      this.populateTypeNames(null, record, context, writer);
    }
    // Loop on the data object encoding the fields
    IDataCursor dataCursor = data.getCursor();
    // Reassigned only for keys that match a field, so a key without a field keeps the style of the
    // last matched key. Keys before any match use the default style.
    Name currentEncodingStyle = _defaultEncodingStyle;

    while ( dataCursor.next() )
    {
      // A null record makes every key schema-less. Lookup is by exact field name.
      String key = dataCursor.getKey();
      field = (record != null) ? record.getFieldByName(key) : null;
      if ( field != null )
      {
        ++index;

        String style = field.getEncodingStyle () ;
        if ( style != null )
        {
          currentEncodingStyle = com.wm.util.Name.create (style);

          // Style encoders are cached in the Context by style name, so each style gets one encoder
          // per call however many fields use it.
          StyleEncoder currentStyleEncoder = context.getStyleEncoder (currentEncodingStyle) ;
          if ( currentStyleEncoder == null )
          {
            currentStyleEncoder = EncodingStyles.createStyleEncoder ( currentEncodingStyle, writer, context);
            context.putStyleEncoder (currentEncodingStyle, currentStyleEncoder) ;
          }
        }
        else
        {
          currentEncodingStyle = _defaultEncodingStyle ;
        }
      }

      // Pushed per key and popped after it, so the nested encode picks its stylist from the
      // Context stack, and the style never leaks to the next key.
      context.pushEncodingStyle (currentEncodingStyle);
      // The two overloads differ in argument order: field before position selects the
      // schema-driven encode, and position before context selects the schema-less one.
      if (field != null)
      {
        encode(dataCursor.getKey(), dataCursor.getValue(), field, -1, context, null);
      }
      else
      {
        encode(dataCursor.getKey(), dataCursor.getValue(), -1, context, null,null);
      }
      context.popEncodingStyle();
    }

    dataCursor.destroy();
    // Closing tags mirror the opening branch: the root tag and envelope for a body, the
    // rootElementName tag otherwise.
    if (isEncodingBody) {
    writeCloseRootTag (writer, root);
    writer.write("  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
    } else {
      writeCloseRootElementTag(writer);
    }
    writer.flush();
    // Closing the writer closes the caller's OutputStream too, so nothing more can be written to
    // it after encode returns.
    writer.close();

  }

  /**
   * this is the recursive encode method:
   * - it writes out open and close tags
   * - it handles the pieces of recursion that are not handled
   *   by the various coders (e.g., all of normal XMLEncoding)
   * - it allows the EncodingRegistry to pick up and work with
   *   various types of non-IData structure types as well as the core Java
   *   primitive types
   */

  private void encode(String key, Object value, int position, Context context, String parentKey, NSField field)
       throws IOException, SoapCoderRuntimeException {
    // Becomes false only when an Object[] field opts out of SOAP array wrapping. No open tag is
    // then written and the close below is skipped, so the members appear as siblings named after
    // the key.
    boolean isArrayEncodingUsed = true;

    if ( key == null )
    {
      JournalLogger.log (15, 76, 1, key);
      throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NCNAME, "", key);
    }

    //*doctype
    NSRecord starDocumentTypeField = this.getStarDocumentTypeField(value, field);
    // When the pipeline value names a document type through "*doctype", that type replaces the
    // declared field for this value and everything below it.
    if (starDocumentTypeField != null) {
      field = starDocumentTypeField;
    }

    // first check for proxies to an href
    int type = TYPE_UNKNOWN;
    Name id = null;
    // The first time an object is seen it gets a new OID and is written in full with that id. A
    // later sighting of the same object becomes TYPE_HREF and is written as a reference tag with
    // no content. For example, one IData placed under keys "a" and "b" is written in full under
    // "a" and as a reference under "b".
    if ( (value != null) && _useMultiReferences  && MUTABLE_TYPES.contains(value.getClass()) )
    {
      id = context.getOID(value) ;
      if ( id == null )
      {
        id = context.createOID(value) ;
      }
      else
      {
        type = TYPE_HREF ;
      }
    }

   if (type != TYPE_HREF) type = computeType(value, context) ;

    EncodingRegistry er = context.getEncodingRegistry();
    StyleEncoder stylist = context.getStyleEncoder();
    ITypeCoder coder = null;

    Name xmlns = null;
    String accessor = null;

    // In legacy mode the key is NCName-encoded unless the field has a namespace and the key
    // contains a colon. For example, "ns:order" on a namespaced field goes to encodeQName, while
    // "order" with no field goes to NCName.encode. Non-legacy mode uses encodeQName only for
    // provider-side, non-WSDL-first coders, and the raw key otherwise.
    if(isLegacyCall()) {

      xmlns = (field != null) ? field.getXmlNamespace() : null;
      if( xmlns != null && (key.indexOf(":") != -1)) {
        accessor = XMLUtils.encodeQName(field, key);
      } else {
        accessor = NCName.encode(key);
      }
    } else {
      if(field != null)
        xmlns = field.getXmlNamespace();

      if(isProviderSideCoder()&& !isWsdlFirstProvider() ) {
        // change encoding for multiple level elements as well
        accessor = XMLUtils.encodeQName(field, key);
      } else {
        accessor = key;
      }
    }

    switch (type)
    {
      // A null value gets a nil open tag with no schema type.
      case TYPE_NULL:
      {
        stylist.writeNullOpenTag(accessor, xmlns, null, position);

        break;
      }
      case TYPE_OBJECT_ARRAY:
      {
        Object[] array = (Object[]) value;
        // compute the array type to support correct array multidimension
        // encoding in the next step in the enumeration; try to handle an
        // empty array better
        ArrayType arrayType = ArrayTypeParser.parse(array, er, root,key );
        // An array keeps its wrapper unless the field is known, the coder is client-side or a
        // WSDL-first provider, and the field neither sits under a user-added record nor asks for
        // SOAP array encoding. A provider-side, non-WSDL-first coder always wraps.
        if (field != null && (!isProviderSideCoder() || isWsdlFirstProvider()))	{
          // If this field is in a user created record (not in the WSDL) then we do not want array
          // encoding.
          if ((userAdded(field) || field.isSoapArrayEncodingUsed())) {
              stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
          } else {
            isArrayEncodingUsed = false;
          }
        } else {
          stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
        }
        // Members go through the array helper with this key as parentKey, so unwrapped members are
        // named after it.
        encode(array, arrayType, context, key, field);
        break;
      }
      case TYPE_CLASS:
      {
        // Character and XOPObject get a coder instance created by reflection for each value; every
        // other class uses the coder the registry returns for it.
        Class clazz = value.getClass();
        if (clazz.equals(Character.class))
        {
          try
          {
            coder = (ITypeCoder)CharacterCoder.class.newInstance();
          }
          catch (InstantiationException e)
          {
            Server.logError(e);
          }
          catch (IllegalAccessException iae)
          {
            Server.logError(iae);
          }
        }
        else if (clazz.equals (XOPObject.class))
        {
          try
          {
            coder = (ITypeCoder)XOPObjectCoder.class.newInstance() ;
          }
          catch (InstantiationException e)
          {
            Server.logError(e);
          }
          catch (IllegalAccessException iae)
          {
            Server.logError(iae);
          }
        }
        else
        {
          coder = er.getTypeCoder(clazz);
        }

        QName schemaType = er.getSchemaType(clazz);
        // When the registry has no schema type for Character, one is built from the root namespace
        // and parentKey, or else from the field namespace and key. For example, root {urn:x}doIt
        // with parentKey "c" gives {urn:x}c.
        if (schemaType == null && clazz.equals(Character.class) ) {
          if (root != null && parentKey != null) {
            schemaType = QName.create(root.getNamespace(), parentKey);
          } else {
            if (field != null && field.getXmlNamespace() != null && key != null) {
              schemaType = QName.create(field.getXmlNamespace().toString(), key);
            }
          }
        }

        // For XOPObjects
        if (schemaType == null && clazz.equals (XOPObject.class) )
        {
          // XOPObject uses the same naming fallback as Character: the root namespace with
          // parentKey first, then the field namespace with the key.
          if (root != null && parentKey != null) {
            schemaType = QName.create(root.getNamespace(), parentKey);
          } else {
            if (field != null && field.getXmlNamespace() != null && key != null) {
              schemaType = QName.create(field.getXmlNamespace().toString(), key);
            }
          }
        }

        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        // A simple coder writes the value as text. A complex coder breaks it into an IData whose
        // entries are encoded schema-less, with this key as their parentKey.
        if (coder.isSimpleTypeCoder())
        {
          ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder)coder;
          stylist.writeValue(simpleCoder.encode(value));
        }
        else
        {
          IComplexTypeCoder complexCoder = (IComplexTypeCoder)coder;
          IData children = complexCoder.breakup(value);
          encode(children, context, key, field);
        }
        break;
      }
      case TYPE_IDATA:
      {
        // The registry's type for the default IData is written, then every child is encoded
        // schema-less with the parent's field and parentKey passed down unchanged.
        QName schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        encode((IData) value, context, parentKey, field);
        break;
      }
      // A repeated reference carries only the id; its content was written where the object first
      // appeared.
      case TYPE_HREF:
      {
        stylist.writeOpenTag(accessor, xmlns, id, position);
        break;
      }
      // IDataCodable, IDataPortable and ValuesCodable are converted to their IData form and then
      // written exactly like a plain IData.
      case TYPE_IDATACODABLE:
      {
        QName schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        encode(((IDataCodable) value).getIData(), context, parentKey, field);
        break;
      }
      case TYPE_IDATAPORTABLE:
      {
        QName schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        encode(((IDataPortable) value).getAsData(), context, parentKey, field);
        break;
      }
      case TYPE_VALUESCODABLE:
      {
        QName schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        encode(((ValuesCodable) value).getValues(), context, parentKey, field);
        break;
      }
      case TYPE_TABLE:
      {
        // A Table is written as an array of its row IData. Unlike Object[], it is always wrapped,
        // whatever the field's array flag.
        IData[] array = ((Table) value).getValues() ;
        ArrayType arrayType = ArrayTypeParser.parse(array, er, root,key );
        stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);

        encode(array, arrayType, context, key, field);
        break;
      }

      // Unrecognized values are logged and written through the String coder, with the String
      // schema type.
      default:
      {
        JournalLogger.log(16, 76, 2, key);
        // Send the value as String, using adhoc type definitions

         // treat as lower-level class
        Class clazz = String.class;

        coder = er.getTypeCoder(clazz);

        QName schemaType = er.getSchemaType(clazz);
        if (schemaType == null && clazz.equals(Character.class) ) {
          if (root != null && key != null) {
            schemaType = QName.create(root.getNamespace(), key);
          }
        }

        stylist.writeOpenTag(accessor, xmlns, schemaType, id, position);
        ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder)coder;
        stylist.writeValue(simpleCoder.encode(value));
        break;
      }
    }
    // Every case except an unwrapped array has written an open tag, so this close keeps tags
    // balanced.
    if(isArrayEncodingUsed) {
        stylist.writeCloseTag();
    }
  }

   /**
   * This method return true if this field is a user added field in case
   * the field is in a record without a schema(be it any child in hierarchy).
   */
  private boolean userAdded(NSField nsf) {
    // Starts at the field's parent, so the field's own record name is not checked; any ancestor in
    // userAddedRecords returns true. For example, a field inside record B nested in a registered
    // record A returns true.
    NSRecord parent = nsf.getParentRecord();
    while(parent != null) {
      if(userAddedRecords.contains(parent.getNSName()))
        return true;
      parent = parent.getParentRecord();
    }
    return false;
  }

  /**
   * this method recursively handles the IData contents.
   */

  private void encode(IData children, Context context, String parentKey, NSField field) throws IOException, SoapCoderRuntimeException
  {
    // Pass through the record components
    IDataCursor cursor = children.getCursor();

    // Each entry is encoded schema-less at position -1 with the same parentKey and field.
    while ( cursor.next() )
    {
      encode(cursor.getKey(), cursor.getValue(), -1, context, parentKey, field);
    }

    cursor.destroy();
  }

  /**
   * this is the utility method that recursively encodes all of the
   * leaves of a multi-dimensional array
   */

  private void encode(Object[] array, ArrayType arrayType, Context context, String parentKey, NSField field)
    throws IOException, SoapCoderRuntimeException
  {
    for ( int i=0; i<array.length; i++ )
    {
      // Nested Object[] levels are flattened into the same wrapper, while byte[] members are
      // treated as leaf values.
      if ( array[i] != null
         && array[i].getClass().isArray()
         && array[i].getClass().getComponentType() != byte.class )
      {
        encode((Object[])array[i], arrayType, context, parentKey, field);
      }
      else if ( field != null &&
		  ((!isProviderSideCoder()|| isWsdlFirstProvider()) &&
		  (!userAdded(field)  && !field.isSoapArrayEncodingUsed())))
      {
        // When the array is not wrapped, each member is named after the array's key. For example,
        // key "ids" with {"1","2"} gives two "ids" elements; a wrapped array gives two "item"
        // elements inside one "ids" element instead.
        encode(parentKey, array[i], -1, context, parentKey, field);
      }
      else
      {
        encode("item", array[i], -1, context, parentKey, field);
      }
    }
  }

  /**
   * this is the utility method that determines the type of the
   * object in order to graduate to the more specific implementations
   * of encode
   */

  private int computeType(Object value, Context context)
  {
    // The order of checks matters. Character and XOPObject come first, then any class with a
    // registered coder, even one that also implements IData, and only then the IData-like
    // wrappers.
    if (value == null)
    {
      return TYPE_NULL;
    }
    Class clazz = value.getClass();
    // Only reference arrays count as object arrays; a byte[] falls through to the registry lookup.
    if ( (value instanceof Object[]) && (clazz != byte[].class) )
    {
      return TYPE_OBJECT_ARRAY;
    }
    else
    {
      EncodingRegistry er = context.getEncodingRegistry();
      // Without a registry for the current style nothing can be classified, so encoding stops with
      // an exception that names the style.
      if ( er == null )
      {
         JournalLogger.log (17, 76, 1);
         throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY, context.getEncodingStyle().toString());
      }

      if (value instanceof Character)
      {
        return TYPE_CLASS ;
      }
      if (value instanceof XOPObject)
      {
        return TYPE_CLASS;
      }
	  else if (er.getTypeCoder(clazz) != null)
      {
        return TYPE_CLASS ;
      }
      else if (value instanceof IData)
      {
        return TYPE_IDATA;
      }
      else if ( value instanceof ValuesCodable )
      {
        return TYPE_VALUESCODABLE;
      }
      else if ( value instanceof Table )
      {
        return TYPE_TABLE;
      }
      else if ( value instanceof IDataCodable )
      {
        return TYPE_IDATACODABLE;
      }
      else if ( value instanceof IDataPortable )
      {
        return TYPE_IDATAPORTABLE;
      }

    }
    return TYPE_UNKNOWN;
  }

  /**
  * Precomputes all the secondary type names and stores them in the context.
  */
  private void populateTypeNames(NSRecord inRecord, NSRecord outRecord, Context context, Writer writer) {
    // Input fields are processed before output fields. Type names are registered only when absent,
    // so the name from the first pass wins when both records share a field.
    NSField[] inFields = null;
    if( inRecord != null)
      inFields = inRecord.getFields();

    NSField outFields[] = null;
    if(outRecord != null) {
      outFields = outRecord.getFields();
    } else {
      // Without an output record nothing is precomputed, even when an input record is given.
      return;
    }

    // Now lets compute secondary type.
    for(int i=0;inFields!= null &&  i< inFields.length;i++) {
      NSField field = inFields[i];
      if(field != null) {
         this.computeTypeNames(field, context, writer);
      }
    }
    for(int i=0;outFields!= null && i< outFields.length;i++) {
      NSField field = outFields[i];
      if(field != null) {
         this.computeTypeNames(field, context, writer);
      }
    }
  }

  /**
   * Registers type names in the Context by calling computeSecondaryType; the returned
   * TypeInformation is discarded. The accessor is built the same way the encode paths build it, so
   * the names match those used later.
   */
  private void computeTypeNames(NSField field,Context context, Writer writer) {
    TypeInformation secondaryType = null;
    String accessor = null;
    if(this.isLegacyCall()) {
      String key = field.getName();
      Name xmlns = (field != null) ? field.getXmlNamespace() : null;
      if( xmlns != null && (key.indexOf(":") != -1)) {
        accessor = XMLUtils.encodeQName(field, key);
      }
      else {
        accessor = NCName.encode(key);
      }
    } else {
      if(this.isProviderSideCoder()&& !isWsdlFirstProvider() )
         accessor = XMLUtils.encodeQName(field, field.getName());
      else
        accessor = field.getName();
    }
    // The field's style encoder is created here if it is missing, so the later encode finds it
    // already cached.
    Name currentEncodingStyle = _defaultEncodingStyle;
    String style = field.getEncodingStyle () ;
    if ( style != null )
    {
      currentEncodingStyle = com.wm.util.Name.create (style);

      StyleEncoder currentStyleEncoder = context.getStyleEncoder (currentEncodingStyle) ;
      if ( currentStyleEncoder == null )
      {
        currentStyleEncoder = EncodingStyles.createStyleEncoder ( currentEncodingStyle, writer, context);
        context.putStyleEncoder (currentEncodingStyle, currentStyleEncoder) ;
      }
    }
    else
    {
      currentEncodingStyle = _defaultEncodingStyle ;
    }

    context.pushEncodingStyle (currentEncodingStyle);

    // field type 4 is a record reference, 2 a record
    if(field.getType() == 4)	{
      // A record reference whose target already has a registered type name is skipped entirely,
      // including its subfields. Only an unregistered target is named and then walked.
      NSRecordRef ref = (NSRecordRef)field;
      NSName targetName = ref.getTargetName();
      QName schemaType = null;
      if(targetName != null) {
        schemaType = context.getEncodingTypeName(targetName);
      }
      if(schemaType == null) {
        secondaryType = computeSecondaryType(accessor, null, field, context);		
        NSField[] fields = ((NSRecord)field).getFields();
        for(int i=0;i< fields.length;i++) {
          computeTypeNames(fields[i],context, writer);		
        }
      }

    } else {
        // Plain records recurse into their subfields. Strings and objects only register their own
        // name.
        secondaryType = computeSecondaryType(accessor, null, field, context);

        if(field.getType() == 2)	{
          NSField[] fields = ((NSRecord)field).getFields();
          for(int i=0;i< fields.length;i++) {
            computeTypeNames(fields[i],context, writer);
          }
        }
    }

    context.popEncodingStyle();

    }

  /**
   * Schema-driven counterpart of the schema-less encode. It classifies from the field's type and
   * dimensions, computes schema and coder types, and writes scalars, records and arrays itself.
   * Orphans and object values go to the schema-less path.
   */
  private void encode(String key, Object value, NSField field, int position, Context context, String parentKey)
       throws IOException, SoapCoderRuntimeException {
    boolean isArrayEncodingUsed = true;

    // validate parameters
    if ( key == null )
    {
      JournalLogger.log (15, 76, 1, key);
      throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NCNAME, "", key);
    }

    //*doctype
    NSRecord starDocumentTypeField = this.getStarDocumentTypeField(value, field);
    if (starDocumentTypeField != null) {
      field = starDocumentTypeField;
    }

    int primaryType = TYPE_UNKNOWN;
    Name xmlns = null;
    TypeInformation secondaryType = null;

    // first check for proxies to an href
    Name id = null;
    boolean createdOID = false;
    // Follows the same OID rule as the schema-less path, but records whether the OID was created
    // here so a delegated call can undo it.
    if ( (value != null)
              && _useMultiReferences
              && MUTABLE_TYPES.contains(value.getClass()))
    {
      id = context.getOID(value) ;
      if ( id == null )
      {
        id = context.createOID(value);
        createdOID = true;
      }
      else
      {
        primaryType = TYPE_HREF ;
      }
    }

    if (primaryType != TYPE_HREF) primaryType = computePrimaryType(value, field) ;

    EncodingRegistry er = context.getEncodingRegistry() ;
    StyleEncoder stylist = context.getStyleEncoder();

    String accessor = null;

    // The accessor rules are the same as in the schema-less encode, so an element name does not
    // depend on which path wrote it.
    if (isLegacyCall()) {
      xmlns = (field != null) ? field.getXmlNamespace() : null;
      if(xmlns != null && (key.indexOf(":") != -1)) {
          accessor = XMLUtils.encodeQName(field, key);
      }
      else
    	  accessor = NCName.encode(key);
    } else {
        if(field != null)
          xmlns = field.getXmlNamespace();

        if(this.isProviderSideCoder() && !isWsdlFirstProvider() ) {
          accessor = XMLUtils.encodeQName(field, key);
        } else {
          accessor = key;
        }
    }

    switch (primaryType)
    {
      // The OID created above is removed before delegating. Otherwise the schema-less encode would
      // find it and write this first occurrence as a reference.
      case TYPE_ORPHAN:
      case TYPE_OBJECT_ARRAY:
      case TYPE_OBJECT:
      {
        // if we created the OID earlier, then we need to destroy it
        if ( createdOID )
        {
          context.removeOID(value);
        }
        this.encode(key, value, position,  context,  parentKey,  field);
        return;
      }
      // No secondary type is computed for a reference, so the cases below that read secondaryType
      // are reached only for other types.
      case TYPE_HREF:
      {
        // an href carries no type information
        break;
      }
      default:
      {
        secondaryType = computeSecondaryType(accessor, value, field, context);
        break;
      }
    }

    // now use a switch to write the appropriate tags and values
    // in a piecemeal fashion
    //
    switch (primaryType)
    {
      case TYPE_NULL:
      {
        stylist.writeNullOpenTag(accessor, xmlns, secondaryType.getSchemaType(), position);
        break;
      }
      case TYPE_HREF:
      {
        stylist.writeOpenTag(accessor, xmlns, id, position);
        break;
      }

      case TYPE_STRING:
      {
        // The schema type comes from the field. The coder comes from the secondary type's
        // primitive, and falls back to the String coder when there is none or when that coder is
        // complex.
        stylist.writeOpenTag(accessor, xmlns, secondaryType.getSchemaType(), id, position);

        ITypeCoder coder ;

        // we shouldn't have any lookup failure, but we might have
        // a primitive type that is not a built-in SoapCoder type
        // such as "char" or "boolean"
        if ( secondaryType.getCoderPrimitiveType() != null )
        {
          coder = er.getTypeCoder (secondaryType.getCoderPrimitiveType()) ;
        }
        else
        {
          // unknown coder type: encode as java.lang.String object
          JournalLogger.log (16, 76, 2, key) ;
          coder = er.getTypeCoder (java.lang.String.class) ;
        }
        if (coder.isComplexTypeCoder()) {
          // unknown coder type: encode as java.lang.String object
          JournalLogger.log (16, 76, 2, key) ;
          coder = er.getTypeCoder (java.lang.String.class) ;
         }

        ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder)coder;
        stylist.writeValue(simpleCoder.encode(value));
        break;
      }
      case TYPE_RECORD:
      {
        // Wrappers are converted to IData before breakup, and the subfields then drive
        // encodeRecord. A simple coder is replaced by the default IData coder.
        stylist.writeOpenTag(accessor, xmlns, secondaryType.getSchemaType(), id, position);
        ITypeCoder coder = er.getTypeCoder (secondaryType.getCoderPrimitiveType()) ;
        if (coder.isSimpleTypeCoder()) {
          // unknown coder type: encode as IData object
          JournalLogger.log (16, 76, 2, key) ;
          coder = er.getTypeCoder (SoapConstants.DEFAULT_IDATA);
        }
        IComplexTypeCoder complexCoder = (IComplexTypeCoder)coder;
        value = this.getIData(value);
        this.encodeRecord(complexCoder.breakup(value), field, context, parentKey);
        break;
      }
      case TYPE_STRING_ARRAY:
      case TYPE_RECORD_ARRAY:
      {
        // A Table or other wrapper becomes its IData form here, and the array type is taken from
        // the secondary type rather than from the members alone.
        Object[] array = (Object[])this.getIData(value);
        ArrayType arrayType = ArrayTypeParser.parse(array, secondaryType, er,root, key );
        // The rule for keeping or dropping the array wrapper is the same as for Object[] in the
        // schema-less path.
        if (field != null && (!isProviderSideCoder() || isWsdlFirstProvider()))	{
          if((userAdded(field) || field.isSoapArrayEncodingUsed())) {
            stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
          } else {
            isArrayEncodingUsed = false;
          }
        } else {
          stylist.writeOpenTag(accessor, xmlns, arrayType, id, position);
        }

        ITypeCoder coder;
        if ( secondaryType.getCoderPrimitiveType() != null )
        {
          coder = er.getTypeCoder (secondaryType.getCoderPrimitiveType()) ;
        }
        else
        {
          // unknown coder type: encode as java.lang.String object
          if (primaryType==TYPE_STRING_ARRAY || primaryType==TYPE_OBJECT_ARRAY) {
            JournalLogger.log (16, 76, 2, key) ;
            coder = er.getTypeCoder (java.lang.String.class) ;
          } else {
            JournalLogger.log (18, 76, 2, key) ;
            coder = er.getTypeCoder (SoapConstants.DEFAULT_IDATA);
          }
        }
          // String arrays must end with a simple coder and record arrays with a complex one, each
          // falling back to the String or default IData coder.
          if (primaryType==TYPE_STRING_ARRAY || primaryType==TYPE_OBJECT_ARRAY) {
            if (coder.isComplexTypeCoder()) {
              // unknown coder type: encode as java.lang.String object
              JournalLogger.log (16, 76, 2, key) ;
              coder = er.getTypeCoder (java.lang.String.class) ;
            }
          } else { // RECORD_ARRAY
            if (coder.isSimpleTypeCoder()) {
              // unknown coder type: encode as IData object
              JournalLogger.log (18, 76, 2, key) ;
              coder = er.getTypeCoder (SoapConstants.DEFAULT_IDATA);
             }
          }
          // The accessor is passed along so that members switched by "*doctype" compute type names
          // with the same element name.
          encodeArray(array, primaryType, secondaryType, coder, field, context, parentKey, accessor);

        break;
      }
    }
    if(isArrayEncodingUsed) {
        stylist.writeCloseTag();
    }
  }

  /**
   * Returns a substitute field only when the unwrapped value is an IData, the field is a record or
   * record reference, the record declares "*doctype", the value has a string under that key, and
   * the namespace node it names is a record. Otherwise it returns null and the declared field
   * stays.
   */
  private NSRecord getStarDocumentTypeField(Object value, NSField nsField) {
    value = this.getIData(value);
    if (!(value instanceof IData) || nsField == null) {
      return null;
    }
    if(!(nsField instanceof NSRecord)) return null;
    NSRecord docTypeDomainRecord = (nsField instanceof NSRecordRef)? ((NSRecordRef)nsField).getNSRecord() : (NSRecord)nsField;
    IDataCursor cur = ((IData) value).getCursor();
    String doctype = IDataUtil.getString(cur, STAR_DOC_TYPE);
    if(doctype != null && docTypeDomainRecord != null && docTypeDomainRecord.getFieldByName(STAR_DOC_TYPE) != null) {
      Namespace ns = docTypeDomainRecord.getNamespace();
      NSNode tmp = ns.getNode(NSName.create(doctype));
      if(tmp != null && tmp.getNodeTypeObj().equals(NSRecord.TYPE)) {
        // The substitute keeps the declared field's name, dimensions, XML namespace, optionality
        // and nillability, so only the structure changes. For example, a field "payload" whose
        // value has "*doctype" naming an order record is encoded using the order record's fields.
        NSRecordRef starDocTypeField = new NSRecordRef(ns, nsField.getName(), (NSRecord)tmp, nsField.getDimensions());
        starDocTypeField.setXmlNamespace(nsField.getXmlNamespace());
        starDocTypeField.setOptional(nsField.isOptional());
        starDocTypeField.setNillable(nsField.isNillable());
        if(nsField.getType() == 2 || nsField.getType() == 4) {
          starDocTypeField.setClosed(((NSRecord) nsField).isClosed());
        }
        return starDocTypeField;
      }
    }
    return null;
  }

  /**
   * Unwraps the IData-like types in order: IData as is, Table to its row array, and the codable
   * and portable types to their data. Any other value is returned unchanged.
   */
  private Object getIData(Object value) {
    if(value instanceof IData) {
      return (IData)value;
    } else if(value instanceof Table) {
      return ((Table)value).getValues();
    } else if(value instanceof ValuesCodable) {
      return ((ValuesCodable) value).getValues();
    } else if(value instanceof IDataCodable) {
      return ((IDataCodable)value).getIData();
    } else if(value instanceof IDataPortable) {
      return ((IDataPortable)value).getAsData();
    } 
    return value;
  }

  private void encodeRecord(IData children, NSField field, Context context, String parentKey) throws IOException, SoapCoderRuntimeException {
    int index = 0;
    // Pass through the record components
    IDataCursor cursor = children.getCursor();
    // Requires a record field. Each pipeline key is matched by a linear scan of the subfields, so
    // the cost grows with keys times fields.
    NSField[] fields = ((NSRecord)field).getFields();

    while ( cursor.next() )
    {
      String key = cursor.getKey();

      // The doctype marker only selects the structure and is never written as an element.
      if (STAR_DOC_TYPE.equals(key)) {
        continue;
      }

      for (index = 0; index < fields.length; index++) {
        String fieldName = fields[index].getName();
        if (key.equals(fieldName)) {
          encode(cursor.getKey(), cursor.getValue(), fields[index], -1, context, parentKey);
          break;
        }
      }
      // The scan ran out without a match. Unknown keys are written schema-less in legacy mode or
      // for open records; a closed record in non-legacy mode drops them.
      if (index == fields.length && ((context.isLegacyCall()) || (!((NSRecord)field).isClosed()))) {
        encode(key, cursor.getValue(), -1, context, parentKey, null);
      }
    }
    cursor.destroy();
  }


   /**
     * this is the utility method that recursively encodes all of the
     * leaves of a multi-dimensional array
     */
  private void encodeArray(Object[] array, int primaryType, TypeInformation secondaryType, ITypeCoder coder, NSField field, Context context, String parentKey, String accessor)
    throws IOException, SoapCoderRuntimeException
  {
    // Nested arrays at any depth are flattened into the caller's single wrapper, and every leaf
    // goes through encodeArrayMember with the same types and coder.
    for ( int i=0; i<array.length; i++ )
    {
      if ( array[i] != null && array[i].getClass().isArray() )
      {
        this.encodeArray((Object[])array[i], primaryType, secondaryType, coder, field, context, parentKey, accessor);
      }
      else
      {
        this.encodeArrayMember(array[i], primaryType, secondaryType, coder, field, context, parentKey, accessor);
      }
    }
  }

  private void encodeArrayMember(Object value, int primaryType, TypeInformation secondaryType, ITypeCoder coder, NSField field, Context context, String parentKey, String accessor) throws IOException, SoapCoderRuntimeException {

    //*doctype
    NSRecord starDocumentTypeField = this.getStarDocumentTypeField(value, field);
    // A member with a valid "*doctype" gets its own field, secondary type, primary type and coder,
    // so one record array can mix document types.
    if (starDocumentTypeField != null) {
      field = starDocumentTypeField;
      secondaryType =  computeSecondaryType(accessor, value, field, context);
      if (primaryType != TYPE_HREF ) primaryType = this.computePrimaryType(value, field);
      EncodingRegistry er = context.getEncodingRegistry();
      if(secondaryType.getCoderPrimitiveType() != null) {
        coder = er.getTypeCoder(secondaryType.getCoderPrimitiveType());
      } else {
        coder = er.getTypeCoder(SoapConstants.DEFAULT_IDATA);
      }
    }

    // first check for proxies to an href
    int memberType = TYPE_UNKNOWN;
    Name id = null;
    if ( (value != null)
              && _useMultiReferences
              && MUTABLE_TYPES.contains(value.getClass()))
    {
      id = context.getOID(value);
      if ( id == null )
      {
        id = context.createOID(value);
      }
      else
      {
        memberType = TYPE_HREF ;
      }
    }

    // if not a proxy, then compute the type of this array member
    if (memberType != TYPE_HREF)
    {
      // The member type follows from the array's primary type: string arrays give strings, object
      // arrays give objects, and everything else gives records. Null members always get a nil tag.
      if(value == null) memberType = TYPE_NULL ;
      else if( primaryType == TYPE_STRING_ARRAY) memberType = TYPE_STRING;
      else if( primaryType == TYPE_OBJECT_ARRAY) memberType = TYPE_OBJECT;
      else memberType = TYPE_RECORD;
    }
        StyleEncoder stylist = context.getStyleEncoder();
        // Members are named "item" unless the array is unwrapped, in which case they repeat the
        // field name. Because field.isSoapArrayEncodingUsed is called here, field must not be
        // null.
        String key = "item";
        if ((!isProviderSideCoder() || isWsdlFirstProvider()) && !userAdded(field) && !field.isSoapArrayEncodingUsed()){
          key = field.getName();
        }
        int position = -1;
        Name  xmlns = (field != null) ? field.getXmlNamespace() : null;

    switch (memberType)
    {
      case TYPE_NULL:
      {
        stylist.writeNullOpenTag(key, xmlns, secondaryType.getSchemaType(), position);
        break;
      }
      case TYPE_OBJECT:
      case TYPE_STRING:
      {
        stylist.writeOpenTag(key, xmlns, secondaryType.getSchemaType(), id, position);
        ISimpleTypeCoder simpleCoder = (ISimpleTypeCoder)coder;
        stylist.writeValue(simpleCoder.encode(value));
        break;
      }
      case TYPE_RECORD:
      {
        stylist.writeOpenTag(key, xmlns, secondaryType.getSchemaType(), id, position);
        IComplexTypeCoder complexCoder = (IComplexTypeCoder)coder;
        this.encodeRecord(complexCoder.breakup(value), field, context, parentKey);
        break;
      }
      case TYPE_HREF:
      {
        stylist.writeOpenTag(key, xmlns, id, position);
        break;
      }
    }
    // Each member always has its own element, so its close tag is written unconditionally, unlike
    // the array wrapper's.
    stylist.writeCloseTag();
  }

    /**
     * Null wins over every other rule, and a value with no field is an orphan. Otherwise the field
     * type and dimensions decide, so a string-list field with one dimension gives
     * TYPE_STRING_ARRAY.
     */
    private int computePrimaryType(Object value, NSField field)  {
    if (value == null) {
      return TYPE_NULL ;
    }
    if (field == null) {
      return TYPE_ORPHAN;
    }
    int fieldType = field.getType();
    int dimensions = field.getDimensions();

    // field type 3 is an object, 1 a string
    if (dimensions == 0)
    {
      if (fieldType == 3)
      {
        return TYPE_OBJECT;
      }
      else if (fieldType == 1)
      {
        return TYPE_STRING ;
      }
      else
      {
        return TYPE_RECORD;
      }

    }
    else
    {
      if (fieldType == 3)
      {
        return TYPE_OBJECT_ARRAY;
      }
      else if (fieldType == 1)
      {
        return TYPE_STRING_ARRAY ;
      }
      else
      {
        return TYPE_RECORD_ARRAY;
      }
    }
  }

  /**
   * Returns the pair of schema type and coder primitive type for a field, which must not be null.
   * The first stage names anonymous types and records them in the Context; the second picks which
   * registry coder will write the value.
   */
  private TypeInformation computeSecondaryType(String accessor, Object value, NSField field, Context context)
       throws SoapCoderRuntimeException
  {
    QName schemaType = null;


    QName coderPrimitiveType = null;
    EncodingRegistry er = context.getEncodingRegistry() ;

    if ( er == null )
    {
      JournalLogger.log (17, 76, 1);
      throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY, context.getEncodingStyle().toString());
    }

  // Now determine the schema type, then the coder primitive type
  int type = field.getType();

    schemaType = field.getSchemaTypeName();

    // Naming happens only when the field has no schema type, or one with no namespace, and the
    // Context allows generated names.
    if ((schemaType == null) || (schemaType.getNamespaceName() == null)) // assign a type name for a wild simpleType
    {
      if ((context.generateEncodingTypeName())) {
        // field type 1 is a string, 2 a record, 4 a record reference
        switch (type)
        {
          case 1:
          {
            SimpleType st = (SimpleType) field.getContentType();
            boolean createTypeName = Boolean.parseBoolean(Config.getProperty("true", "watt.server.SoapRPC.distinguishDuplicateElements"));
            // With secondary types on, the name is built from the field namespace and the
            // accessor's local part. For example, "ns1:qty" in urn:a gives urn:a with qty; with no
            // colon, indexOf returns -1 and the whole accessor is kept. The root namespace is the
            // fallback.
            if (useSecondryType && root != null) {
              if(field.getXmlNamespace() != null) {
                schemaType = context.createEncodingTypeName(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
              }
              if((schemaType == null) && (root != null)) {
                schemaType = context.createEncodingTypeName(root.getNamespace(), accessor );
              }
            } else if(isLegacyCall() && createTypeName) {
                schemaType = context.createEncodingTypeName(accessor);
            }

            // A string field without simple content gets no generated name; the second stage then
            // computes one from the registry or uses the default.
            if(st == null) {
              schemaType = null;
              break;
            }
            // For a proxy simple type, the name built above is the key under which the shared
            // registered name is looked up or created.
            if (st.isProxy()) {
              QName id = schemaType ;

              schemaType = context.getEncodingTypeName( id ) ;
              if ( schemaType == null )
              {
                schemaType = context.createEncodingTypeName( id ) ;
                context.addEncodingTypeName( id, schemaType ) ;
              }
              break;
            }
            // The name is registered only if the field has none yet, then control falls into case
            // 2, which reads the registered name back, so the first name given to a field sticks.
            if (schemaType != null) {
              if (context.getEncodingTypeName(field) == null) {
                context.addEncodingTypeName( field, schemaType) ;
              }
            }
            // fall through: resolve the type name registered for this field
          }
          case 2:
          {
            // Records reuse their registered name. Otherwise legacy mode creates one from the
            // accessor, secondary-type mode creates a namespaced one, and the rest build a plain
            // QName. The result is registered even when it is null.
            schemaType = context.getEncodingTypeName(field);
            if (schemaType == null) {
              if (isLegacyCall()) {
                schemaType = context.createEncodingTypeName( accessor ) ;

              } else {
                if(useSecondryType) {
                  if(field.getXmlNamespace() != null) {
                    schemaType = context.createEncodingTypeName(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
                  }
                  if((schemaType == null) && (root != null)) {
                    schemaType = context.createEncodingTypeName(root.getNamespace(), accessor );
                  }
                } else {
                    if(field.getXmlNamespace() != null) {
                      schemaType = QName.create(field.getXmlNamespace().toString(), accessor.substring(accessor.indexOf(':')+1));
                    }
                    if((schemaType == null) && (root != null)) {
                      schemaType = QName.create(root.getNamespace(), accessor );
                    }
                }
              }
              context.addEncodingTypeName( field, schemaType) ;
            }
            break;
          }
          // References are keyed by the target NSName, so every reference to the same record
          // shares one type name.
          case 4:
          {
             NSRecordRef ref = (NSRecordRef)field ;
             NSName targetName = null;
             targetName = ref.getTargetName();

             if(targetName != null) {
               schemaType = context.getEncodingTypeName(targetName);
               if(schemaType == null) {
                  if(isLegacyCall()) {
                    schemaType = context.createEncodingTypeName(targetName);
                  } else {
                    // Non-legacy mode takes the target's universal name and drops a trailing
                    // "Ref", so "AddressRef" becomes "Address". Without a universal name it falls
                    // back to the root namespace and the node name.
                    QName oldTargetName = ref.getNSRecord().getUniversalName();
                    if (oldTargetName != null) {
                      String localName = oldTargetName.getLocalName().toString();
                      if(localName.endsWith("Ref")) {
                        localName = localName.substring(0, localName.length() - 3);
                      }
                      schemaType = QName.create(oldTargetName.getNamespace(), localName);
                    } else if(root != null && targetName.getNodeName() != null) {
                      schemaType = QName.create(root.getNamespace(), targetName.getNodeName().toString());
                    }
                  }
                  context.addEncodingTypeName(targetName, schemaType);
               }
             }
             break;
          }
        }
      }
    }

    // determine coder primitive type and schema type if necessary
    switch (type)
    {
      case 1:
      {
        // A string field still unnamed takes its primitive type from its content. If that also
        // fails, both types become the default simple primitive.
        if ( schemaType == null )
        {
          schemaType = SchemaUtil.computeCoderPrimitiveType( (SimpleType) field.getContentType(), er );
        }
        if ( schemaType == null )
        {
          schemaType = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
          coderPrimitiveType = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;

         }
        else if( BuiltInSimpleTypes.isBuiltIn(schemaType) )
        {
          // Built-in schema types are normalized through BuiltInSimpleTypes.map before the coder
          // lookup.
          schemaType = BuiltInSimpleTypes.map(schemaType);
        }

        // A registry coder for the schema type name itself is preferred; otherwise the primitive
        // is derived from the simple content type.
        if (coderPrimitiveType == null)
        {
         // First check for accessibility of a TypeCoder on
         // class name specified by the schemaType. Prefix is ignored.
         if (er.getTypeCoder(schemaType) != null)
         {
           coderPrimitiveType = schemaType;
         }
         else
         {

         SimpleType simpleType = (SimpleType) field.getContentType();
         if ( simpleType != null )
         {
           coderPrimitiveType = SchemaUtil.computeCoderPrimitiveType(simpleType, er);
         }
         }
        }
        break;
      }

      case 2:
      case 4:
      {
          // Records use their schema type's coder if the registry has one, otherwise the default
          // complex coder.
          if (schemaType != null)
            {
          // First check for accessibility of a TypeCoder on
          // class name specified by the schemaType. Prefix is ignored.
             if(er.getTypeCoder(schemaType) != null)
               coderPrimitiveType = schemaType;
            }


          if (coderPrimitiveType == null)
          {
            coderPrimitiveType = SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE;
		  }
        break;
      }

      default:
      {
        // Fields of any other type are typed as ANY_TYPE, with no coder primitive.
        schemaType = SoapConstants.ANY_TYPE;
        break;
      }
    }

    TypeInformation t = TypeInformation.create(schemaType, coderPrimitiveType);
    return t;
  }

// ---------------------- ----------------------------------------------------

  public IData decode (InputStream is)
      throws IOException, SoapCoderRuntimeException
  {
    return null;
  }

  public IData decode(SOAPMessage message, NSRecord record)
    throws SoapCoderRuntimeException
  {
    if(SoapUtil.isDebug()) {
      JournalLogger.logDebugPlus(26, 88, new Object[]{"Document", message != null? message.toString(): ""});
      JournalLogger.logDebugPlus(26, 88, new Object[]{"NSRecord", record != null? record.toString(): ""});
    }

    // Decoding renames the record and sets its namespace, so it works on a clone and the caller's
    // record is left as it was.
    if (record != null) {
      record = (NSRecord) record.clone();
    }
    try {

      // getBodyNode supplies the Body element, and each child element is decoded as an entry.
      return decodeNode((ElementNode)message.getBodyNode(), record, true);
    }
    catch (com.wm.app.b2b.server.SOAPException se)
    {
      throw new SoapCoderRuntimeException(se);
    }
  }

  /**
   * Decodes one standalone element instead of the children of a Body.
   */
  public IData decodeNode(ElementNode elementNode, NSRecord record)
  {
    return decodeNode(elementNode, record, false);
  }

  private IData decodeNode(ElementNode elementNode, NSRecord record, boolean isDecodingBody) {

    // default encoding style is SOAP encoding
    Name effectiveEncodingStyle = SoapConstants.SOAP_ENCODING_11_NS;
    boolean changedStylist = false;

    // Each decode gets its own Context carrying the legacy, provider, WSDL-first, root and schema
    // settings, and the pipeline is built inside it.
    Context context = Context.create(1);
    context.setLegacyCall(isLegacyCall());
    context.setProviderSideCoder(isProviderSideCoder());
    context.setWsdlFirstProvider(isWsdlFirstProvider());
    context.setRoot(root);
    context.setSchema(record);

    // SOAP 1.1 encoding is pushed first, so the final pop always has a matching entry.
    StyleDecoder stylist = EncodingStyles.createStyleDecoder ( effectiveEncodingStyle, context );

    context.putStyleDecoder (effectiveEncodingStyle, stylist);
    context.pushEncodingStyle (effectiveEncodingStyle);

    try {

    String encodingStyle;
    // An encodingStyle attribute on the starting element replaces the default. A new decoder is
    // created and pushed only when it differs from the current style.
    encodingStyle = XMLUtils.getAttributeValue (elementNode, SOAP_NS, ENCODING_STYLE);
    if(encodingStyle!=null)
      effectiveEncodingStyle = com.wm.util.Name.create(encodingStyle) ;

    encodingStyle = XMLUtils.getAttributeValue (elementNode, SOAP_NS, ENCODING_STYLE);
    if(encodingStyle!=null)
      effectiveEncodingStyle = com.wm.util.Name.create(encodingStyle) ;


    if (effectiveEncodingStyle != context.getEncodingStyle())
    {
      stylist = EncodingStyles.createStyleDecoder ( effectiveEncodingStyle, context );
      if (stylist != null )
      {
        context.putStyleDecoder (effectiveEncodingStyle, stylist) ;
      }
      context.pushEncodingStyle (effectiveEncodingStyle) ;
      changedStylist = true;
    }

    // createStyleDecoder may yield no decoder for an unrecognized style, and decoding cannot go on
    // without one.
    if ( stylist == null )
    {
      JournalLogger.log (19, 76, 1);
      throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE, context.getEncodingStyle().toString());
    }

    // A root ProcessingState is pushed before startDecoding so the stylist has a parent state for
    // the top-level entries.
    ProcessingState parentState = new ProcessingState();
    parentState.setRoot(true);
    context.pushState(parentState);

    stylist.startDecoding();

    String originalRecordName = "";
    if(record != null && record.getName() != null)
      originalRecordName = record.getName();

    ElementNode bodyEntry;
    // A Body decode starts at its first child element; a standalone decode starts at the element
    // itself.
    if (isDecodingBody) {
      bodyEntry = XMLUtils.getFirstChildElement (elementNode);
    } else {
      bodyEntry = elementNode;
    }

    while (bodyEntry != null) {
      // Non-legacy mode records each entry's namespace in rootElementName and on the record, and
      // prefixes the record name with the entry's prefix. For example, prefix "m" and record
      // "getQuote" give "m:getQuote" while entries are decoded.
      if(!isLegacyCall()) {
        Name  prefix = bodyEntry.getNamespacePrefix() ;
        Name uri = bodyEntry.getNamespaceUri() ;

        this.setRootElementName(QName.create(uri,Name.create("")));

        if(record != null)
          record.setXmlNamespace(uri);

        // prefix the record name with the namespace prefix of the entry
        if(record != null && record.getName() != null && prefix != null &&
           prefix.toString() != null && !prefix.toString().trim().equals("")){
          record.setName(prefix.toString() +":" +record.getName());
        }
      }

      this.decodeNode(bodyEntry, context);
      bodyEntry = XMLUtils.getNextSiblingElement (bodyEntry);
    }

    // The record name is restored after the loop, while the namespace set above stays on the
    // clone.
    if(record != null && record.getName() != null)
      record.setName(originalRecordName);

    // Runs after all entries are decoded, so references to targets that appear later in the
    // message can be resolved.
    fixupForwardMultiRefs( context ) ;

    stylist.endDecoding();

    if (changedStylist) context.popEncodingStyle();
    } catch(WMDocumentException wmd) {
       throw new SoapCoderRuntimeException(wmd) ;
    }

    context.popEncodingStyle();

    if(SoapUtil.isDebug()) {
      JournalLogger.logDebugPlus(27, 88, new Object[]{context.getPipeline() + ""});
    }
    return context.getPipeline();
  }

  /**
   * With no record, the element is converted generically without any schema. With a record, it
   * follows decodeNode but uses rootElementName as root and decodes only this element.
   */
  public IData decodeHeaderElement(ElementNode soapElem, NSRecord record) throws SoapCoderRuntimeException {

    if(record == null) {

      try { // returning IData when there is no schema information available
        return SoapUtil.convertXMLToIData( soapElem, true) ;
      }
      catch (Exception e) {
        throw new SoapCoderRuntimeException(e.getLocalizedMessage());
      }
    }

    // Cloned for the same reason as in decode: renaming and setting the namespace must not change
    // the caller's record.
    if (record != null) {
      record = (NSRecord) record.clone();
    }

    // default encoding style is SOAP encoding
    Name effectiveEncodingStyle = SoapConstants.SOAP_ENCODING_11_NS;
    boolean changedStylist = false;

    Context context = Context.create(1);
    context.setLegacyCall(isLegacyCall());
    context.setProviderSideCoder(isProviderSideCoder());
    context.setWsdlFirstProvider(isWsdlFirstProvider());
    // Header decoding roots on rootElementName, while body decoding roots on root.
    context.setRoot(rootElementName);
    context.setSchema(record);

    StyleDecoder stylist = EncodingStyles.createStyleDecoder ( effectiveEncodingStyle, context );

    context.putStyleDecoder (effectiveEncodingStyle, stylist);
    context.pushEncodingStyle (effectiveEncodingStyle);

    ProcessingState parentState = new ProcessingState();
    parentState.setRoot(true);
    context.pushState(parentState);

    stylist.startDecoding();

    String originalRecordName = "";
    if(record != null && record.getName() != null)
      originalRecordName = record.getName();

    // The starting element's encodingStyle attribute is not read here, so SOAP 1.1 applies at the
    // top. Nested elements can still switch styles through decodeNode(node, context).
    ElementNode elemEntry = soapElem;
    Name  prefix = elemEntry.getNamespacePrefix() ;
    Name uri = elemEntry.getNamespaceUri() ;

    if(record != null)
      record.setXmlNamespace(uri);

    // prefix the record name with the namespace prefix of the element
    if(record != null && record.getName() != null && prefix != null &&
       prefix.toString() != null && !prefix.toString().trim().equals("")){
      record.setName(prefix.toString() +":" +record.getName());
    }

    this.decodeNode(elemEntry, context);

    if(record != null && record.getName() != null)
      record.setName(originalRecordName);

    fixupForwardMultiRefs( context ) ;

    stylist.endDecoding();

    if (changedStylist) context.popEncodingStyle();

    context.popEncodingStyle();

    return context.getPipeline();
  }

  // for multi-references
  void fixupForwardMultiRefs( Context context )
  {
    // Resolves forward multi-references once the whole message has been read.
    Object value;
    int i = 0;


    // With no forward references there is nothing to resolve.
    IData e =  context.getForwardRefIData( ) ;

    if(e == null)
      return;

    // All SoapForwardRef entries are copied out first, then processed from last to first.
    IDataCursor idc = e.getCursor();
    ArrayList v  = new java.util.ArrayList();

    while (idc.next())
    {
      SoapForwardRef fr  = (SoapForwardRef)idc.getValue();
      v.add(fr);
    }

    for(int u=v.size()-1;
       u >= 0 ;
       u--)
    {
      SoapForwardRef fr = (SoapForwardRef) v.get(u);

      value = context.getObject(fr.getID());
      // A target id with no decoded object is logged and its reference is left unset.
      if ( value == null )
      {
          JournalLogger.log (20, 76, 2, fr.getID().toString());

      }
      else
      {
        // The target is shaped to the reference's field before it is stored. A SoapCoderException
        // from setValue is swallowed, so the remaining references are still processed.
        try{
          fr.setValue(fixupValue(context, fr.getField(), value));
        }
        catch(SoapCoderException sce)
        { }
      }
    }

    idc.destroy();

  }
   // Conforms a decoded value to the schema
   private Object fixupValue(Context context, NSField meta, Object value) {
      // Without field metadata the value is stored as decoded. String fields are converted to
      // string forms, record fields are fixed up in place, and all other values pass through.
      if(meta == null) {
        return value;
      }
      // field type 1 is a string, 2 a record, 4 a record reference
      if(meta.getType() == 1) {
        return fixupStringValue(context, meta, value);
      } else if(meta.getType() == 2 || meta.getType() == 4) {
        fixupRecordValue(context, (NSRecord) meta, value);
      }
      return value;
   }

   private Object fixupStringValue(Context context, NSField meta, Object value) {
      // Converts decoded values back to the string forms a string field expects, using simple
      // coders. Values of unsupported shape or dimension are returned unchanged.
      int dim = meta.getDimensions();
      if(value == null) {
         return value;
      }
      EncodingRegistry er = context.getEncodingRegistry();
      if(er == null) {
        // Without a registry in the Context it falls back to the current EncodingStyles' SOAP 1.1
        // registry, and returns the value untouched if there is none.
        EncodingStyles es = EncodingStyles.current();
        if(es == null)
          return value;
        er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
      }

      Class clazz = null;
      ISimpleTypeCoder coder = null;
      if(dim == 0) {
        if(value instanceof String) {
          return value;
        }
        // A scalar first tries the coder for the field's declared datatype, then the coder for the
        // value's own class.
        ContentType ct = meta.getContentType();
        if(ct != null && ct instanceof DatatypeRef) {
          QName schemaType = ((DatatypeRef)ct).getTargetName();
          if(schemaType != null) {
            coder = (ISimpleTypeCoder)er.getTypeCoder(schemaType);
            if(coder != null) {
              return coder.encode(value);
            }
          }
        }
        clazz = value.getClass();
        coder = (ISimpleTypeCoder)er.getTypeCoder(clazz);
        if(coder != null) {
          return coder.encode(value);
        }
        return value;

      } else if(dim == 1) {
        if(value instanceof String[]) {
          return value;
        }
        if(!(value instanceof Object[])) {
          return value;
        }
        Object[] o = (Object[])value;
        String[] result = new String[o.length];
        for(int i=0; i<o.length;i++) {
          // The coder is picked from the first member's class and reused for every member. For
          // example, {Integer 1, Integer 2} becomes {"1","2"} when Integer has a coder; without a
          // coder, entries stay null.
          if(coder == null) {
            clazz = o[i].getClass();
            coder = (ISimpleTypeCoder)er.getTypeCoder(clazz);
          }
          if(coder != null) {
            result[i] = coder.encode(o[i]);
          }
        }
        return result;
      } else if(dim == 2) {
        if(value instanceof String[][]) {
          return value;
        }
        if(!(value instanceof Object[][]))
          return value;
        Object[][] o = (Object[][]) value;
        // Row width is taken from the first row: longer rows are cut and shorter ones leave nulls.
        // For example, {{a,b,c},{d}} gives a 2 by 3 result whose second row holds only d.
        String[][] result = new String[o.length][o[0].length];
        for(int i=0; i<o.length;i++) {
          for(int j=0;j< Math.min(o[i].length, result[i].length);j++) {
            if(coder == null) {
              clazz = o[i][j].getClass();
              coder = (ISimpleTypeCoder)er.getTypeCoder(clazz);
            }
            if(coder != null) {
              result[i][j] = coder.encode(o[i][j]);
            }
          }
        }
        return result;
      }
      return value;
   }

   /**
    * Entries are replaced in place through the cursor. A key with no matching field gets a null
    * field, so fixupValue returns its value unchanged.
    */
   private void fixupOneRecordValue(Context context, NSRecord record, IData value) {
    if(value == null) return;
    record.getFieldNodes();
    IDataCursor ic = value.getCursor();
    while(ic.next()) {
      ic.setValue(fixupValue(context, record.getFieldByName(ic.getKey()), ic.getValue()));
    }
    ic.destroy();
   }

   private void fixupRecordValue(Context context, NSRecord record, Object value) {
    if(record == null) return;
    if(value == null) return;
    // Record values can be a single IData or an IData array, and every element is fixed up against
    // the same record. Other shapes are ignored.
    if(value instanceof IData[]) {
      IData[] result = (IData[])value;
      for(int i=0; i< result.length;i++) {
        fixupOneRecordValue(context, record, result[i]);
      }
    } else if(value instanceof IData) {
      fixupOneRecordValue(context, record, (IData)value);
    }
   }


  /**
   * Decodes one element and its descendants. A style switched by this element's encodingStyle
   * attribute applies to its whole subtree and is popped after endElement, so siblings return to
   * the enclosing style.
   */
  private void decodeNode (ElementNode node, Context context) throws SoapCoderRuntimeException
  {
    String encodingStyle = null;
    com.wm.util.Name  effectiveEncodingStyle = null ;

    StyleDecoder currentStylist = context.getStyleDecoder();
    boolean changedStylist = false;

    encodingStyle = XMLUtils.getAttributeValue (node,SOAP_NS,ENCODING_STYLE);
    if(encodingStyle != null)
    {
      effectiveEncodingStyle = com.wm.util.Name.create(encodingStyle) ;
      if (effectiveEncodingStyle != context.getEncodingStyle())
      {
        currentStylist = EncodingStyles.createStyleDecoder ( effectiveEncodingStyle, context );
        if (currentStylist != null )
        {
          context.putStyleDecoder (effectiveEncodingStyle, currentStylist) ;
        }
        context.pushEncodingStyle (effectiveEncodingStyle) ;
        changedStylist = true;
      }
    }

    if ( currentStylist == null )
    {
      JournalLogger.log (19, 76, 1);
      throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE, context.getEncodingStyle().toString());
    }

    // notify the style processor of node start
    currentStylist.startElement (node);

   // recursively process the node:
    // we assume that if it has children, then the children will be read
    // before the characters; means a combination of characters, and element
    // content gets mashed into the simplest content, and will be dropped
    // accordingly
    try
    {
      // Elements with children recurse depth-first in document order; only leaf elements report
      // character data.
      ElementNode child = XMLUtils.getFirstChildElement (node);
      if (child != null)
      {
        while ( child != null )
        {
          decodeNode (child, context);
          child = XMLUtils.getNextSiblingElement (child);
        }
      }
      else
      {
        currentStylist.characters (XMLUtils.getCharacterData (node));
      }
    } catch(WMDocumentException wmd) {
    	throw new SoapCoderRuntimeException(wmd) ;
    }

    // terminate
    currentStylist.endElement();
    if (changedStylist) context.popEncodingStyle();

  }

  public String getContentType () {
      return null;
  }

  private void writeOpenRootTag(Writer writer, QName root) throws IOException {
    // With a namespace it writes an open tag with the fixed "ser-root" prefix declared for that
    // namespace, plus the SOAP encoding root attribute set to '1', without a trailing newline.
    // Without a namespace it writes the bare local name and a newline.
    QName tag = (root != null) ? root : _defaultRoot;
    String namespaceName = tag.getNamespace();
    String localName = tag.getNCName();

    if (namespaceName != null)
    {
      // The capacity is only an estimate, and StringBuffer grows past it when needed.
      StringBuffer sb = new StringBuffer(OPENTAG_DEAD_LENGTH +
                                       "ser-root".length() * 2 +
                                       localName.length() +
                                       namespaceName.length() +
                                       60);
      sb.append (LESS_THAN);
      sb.append ("ser-root");
      sb.append (COLON);
      sb.append (localName);
      sb.append (EXPLICIT_NAMESPACE_DECL_PREFIX);
      sb.append ("ser-root");
      sb.append (EQUALS_QUOTE);
      sb.append (namespaceName);
      sb.append (QUOTE);
      sb.append (" ");
      sb.append (SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
      sb.append (":");
      sb.append (SoapConstants.ROOT);
      sb.append ("='1'");
      sb.append (GREATER_THAN);
      writer.write (sb.toString());
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append (LESS_THAN);
      sb.append (localName);
      sb.append (" ");
      sb.append (SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
      sb.append (":");
      sb.append (SoapConstants.ROOT);
      sb.append ("='1'");
      sb.append (GREATER_THAN_AND_NEW_LINE);

      writer.write (sb.toString());
    }
  }

  /**
   * Must get the same root as writeOpenRootTag so the prefixed or bare name matches.
   * LESS_THAN_ENDTAG supplies the leading newline.
   */
  private void writeCloseRootTag (Writer writer, QName root) throws IOException
  {
    QName tag = (root != null) ? root : _defaultRoot;
    String namespaceName = tag.getNamespace();
    String localName = tag.getNCName();

    if (namespaceName != null)
    {
      writer.write(LESS_THAN_ENDTAG+"ser-root"+COLON+localName+GREATER_THAN+"\n");
    }
    else
    {
      writer.write(LESS_THAN_ENDTAG+localName+GREATER_THAN+"\n");
    }
  }

  /**
   * With no rootElementName nothing is written, and the encoded fields become top-level elements.
   */
  private void writeOpenRootElementTag(Writer writer) throws IOException {

    if (rootElementName == null)
      return;

    String namespaceName = this.rootElementName.getNamespaceName().toString();
    String localName = this.rootElementName.getLocalName().toString();
    String prefix = null;
    // A local name that already has a prefix keeps it; otherwise "HDR" is added. For example,
    // {urn:h}Auth opens as HDR:Auth with xmlns:HDR set to urn:h.
    if(localName.indexOf(":") > -1) {
      prefix = localName.substring(0, localName.indexOf(":"));
    } else {
      prefix = "HDR";
      localName = prefix + ":" + localName;
    }
    StringBuffer sb = new StringBuffer();
    sb.append (LESS_THAN);
    sb.append(localName);
    sb.append (EXPLICIT_NAMESPACE_DECL_PREFIX);
    sb.append(prefix);
    sb.append(EQUALS_QUOTE);
    sb.append(namespaceName);
    sb.append(QUOTE);
    // The four standard prefixes are declared on the wrapper so that type attributes written
    // inside it resolve when the text is parsed again.
    sb.append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
       " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" +
       " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
       " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
    sb.append(GREATER_THAN);
    writer.write(sb.toString());
  }

  /**
   * Applies the same prefix rule as the open tag, so the pair always match.
   */
  private void writeCloseRootElementTag (Writer writer) throws IOException {

    if (rootElementName != null) {
      String localName = this.rootElementName.getLocalName().toString();
      String prefix = null;
      if(localName.indexOf(":") > -1) {
        prefix = localName.substring(0, localName.indexOf(":"));
      } else {
        prefix = "HDR";
        localName = prefix + ":" + localName;
      }

      writer.write(LESS_THAN_ENDTAG+localName+GREATER_THAN+"\n");
    }
  }

    /**
     * Read by encode(IData, NSRecord, NSRecord) as the nominated URI for the body.
     */
    public com.wm.util.Name getAURI(){
        return aURI;
    }

    public void setAURI(com.wm.util.Name aUri){
        aURI = aUri;
    }

  /**
   * Used by the SOAPMessage encode, by decodeNode, and wherever the encoders derive type names
   * from the root namespace.
   */
  public QName getRoot() {
      return root;
    }

  public void setRoot(QName root) {
      this.root = root;
  }

}
