package com.zallador.is.util;

import com.zallador.is.osgi.OSGiServiceHelper;
import com.zallador.security.sin.esapi.IEncoder;
import com.zallador.security.sin.internal.esapi.OWASPEncodingWrapper;
import com.wm.app.b2b.server.Server;
import com.wm.util.EncoderProxy;
import com.wm.util.ITemplateEncoder;
import com.wm.util.JournalLogger;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Wrapper class for ESAPI encoders.
 */
public class ESAPIEncoder implements ITemplateEncoder {	
    /**
     * The {@code IEncoder} implementation that performs the encoding
     */
    private static IEncoder encoder;

    /**
     * "esapi" is the name used to uniquely identify the {@code IEncoder} implementation
     */
    public static final String ENCODER_NAME = "esapi";

    /**
     * Register this Encoder with Integration EncoderProxy for usage in velocity templates. The encoder instance is
     * an OWASPEncodingWrapper if available; otherwise it is obtained from the IEncoder OSGi service.
     */
    public static void init() {
		// In a microservices container the wrapper class is used directly; any failure is logged
		// and encoder stays null.
		if (Server.isMicroservicesContainer()) {
	    	try {
	    		encoder = new OWASPEncodingWrapper(System.getProperty("os.name"));
	    	} catch (Throwable t) {
	    		JournalLogger.logError(20, 72, new Object[] { ENCODER_NAME, t.getLocalizedMessage() });
				Server.logError(t);				
	    	}
		} else {
			// Look up the wrapper reflectively and fall back to the OSGi service if it is not available
	    	try {
				// Elsewhere the wrapper is found by name at run time, so a missing class leads to
				// the OSGi service lookup instead of failing to load this class.
				MethodHandle mh = MethodHandles.lookup().findConstructor(Class.forName("com.zallador.security.sin.internal.esapi.OWASPEncodingWrapper"), MethodType.methodType(void.class, String.class));
				encoder = (IEncoder)mh.invoke(System.getProperty("os.name"));
			} catch (Throwable t) {
				try {
					// Only runtime exceptions from the OSGi lookup are caught and logged; encoder
					// then stays null.
					encoder = (IEncoder)OSGiServiceHelper.getService(OSGiServiceHelper.getServiceReference(IEncoder.class.getName()));
				} catch (RuntimeException e) {
		    		JournalLogger.logError(20, 72, new Object[] { ENCODER_NAME, e.getLocalizedMessage() });
					Server.logError(e);
				}				
		    }
		}

    	// The proxy entry is registered even when no encoder was found, so templates still resolve
    	// "esapi" but get an empty string back.
    	EncoderProxy.getInstance().setEncoder(ENCODER_NAME, ESAPIEncoder.getInstance());
    	// A missing encoder is logged as an error, not thrown, so startup continues.
    	if (encoder == null) {
    		JournalLogger.logError(21, 72, new Object[] { ENCODER_NAME });
    	} else {
        	JournalLogger.logDebug(24, 72, new Object[] { ENCODER_NAME });    		
    	}
    }

	 private ESAPIEncoder() {

    }

