package com.wm.app.b2b.services;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.List;
import com.wm.util.LocalizedException;
import com.wm.util.XOPObject;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Implementation of ISDocumentToXMLSerializer interface that writes the XML
 * as text, to a string or to a given output stream.
 *
 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer
 * @see com.wm.app.b2b.services.RecordToDocumentService
 *
 */

public class ISDocumentToXMLStringSerializer implements ISDocumentToXMLSerializer {

	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private static final String BUFFER_SIZE_KEY = "watt.server.recordToDocument.bufferSize";

	/**
	 * Read once at class load from watt.server.recordToDocument.bufferSize, defaulting to 4096.
	 */
	private static int bufferSizePropertyVal = -1;

	/**
	 * Top of output.
	 */
	private static String XML_HEADER =
		"<?xml version=\"1.0\"";

	/**
	 * Top of output.
	 */
	private static String XML_HEADER_SHORT = "<?xml";

	private static String XML_DOCTYPE = "<!DOCTYPE ";
	private static String XML_PUBLIC = " PUBLIC ";
	private static String XML_SYSTEM = " SYSTEM ";

	private StringWriter writer = null;
	private String cache;
	String encoding = "UTF8";
	private boolean htmlEncode;
	private boolean strictEncodeElements;
	private boolean preserveRefs;
	private boolean closeStream;
	private OutputStream os;
	private static final int ADD_BODY = 1;
	private static final int ADD_CHLD = 2;

	private static List indentStrings;

	/**
	 * indentStrings are pre-allocated strings of increasing length that are
	 * used to indent the output of elements.
	 */
	static {
		bufferSizePropertyVal = Config.getIntProperty(DEFAULT_BUFFER_SIZE, BUFFER_SIZE_KEY);
		String indent =
				"                                                                                                        ";
		indentStrings = new List();
		// Entry k holds 2k spaces, so each tree level indents by two spaces. Levels beyond the
		// table reuse the longest entry.
		for (int i = 0; i <= indent.length(); i += 2) {
			indentStrings.addElement(indent.substring(0, i));
		}
	}

	/**
	 * Current level in doc tree.
	 */
	private int level = -1;

	private Stack<XMLState> xmlStates = new Stack<XMLState>();
	private ArrayList<XMLState> xmlStatePool = new ArrayList<XMLState>(30);

	/**
	 * Initializes the serializer.
	 *
	 * @param in Input parameters (parameters named bufferSize, outputStream, closeStream,
	 *           encode, strictEncodeElements and preserveRefs)
	 */
	public void init(IData in) {
		int defaultStringBufferSize = bufferSizePropertyVal;
		IDataCursor idc = in.getCursor();
		if (idc.first("bufferSize")) {
			defaultStringBufferSize = IDataUtil.getInt(idc);
			// A bufferSize below 1 falls back to the configured value.
			if (defaultStringBufferSize < 1) {
				defaultStringBufferSize = bufferSizePropertyVal;
			}
		}
		if (idc.first("outputStream")){
			// When an output stream is given, no StringWriter is created, and getResult returns
			// null.
			os = (OutputStream)idc.getValue();
		}else {
			writer = new StringWriter();
		}
		if (idc.first("closeStream")) {
			closeStream = IDataUtil.getBoolean(idc);
		}
		htmlEncode = IDataUtil.getBoolean(idc, "encode", false);
		strictEncodeElements = IDataUtil.getBoolean(idc, "strictEncodeElements", false);
		preserveRefs = IDataUtil.getBoolean(idc, "preserveRefs", false);
		if (preserveRefs) {
			// preserveRefs only works together with HTML encoding, so it forces encoding on.
			htmlEncode = true;
		}
	}

	/**
	 * Returns an object containing the results of the
	 * serialization process.
	 *
	 * @return Object The serialized IData document object.
	 */
	public Object getResult() throws Exception {
		if(os!=null) {//Output string is not available when outputstream is given
			return null;
		}
		String result = writer.toString();
		if (result != null && result.startsWith("\n")) {
			// Drops the leading newline that the first startElement writes.
			result = result.replaceFirst("\\n", "");
		}
		return result;
	}

