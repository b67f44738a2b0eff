package com.wm.app.b2b.server.auth;

import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Values;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * The credentials of one request as the server's login modules see them: besides the user name
 * and password or certificate chain, the request's URL, a digest answer, a Kerberos ticket, a
 * SAML assertion and "other" credentials (a bearer token: {"Bearer", token} or
 * {"access_token", token}).
 */
public class ISCredentials extends SagCredentials {

    /** Query parameter that carries a SAML 2 assertion in transport mode. */
    public static final String SAML2_ASSERTION = "wmIS_Saml2Assertion";

    /** The header that carries it, as HTTPState looks for it. */
    public static final String SAML2_ASSERTION_HEADER = "wmIS-SAML2-Assertion";

    private String httpReqUrl;
    private DigestInfo digestInfo;
    private byte[] kerberosTicket;
    private Values kerberosSettings;
    private String listenerTruststore;
    private String[] otherCreds;
    private String wmISSaml2Assertion;

    public ISCredentials() {
    }

    public static ISCredentials create(String userName, char[] password) {
        ISCredentials c = new ISCredentials();
        c.setUserName(userName);
        c.setPassword(password);
        return c;
    }

    public static ISCredentials create(X509Certificate[] chain) {
        ISCredentials c = new ISCredentials();
        c.setX509CertChain(chain);
        return c;
    }

    /** Basic or digest credentials of an HTTP request. */
    public static ISCredentials create(String userName, char[] password, HttpHeader request, HttpHeader response,
            String urlQuery, String httpReqUrl, DigestInfo digestInfo) {
        ISCredentials c = create(userName, password);
        c.httpReqUrl = httpReqUrl;
        c.digestInfo = digestInfo;
        c.readOther(request, urlQuery);
        return c;
    }

    /** The client certificate chain of an HTTPS request. */
    public static ISCredentials create(X509Certificate[] chain, HttpHeader request, HttpHeader response, String urlQuery) {
        ISCredentials c = create(chain);
        c.httpReqUrl = request == null ? null : request.getRequestUrl();
        c.readOther(request, urlQuery);
        return c;
    }

    /** A SAML assertion carried by the request (query parameter or header). */
    public static ISCredentials create(HttpHeader request, HttpHeader response, String urlQuery, HttpInputStream in)
            throws IOException {
        ISCredentials c = new ISCredentials();
        c.httpReqUrl = request == null ? null : request.getRequestUrl();
        c.readOther(request, urlQuery);
        String saml = getQueryParam(urlQuery, "SAMLResponse");
        if (saml == null && request != null) {
            saml = request.getFieldValue("SAMLAssertion");
        }
        c.setSamlAssertion(saml);
        return c;
    }

    /** Whether the query or the header carries credentials of their own (a token or assertion). */
    public static boolean shouldProcessQueryOrHeader(String urlQuery, HttpHeader request) {
        if (getQueryParam(urlQuery, "access_token") != null || getQueryParam(urlQuery, SAML2_ASSERTION) != null
                || getQueryParam(urlQuery, "SAMLart") != null) {
            return true;
        }
        return request != null && (request.getFieldValue("Authorization") != null || request.getFieldValue(SAML2_ASSERTION_HEADER) != null);
    }

    private void readOther(HttpHeader request, String urlQuery) {
        String auth = request == null ? null : request.getFieldValue("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            otherCreds = new String[] { "Bearer", auth.substring(7).trim() };
        } else {
            String token = getQueryParam(urlQuery, "access_token");
            if (token != null) {
                otherCreds = new String[] { "access_token", token };
            }
        }
        wmISSaml2Assertion = getQueryParam(urlQuery, SAML2_ASSERTION);
        if (wmISSaml2Assertion == null && request != null) {
            wmISSaml2Assertion = request.getFieldValue(SAML2_ASSERTION_HEADER);
        }
    }

    private static String getQueryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : EncodeURL.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    public String getHttpReqUrl() {
        return httpReqUrl;
    }

    public DigestInfo getDigestInfo() {
        return digestInfo;
    }

    public byte[] getKerberosTicket() {
        return kerberosTicket;
    }

    public void setKerberosTicket(byte[] ticket) {
        kerberosTicket = ticket;
    }

    public Values getKerberosSettings() {
        return kerberosSettings;
    }

    public void setKerberosSettings(Values settings) {
        kerberosSettings = settings;
    }

    public String getListenerTruststore() {
        return listenerTruststore;
    }

    public void setListenerTruststore(String alias) {
        listenerTruststore = alias;
    }

    public String[] getOtherCreds() {
        return otherCreds;
    }

    public String getWmIS_Saml2Assertion() {
        return wmISSaml2Assertion;
    }

    /** Whether the user is looked up by "domain\\name" (a domain was given) rather than by the plain name. */
    public boolean isUseQualifiedName() {
        return getDomainName() != null && getDomainName().length() > 0;
    }
}