    /**
     *
     * @param inputHtml
     *            String that needs to be encoded for HTML context
     * @return encoded html
     */
    @Override
    public String encodeForHTML(String inputHtml) {
        // An empty string is the default result, so a null encoder or an encoding error hands back
        // an empty string after logging.
        String encodedHtml = "";
        try {
            encodedHtml = encoder.encodeForHTML(inputHtml);
        	JournalLogger.logDebugPlus(1, 22, 72, new Object[] { "html", inputHtml, encodedHtml });        	
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedHtml;
    }

    /**
     *
     * @param inputHtmlAttr
     *            String that needs to be encoded for HTML Attribute context
     * @return encoded html attribute
     */
    @Override
    public String encodeForHTMLAttribute(String inputHtmlAttr) {
        String encodedHtmlAttr = "";
        try {
            encodedHtmlAttr = encoder.encodeForHTMLAttribute(inputHtmlAttr);
        	JournalLogger.logDebugPlus(2, 22, 72, new Object[] { "htmlattr", inputHtmlAttr, encodedHtmlAttr });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedHtmlAttr;
    }

    /**
     *
     * @param inputJS
     *            String that needs to be encoded for JS Context
     * @return encoded JS
     */
    @Override
    public String encodeForJavaScript(String inputJS) {
        String encodedJS = "";
        try {
            encodedJS = encoder.encodeForJavaScript(inputJS);
        	JournalLogger.logDebugPlus(3, 22, 72, new Object[] { "javascript", inputJS, encodedJS });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedJS;
    }

    /**
     *
     * @param inputCSS
     *            String that needs to be encoded for CSS Context
     * @return encoded CSS
     */
    @Override
    public String encodeForCSS(String inputCSS) {
        String encodedCSS = "";
        try {
            encodedCSS = encoder.encodeForCSS(inputCSS);
        	JournalLogger.logDebugPlus(4, 22, 72, new Object[] { "css", inputCSS, encodedCSS });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedCSS;
    }

    /**
     *
     * @param inputURL
     *            String that needs to be encoded for URL Context
     * @return encoded URL
     */
    @Override
    public String encodeForURL(String inputURL) {
        String encodedURL = "";
        try {
            encodedURL = encoder.encodeForURL(inputURL);
        	JournalLogger.logDebugPlus(5, 22, 72, new Object[] { "url", inputURL, encodedURL });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedURL;
    }

    /**
     *
     * @param inputXML
     *            String that needs to be encoded for XML Context
     * @return encoded XML
     */
    @Override
    public String encodeForXML(String inputXML) {
        String encodedXML = "";
        try {
            encodedXML = encoder.encodeForXML(inputXML);
        	JournalLogger.logDebugPlus(6, 22, 72, new Object[] { "xml", inputXML, encodedXML });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedXML;
    }

    /**
     *
     * @param inputXMLAttr
     *            String that needs to be encoded for XML Attribute Context
     * @return encoded XML attribute
     */
    @Override
    public String encodeForXMLAttribute(String inputXMLAttr) {
        String encodedXMLAttr = "";
        try {
            encodedXMLAttr = encoder.encodeForXMLAttribute(inputXMLAttr);
        	JournalLogger.logDebugPlus(7, 22, 72, new Object[] { "xmlattr", inputXMLAttr, encodedXMLAttr });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedXMLAttr;
    }

    /**
     *
     * @param inputXPath
     *            String that needs to be encoded for XPath Context
     * @return encoded XPath
     */
    @Override
    public String encodeForXPath(String inputXPath) {
        String encodedXPath = "";
        try {
            encodedXPath = encoder.encodeForXPath(inputXPath);
            JournalLogger.logDebugPlus(8, 22, 72, new Object[] { "xpath", inputXPath, encodedXPath });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedXPath;
    }

    /**
     *
     * @param inputQuery
     *            String that needs to be encoded for LDAP Query Context
     * @return encoded LDAPQuery
     */
    @Override
    public String encodeForLDAP(String inputQuery) {
        String encodedQuery = "";
        try {
            encodedQuery = encoder.encodeForLDAP(inputQuery);
        	JournalLogger.logDebugPlus(9, 22, 72, new Object[] { "ldap_query", inputQuery, encodedQuery });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedQuery;
    }

    /**
     *
     * @param inputDN
     *            String that needs to be encoded for LDAP DN Context
     * @return encoded LDAPDN
     */
    @Override
    public String encodeForDN(String inputDN) {
        String encodedDN = "";
        try {
            encodedDN = encoder.encodeForDN(inputDN);
        	JournalLogger.logDebugPlus(10, 22, 72, new Object[] { "ldap_dn", inputDN, encodedDN });
        } catch (Exception e) {
    		Server.logError(e);
        }
        return encodedDN;
    }

    /**
     *
     * @param input
     *            String that needs to be encoded for HTML Context and then JavaScript Context
     * @return encoded for both HTML then Javascript
     */
    @Override
    public String encodeForHTMLThenJavaScript(String input) {
        // HTML encoding runs first and its result is then encoded for JavaScript; reversing the
        // order gives a different output.
        String encodedHTML = encodeForHTML(input);
        String encodedJS = encodeForJavaScript(encodedHTML);
    	JournalLogger.logDebugPlus(11, 22, 72, new Object[] { "html_javascript", input, encodedJS });
        return encodedJS;
    }

    /**
     *
     * @param input
     *            String that needs to be encoded for URL Context and then JavaScript Context
     * @return encoded for both URL then JavaScript
     */
    @Override
    public String encodeForURLThenJavaScript(String input) {
        // URL encoding runs before JavaScript encoding; each step yields an empty string on
        // failure.
        String encodedURL = encodeForURL(input);
        String encodedJS = encodeForJavaScript(encodedURL);
    	JournalLogger.logDebugPlus(12, 22, 72, new Object[] { "url_javascript", input, encodedJS });
        return encodedJS;
    }

    /**
     *
     * @param input
     *            String that needs to be encoded for javascript twice
     * @return double encoded for javascript
     */
    @Override
    public String encodeForDoubleJavaScript(String input) {
        // The JavaScript encoding is applied twice, so escape characters from the first pass are
        // escaped again.
        String encodedJS = encodeForJavaScript(input);
        encodedJS = encodeForJavaScript(encodedJS);
        JournalLogger.logDebugPlus(13, 22, 72, new Object[] { "double_javascript", input, encodedJS });
        return encodedJS;
    }
    
    /**
     * The holder class creates the single instance lazily and thread-safely on the first call to
     * getInstance.
     */
    private static class Holder {
        private static final ESAPIEncoder instance = new ESAPIEncoder();
     }
     public static ESAPIEncoder getInstance() {
        return Holder.instance;
     }    
}