	/**
	 * Closes the serializer.
	 *
	 * @throws IOException when the output stream cannot be closed
	 *
	 */
	public void close() throws IOException {
		// Appending null flushes the last cached text and leaves the cache empty.
		append(null);
		if(os!=null && closeStream) {
			os.close();
		}
	}

	/**
	   * Append string to document
	  */
	private void append(String text) {
		// Output is delayed by one piece. Each text is held in cache until the next append, so
		// endElement can still trim the last start-tag text before it is written. The first call
		// only fills the cache.
		if(cache == null) {
			cache = text;
			return;
		}
		try {
			if(cache!=null) {
				if(os != null) {
					// "UTF8" is the Java charset alias used by default for stream output.
					os.write(cache.getBytes(encoding));
				} else {
					writer.write(cache);
				}
			}
			cache = text;
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding is logged, not thrown; a failed write is logged and rethrown
			// unchecked. The cache then still holds the text that failed.
			Server.logError(e);
		} catch (IOException ioe) {
			Server.logError(ioe);
			throw new RuntimeException(ioe);
		}
	}

	private void append(String text, boolean htmlEncode, boolean preserveEntities, boolean encodeQuotes) {
		if (htmlEncode) {
			if (preserveEntities) {
				append(StringDT.HTMLEncodePreserveEntities(text, encodeQuotes));
			} else {
				append(StringDT.HTMLEncode(text, encodeQuotes));
			}
		} else {
			append(text);
		}
	}

	/**
	 * Removes the pending text from the cache, which is used to drop the
	 * > character of a start tag when the element has no body,
	 * so that the element can be written like:
	 * <element key=value/>
	 */
	private void removeLastChar() {
		if(cache!= null) {
			int len = cache.length();
			if(len > 1) {
				cache = cache.substring(0,cache.length()-2);
			} else {
				cache = "";
			}
		}
	}

	/**
	 * Adds the header element to <code>documentElement</code>.
	 * @param fullHeader if true, the complete header is output; if false, just a fragment is output
	 */
	public void startHeader(boolean fullHeader) {
		if (fullHeader) {
			append(XML_HEADER);
		} else {
			append(XML_HEADER_SHORT);
		}
	}

	/**
	 * Ends the header.
	 */
	public void endHeader() throws LocalizedException {
		append("?");
	}

	/**
	 * Appends the attribute name and value.
	 *
	 * @param attrName The attribute name.
	 *
	 * @param attrValue The attribute value.
	 */
	public void addAttribute(String attrName, String attrValue) {
		append(" ");
		append(attrName);
		// A value containing a double quote is wrapped in single quotes. For example, a"b is
		// written as ='a"b'.
		int quote = attrValue.indexOf('"');
		if (quote == -1) {
			append("=\"");
		} else {
			append("='");
		}

		append(attrValue, htmlEncode, preserveRefs, true);

		if (quote == -1) {
			append("\"");
		} else {
			append("'");
		}
	}

	/**
	 * Returns spaces for the specified <code>level</code>
	 * in the tree.
	 *
	 * @param level The level in the tree.
	 *
	 * @return String The spaces.
	 */
	private static String tab(int level) {

		// make sure there are enough tab levels
		if (level < indentStrings.size()) {
			// Indentation strings are precomputed so each element reuses one instead of building
			// spaces per call.
			return (String) indentStrings.elementAt(level);
		}

		// deeper levels use the longest indentation
		return (String) indentStrings.lastElement();
	}

