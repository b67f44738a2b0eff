/*
 * Builds SOAP fault envelopes as XML text for SOAP 1.1 or SOAP 1.2 and carries them in a
 * ServiceException subclass, so getMessage returns the whole envelope while toString returns only
 * the fault reason. Each constructor fills a MessageFormat template with the fault code, reason,
 * actor, detail element and an optional webm detail block. The constructors taking an IData also
 * gather validationError and unableToUnderstand strings, then call getWebMDetails. That method
 * adds a service call stack and exception data for Developers or Administrators members, and
 * handleWebMDetailMsg uses a system property to decide whether any of it is returned. Constructors
 * and static helpers read the current InvokeState for language, user and session age.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.token.EntityTable;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Stack;

public class SOAPException extends ServiceException implements SOAPConstants {
  /**
   * Human-readable fault reason returned by toString; the IData constructors overwrite it with the
   * localized bundle message.
   */
  String faultString;
  /**
   * Complete XML envelope text, built once in the constructor.
   */
  String faultMessage;
  /**
   * Only the second constructor and setProtocol assign this; the IData constructors work from
   * their own protocol argument.
   */
  String protocol;

  /**
   * Qualifies a fault code with the envelope namespace prefix, e.g. "Client" becomes
   * "SOAP-ENV:Client".
   */
  public static final String PREFIX_XMLNS_SOAP_ENV = "SOAP-ENV:";

  public String toString() {
    return faultString;
  }

  /**
   * Returns the whole envelope, not a short sentence, so callers can write it directly as a
   * response body.
   */
  public String getMessage() {
    return faultMessage;
  }

  
  /**
   * Only updates the field; faultMessage keeps the format chosen at construction.
   */
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }



  public static final String FAULT_VERSION_MISMATCH = "VersionMismatch";
  public static final String FAULT_MUST_UNDERSTAND = "MustUnderstand";
  public static final String FAULT_CLIENT = "Client";
  public static final String FAULT_SERVER = "Server";
  // SOAP 1.2 code names
  public static final String FAULT_SENDER = "Sender";
  /**
   * Used only by the IData constructors, which swap Client for Sender and Server for Receiver
   * under SOAP 1.2.
   */
  public static final String FAULT_RECEIVER = "Receiver";

  /**
   * Placeholders: {0} code, {1} reason, {2} actor, {3} detail element, {4} webm detail element;
   * empty strings for {3} and {4} drop those elements entirely.
   */
  private static final String faultFormat = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<SOAP-ENV:Envelope \n" +
    "    xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
    "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
    "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
    "  <SOAP-ENV:Body>\n" +
    "   <SOAP-ENV:Fault>\n" +
    "    <faultcode>{0}</faultcode>\n" +
    "    <faultstring>{1}</faultstring>\n" +
    "    <faultactor>{2}</faultactor>\n" +
    "{3}{4}" +
    "   </SOAP-ENV:Fault>\n" +
    "  </SOAP-ENV:Body>\n" +
    "</SOAP-ENV:Envelope>\n";
    
  private static String getFaultFormat()
  {
    return faultFormat;
  }

  //SOAP 1.2 Support - SOAPException
  private static final String soap12faultFormat = 
		   "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		   "<SOAP-ENV:Envelope \n" +
		   "    xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\n" +
		   "    xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\n" +
		   "    xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"\n" +
		   "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
		   "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
		   "  <SOAP-ENV:Body>\n" +
		   "   <SOAP-ENV:Fault>\n" +
		   "    <SOAP-ENV:Code><SOAP-ENV:Value>{0}</SOAP-ENV:Value></SOAP-ENV:Code>\n" +
		   "    <SOAP-ENV:Reason>\n" +
		   "    <SOAP-ENV:Text xml:lang=\"{5}\">{1}</SOAP-ENV:Text>\n" +
		   "    </SOAP-ENV:Reason>\n" +
		   "    <SOAP-ENV:Role>{2}</SOAP-ENV:Role>\n" +
		   "{3}{4}" +
		   "   </SOAP-ENV:Fault>\n" +
		   "  </SOAP-ENV:Body>\n" +
		   "</SOAP-ENV:Envelope>\n";
  /**
   * Create the SOAPException, with a default SOAP1.1 fault format.
   * @param faultCode
   * @param faultString
   * @param faultActor
   * @param faultDetail
   * @param qualifyFaultCodeVal
   */
  public SOAPException(String faultCode, String faultString, String faultActor, String faultDetail, boolean qualifyFaultCodeVal) {
    // The bundle key and empty argument only feed the ServiceException base; the SOAP text lives
    // in faultString and faultMessage.
    super(SOAPExceptionBundle.class, SOAPExceptionBundle.CLIENT_EXCEPTION, "");
    this.faultString = faultString;
    // A null detail becomes empty so {3} disappears; non-empty detail is wrapped as given, without
    // escaping.
    if (faultDetail == null) {
      faultDetail = "";
    } else if (!faultDetail.equals("") ) {
      faultDetail = "    <detail>" + faultDetail + "</detail>\n";
    }
    // When false, the code goes in unprefixed, so the caller must supply a complete QName if one
    // is needed.
    if (qualifyFaultCodeVal){  
      faultCode = PREFIX_XMLNS_SOAP_ENV + faultCode;
    }
    
    // faultString and faultActor are inserted unescaped, so the caller must pass XML-safe text.
    Object[] s = new Object[] { faultCode, faultString, faultActor, faultDetail, "" };
    faultMessage = MessageFormat.format(getFaultFormat(), s);
    // Strips control characters XML 1.0 forbids, which could arrive through any unescaped
    // argument.
    faultMessage = this.removeBadXml10Chars(faultMessage);

    // Include Thread Id and Session Age in the Error Message
    JournalLogger.log(1, 88, 1, "Thread Id - " + Thread.currentThread().getId() + " Session Age s-" +
                      InvokeState.getCurrentSession().getAge() +" " +faultString);
  }
  
  /**
   * Create the SOAPException, with the fault format of the given protocol, defaulting to SOAP1.1.
   * @param faultCode
   * @param faultString
   * @param faultActor
   * @param faultDetail
   * @param protocol, such as "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol"
   * @param qualifyFaultCodeVal
   */
  public SOAPException(String faultCode, String faultString, String faultActor, String faultDetail, String protocol, boolean qualifyFaultCodeVal) {
      super(SOAPExceptionBundle.class, SOAPExceptionBundle.CLIENT_EXCEPTION, "");
      this.protocol = protocol;
      this.faultString = faultString;
      if (faultDetail == null) {
        faultDetail = "";
      } else if (!faultDetail.equals("") ) {
        faultDetail = "    <detail>" + faultDetail + "</detail>\n";
      }
      if (qualifyFaultCodeVal){  
        faultCode = PREFIX_XMLNS_SOAP_ENV + faultCode;
      }
      
      Object[] s = new Object[] { faultCode, faultString, faultActor, faultDetail, "" };
      // Only the exact string "SOAP 1.2 Protocol" selects the 1.2 template; any other value,
      // including null, yields SOAP 1.1.
      if ("SOAP 1.2 Protocol".equals(protocol))
        faultMessage = MessageFormat.format(soap12faultFormat, s);
      else 
        faultMessage = MessageFormat.format(getFaultFormat(), s);
      faultMessage = this.removeBadXml10Chars(faultMessage);

      // Include Thread Id and Session Age in the Error Message
      JournalLogger.log(1, 88, 1, "Thread Id - " + Thread.currentThread().getId() + " Session Age s-" +
                        InvokeState.getCurrentSession().getAge() +" " +faultString);
    }


  /* ============================== WebM ============================== */

  private static final String webm_detailExceptionFormat =
    "        <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":exception>\n" +
    "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":className>{0}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":className>\n" +
    "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message xml:lang=\"{1}\">{2}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message>\n" +
    "{3}" +
    "        </" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":exception>\n";

  /**
   * subs order is className, xml:lang, message, stack-trace fragment; a null message is replaced
   * in the caller's own array so the text "null" never appears.
   */
  public static String webm_detailException(Object[] subs) {
    if (subs[2] == null) subs[2] = "";
    String response = MessageFormat.format(webm_detailExceptionFormat, subs);
    return response;
  }

  /**
   * Declares the webm prefix itself so the entry stays well-formed when inserted into a detail
   * element that lacks that declaration.
   */
  private static final String webm_detailEntryFormat =
    "        <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":detailEntry xmlns:" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + "=\"" + SoapConstants.WEBM_SOAP_NS + "\" xmlns:xml =\"http://www.w3.org/XML/1998/namespace\">\n" +
    "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message xml:lang=\"{0}\">{1}</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":message>\n" +
    "        </" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":detailEntry>\n";
 
  public static String webm_detailEntry(String detailMessage) {
    // The language tag comes from the current invoke state, and the message is XML-escaped before
    // insertion.
    return MessageFormat.format(webm_detailEntryFormat, InvokeState.getCurrentState().getIContext().getRfc3066(), EntityTable.getXmlString(detailMessage, false));
  }

  // wraps a message with the webm namespace declarations
  private static final String webm_detailEntryWithWrapperFormat =
    "<WRAPPER xmlns:" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + "=\"" + SoapConstants.WEBM_SOAP_NS + "\" xmlns:xml =\"http://www.w3.org/XML/1998/namespace\">{0}</WRAPPER>";

  public static String webm_detailEntryWithWrapper(String detailMessage) {
    // The message is inserted raw, so it may contain webm-prefixed markup that becomes parseable
    // once wrapped with the namespace declaration.
    return MessageFormat.format(webm_detailEntryWithWrapperFormat, detailMessage);
  }

  public SOAPException(String faultcode, String faultstring, String faultactor, String faultdetail, Object[] subs, Throwable e, IData other) {
    // Logs the fault and uses the default SOAP protocol.
    this(faultcode, faultstring, faultactor, faultdetail, subs, e, other, true, MessageFactory.defaultSOAPProtocol);
  }
  
  public SOAPException(String faultcode, String faultstring, String faultactor, String faultdetail, Object[] subs, Throwable e, IData other, boolean logmsg) {
    this(faultcode, faultstring, faultactor, faultdetail, subs, e, other, logmsg, MessageFactory.defaultSOAPProtocol);
  }

  public SOAPException(String faultcode, String faultstring, String faultactor, String faultdetail, Object[] subs, Throwable e, IData other, boolean logmsg, String protocol) {
    // Here faultstring is a bundle key; its localized text becomes faultString further down.
    super(SOAPExceptionBundle.class, faultstring, "", e, subs);
    // A null or blank protocol falls back to the default, so the equals calls below cannot see
    // null.
    if (protocol == null || protocol.trim().equals("")) {
    	  protocol = MessageFactory.defaultSOAPProtocol;
    }
    InvokeState state = InvokeState.getCurrentState();
    iContext ic = state.getIContext();

    // Collects raw XML fragments from the IData, appended unescaped in key order.
    StringBuffer webm_detail = new StringBuffer();
    if (other != null) {
      IDataCursor idc = other.getCursor();

      // first(key) positions the cursor on the first matching key, and next(key) then walks only
      // the later entries with that same key, casting each value to String.
      if (idc.first("validationError")) {
        // Values under these keys are cast to String, so any other type throws ClassCastException.
        webm_detail.append((String) idc.getValue());

        while (idc.next("validationError")) {
          webm_detail.append((String) idc.getValue());
        }
      }

      if (idc.first("unableToUnderstand")) {
        webm_detail.append((String) idc.getValue());

        while (idc.next("unableToUnderstand")) {
          webm_detail.append((String) idc.getValue());
        }
      }
    }

    // May return "" even when fragments were collected, depending on the returnException property.
    String webm_string = getWebMDetails(e, webm_detail);
    if (faultdetail == null) faultdetail = "";
    // The detail element name follows the protocol: SOAP-ENV:Detail for 1.2, unqualified detail
    // for 1.1.
    if (!faultdetail.equals("")) {
      if (protocol.equals("SOAP 1.2 Protocol")) {
    	faultdetail = "    <SOAP-ENV:Detail>" + faultdetail + "</SOAP-ENV:Detail>\n";
      }
      else {
          faultdetail = "    <detail>" + faultdetail + "</detail>\n";
      }
    }
    // The webm block gets its own detail element declaring the webm namespace; with a faultdetail
    // too, two detail elements appear back to back.
    if (!webm_string.equals("")) {
      StringBuffer sb = new StringBuffer();
      if (protocol.equals("SOAP 1.2 Protocol")){
    	sb.append("    <SOAP-ENV:Detail xmlns:");
      }
      else {
      sb.append("    <detail xmlns:");
      }
      sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING); sb.append("=\"");sb.append(SoapConstants.WEBM_SOAP_NS);sb.append("\">\n");
      sb.append(webm_string);
      if (protocol.equals("SOAP 1.2 Protocol")) {
    	  sb.append("    </SOAP-ENV:Detail>\n");
      }
      else {
          sb.append("    </detail>\n");
      }
      
      webm_string = sb.toString();
    }
    // Localized with the context's Java locale, using the bundle key and subs passed to super.
    faultString = getLocalizedMessage(ic.getJavaLocale(true));
    // Example: faultcode "Client" under SOAP 1.2 becomes "Sender", then "SOAP-ENV:Sender" after
    // the next step.
    if (protocol.equals("SOAP 1.2 Protocol")){
    	if (FAULT_CLIENT.equals(faultcode))
    	  faultcode = FAULT_SENDER;
    	if (FAULT_SERVER.equals(faultcode))
    	  faultcode = FAULT_RECEIVER;
    }	
    // Unlike the other constructors, the code is always prefixed here, so callers pass bare local
    // names.
    faultcode = PREFIX_XMLNS_SOAP_ENV + faultcode;
    // Reason and actor are escaped here; faultdetail and the webm block are trusted to be markup
    // already.
    String faultReason = EntityTable.getXmlString(faultString, false); 
    faultactor = EntityTable.getXmlString(faultactor, false);
    // The sixth value fills xml:lang in the SOAP 1.2 template; the 1.1 template ignores it.
    Object[] s = new Object[] { faultcode, faultReason, faultactor, faultdetail, webm_string, ic.getRfc3066() };
    if (protocol.equals("SOAP 1.2 Protocol")){
    	faultMessage = MessageFormat.format(soap12faultFormat, s);
    }
    else {
        faultMessage = MessageFormat.format(getFaultFormat(), s);
    }
    // Logging is optional here, and no control-character filtering is applied to this envelope.
    if (logmsg) {
      // Include Thread Id and Session Age in the Error Message
      JournalLogger.logError(1, 88, "Thread Id - " + Thread.currentThread().getId() +" Session Age s-" +
                             InvokeState.getCurrentSession().getAge() +" " +faultString);
    }
  }

  /**
   * Appends to webm_detail, creating a buffer when null, and returns the text allowed by
   * handleWebMDetailMsg.
   */
  public static String getWebMDetails(Throwable e, StringBuffer webm_detail) {
    if (webm_detail == null) webm_detail = new StringBuffer();
    InvokeState state = InvokeState.getCurrentState();
    iContext ic = state.getIContext();
    boolean isDeveloper = false;
    if (state != null)
    {
      User u = state.getUser();
      if (u != null)
      {
        // Membership in either group enables the service stack and Java stack trace output.
        isDeveloper = u.hasMember(UserManager.getGroup("Developers"))
        || u.hasMember(UserManager.getGroup("Administrators"));
      }
    }

    if (isDeveloper) {
      Stack ei = InvokeState.getCurrentState().getCallStack();

      if (ei != null) {
        String flowStack = "";
        // Stack.elements enumerates from bottom to top; prepending each entry reverses the order,
        // so [a, b] yields b first, then a.
        Enumeration enumvar = ei.elements();
        int i = 0;

        while (enumvar.hasMoreElements()) {
          NSService ns = (NSService) enumvar.nextElement();
          NSName nsname = ns.getNSName();
          String fullName = nsname.getFullName();
          String svctype = ns.getServiceType().getType();
          StringBuffer sb = new StringBuffer();
          // The element name is the service type, so each frame reads like
          // <prefix:flow>full.name</prefix:flow>.
          sb.append("\n            <");sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);sb.append(":");sb.append(svctype);sb.append(">");
          sb.append(fullName);
          sb.append("</");sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);sb.append(":"); sb.append(svctype);sb.append(">\n");
          flowStack = sb.toString() + flowStack;
          i++;
        }

        // The serviceStackTrace wrapper is written only when at least one frame was found.
        if (i > 0) {
          webm_detail.append("        <"); webm_detail.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);webm_detail.append(":serviceStackTrace>");
          webm_detail.append(flowStack);
          webm_detail.append("        </"); webm_detail.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING); webm_detail.append(":serviceStackTrace>\n");
        }
      }
    }

    if (e != null) {
      String className = e.getClass().getName();
      String xmlLang = state.getIContext().getRfc3066();
      String message;

      // LocalizedException messages use the context's Java locale; other throwables use their
      // default localized message.
      if (e instanceof LocalizedException) {
        message = ((LocalizedException) e).getLocalizedMessage(ic.getJavaLocale(true));
      } else {
        message = e.getLocalizedMessage();
      }
      if (message == null) { 
        message = "";
      }
      // Escaped because the message is placed as element text.
      message = EntityTable.getXmlString(message, false);
      String stacktrace = "";

      // Java stack traces are included for developer users only; others see class name and message
      // alone.
      if (isDeveloper) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(b);
        e.printStackTrace(p);
        String javastack = EntityTable.getXmlString(b.toString(), false);
        stacktrace = "            <" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":stackTrace xml:lang=\"" + xmlLang + "\">" + javastack + "</" + SoapConstants.WEBM_DEFAULT_PREFIX_STRING + ":stackTrace>\n";
      }

      webm_detail.append(webm_detailException(new Object[] { className, xmlLang, message, stacktrace }));
    }
    // Every path through this method passes its result through the property check.
    return handleWebMDetailMsg(state, webm_detail);
  }

  private static String handleWebMDetailMsg(InvokeState state, StringBuffer webm_detail)
  {
    // "true", the default, returns everything; "webMethods" returns it only to a matching user
    // agent; any other value returns "". The comparisons are case-sensitive.
    String returnException = System.getProperty("watt.server.http.returnException", "true");
    String webm_string = "";
    if (returnException.equals("true"))
    {
      webm_string = webm_detail.toString();
    }
    else if (returnException.equals("webMethods"))
    {
      String agent = state.getUserAgent();
      // The agent must equal "webMethods" or the watt.net.userAgent property value; an empty or
      // missing agent gets nothing.
      if ((!Strings.isEmpty(agent)) && ((agent.equals("webMethods")) || (agent.equals(System.getProperty("watt.net.userAgent")))))
        webm_string = webm_detail.toString();
      else 
        webm_string = "";
    }
    else
    {
      webm_string = "";
    }
    return webm_string;
  }

  private String removeBadXml10Chars(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch>=0x20 || ch == 0x9 || ch == 0xa || ch == 0xd)
        sb.append(ch);
    }
    return sb.toString();
  }
}
