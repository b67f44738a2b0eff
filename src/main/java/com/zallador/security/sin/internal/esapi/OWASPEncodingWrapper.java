package com.zallador.security.sin.internal.esapi;

import com.zallador.security.sin.esapi.IEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.owasp.esapi.codecs.CSSCodec;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.HTMLEntityCodec;
import org.owasp.esapi.codecs.JavaScriptCodec;
import org.owasp.esapi.codecs.XMLEntityCodec;

/**
 * IEncoder on the OWASP ESAPI codecs: every character outside the alphanumerics and the few
 * characters safe in a context is escaped in that context's syntax; LDAP filters and DNs are
 * escaped by RFC 4515 and RFC 4514. A null input gives null.
 */
public class OWASPEncodingWrapper implements IEncoder {

    private static final char[] IMMUNE_HTML = { ',', '.', '-', '_', ' ' };
    private static final char[] IMMUNE_HTMLATTR = { ',', '.', '-', '_' };
    private static final char[] IMMUNE_JAVASCRIPT = { ',', '.', '_' };
    private static final char[] IMMUNE_CSS = {};
    private static final char[] IMMUNE_XML = { ',', '.', '-', '_', ' ' };
    private static final char[] IMMUNE_XMLATTR = { ',', '.', '-', '_' };

    private final Codec html = new HTMLEntityCodec();
    private final Codec javaScript = new JavaScriptCodec();
    private final Codec css = new CSSCodec();
    private final Codec xml = new XMLEntityCodec();

    /**
     * @param osName the operating system the server runs on; the encodings offered here do not
     *            depend on it
     */
    public OWASPEncodingWrapper(String osName) {
    }

    private static String encode(Codec codec, char[] immune, String input) {
        return input == null ? null : codec.encode(immune, input);
    }

    public String encodeForHTML(String input) {
        return encode(html, IMMUNE_HTML, input);
    }

    public String encodeForHTMLAttribute(String input) {
        return encode(html, IMMUNE_HTMLATTR, input);
    }

    public String encodeForJavaScript(String input) {
        return encode(javaScript, IMMUNE_JAVASCRIPT, input);
    }

    public String encodeForCSS(String input) {
        return encode(css, IMMUNE_CSS, input);
    }

    public String encodeForURL(String input) {
        if (input == null) {
            return null;
        }
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encodeForXML(String input) {
        return encode(xml, IMMUNE_XML, input);
    }

    public String encodeForXMLAttribute(String input) {
        return encode(xml, IMMUNE_XMLATTR, input);
    }

    public String encodeForXPath(String input) {
        return encode(html, IMMUNE_HTML, input);
    }

    /** RFC 4515: \, *, (, ) and NUL in a search filter value become \ and two hex digits. */
    public String encodeForLDAP(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (char c : input.toCharArray()) {
            switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** RFC 4514: the special characters of a DN value get a backslash, as do a leading # or space and a trailing space. */
    public String encodeForDN(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length() + 8);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ("\\,+\"<>;=".indexOf(c) >= 0
                    || (i == 0 && (c == '#' || c == ' '))
                    || (i == input.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