	/**
	 * Adds the DTD header information to <code>documentElement</code> , if
	 * specified.
	 *
	 * @param rootLocalName
	 *
	 * @param rootNSPrefix
	 *
	 * @param publicID
	 *
	 * @param systemID
	 *
	 * @return offset to add the body. this is only used in IData2XML.convertToXML(...)
	 */
	public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID) {
		// Returns 0 with only "<!DOCTYPE " written when rootLocalName is null. Returns -1 after
		// the full declaration has been closed.
		append("\n" + XML_DOCTYPE);
		if (rootLocalName == null) {
			return 0;
		}
		if (rootNSPrefix == null) {
			append(rootLocalName);
		} else {
			append(rootNSPrefix + ":" + rootLocalName);
		}

		if (publicID != null) {
			append(XML_PUBLIC + "\"" + publicID + "\" \"" + systemID + "\"");
		} else {
			append(XML_SYSTEM + "\"" + systemID + "\"");
		}
		// startElementEnd supplies the closing ">" of the DOCTYPE.
		startElementEnd();
		return -1;
	}
	/**
	 * Starts the element.
	 *
	 * @param key The element key.
	 */
	public void startElement(String key) {
		level++;
		// The newline and indent are skipped when the parent's last content was body text, so
		// mixed content is not changed by whitespace.
		if (xmlStates.isEmpty() || !xmlStates.peek().isLastAddedBody()) {
			append("\n");
			append(tab(level));
		}
		append("<");
		append(key);

		if(!xmlStates.isEmpty()){
			xmlStates.peek().addChild();
		}

		// States are reused from the pool, which endElement refills.
		if(xmlStatePool.size() != 0){
			XMLState freeState = xmlStatePool.remove(xmlStatePool.size() - 1);
			xmlStates.push(freeState);
		} else {
			XMLState newState = new XMLState();
			xmlStates.push(newState);
		}
	}

	/**
	 * Per the javadoc, this must be called after startElement.
	 *
	 */
	public void startElementEnd() {
		// Appends ">" unless the cached piece already ends with one. An empty cache would throw
		// here.
		if(cache != null && cache.charAt(cache.length()-1) != '>') {
			append(">");
		}
	}

	/**
	 * Ends the element.
	 *
	 * @param key The element key.
	 */
	public void endElement(String key) {
		// Calls must balance startElement calls. An extra endElement throws EmptyStackException.
		XMLState currentElement = xmlStates.pop();
		if (currentElement.isChildAdded()) {
			if (!currentElement.isLastAddedBody()) {
				append("\n");
				append(tab(level));
			}
			append("</");
			append(key);
			append(">");
		} else {
			if(currentElement.isBodyAdded()){
				append("</");
				append(key);
				append(">");
			} else {
				// An element with neither body nor children is written self-closing.
				removeLastChar();
				append("/>");
			}
		}
		level--;
		// The state is cleared before it returns to the pool, so a reused state starts empty.
		xmlStatePool.add(currentElement.reset());
	}

	/**
	 * Adds the body to the element. If XOPObject, its data is serialized
	 * as a base64 encoded string, according to the XML schema type
	 * 'base64Binary'.
	 *
	 * @param bodyValue The body value.
	 */
	public void addBody(Object bodyValue, NSField field) throws IOException {
		// With strictEncodeElements set, quotes in element bodies are left unencoded.
		boolean encodeQuotes = !strictEncodeElements;
		if (bodyValue instanceof XOPObject) {
			append(((XOPObject) bodyValue).getAsBase64EncodedString(), htmlEncode, preserveRefs, encodeQuotes);
		}else {
			append(bodyValue.toString(), htmlEncode, preserveRefs, encodeQuotes);
		}

		if(!xmlStates.isEmpty()){
			xmlStates.peek().addBody();
		}
	}

	/**
	 * addWhat holds the bit flags ADD_BODY (1) and ADD_CHLD (2). A value of 3 means the element
	 * has both body and children.
	 */
	private class XMLState {
		private int addWhat;
		private boolean lastAddedBody;
		public boolean isLastAddedBody(){
			return lastAddedBody;
		}
		public void addBody(){
			addWhat |= ADD_BODY;
			lastAddedBody = true;
		}
		public void addChild(){
			addWhat |= ADD_CHLD;
			lastAddedBody = false;
		}
		public boolean isBodyAdded(){
			return (addWhat & ADD_BODY) != 0;
		}
		public boolean isChildAdded(){
			return (addWhat & ADD_CHLD) != 0;
		}
		public XMLState reset(){
			addWhat = 0;
			lastAddedBody = false;
			return this;
		}
	}

	/**
	 * Add the specified namespace to the document element.
	 *
	 * @param prefix namespace prefix (may be null)
	 *
	 * @param uri namespace URI
	 *
	 */
	public void addNamespace(String prefix, String uri) {
		// A null or empty prefix gives the default declaration "xmlns".
		String qName = ((prefix != null) && (prefix.length() > 0)) ? "xmlns:"+prefix:"xmlns";
		addAttribute(qName, uri);
	}

	/**
	 * Returns the string representation of the document created from the IData.
	 * @throws Exception
	 */
	public String getString() throws Exception {
		return getResult().toString();
	}
}
