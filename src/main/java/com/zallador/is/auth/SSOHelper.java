/*
 * Helps send a browser to the single sign-on page: it reads the HTTP method of the current request
 * and answers with a redirect that sets the session cookie and points at the login page. Outside
 * an HTTP protocol state, getHttpMethod returns 0 and redirectRequest writes no response.
 */
package com.zallador.is.auth;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;

public class SSOHelper {
    public static int getHttpMethod() {
        // Stays 0 when there is no invoke state or it is not a ProtocolState.
        int method = 0;
        InvokeState is = InvokeState.getCurrentState();
        ProtocolInfoIf pi = null;
        if (is != null) {
            pi = is.getProtocolInfoIf();
            if (pi != null && pi instanceof ProtocolState) {
                ProtocolState ps = (ProtocolState) pi;
                method = ps.getRequestType();
            }
        }
        return method;
    }

    public static void redirectRequest(String originalURI, String sessionId, int originalMethod) throws URISyntaxException {
        InvokeState is = InvokeState.getCurrentState();
        ProtocolInfoIf pi = null;
        if (is != null) {
            pi = is.getProtocolInfoIf();
            if (pi != null && pi instanceof ProtocolState) {
                ProtocolState ps = (ProtocolState) pi;
                String cookieVal = Strings.cat("ssnid=", sessionId, "; path=/; secure; HttpOnly");
                HttpHeader respHdr = ps.getRespHdr();
                // Clearing first replaces any Set-Cookie already present instead of adding a
                // second one.
                respHdr.clearField("Set-Cookie");
                respHdr.setField("Set-Cookie", cookieVal);
                // Same header name that ISAdminLoginHandler.login reads from requests to reuse an
                // active session.
                respHdr.addField("X-Active-IS-Session", "true");
                ps.setResponseHeader(respHdr);
                // these request types are redirected with 307 so the method and body are kept
                if (originalMethod == 2 || originalMethod == 1 || originalMethod == 6) {
                    ps.setResponse(307, "Temporary Redirect");
                } else {
                    // Every other method code gets 302.
                    ps.setResponse(302, "Found");
                }
                ps.setResponseFieldValue("Location", addSSOPageToUri(originalURI, "#/ssologin"));
            }
        }
    }

    private static String addSSOPageToUri(String originalURI, String ssoPage) throws URISyntaxException {
        String newURI = originalURI;
        // Example: "/" has path "/", so the default package is appended, giving "/WmAdmin/" when
        // the property is unset; that contains WmAdmin at index 1 and becomes
        // "/WmAdmin/#/ssologin".
        if (!doesUriContainPackage(originalURI)) {
            // no path in the URI, so the default package is added
            String defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
            if (originalURI.endsWith("/")) {
                newURI = originalURI + defaultPkg + "/";
            } else {
                newURI = originalURI+ "/" + defaultPkg + "/";
            }
        }

        // only packages that support SSO get the login page
        String[] ssoSupportedPkgs = {"WmAdmin", "WmCDS"};
        boolean changeNeeded = false;
        for (String pkg : ssoSupportedPkgs) {
            // The index must be above 0, so a URI that starts with the package name does not count
            // as a match.
            if (newURI.indexOf(pkg) > 0) {
                changeNeeded = true;
                break;
            }
        }

        if (!changeNeeded) {
            // Returns the unmodified input, dropping any default package added above.
            return originalURI;
        }

        // append the page at the end
        if (newURI.endsWith("/")) {
            newURI = newURI + ssoPage;
        } else {
            newURI = newURI + "/" + ssoPage;
        }

        return newURI;
    }

    private static boolean doesUriContainPackage(String uri) throws URISyntaxException {
        if (Strings.isEmpty(uri)) {
            return false;
        }
        URI uri1 = new URI(uri);
        String path = uri1.getPath();
        // Only a null path or a lone "/" counts as lacking a package; any other path returns true
        // whatever it names.
        if (path == null || path.equals("/")) {
            return false;
        }
        return true;
    }
}
