/*
 * Converts an XML infoset, given as a DOM Document or Element or as an Axiom OM document or
 * element, into IData, optionally checking it against schema-derived NSField definitions.
 * convertXmlDocument finds the root and hands a sibling list to convertChildren, which reads text,
 * matches element children against a record's content model through convertGroup,
 * convertSingleGroup and consumeParticle, or walks every element with an ElementCursor and
 * regroups the values with reformatData. Each element is converted recursively by getNodeValue and
 * convertXmlElement, which merge attributes from processAttributes and validate simple content.
 * Errors go to a shared XmlDataWorkspace through processError. The current depth, per-depth error
 * flags, a namespace stack and an element id counter are instance state shared by all these calls.
 * The matching helpers return null after a reported error and the emptyMarker sentinel when an
 * optional particle is absent.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.XmlDataHelper;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSXmlHelper;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.XmlDataWorkspace;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.xmldata.XmlData;
import com.wm.xmldata.XmlDataElementTag;
import com.wm.xmldata.XmlDataSubstitutionTag;
import com.wm.xmldata.util.NamespaceContext;
import com.wm.xmldata.util.SchemaResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlInfoSetToXmlData4 {

  /**
   * System property that, when "true", makes makeAnyResult store a wildcard element's value under
   * "*content" instead of "*value"; it is read only by the package-private constructor, so the
   * no-argument converter always uses "*value".
   */
  private static final String PROPERTY_USE_DEPRECATED = "watt.core.xmldata.useDeprecatedAnyFormat";
  /**
   * Namespace URI that DOM reports for xmlns declarations; attributes in it are kept as namespace
   * metadata rather than data.
   */
  static String XMLNS_2000 = "" + "http://www.w3.org/2000/xmlns/";

  /**
   * Codes passed to processError and recorded in the workspace together with the matching
   * ValidationMessageBundle message.
   */
  private final static String CODE_INCORRECT_ELEMENT = "XV-20";
  private final static String CODE_MISSING_ELEMENT = "XV-21";
  private final static String CODE_EXTRANEOUS_ELEMENT = "XV-22";
  private final static String CODE_EXTRANEOUS_ATTRIBUTE = "XV-23";
  private final static String CODE_MISSING_ATTRIBUTE = "XV-24";
  private final static String CODE_FIXEDVALUEERROR = "XV-25";
  private final static String CODE_COMPLEXCONTENT_EXPECTED = "XV-26";
  private final static String CODE_EMPTYCONTENT_EXPECTED = "XV-27";
  private final static String CODE_DOCUMENTELEMENT_NOTFOUND = "XV-28";
  private final static String CODE_ELEMENTDEFINITION_NOTFOUND = "XV-28";

  private final static String CODE_INCOMPATIBLE_TYPE = "XV-30";
  private final static String CODE_EXPECTED_SIMPLE = "XV-31";
  private final static String CODE_TYPE_REQUIRED_FOR_ABSTRACT = "XV-32";

  /**
   * Keys under which the xsi metadata and namespace declarations of consumed child elements are
   * inserted at the front of a result IData.
   */
  public static String INSTANCE = "*instance";
  public static String NAMESPACE = "*namespace";

  static final boolean trace = false;
  private static String pad = "                                              ";
  
  /**
   * True only for the NSField constructors; it switches convertXmlDocument to PC_STRICT and
   * enables the root and element-definition checks.
   */
  private boolean directed;
  private int errorCount = 0;
  private int maxErrors = -1;
  private boolean ignoreContent;
  private XmlDataWorkspace _context;

  /**
   * One flag per nesting depth, indexed by curDepth and set by processError; several checks report
   * an error only when nothing was flagged earlier at the same depth. Sized for depths 0 through
   * 999.
   */
  private boolean[]hasError = new boolean[1000];
  /**
   * Depth of the element being converted; convertXmlElement sets it on entry and it is not
   * restored when a child returns.
   */
  private int curDepth = 0;
  /**
   * Counter giving each element visited by an ElementCursor a fresh id, which pairs the namespace
   * push during metadata preprocessing with the pop in convertXmlElement.
   */
  private int id = 0;
  /**
   * Stack of in-scope namespace declarations, used to resolve prefixes in xsi:type values.
   */
  private NamespaceContext nscxt = new NamespaceContext();
  /**
   * Sentinel compared by identity: returned when an optional particle or group matched nothing, as
   * opposed to null, which follows a reported error. convertChildren turns it into an empty value
   * and convertXmlElement throws if it reaches its end.
   */
  private EmptyMarker emptyMarker = new EmptyMarker();
  String x_doctypeDomain;

  private boolean useSubsHeadForDoc;
  private boolean explicitMatch = false;
  /**
   * When true, createQName interns every generated key; defaults to the global XmlData setting and
   * internNames() forces it on.
   */
  boolean internNames = XmlData.isIntern();
  /**
   * Root fields that a resolved document element must match when explicitMatch is set.
   */
  NSField[] fieldList;
  /**
   * Parallel to _schResS: one doctype domain and one SchemaResolver per constructor field, in the
   * same order.
   */
  private String[] _doctypeDomains;
  private Namespace _ns;
  private boolean _useDeprecatedAny;

  public SchemaResolver[] _schResS = null;
  

  /**
   * Undirected converter: with no doctype domains getField always returns null, so every element
   * is converted untyped in skip mode and no errors are recorded.
   */
  public XmlInfoSetToXmlData4() {
    _context = new XmlDataWorkspace();
  }

  /**
   * Directed converter for one root field; the delegated constructor builds the domain and
   * resolver arrays, then the workspace is created and strict mode enabled.
   */
  public XmlInfoSetToXmlData4(NSField field) {
    this(field.getNamespace(), new NSField[] { field });
    _context = new XmlDataWorkspace();
    directed = true;
  }

  /**
   * fields must be non-empty, because the namespace is taken from its first entry.
   */
  public XmlInfoSetToXmlData4(NSField[] fields) {
    this(fields[0].getNamespace(), fields);
    _context = new XmlDataWorkspace();
    directed = true;
  }

  /**
   * _context is not assigned here; the public constructors assign it after delegating. The
   * SchemaResolvers are built on the ns argument, while _ns, used for node lookups, comes from the
   * first field.
   */
  XmlInfoSetToXmlData4(Namespace ns, NSField[] fields) {
    _doctypeDomains = new String[fields.length];
    _schResS = new SchemaResolver[fields.length];
    
    _ns = fields[0].getNamespace();
    int i = 0;
    for(NSField f : fields) {
      _doctypeDomains[i] = f.getDocTypeDomain();
      _schResS[i] = new SchemaResolver(ns, _doctypeDomains[i]);
      i++;
    }
    
    fieldList = fields;
    _useDeprecatedAny = System.getProperty(PROPERTY_USE_DEPRECATED, "false").equals("true");
  }

  public void setIgnoreContent(boolean b) {
    ignoreContent = b;
  }

  public void setMaximumErrors(int count) {
    maxErrors = count;
  }

  /**
   * When set, a root element that resolved to a field must also equal one of the constructor
   * fields by NSName.
   */
  public void setExplicitMatch(boolean explicit) {
    explicitMatch = explicit;
  }

  public int getErrorCount() {
    return errorCount;
  }

  /**
   * Makes convertXmlDocument replace a Document root field that belongs to substitution groups
   * with the first listed head that belongs to no group itself.
   */
  public void useSubsHeadForDoc() {
    useSubsHeadForDoc = true;
  }
  
  public void internNames() {
    this.internNames = true;
  }
  
  public boolean isValid()
  {
    return _context.isValid();
  }
  
  public Object getErrors()
  {
    return _context.getErrors();
  }
  
  /**
   * Entry point: resolves and checks the root field when directed, then converts the input's child
   * nodes; validation problems are collected in the workspace rather than thrown.
   */
  public IData convertXmlDocument(Object node) {

    int depth = 0;
    curDepth = depth;
    // Undirected conversion records no errors, because processError ignores PC_SKIP.
    int mode = NSField.PC_SKIP;
    if (directed) {
      mode = NSField.PC_STRICT;
    }

    // Throws for inputs that are neither DOM nodes nor OM containers.
    ArrayList<Object> nodes = getChildNodes(node);
    
    int n = nodes.size();
    Object docElement = null;

    if (node instanceof Document) {
      // Keeps the last Element child, which in a well-formed document is its only one; text,
      // comments and processing instructions are passed over.
      for(int i  = 0; i < n; i++){
        Node item = (Node)nodes.get(i);
        if (item instanceof Element)
          docElement = item;
      }
    }else{
      // For an element input the element itself is the root, and its child nodes, not the element,
      // are what convertChildren receives below.
      if (node instanceof OMDocument) 
        docElement = ((OMDocument) node).getOMDocumentElement();
      else if(node instanceof Element)
        docElement = (Element)node;
      else if(node instanceof OMElement)
        docElement = node;
    }

    NSField docField = null;
    NSField format = null;

    if (directed) {
      if (node instanceof Document || node instanceof OMDocument) {
        docField = getField(docElement);
        // An unknown root is reported once, then the rest runs in PC_SKIP so no further errors are
        // recorded.
        if (docField == null) {
          processError(CODE_DOCUMENTELEMENT_NOTFOUND, ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);
          mode = NSField.PC_SKIP;
        } else {
          // The parents are space-separated node names. Example: parents "h1 h2" where h1 has
          // parents of its own and h2 has none selects h2 as the root field.
          String s = docField.getSubstitutionGroupParents();
          if (s != null && useSubsHeadForDoc) {
            String altNode = null;
            String[] parents = s.split(" ");
            for(String parent : parents)
            {
              NSName parNode = NSName.create(parent);
              NSNode nsNode = _ns.getNode(parNode);
              if (nsNode instanceof NSField && ((NSField)nsNode).getSubstitutionGroupParents() == null) {
                altNode = parent;
                break;
              }
            } 
            if (altNode != null){
              NSName parNode = NSName.create(altNode);
              NSNode nsNode = _ns.getNode(parNode);
              docField = (NSField)nsNode;
            }
          }
          // Wraps the root field in a temporary element reference, which becomes the format the
          // document's child nodes are matched against.
          format = NSXmlHelper.createTempElementRef(docField);
        }
      } else {
        // For an element input the resolved field types the element's children directly; a null
        // result is reported just below.
        docField = getField(docElement);
        format = docField;
      }
    }

    if (directed) {
      if (format == null) {
        // Also reached for a Document whose root was not found; mode is PC_SKIP by then, so the
        // error is not recorded twice.
        processError(CODE_DOCUMENTELEMENT_NOTFOUND, ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);
      }
      // explicitMatch reads docField, which is set only when the root element resolved.
      if (explicitMatch && docField != null) {
        boolean found = false;
        for(NSField f : fieldList) {
          if (f.getNSName().equals(docField.getNSName())) {
            found = true;
            break;
          }
        }
        // mode is still PC_STRICT here, because docField resolved.
        if (!found) {
          processError(CODE_DOCUMENTELEMENT_NOTFOUND, ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);
        }
      }
    }

    // optional, isMixed and nil are false because there is no enclosing element being converted.
    Object o = convertChildren(nodes, format, depth, mode, false, false, false);
    return (IData) o;
  }

  /**
   * Lists the direct children of a DOM node or OM container in document order, including text and
   * comment nodes; any other input throws.
   */
  ArrayList<Object> getChildNodes(Object o) {
    ArrayList<Object> result = new ArrayList<Object>();
    if (o instanceof Node) {
      NodeList nl = ((Node) o).getChildNodes();
      for(int i = 0; i < nl.getLength(); i++) {
        result.add(nl.item(i));
      }
    } else {
      if (o instanceof OMContainer) {
        Iterator i = ((OMContainer) o).getChildren();
        while (i.hasNext()) {
          Object on = i.next();
          result.add(on);
        }
      } else {
        throw new RuntimeException("bad call");
      }
    }
    return result;
  }

  /**
   * Lists the attributes of a DOM Element or OM element; for DOM these include xmlns declarations,
   * which processAttributes filters out by namespace.
   */
  private ArrayList<Object> getAttributes(Object o) {
    ArrayList<Object> result = new ArrayList<Object>();
    if (o instanceof Element) {
      NamedNodeMap atts = ((Element) o).getAttributes();
      for(int i = 0; i < atts.getLength(); i++) {
        result.add(atts.item(i));
      }
    } else {
      if (o instanceof OMElement) {
        Iterator i = ((OMElement) o).getAllAttributes();
        while (i.hasNext()) {
          Object on = i.next();
          result.add(on);
        }
      } else {
        throw new RuntimeException("bad call");
      }
    }
    return result;
  }
  
  /**
   * Converts one element: picks the format for its children from ft, reads attributes, converts
   * the children, then wraps or validates the content according to ft's kind. alt, when set, is a
   * global type named by xsi:type whose content type replaces ft's for validation only.
   */
  private Object convertXmlElement(Object input, int depth, NSField ft, int thisId, int mode, boolean optional, boolean nil, NSField alt) {
    curDepth = depth;
    // Clears a flag left by an earlier sibling at this depth, so error suppression starts fresh
    // for this element.
    hasError[curDepth] = false;

    // Registers the element's key with the workspace at this depth before any error below is
    // added.
    _context.setName(makeKey(input), depth);

    ArrayList<Object> nodes = getChildNodes(input);
    NSRecord rec = null;
    NSField simple = null;
    NSField[] fields = null;
    int model = 0;

    if (ft instanceof NSRecord) {
      NSRecord trec = null;
      rec = (NSRecord) ft;
      fields = rec.getFields();
      model = rec.modelType();
      // Model 6 looks for the first nested group (role 7 or substitution record) or the first
      // non-record role 8 field; only a role 8 field changes the format. With neither, any child
      // node, including whitespace text or a comment, reports that empty content was expected.
      if (model == 6) {
        for(int j = 0; j < fields.length; j++) {
          if (fields[j] instanceof NSRecord) {
            if (fields[j].role() == 7 || isSubs(fields[j])) {
              trec = (NSRecord) fields[j];
              break;
            }
          } else {
            if (fields[j].role() == 8) {
              simple = fields[j];
              break;
            }
          }
        }
        if (trec == null && simple == null) {
          if (nodes.size() != 0) {
            if (!hasError[curDepth]) {
              processError(CODE_EMPTYCONTENT_EXPECTED, ValidationMessageBundle.MESSAGE_EMPTYCONTENT_EXPECTED, mode);
            }
          }
        }
      } else if (model == 5 || model == 4) {
        // Models 5 and 4 only search for a role 8 field, which becomes the format for the children
        // when present.
        NSField fields2[] = rec.getFields();
        for(int j = 0; j < fields2.length; j++) {
          if (fields2[j].role() == 8) {
            simple = fields2[j];
            break;
          }
        }
      }
    }

    // Attributes are read before the children; null means the element has no attributes besides
    // xsi and xmlns ones.
    IData attribs = processAttributes(input, ft, thisId, mode);

    NSField format = ft;
    if (rec != null) {
      format = rec;
    }
    if (simple != null) {
      format = simple;
    }

    boolean isMixed = false;
    if (ft instanceof NSRecord) {
      isMixed = ((NSRecord) ft).isMixedText();
    }

    Object content = convertChildren(nodes, format, depth, mode, optional, isMixed, nil);
    // Drops the namespace declarations that were pushed when the cursor reached this element, now
    // that its children have used them.
    nscxt.pop(thisId);

    // Untyped or skip-mode elements keep what the children produced, wrapped with attributes only
    // when there are any.
    if (ft == null || mode == NSField.PC_SKIP) {
      if (content instanceof String) {
        if (attribs != null) {
          content = XmlDataHelper.createSimpleContent((String) content, attribs, true);
        }
      } else {
        if (attribs != null) {
          content = XmlDataHelper.createComplexContent((IData) content, attribs, true);
        }
      }
    } else {
      if (ft instanceof NSRecord) {
        // Model 6 records get a content wrapper even without attributes, using an empty IData as
        // the attribute set; other records except model 4 are wrapped only when attributes exist.
        boolean hasAttributes = ((NSRecord) ft).modelType() == 6;
        if (!hasAttributes && ((NSRecord) ft).modelType() != 4) {
          if (attribs != null) {
            // An element with attributes and no child content becomes simple content with a null
            // value instead of complex content around an empty IData.
            if (isEmptyIData(content)) {
              content = null;
            }
            if (content instanceof IData) {
              content = XmlDataHelper.createComplexContent((IData) content, attribs, true);
            } else if (content instanceof String || content == null) {
              content = XmlDataHelper.createSimpleContent((String) content, attribs, true);
            } else {
              throw new RuntimeException("Unexpected state -- DOM to XmlData: 103; unexpected conent: " + content);
            }
          }
        } else {
          if (content == emptyMarker) {
            content = null;
          }
          // A "{1}*group" field means element content: an empty result becomes null when that
          // group's minimum is 0, and the content is then wrapped as complex content.
          NSField fg = ((NSRecord) ft).getFieldByName("{1}*group");
          if (fg != null) {
            if (content instanceof IData) {
              if (isEmptyIData(content) && fg.getMin() == 0) {
                content = null;
              }
              content = XmlDataHelper.createComplexContent((IData) content, hasAttributes && attribs == null ? newData() : attribs, true);
            } else if (content instanceof String) {
              if (attribs != null) {
                content = XmlDataHelper.createSimpleContent((String) content, attribs, true);
              }
            }
          } else {
            // A "*simple" field means text content: an empty IData becomes simple content with an
            // empty string, and text is wrapped as simple content.
            NSField sc = ((NSRecord) ft).getFieldByName("*simple");
            if (sc != null) {
              if (content instanceof IData) {
                if (isEmptyIData(content)) {
                  content = XmlDataHelper.createSimpleContent("", attribs, true);
                } else {
                  content = XmlDataHelper.createComplexContent((IData) content, hasAttributes && attribs == null ? newData() : attribs, true);
                }
              } else if (content instanceof String) {
                content = XmlDataHelper.createSimpleContent((String) content, hasAttributes && attribs == null ? newData() : attribs, true);
              }
            } else {
              if (isEmptyIData(content)) {
                content = null;
              }
              if (content instanceof IData) {
                content = XmlDataHelper.createComplexContent((IData) content, attribs, true);
              } else if (content instanceof String || content == null) {
                content = XmlDataHelper.createSimpleContent((String) content, attribs, true);
              } else if (content != emptyMarker) {
                throw new RuntimeException("Unexpected state -- DOM to XmlData: 100; unexpected conent: " + content);
              } else {
                content = XmlDataHelper.createSimpleContent("", attribs, true);
              }
            }
          }
        }
      } else {
        // A non-record field with attributes is wrapped the same way as untyped content.
        if (attribs != null) {
          if (isEmptyIData(content)) {
            content = null;
          }
          if (content instanceof IData) {
            content = XmlDataHelper.createComplexContent((IData) content, attribs, true);
          } else if (content instanceof String || content == null) {
            content = XmlDataHelper.createSimpleContent((String) content, attribs, true);
          } else {
            throw new RuntimeException("Unexpected state -- DOM to XmlData: 103; unexpected conent: " + content);
          }
        } else {
          // Plain simple field: absent text becomes the empty string so default and fixed values
          // apply. Example: with fixed value "1", empty content becomes "1" with no error, while
          // "2" records a fixed-value error.
          if (content == null) {
            content = "";
          }
          if (ft != null && content instanceof String) {
            String def = ft.getSchemaDefaultValue();
            if (def != null && ((String) content).isEmpty()) {
              content = def;
            }
            String fix = ft.getSchemaFixedValue();
            if (fix != null) {
              if (((String) content).isEmpty()) {
                content = fix;
              }
              if (!((String) content).equals(fix)) {
                processError(CODE_FIXEDVALUEERROR, ValidationMessageBundle.MESSAGE_FIXEDVALUEERROR, mode);
              }
            }

            // perform schema validation
            ContentType ct = ft.getContentType();
            if (alt != null) {
              ct = alt.getContentType();
            }
            // Validation runs only outside PC_SKIP, and an xsi:nil element with empty content is
            // not validated.
            if (mode != NSField.PC_SKIP && ct != null) {
              if (!nil || !((String) content).isEmpty()) {
                ct.validate((String) content, _context);
              }
            }
          }
        }
      }
    }
    // The sentinel is meant only for the matching helpers; it would leak to callers if returned
    // here.
    if (content == emptyMarker) {
      throw new RuntimeException("Unexpected state -- DOM to XmlData: 107; emptyMarker");
    }
    return content;
  }

  /**
   * Converts a sibling list against ft. A simple field takes the concatenated text, a record is
   * matched through convertGroup, and no format takes the text when there are no elements.
   * Whenever the result is null, after an error or because elements met a simple format, the
   * remaining elements are converted one by one and regrouped by reformatData.
   */
  private Object convertChildren(ArrayList<Object> nodes, NSField ft, int depth, int mode, boolean optional, boolean isMixed, boolean nil) {
    Object content = null;
    int ecount = 0;
    int tcount = 0;
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < nodes.size(); i++) {
      Object item = nodes.get(i);
      // Only elements and non-comment character data count; CDATA sections are CharacterData and
      // are included, while processing instructions are ignored.
      if (item instanceof Element || item instanceof OMElement) {
        ecount++;
      } else if (item instanceof CharacterData && !(item instanceof Comment)) {
        sb.append(((CharacterData) item).getData());
        tcount++;
      } else if (item instanceof OMText) {
        sb.append(((OMText) item).getText());
        tcount++;
      }
    }

    ElementCursor ec = null;
    if (ft != null && !(ft instanceof NSRecord)) {
      if (ecount == 0) {
        String result = sb.toString();
        content = result;
      } else {
        // Error: element in a simple type
        processError(CODE_EXPECTED_SIMPLE, ValidationMessageBundle.MESSAGE_EXPECTED_SIMPLE, mode);
        // The elements are still walked by the fallback below, so their values appear in the
        // result despite the error.
        ec = new ElementCursor(nodes, null);
        content = null;
      }
    } else if (ft == null) {
      if (ecount == 0) {
        content = sb.toString();
      } else {
        ec = new ElementCursor(nodes, null);
        // Without a parent record each element is typed only by a global lookup in getFormatField.
        while (ec.getNextElement(depth, mode) != null) {
          ec.getDeferredNodeValue(mode, optional, null);
        }
        content = reformatData(ec.fallBack, ec.metaInfo);
      }
    } else {
      NSRecord rec = (NSRecord) ft;
      IData result = newData();
      IDataCursor rc = result.getCursor();
      ec = new ElementCursor(nodes, rec);
      // The cursor must sit on the first element before convertGroup, which reads ec.element to
      // decide whether anything is present.
      ec.getNextElement(depth, mode);

      // Absence is acceptable when the element is nil, is itself optional, or the record's minimum
      // is 0.
      content = convertGroup(ec, rec, depth, mode, rc, nil || optional || rec.getMin() == 0);
      if (content != null) {
        // A match that leaves elements unconsumed is an error; the leftover element is converted
        // first so its value still reaches the fallback.
        if (ec.element != null) {
          ec.getDeferredNodeValue(mode, true, null); // evaluate the extraneous node for error reporting
          processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
          content = null;
        }
      }
      // Non-whitespace text in a non-mixed record is an error; text alone then becomes the
      // content, while text beside elements forces the fallback.
      if (tcount > 0 && !isWhiteSpace(sb.toString()) && !isMixed) {
        // Complex content element contains text nodes.
        processError(CODE_COMPLEXCONTENT_EXPECTED, ValidationMessageBundle.MESSAGE_COMPLEXCONTENT_EXPECTED, mode);
        if (ecount == 0) {
          content = sb.toString();
        } else {
          content = null;
        }
      }
    }
    // ec is never null here, since each branch that leaves content null has created a cursor. The
    // loop advances from the cursor's position and converts every remaining element.
    if (content == null) {
      while (ec.getNextElement(depth, mode) != null) {
        ec.getDeferredNodeValue(mode, optional, null);
      }
      content = reformatData(ec.fallBack, ec.metaInfo);
    }
    // An unmatched optional group surfaces as an empty IData for records and an empty string
    // otherwise, never as the sentinel.
    if (content == emptyMarker) {
      if (ft instanceof NSRecord) {
        return newData();
      }
      return "";
    }
    return content;
  }

  /**
   * Matches a model group against the cursor, repeating it up to its maximum. Returns the single
   * occurrence's result when max is 1, an IData[] of occurrences otherwise, the sentinel when none
   * matched, or null after an error.
   */
  private Object convertGroup(ElementCursor ec, NSRecord rec, int depth, int mode, IDataCursor fbc, boolean optional) {

    int max = rec.getMax();
    // A negative maximum means unbounded.
    if (max < 0) {
      max = Integer.MAX_VALUE;
    }
    int min = rec.getMin();
    // Only groups whose partial name starts with "*" use their own occurrence bounds; any other
    // record is matched exactly once.
    if (!rec.getPartialName().startsWith("*")) {
      min = 1;
      max = 1;
    }

    if (max == 1) {
      return convertSingleGroup(ec, rec, depth, mode, fbc, 0, false, optional);
    }

    ArrayList<IData> list = new ArrayList<IData>();
    for(int rep = 0; rep < max; rep++) {
      // Occurrences at index min and above are optional. Example: min 1, max 3 and two matching
      // occurrences give rep 0 required, rep 1 matched, rep 2 returning the sentinel, so a
      // two-entry array results.
      Object o = convertSingleGroup(ec, rec, depth, mode, fbc, rep, true, rep >= min || optional);
      if (o == emptyMarker) {
        break;
      } else {
        if (o == null) {
          return null;
        }
        list.add((IData) o);
      }
    }
    if (list.size() == 0) {
      // Missing occurrence of model group entry.
      return emptyMarker;
    }
    return list.toArray(new IData[list.size()]);
  }

  /**
   * True for a record reference whose referenced record has role 11; such fields are handled like
   * nested groups in convertSingleGroup and convertXmlElement.
   */
  private boolean isSubs(NSField f) {
    if (f instanceof NSRecordRef) {
      NSRecord r = ((NSRecordRef) f).getNSRecord();
      return r.role() == 11;
    }
    return false;
  }

  /**
   * Matches one occurrence of a group by its model type, collecting child results under their
   * field names in a fresh IData, then puts the metadata of the consumed elements in front.
   * Returns the sentinel for an empty optional occurrence and null after an error.
   */
  private Object convertSingleGroup(ElementCursor eCursor, NSRecord rec, int depth, int mode, IDataCursor fbc, int rep, boolean isArray, boolean optional) {

    Object resultO;
    IData result = newData();
    IDataCursor resCur = result.getCursor();
    NSField[] fields = rec.getFields();
    // Slot 0 collects the xsi metadata and slot 1 the namespace declarations of consumed child
    // elements, keyed by field name.
    IData[] parentMetaData = new IData[2];

    int m = rec.modelType();

    // With no element left an optional occurrence is absent at once; a required one still runs so
    // each missing child is reported.
    if (eCursor.element == null) {
      if (optional) {
        return emptyMarker;
      }
    }

    switch (m) {
      case 0:
      case 1:
      case 6:

        // Fields are matched in declaration order, each consuming elements from the shared cursor.
        for(int i = 0; i < fields.length; i++) {
          NSField childField = rec.getField(i);

          if (childField.role() == 7 || isSubs(childField)) {
            // A nested group is optional when its own minimum is 0 or this occurrence is optional;
            // empty arrays and empty IData results are not stored.
            Object childResult = convertGroup(eCursor, (NSRecord) childField, depth, mode, fbc, childField.getMin() == 0 || optional);
            if (childResult != emptyMarker && !isEmptyArray(childResult) && !isEmptyIData(childResult)) {
              if (childResult == null) {
                return null;
              }
              if (childResult != emptyMarker) {
                resCur.insertAfter(childField.getName(), childResult);
              }
            }
          } else {
            // Role 12 and any-attribute fields consume no elements and are passed over.
            if (childField.role() != 12 && childField.role() != NSField.ROLE_ANYATTRIBUTE.byteValue()) {
              eCursor.setLocalFormat(childField);
              Object childResult = consumeParticle(eCursor, childField, parentMetaData, depth, mode, fbc, optional || childField.getMin() == 0);
              if (childResult == null) {
                return null;
              }
              if (childResult != emptyMarker) {
                resCur.insertAfter(childField.getName(), childResult);
              }
            }
          }
        }
        break;
      // Choice: the first branch that yields content is stored and the loop stops. mcount counts
      // only branches that yielded content or may be empty, so a required choice with no matching
      // branch is an error.
      case 2:
        int mcount = 0;

        for(int i = 0; i < fields.length; i++) {
          NSField childField = rec.getField(i);
          if (childField.role() == 7 || isSubs(childField)) {
            // Each branch is tried as optional, so a non-matching branch yields the sentinel
            // rather than an error; the choice's own optionality is checked after the loop.
            Object childResult = convertGroup(eCursor, (NSRecord) childField, depth, mode, fbc, true);
            if (childResult == null) {
              return null;
            }
            if (childResult != emptyMarker && !isEmptyArray(childResult) && !isEmptyIData(childResult)) {
              if (childResult != emptyMarker) {
                resCur.insertAfter(childField.getName(), childResult);
              }
              mcount++;
              break;
            } else if (childField.getMin() == 0) {
              mcount++;
            }
          } else {
            eCursor.setLocalFormat(childField);
            Object childResult = consumeParticle(eCursor, childField, parentMetaData, depth, mode, fbc, true);
            if (childResult == null) {
              return null;
            }
            if (childResult != emptyMarker) {
              resCur.insertAfter(childField.getName(), childResult);
              mcount++;
              break;
            } else if (childField.getMin() == 0) {
              mcount++;
            }
          }
        }
        if (!optional && mcount == 0) {
          processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
          return null;
        }
        break;
      // Children may appear in any order. Each element is matched to a named field up to its
      // maximum, else to a substitution group, else to a model 8 wildcard record; values go into
      // holders by field position, and minimum counts are checked after all elements are consumed.
      case 3:
        HashMap<String, Integer> count = new HashMap<String, Integer>();

        ArrayList<NSRecord> anyFields = new ArrayList<NSRecord>();
        ArrayList<Integer> anyFieldIndexes = new ArrayList<Integer>();
        ArrayList<Integer> anyFieldHolder = new ArrayList<Integer>();

        HashMap<String, Integer> fieldIndex = new HashMap<String, Integer>();

        ArrayList<NSRecord> subsGroups = new ArrayList<NSRecord>();
        ArrayList<Integer> subsGroupIndexes = new ArrayList<Integer>();
        ArrayList<Integer> subsGroupHolder = new ArrayList<Integer>();

        // acount and scount track the latest wildcard and substitution slots, so anyFieldIndexes
        // maps each field position to its slot in anyCounts. Example: fields a, any1, b, any2 give
        // anyFieldIndexes -1, 0, 0, 1.
        int index = 0;
        int acount = -1;
        int scount = -1;
        for(NSField f : fields) {
          fieldIndex.put(f.getPartialName(), index);
          if (f instanceof NSRecord) {
            NSRecord r = (NSRecord) f;
            if (r.modelType() == 8) {
              anyFields.add(r);
              acount++;
              anyFieldHolder.add(index);
            }
            if (r.modelType() == 2 && isSubs(r)) {
              subsGroups.add(r);
              scount++;
              subsGroupHolder.add(index);
            }
          }
          index++;
          anyFieldIndexes.add(acount);
          subsGroupIndexes.add(scount);
        }

        @SuppressWarnings("unchecked")
        ArrayList<Object>[] holders = new ArrayList[rec.getFieldCount()];
        int[] anyCounts = new int[acount + 1];
        int[] subsCounts = new int[scount + 1];

        while (eCursor.element != null) {
          boolean usedCursor = false;
          boolean found = false;
          // Named fields are looked up by the "{1}" form of the element key.
          NSField childField = rec.getFieldByName("{1}" + eCursor.nodeName);
          if (childField != null) {
            int ix = fieldIndex.get(eCursor.nodeName);
            Integer ecount = count.get(eCursor.nodeName);
            int fcount;
            if (ecount == null) {
              fcount = 0;
            } else {
              fcount = ecount.intValue();
            }
            fcount++;
            // An element past the field's maximum is not stored here and falls through to the
            // substitution and wildcard checks.
            if (fcount <= childField.getMax()) {
              count.put(eCursor.nodeName, fcount);
              eCursor.setLocalFormat(childField);
              Object nodeValue = eCursor.getDeferredNodeValue(mode, optional, childField);

              ArrayList<Object> x = holders[ix];
              if (x == null) {
                x = new ArrayList<Object>();
                holders[ix] = x;
              }
              holders[ix].add(nodeValue);
              updateMetaEntry(parentMetaData, eCursor.metaInfo.get(eCursor.index), childField.getName(), fcount - 1, childField.getDimensions() > 0);
              // This call returns the value cached by the call above, so the element is converted
              // once; the value is also inserted through the fbc passed in.
              fbc.insertAfter(eCursor.nodeName, eCursor.getDeferredNodeValue(0, childField.getMin() == 0, null));
              found = true;
            }
          }

          if (!found) {
            int si = 0;
            NSRecord subs = null;
            for(; si < subsGroups.size(); si++) {
              subs = subsGroups.get(si);
              NSField[] fields1 = subs.getFields();
              for(NSField sf : fields1) {
                if (eCursor.nodeName.equals(sf.getPartialName())) {
                  found = true;
                  break;
                }
              }
              if (found) {
                break;
              }
            }
            if (found) {
              if (subsCounts[si] < subs.getMax()) {
                // The substitution group consumes the element itself and advances the cursor, so
                // usedCursor skips the advance below.
                Object o = convertSingleGroup(eCursor, subs, depth, mode, fbc, 0, true, false);
                usedCursor = true;
                Object t = o;
                subsCounts[si]++;
                int ix = subsGroupHolder.get(si);
                ArrayList<Object> x = holders[ix];
                if (x == null) {
                  x = new ArrayList<Object>();
                  holders[ix] = x;
                }
                holders[ix].add(o);
              } else {
                // A substitution group already at its maximum counts as no match.
                found = false;
              }
            }
          }

          if (!found) {
            eCursor.setLocalFormat(null);
            int ai = 0;
            NSField any = null;
            for(; ai < anyFields.size(); ai++) {
              any = anyFields.get(ai);
              if (anyCheck(any, eCursor.nodeName)) {
                found = true;
                break;
              }
            }
            if (found) {
              anyCounts[ai]++;
              // Exceeding a wildcard's maximum is reported only if nothing else failed at this
              // depth; the element is converted so its value reaches the fallback.
              if (anyCounts[ai] > any.getMax() && !hasError[curDepth]) {
                processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
                eCursor.getDeferredNodeValue(mode, optional, null);
                return null;
              }

              // The value is converted in the wildcard's own process-contents mode, not in the
              // group's mode.
              Object o = makeAnyResult(eCursor, eCursor.nodeName, eCursor.getDeferredNodeValue(any.process(), optional, null), any.process());

              int ix = anyFieldHolder.get(ai);
              ArrayList<Object> x = holders[ix];
              if (x == null) {
                x = new ArrayList<Object>();
                holders[ix] = x;
              }
              holders[ix].add(o);
              ix = eCursor.index;
              updateMetaEntry(parentMetaData, eCursor.metaInfo.get(ix), any.getName(), anyCounts[ai] - 1, any.getDimensions() > 0);
            }
          }
          if (!found) {
            processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
            eCursor.getDeferredNodeValue(mode, optional, null);
            return null;
          }
          if (!usedCursor) {
            eCursor.getNextElement(depth, mode);
          }
        }

        // Minimums are checked only when the group is required or a named field matched, so an
        // absent optional group passes.
        if (rec.getMin() > 0 || count.size() > 0) {
          for(int j = 0; j < fields.length; j++) {
            NSField f = fields[j];
            if (f instanceof NSRecord) {
              NSRecord r = (NSRecord) f;
              if (r.modelType() == 8) {
                int ai = anyFieldIndexes.get(j);
                if (anyCounts[ai] < r.getMin() && !hasError[curDepth]) {
                  processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
                  return null;
                }
                continue;
              }
              if (isSubs(r)) {
                int si = subsGroupIndexes.get(j);
                if (subsCounts[si] < r.getMin() && !hasError[curDepth]) {
                  processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
                  return null;
                }
                continue;
              }
            }
            String s = f.getPartialName();
            if (f.getMin() > 0) {
              if (count.get(s) == null || count.get(s).intValue() < f.getMin()) {
                if (!hasError[curDepth]) {
                  processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
                  return null;
                }
              }
            }
          }
        }

        // Stores collected values in field order: single fields take the first value; array fields
        // take a String[] when the first value is a string and an IData[] otherwise.
        int ix = 0;
        for(ArrayList al : holders) {
          if (al != null) {
            NSField f = fields[ix];
            if (f.getDimensions() == 0) {
              resCur.insertAfter(f.getName(), al.get(0));
            } else {
              if (al.get(0) instanceof String) {
                resCur.insertAfter(f.getName(), al.toArray(new String[al.size()]));
              } else {
                resCur.insertAfter(f.getName(), al.toArray(new IData[al.size()]));
              }
            }
          }
          ix++;
        }
        break;
      case 4:
      case 5:
        break;

      default:
        throw new RuntimeException("Unexpected state -- DOM to XmlData: 101; model=" + rec.modelType());
    }

    // An empty occurrence that may be absent becomes the sentinel, which stops the enclosing
    // repetition loops.
    if (isEmptyIData(result) && optional) {
      resultO = emptyMarker;
    } else {
      resultO = result;
    }
    if (resultO instanceof IData) {
      // Metadata entries go in front of the field values of this occurrence.
      IDataCursor contentCursor = ((IData) resultO).getCursor();
      contentCursor.home();
      if (parentMetaData[0] != null) {
        contentCursor.insertBefore(INSTANCE, parentMetaData[0]);
      }
      if (parentMetaData[1] != null) {
        contentCursor.insertBefore(NAMESPACE, parentMetaData[1]);
      }
    }
    return resultO;
  }

  /**
   * Consumes up to max consecutive elements for one field, returning one value, a String[] or
   * IData[] of values, the sentinel when nothing matched and absence is allowed, or null after an
   * error.
   */
  private Object consumeParticle(ElementCursor eCursor, NSField format, IData[] childMeta, int depth, int mode, IDataCursor fbc, boolean optional) {

    int min = format.getMin();
    int max = format.getMax();
    if (max < 0) {
      max = Integer.MAX_VALUE;
    }

    Object o;

    if (max == 1) {
      o = consumeSingleParticle(eCursor, format, childMeta, depth, mode, fbc, min == 0 || optional, 0, false);
    } else {
      ArrayList<Object> list = new ArrayList<Object>();
      int index = 0;
      // Stops at the maximum, at the end of the siblings or at the first non-matching element.
      // Example: min 2, max 5 and three matching elements then another name: indexes 0 and 1 are
      // required, 2 matches, 3 returns the sentinel, and a three-entry array results.
      for(; index < max && eCursor.element != null; index++) {
        o = consumeSingleParticle(eCursor, format, childMeta, depth, mode, fbc, index >= min || optional, index, true);
        if (o == null) {
          return null;
        }
        if (o == emptyMarker) {
          break;
        }

        list.add(o);
      }

      if (list.size() > 0) {
        if (list.size() > max) {
          processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
          eCursor.getDeferredNodeValue(mode, optional, null);
          return null;
        }
        // The array type follows the first collected value.
        if (list.get(0) instanceof IData) {
          o = list.toArray(new IData[list.size()]);
        } else {
          o = list.toArray(new String[list.size()]);
        }
      } else {
        // No occurrence is an error only for a required field in a required context.
        if (min != 0 && !optional) {
          processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
          return null;
        }
        o = emptyMarker;
      }
    }

    return o;
  }
  
  /**
   * Matches the current element against one field: a wildcard field accepts any name anyCheck
   * allows, any other field needs the element key to equal its partial name. A match converts the
   * element, records its metadata at position index and advances; a mismatch returns the sentinel
   * when cond or a zero minimum allows absence.
   */
  private Object consumeSingleParticle(ElementCursor eCursor, NSField format, IData[] childMeta, int depth, int mode, IDataCursor fbc, boolean cond, int index, boolean isArray) {

    Object result = emptyMarker;

    String baseName = format.getPartialName();

    if (format.role() == NSField.ROLE_ANY.byteValue()) {
      if (eCursor.element != null && anyCheck(format, eCursor.nodeName)) {
        eCursor.setLocalFormat(null);
        // format for the any value is the processContent for the any not the parent format
        Object nodeValue = makeAnyResult(eCursor, eCursor.nodeName, eCursor.getDeferredNodeValue(format.process(), cond, null), format.process());
          int ix = eCursor.index;

          updateMetaEntry(childMeta, eCursor.metaInfo.get(ix), format.getName(), index, isArray);
          result = nodeValue;

        eCursor.getNextElement(depth, mode);
      } else {
        if (cond || format.getMin() == 0) {
          result = emptyMarker;
        } else {
          // Missing instance of element X.
          processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
          if(eCursor.element != null){
          eCursor.getDeferredNodeValue(mode, cond, null);
          }
          return null;
        }
      }
    } else if (eCursor.element != null && baseName.equals(eCursor.nodeName)) {
      Object nodeValue = eCursor.getDeferredNodeValue(mode, cond, format);
      int ix = eCursor.index;
      updateMetaEntry(childMeta, eCursor.metaInfo.get(ix), format.getName(), index, isArray);

      result = nodeValue;
      eCursor.getNextElement(depth, mode);
    } else {
      if (cond || format.getMin() == 0) {
        result = emptyMarker;
      } else {
        // Incorrect when another element stands here, missing when the siblings are exhausted; the
        // unexpected element is still converted so its content reaches the fallback.
        if(eCursor.element != null){
          processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
        } 
        else{
          processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
        }
       
        if(eCursor.element != null){
          eCursor.getDeferredNodeValue(mode, cond, null);
        }
        return null;
      }
    }

    return result;
  }

  /**
   * Settles an element's type before converting it: a role 11 record is narrowed to the member
   * named by the element, xsi:nil and xsi:type are read from its xsi metadata, and a type named by
   * xsi:type must derive from the declared type.
   */
  private Object getNodeValue(Object e, NSField childTypeRec, IData[] childMetaData, int id, int depth, int mode, boolean optional) {

    // Example: a role 11 record with a field whose partial name is "b" narrows an element with key
    // "b" to that field.
    if (childTypeRec != null && childTypeRec.role() == 11) {
      NSField[] childFieldList = ((NSRecord) childTypeRec).getFields();
      for(int i = 0; i < childFieldList.length; i++) {
        if (makeKey(e).equals(childFieldList[i].getPartialName())) {
          childTypeRec = childFieldList[i];
          break;
        }
      }
    }

    if (directed) {
      if (childTypeRec == null && mode == 0) {
        processError(CODE_ELEMENTDEFINITION_NOTFOUND, ValidationMessageBundle.MESSAGE_ELEMENTDEFINITION_NOTFOUND, mode);
      }
    }

    boolean nil = false;
    IData meta = childMetaData[0];
    if (meta != null) {
      IDataCursor idc = meta.getCursor();
      if (idc.first("nil")) {
        String val = (String) idc.getValue();
        // nil is true only for an xsi:nil value equal to "true" ignoring case.
        if (val.toUpperCase().equals("TRUE")) {
          nil = true;
        }
      }
      idc.destroy();
    }

    Object value;
    
    NSField alternate = null;
    String type = getXsiType(childMetaData[0]);
    if (type != null) {
      // There is an xsi:type
      if (childTypeRec != null) {
        QName qchild = childTypeRec.getDeclaredSchemaType();

        // Each doctype domain is tried in order with its own resolver, and the first type derived
        // from the declared one wins; a global match is used only for validation, while a local
        // one replaces the element's type.
        int i = 0;
        for(String doctypeDomain : _doctypeDomains) {
          SchemaResolver sr = _schResS[i];
          NSField ft3 = getFieldForType(type, sr, doctypeDomain);
          i++;
          QName qft3 = ft3 != null ? ft3.getDeclaredSchemaType() : null;
          if (qchild != null && qft3 != null) {
            if (sr.isDerivedFrom(qchild, qft3)) {
              if (ft3.isGlobal()) {
                alternate = ft3;
              } else {
                childTypeRec = ft3;
              }
              // -1 marks success for the check below; a loop that runs out leaves i at the number
              // of domains.
              i = -1;
              break;
            }
          }
        }
        // No derived type found, or no declared type to compare with, is reported once per depth.
        if (i >= 0) {
          if (!hasError[curDepth]) {
            // Instance of element X has an incompatible types.
            processError(CODE_INCOMPATIBLE_TYPE, ValidationMessageBundle.MESSAGE_INCOMPATIBLE_TYPE, mode);
            hasError[curDepth] = true;
          }
        }
      }
    } else if (childTypeRec instanceof NSRecord && ((NSRecord) childTypeRec).isAbstract()) {
      // An abstract record needs xsi:type; without one the element is reported and converted
      // untyped.
      processError(CODE_TYPE_REQUIRED_FOR_ABSTRACT, ValidationMessageBundle.MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT, mode);
      value = convertXmlElement(e, depth + 1, null, id, mode, optional, nil, alternate);
      return value;
    }
    
    value = convertXmlElement(e, depth + 1, childTypeRec, id, mode, optional, nil, alternate);
    return value;
  }

  /**
   * Wraps a single string or IData in a one-element array of the matching type; any other value
   * gives null.
   */
  Object[] makeArray(Object value) {
    if (value instanceof String) {
      return new String[] { (String) value };
    }
    if (value instanceof IData) {
      return new IData[] { (IData) value };
    }
    return null;
  }

  /**
   * Replaces the cursor's array with a copy of length index + 1 that keeps the first index entries
   * and puts value last. Example: {"a","b"} with index 2 and "c" gives {"a","b","c"}, while index
   * 1 gives {"a","c"}. A non-array value becomes null.
   */
  void updateArray(IDataCursor idc, Object value, int index) {
    Object o = idc.getValue();
    Object res[];
    if (o instanceof String[]) {
      String[] temp = new String[index + 1];
      System.arraycopy((Object[]) o, 0, temp, 0, index);
      temp[index] = (String) value;
      res = temp;
    } else if (o instanceof IData[]) {
      IData[] temp = new IData[index + 1];
      System.arraycopy((Object[]) o, 0, temp, 0, index);
      temp[index] = (IData) value;
      res = temp;
    } else {
      res = null;
    }
    idc.setValue(res);
  }

  /**
   * Rebuilds an untyped walk's fallback IData: consecutive entries with the same key merge into
   * one Object[] value, and each run is keyed "{n}name" where n counts the runs of that name.
   * Example: keys a, a, b, a give "{1}a" holding two values, then "{1}b" and "{2}a".
   */
  private IData reformatData(IData input, ArrayList<IData[]> metaInfo) {
    IData[] metaData = new IData[2];

    IDataCursor ic = input.getCursor();
    IData output = newData();
    IDataCursor oc = output.getCursor();
    HashMap<String, Integer> id = new HashMap<String, Integer>();

    String prev = null;
    Object prevVal = null;

    ArrayList<Object> items = new ArrayList<Object>();

    int iy = 0;
    int iz = 0;

    String fullName = null;
    String prevFullName = null;
    IData[] prevMeta = null;

    while (ic.next()) {
      String key = ic.getKey();
      Object val = ic.getValue();

      // metaInfo is read by position, so the i-th fallback entry takes the metadata of the i-th
      // element the cursor visited.
      IData[] meta = metaInfo.get(iy++);

      if (key.equals(prev)) {
        // When a run starts, the held-back value of the previous entry moves into items together
        // with its metadata at position 0.
        if (items.size() == 0) {
          iz = 0;
          items.add(prevVal);
          updateMetaEntry(metaData, prevMeta, fullName, iz++, true);
        }
        items.add(ic.getValue());
        updateMetaEntry(metaData, meta, fullName, iz++, true);
      } else {
        Integer ix = id.get(key);
        if (ix == null) {
          ix = new Integer(1);
        } else {
          ix = ix.intValue() + 1;
        }
        id.put(key, ix);

        prevFullName = fullName;
        fullName = "{" + ix + "}" + key;

        if (prev != null) {
          if (items.size() > 0) {
            prevVal = items.toArray();
            items.clear();
          }

          oc.insertAfter(prevFullName, prevVal);
          // Merged runs already had their metadata recorded at array positions; a single entry
          // gets it here.
          if (!(prevVal instanceof Object[])) {
            updateMetaEntry(metaData, prevMeta, prevFullName, 0, false);
          }
        }

        prev = key;
        prevVal = val;
        prevMeta = meta;
      }
    }
    // Flushes the final entry or run, which the loop leaves pending.
    if (items.size() > 0) {
      prevVal = items.toArray();
    }
    if (prev != null) {
      Integer ix = id.get(prev);
      String name = "{" + ix + "}" + prev;
      oc.insertAfter(name, prevVal);
      if (!(prevVal instanceof Object[])) {
        updateMetaEntry(metaData, prevMeta, name, 0, false);
      }
    }
    oc.home();
    if (metaData[0] != null) {
      oc.insertBefore(INSTANCE, metaData[0]);
    }
    if (metaData[1] != null) {
      oc.insertBefore(NAMESPACE, metaData[1]);
    }
    oc.destroy();

    return output;
  }

  /**
   * Returns the xsi:type value, which metadata preprocessing has rewritten to "local#nsuri" form
   * when its prefix resolved, or null.
   */
  private String getXsiType(IData metaData) {
    if (metaData == null) {
      return null;
    }

    String answer = null;
    IDataCursor idc = metaData.getCursor();
    if (idc.first("type")) {
      answer = (String) idc.getValue();
    }
    idc.destroy();
    return answer;
  }

  /**
   * Finds a field for an xsi:type name: a doctype registered in this domain is returned from the
   * namespace; otherwise a simple type known to the resolver is cloned into a synthetic global
   * "*simple" field that getNodeValue uses as an alternate for validation. Null when neither
   * exists.
   */
  private NSField getFieldForType(String type, SchemaResolver sch, String doctypeDomain) {
    QName qn = QName.create(XmlDataHelper.getXmlNamespaceNull(type), XmlDataHelper.getNCName(type));
    NSName n = SchemaDoctypeRegistry.resolve(qn, doctypeDomain, 3);
    if (n == null) {
      SimpleType st = sch.findSimpleType(qn);
      if (st == null) {
        return null;
      }
      SimpleType st2 = null;
      try {
        st2 = SimpleTypeUtil.cloneSmartly(_ns, st, doctypeDomain);
      } catch (Exception e) {
      }
      st2.setOwner(st.getOwner());
      NSField f = new NSField(_ns, "*simple", 1, 0);
      f.setContentType(st2);
      f.setXml(true);
      f.setRole((byte) 1);
      f.setGlobal(true); 
      return f;
    }

    return (NSField) _ns.getNode(n);
    }


  /**
   * True when the wildcard field accepts the name's namespace and notQName does not exclude the
   * name across all doctype domains; a key without a namespace is passed to isAny as null.
   */
  private boolean anyCheck(NSField f, String itemName) {
    // Handle any for simple types as well as complex types with simple content
    if (itemName.equals("*simple")) {
      return false;
    }

    String itemNS = XmlDataHelper.getXmlNamespace(itemName);
    if (itemNS.isEmpty()) {
      itemNS = null;
    }

    boolean valid = f.isAny(itemNS);

    if (valid == false) {
      return false;
    }

    QName qn = QName.create(XmlDataHelper.getXmlNamespace(itemName), XmlDataHelper.getNCName(itemName));
    return (f.notQName(qn, _doctypeDomains));
  }

  /**
   * Builds the record for an element matched by a wildcard, holding its local name, namespace and
   * converted value; an element whose global field has role 11 is first wrapped as a substitution
   * item unless mode is PC_SKIP.
   */
  private IData makeAnyResult(ElementCursor eCursor, String name, Object value, int mode) {
    Object o = eCursor.nodes.get(eCursor.nodeIndex);
    if (o instanceof Element || o instanceof OMElement) {
      NSField docField = getField(eCursor.nodes.get(eCursor.nodeIndex));

      if (docField != null && docField.role() == 11 && mode != NSField.PC_SKIP) {
        XmlDataElementTag et = new XmlDataElementTag(((NSRecord) docField).getActualField(0).getPartialName());
        value = XmlData.createSubstitutionItem(et, value);
        name = new XmlDataSubstitutionTag(et).toString();
      }
    }

    IData result = newData();
    IDataCursor idc = result.getCursor();
    String ncName = XmlDataHelper.getNCName(name);
    String namespace = XmlDataHelper.getXmlNamespace(name);
    idc.insertAfter("*ncName", ncName);
    idc.insertAfter("*namespace", namespace);
    // The key chosen for the value follows _useDeprecatedAny.
    idc.insertAfter(_useDeprecatedAny ? "*content" : "*value", value);
    idc.destroy();
    return result;
  }

  /**
   * Collects an element's xsi attributes into slot 0 and its namespace declarations into slot 1,
   * pushes the declarations under thisId, and rewrites a prefixed xsi:type into "local#nsuri"
   * form. Example: xsi:type "p:Addr" with prefix p bound to "urn:a" becomes "Addr#urn:a".
   */
  private IData[] preProcessMetaData(Element input, int thisId) {
    IData[] metaInfo = new IData[2];
    NamedNodeMap atts = input.getAttributes();

    for(int i = 0; i < atts.getLength(); i++) {
      Attr at = (Attr) atts.item(i);
      String nsuri = at.getNamespaceURI();
      if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
        makeSimpleEntry(at, metaInfo, 0);
      } else if (nsuri != null && nsuri.equals(XMLNS_2000)) {
        makeSimpleEntry(at, metaInfo, 1);
      }
    }
    // The push comes before xsi:type is resolved, so declarations on this same element apply to
    // it; convertXmlElement pops them.
    nscxt.push(metaInfo[1], thisId);
    if (metaInfo[0] != null) {
      IDataCursor tc = metaInfo[0].getCursor();
      if (tc.first("type")) {
        String typeName = ((String) tc.getValue()).trim();
        int x = typeName.indexOf(":");
        if (x > 0) {
          String px = typeName.substring(0, x);
          String nsuri = nscxt.getNSForPrefix(px);
          if (px == null) {
            throw new RuntimeException("Unexpected state -- DOM to XmlData: 102; bad DOM tree input");
          }
          tc.setValue(createQName(typeName.substring(x + 1), nsuri));
        } else {
          // An unprefixed type is qualified only when a default namespace is in scope; otherwise
          // it stays as written.
          String nsuri = nscxt.getNSForPrefix("");
          if (nsuri != null) {
            tc.setValue(createQName(typeName, nsuri));
          }
        }
      }
      tc.destroy();
    }
    return metaInfo;
  }

  /**
   * Same steps as preProcessMetaData for Axiom elements, except that namespace declarations come
   * from the element's declared namespaces rather than from its attributes.
   */
  private IData[] preProcessOMMetaData(OMElement input, int thisId) {
    IData[] metaInfo = new IData[2];
    Iterator iter = input.getAllDeclaredNamespaces();
    while (iter.hasNext()) {
      OMNamespace ns = (OMNamespace) iter.next();
      makeSimpleEntry(ns, metaInfo, 1);
    }

    iter = input.getAllAttributes();
    while (iter.hasNext()) {
      OMAttribute oa = (OMAttribute) iter.next();
      String nsuri = oa.getNamespaceURI();
      if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
        makeSimpleEntry(oa, metaInfo, 0);
      }
    }
    nscxt.push(metaInfo[1], thisId);
    if (metaInfo[0] != null) {
      IDataCursor tc = metaInfo[0].getCursor();
      if (tc.first("type")) {
        String typeName = ((String) tc.getValue()).trim();
        int x = typeName.indexOf(":");
        if (x > 0) {
          String px = typeName.substring(0, x);
          String nsuri = nscxt.getNSForPrefix(px);
          tc.setValue(createQName(typeName.substring(x + 1), nsuri));
        } else {
          String nsuri = nscxt.getNSForPrefix("");
          if (nsuri != null) {
            tc.setValue(createQName(typeName, nsuri));
          }
        }
      }
      tc.destroy();
    }
    return metaInfo;
  }

  /**
   * Collects the element's ordinary attributes into an IData keyed by local name, or "local#nsuri"
   * when namespaced, and checks them against the record's "*attributes" and "*anyAttribute"
   * fields. Returns null when there is no such attribute, which callers read as no attributes.
   */
  private IData processAttributes(Object input, NSField format, int thisId, int mode) {
    
    IDataCursor resultCursor = null;
    IData result = null;

    boolean haveRecordForElement = format != null;
    NSRecord rec = null;
    if (format instanceof NSRecord) {
      rec = (NSRecord) format;
    }

    NSField anyAt = null;
    NSRecord attFields = null;

    if (rec != null) {
      anyAt = rec.getFieldByName("*anyAttribute");
      attFields = (NSRecord) rec.getFieldByName("*attributes");
    }

    ArrayList<Object> atts = getAttributes(input);
    HashSet<String> haveIt = new HashSet<String>();
    boolean valid;

    for(int i = 0; i < atts.size(); i++) {
      valid = true;
      Object at = atts.get(i);

      String nsuri = null;

      if (at instanceof OMAttribute) {
        nsuri = ((OMAttribute) at).getNamespaceURI();
      } else {
        nsuri = ((Attr) at).getNamespaceURI();
      }

      if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance") || (nsuri != null && nsuri.equals(XMLNS_2000))) {
        // Skip these; xsi and xmlns attributes are kept as metadata
      } else {
        if (result == null) {
          result = newData();
          resultCursor = result.getCursor();
        }
        String atName = makeAttributeKey(at);
        // Without an "*attributes" field no attribute is checked, though all are still stored.
        if (attFields != null) {
          NSField atField = attFields.getFieldByName(atName);
          if (atField == null) {
            if (haveRecordForElement) {
              if (anyAt != null) {
                // An undeclared attribute is allowed only when an any-attribute field accepts its
                // name.
                if (!anyCheck(anyAt, atName)) {
                  valid = false;
                }
              } else {
                valid = false;
              }
            }
          } else {
            String content = null;
            if (at instanceof Attr) {
              content = ((Attr) at).getValue();
            } else if (at instanceof OMAttribute) {
              content = ((OMAttribute) at).getAttributeValue();
            }

            if (content == null) {
              content = "";
            }
            // Declared attributes get the same default and fixed-value handling as simple
            // elements; empty values are not validated.
            String def = atField.getSchemaDefaultValue();
            if (def != null && content.isEmpty()) {
              content = def;
            }

            String fix = atField.getSchemaFixedValue();
            if (fix != null) {
              if (content.isEmpty()) {
                content = fix;
              }
              if (!content.equals(fix)) {
                processError(CODE_FIXEDVALUEERROR, ValidationMessageBundle.MESSAGE_FIXEDVALUEERROR, mode);
              }
            }

            // perform schema validation
            ContentType ct = atField.getContentType();
            if (ct != null && !content.isEmpty()) {
              ct.validate(content, _context);
            }
          }
        }

        // Every ordinary attribute is stored with its value as written, even when invalid; default
        // and fixed values affect only the checks above.
        if (at instanceof Attr) {
          addItemAfter(resultCursor, ((Attr) at).getNamespaceURI(), ((Attr) at).getLocalName(), ((Attr) at).getValue());

        } else if (at instanceof OMAttribute) {
          addItemAfter(resultCursor, ((OMAttribute) at).getNamespaceURI(), ((OMAttribute) at).getLocalName(),
              ((OMAttribute) at).getAttributeValue());
        }
        haveIt.add(atName);

        if (valid == false && !hasError[curDepth]) {
          // Instance of element X has an extraneous attribute Y.
          processError(CODE_EXTRANEOUS_ATTRIBUTE, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ATTRIBUTE, mode);
        }
      }
    }
    // Required attributes absent from the element are reported after all present ones are read.
    if (attFields != null) {
      for(int i = 0; i < attFields.getFieldCount(); i++) {
        NSField f = attFields.getField(i);
        String s = f.getPartialName();
        if (f.getMin() > 0) {
          if (!haveIt.contains(s)) {
            processError(CODE_MISSING_ATTRIBUTE, ValidationMessageBundle.MESSAGE_MISSING_ATTRIBUTE, mode);
            hasError[curDepth] = true;
            errorCount++;
          }
        }
      }
    }

    if (resultCursor != null) {
      resultCursor.destroy();
    }
    return result;
  }

  /**
   * A default namespace declaration has local name "xmlns" and is stored under the empty prefix,
   * the one prefix lookup uses for unprefixed type names.
   */
  private void makeSimpleEntry(Attr a, IData[] infoList, int i) {
    IData d = infoList[i];
    if (d == null) {
      d = newData();
      infoList[i] = d;
    }
    IDataCursor idc = d.getCursor();
    idc.last();
    String atLocal = a.getLocalName();
    if (atLocal.equals("xmlns")) {
      atLocal = "";
    }
    addItemAfter(idc, atLocal, a.getValue());
  }

  private void makeSimpleEntry(OMAttribute a, IData[] infoList, int i) {
    IData d = infoList[i];
    if (d == null) {
      d = newData();
      infoList[i] = d;
    }
    IDataCursor idc = d.getCursor();
    idc.last();
    String atLocal = a.getLocalName();

    addItemAfter(idc, atLocal, a.getAttributeValue());

  }

  /**
   * Stores one declared namespace under its prefix.
   */
  private void makeSimpleEntry(OMNamespace ns, IData[] infoList, int i) {
    IData d = infoList[i];
    if (d == null) {
      d = newData();
      infoList[i] = d;
    }
    IDataCursor idc = d.getCursor();
    idc.last();
    String atLocal = ns.getPrefix();

    addItemAfter(idc, atLocal, ns.getNamespaceURI());

  }

  /**
   * Copies a child's xsi and namespace metadata into the parent slots under name. A non-array
   * first occurrence stores the IData directly; otherwise the entry becomes an IData[] of length
   * index + 1 with earlier entries kept. Example: three repeated elements where only the third has
   * metadata give [null, null, meta].
   */
  private void updateMetaEntry(IData[] parentDataArray, IData[] childDataArray, String name, int index, boolean isArray) {
    for(int i = 0; i < parentDataArray.length; i++) {

      if (childDataArray != null && childDataArray[i] != null) {
        IData childData = childDataArray[i];
        IData parentData = parentDataArray[i];
        if (parentData == null) {
          parentData = newData();
          parentDataArray[i] = parentData;
        }
        IDataCursor idc = parentData.getCursor();
        if (index == 0 && !isArray) {
          idc.last();
          idc.insertAfter(name, childData);
        } else {
          Object curEntry = null;
          if (idc.first(name)) {
            curEntry = idc.getValue();
          }
          IData[] temp = new IData[index + 1];
          // An IData stored earlier for the same name moves to position 0 of the new array.
          if (curEntry instanceof IData) {
            temp[0] = (IData) curEntry;
            temp[index] = childData;
          } else if (curEntry instanceof IData[]) {
            System.arraycopy((IData[]) curEntry, 0, temp, 0, index);
            temp[index] = childData;
          } else if (curEntry == null) {
            temp[index] = childData;
          } else {
            // Cant happen now
            temp[index] = childData;
          }
          if (curEntry != null) {
            idc.setValue(temp);
          } else {
            idc.insertAfter(name, temp);
          }
        }
      }
    }
  }

  /**
   * Records an error with its localized message unless mode is PC_SKIP, counts it and flags the
   * current depth.
   */
  private void processError(String code, String message, int mode) {
    if (mode == NSField.PC_SKIP) {
      return;
    }
    _context.addError(code, new LocalizedMessage(ValidationMessageBundle.class, message, null));
    errorCount++;
    hasError[curDepth] = true;
  }

  public IData convert(XMLStreamReader input, IData output) {
    // Not implemented
    return null;
  }

  /**
   * Walks the element nodes of one sibling list, skipping text and comments. For each element it
   * assigns an id, preprocesses metadata (which pushes namespaces), appends that metadata to
   * metaInfo and resolves a default type; conversion is deferred to getDeferredNodeValue and
   * cached, so each element is converted and added to fallBack at most once.
   */
  class ElementCursor {
    ArrayList<Object> nodes;
    /**
     * Position among element siblings, starting at -1; nodeIndex is the position among all child
     * nodes.
     */
    int index;
    int nodeIndex = -1;
    IData fallBack = newData();
    IDataCursor fbc = fallBack.getCursor();
    /**
     * Type resolved for the current element from a global lookup or the parent record's local
     * elements.
     */
    NSField nodeTypeRec;
    NSRecord parentRecord;
    private Object nodeValueP;
    String nodeName;
    IData[] nodeMetaData;
    ArrayList<IData[]> metaInfo = new ArrayList<IData[]>();
    int curId;
    Object element;
    int depth;
    NSField formatField;

    ElementCursor(ArrayList<Object> nodes, NSRecord parentRecord) {
      this.nodes = nodes;
      this.index = -1;
      this.parentRecord = parentRecord;
    }

    /**
     * Returns null and clears element once the list is exhausted; the matching helpers test
     * element rather than the returned value.
     */
    Object getNextElement(int depth, int mode) {
      while (++nodeIndex < nodes.size()) {
        Object node = nodes.get(nodeIndex);
        if (node instanceof Element || node instanceof OMElement) {
          element = node;

          index++;
          nodeName = makeKey(element);
          _context.setName(nodeName, depth);
          id++;
          curId = id;
          if (element instanceof Node) {
            nodeMetaData = preProcessMetaData((Element) element, id);
          } else {
            nodeMetaData = preProcessOMMetaData((OMElement) element, id);
          }
          metaInfo.add(nodeMetaData);

          nodeTypeRec = getFormatField(parentRecord, element);
          this.depth = depth;
          nodeValueP = null;
          return element;
        }
        element = null;
        nodeName = "";
      }
      element = null;
      return null;
    }

    Object getDeferredNodeValue(int mode, boolean optional, NSField localFormat) {
      if (nodeValueP == null) {
        NSField target = nodeTypeRec;
        if (localFormat != null) {
          // Reference fields are not used as the format; the type resolved by getFormatField is
          // kept instead.
          if(!((Object) localFormat instanceof NSFieldRef) && !(localFormat instanceof NSRecordRef)){
            target = localFormat;
          }
        }
        
        // A target of type 3 is converted untyped in PC_SKIP.
        if(target != null && target.getType() == 3){
          nodeValueP = getNodeValue(element, null, nodeMetaData, curId, depth, NSField.PC_SKIP, optional);
        } else {
          nodeValueP = getNodeValue(element, target, nodeMetaData, curId, depth, mode, optional);
        }
        // Added once per element, in the order the conversions happen.
        fbc.insertAfter(nodeName, nodeValueP);
      }
      return nodeValueP;
    }

    void setLocalFormat(NSField format) {
      formatField = format;
    }

    public String toString() {
      if (element == null) {
        return "--none-- " + index;
      }
      return element.toString() + " " + index;
    }
  }

  /**
   * Identity-only sentinel type behind emptyMarker.
   */
  private class EmptyMarker {
  }

  /**
   * Element key: the local name when there is no namespace, else "local#nsuri". Example: local
   * name "price" in namespace "urn:a" gives "price#urn:a".
   */
  private String makeKey(Object o) {
    if (o instanceof Element) {
      Node n = (Node) o;
      String nsuri = n.getNamespaceURI();
      if (nsuri == null || nsuri.isEmpty()) {
        return n.getLocalName();
      }

      return createQName(n.getLocalName(), nsuri);
    } else if (o instanceof OMElement) {
      OMElement n = (OMElement) o;
      String nsuri = n.getNamespaceURI();
      if (nsuri == null || nsuri.isEmpty()) {
        return n.getLocalName();
      }
      return createQName(n.getLocalName(), nsuri);
    } else {
      throw new RuntimeException("wrong type");
    }
  }

  /**
   * Attribute key, built the same way as makeKey.
   */
  private String makeAttributeKey(Object o) {

    if (o instanceof Attr) {
      Attr a = (Attr) o;
      String nsuri = a.getNamespaceURI();
      if (nsuri == null || nsuri.isEmpty()) {
        return a.getLocalName();
      }
      return createQName(a.getLocalName(), nsuri);
    } else if (o instanceof OMAttribute) {
      OMAttribute a = (OMAttribute) o;
      String nsuri = a.getNamespaceURI();
      if (nsuri == null || nsuri.isEmpty()) {
        return a.getLocalName();
      }
      return createQName(a.getLocalName(), nsuri);

    }
    throw new RuntimeException("bad call 22");
  }

  /**
   * Resolves the global field declared for an element across the doctype domains in order,
   * returning the first match; a String name is resolved against the first domain only. Without
   * domains it returns null.
   */
  private NSField getField(Object o) {
    if (_doctypeDomains == null || _doctypeDomains.length == 0) {
      return null;
    }

    NSField result = null;
    for(String doctypeDomain : _doctypeDomains) {
      if (o instanceof Element) {
        Element e = (Element) o;
        QName qn = QName.create(e.getNamespaceURI(), e.getLocalName());
        NSName n = SchemaDoctypeRegistry.resolve(qn, doctypeDomain, 1);
        if (n != null) {
          return (NSField) _ns.getNode(n);
        }
      } else if (o instanceof OMElement) {
        OMElement e = (OMElement) o;
        QName qn = QName.create(e.getNamespaceURI(), e.getLocalName());
        NSName n = SchemaDoctypeRegistry.resolve(qn, doctypeDomain, 1);
        if (n != null) {
          return (NSField) _ns.getNode(n);
        }
      } else if (o instanceof String) {
        String fullName = (String) o;
        QName qn = QName.create(XmlDataHelper.getXmlNamespace(fullName), XmlDataHelper.getNCName(fullName));
        NSName n = SchemaDoctypeRegistry.resolve(qn, doctypeDomain, 1);
        if (n == null) {
          return null;
        }
        return (NSField) _ns.getNode(n);
      } else {
        throw new RuntimeException("bad call");
      }
    }
    return result;
  }

  /**
   * Looks a field up by its node name in the namespace.
   */
  private NSField getField(String name) {
    return (NSField) _ns.getNode(NSName.create(name));
  }

  /**
   * A globally declared element wins, narrowed to the first field of a role 11 record; otherwise
   * the parent record's local element with the same key, or null.
   */
  private NSField getFormatField(NSField r, Object e) {
    NSField f = getField(e);
    if (f != null) {
      if (f.role() == 11) {
        return ((NSRecord) f).getField(0);
      }
      return f;
    }
    if (!(r instanceof NSRecord)) {
      return null;
    }
    HashMap<String, NSField> map = ((NSRecord) r).getLocalElements();
    return map.get(makeKey(e));
  }

  private IData newData() {
    return IDataFactory.create();
  }

  private boolean isEmptyArray(Object o) {
    if (!(o instanceof Object[]))
      return false;
    return ((Object[]) o).length == 0;
  }

  /**
   * True only for an IData without entries; null and non-IData values give false.
   */
  private boolean isEmptyIData(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof IData)) {
      return false;
    }
    IDataCursor idc = ((IData) o).getCursor();
    boolean res = idc.first();
    idc.destroy();
    return !res;
  }

  /**
   * True for an empty string or one made only of whitespace that trim removes.
   */
  private boolean isWhiteSpace(String s) {
    return s.replace("\n", " ").replace("\r", " ").replace("\t", " ").trim().length() == 0;
  }

  /**
   * Stores under the plain name when there is no namespace, else under "local#nsuri".
   */
  private void addItemAfter(IDataCursor idc, String nsuri, String ncname, Object value) {
    if (nsuri == null) {
      idc.insertAfter(ncname, value);
    } else {
      idc.insertAfter(createQName(ncname, nsuri), value);
    }
  }

  private void addItemAfter(IDataCursor idc, String name, Object value) {
    idc.insertAfter(name, value);
  }

  /**
   * Joins local name and namespace with "#"; interned when internNames is set, so equal keys share
   * one instance.
   */
  private String createQName(String ncName, String nsuri) {
    String name = ncName + "#" + nsuri;
    if (internNames) {
      return name.intern();
    } else {
      return name;
    }
  }

  private void tracePrint(String s) {
    System.out.println(s);
  }
}
