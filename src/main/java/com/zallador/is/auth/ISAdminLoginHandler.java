/*
 * Logs a user into the admin console from a pipeline holding a username and password, then writes
 * the user's name, session ID and a metadata block back into that pipeline. When the request
 * carries an X-Active-IS-Session header set to true, authentication is skipped and the current
 * session is reported as is. If the authenticated user differs from the session's user, a fresh
 * session is created, a few keys are carried over and the HTTP cookie is switched to it. The
 * metadata covers locale, admin level, server flags and password rules, and the password rules are
 * read from configuration once and cached in a static field.
 */
package com.zallador.is.auth;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.net.UnknownHostException;
import java.util.Locale;

public class ISAdminLoginHandler {

    /**
     * Pipeline key read for the login name and reused as the output key for the logged-in name.
     */
    public static final String STRING_USERNAME = "username";

    /**
     * Password rules built on first use by createPasswordValidations and kept for the life of the
     * class; it is never reset, so later configuration changes are not reflected.
     */
    private static IData passwordValidations;

    private ISAdminLoginHandler() {

    }

    /**
     * Logs in user into the Admin Console
     */
    public static void login(IDataMap pipe) throws ServiceException {
        boolean isActiveSession = false;
        Session session = InvokeState.getCurrentSession();
        try {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                ProtocolInfoIf pi = is.getProtocolInfoIf();
                if (pi instanceof ProtocolState) {
                    ProtocolState ps = (ProtocolState) pi;
                    HttpHeader reqHdr = ps.getReqHdr();
                    // Boolean.valueOf yields true only for the text "true" in any case, so a
                    // missing header means a normal login.
                    isActiveSession = Boolean.valueOf(reqHdr.getFieldValue("X-Active-IS-Session"));
                }
            }
            if (!isActiveSession) {
                // performLogin returns null when either credential is empty; the session is then
                // left untouched and the response is built from the current session.
                User user = performLogin(pipe);
                if (user != null) {
                    // A user switch is detected by comparing names, so the same user logging in
                    // again keeps the existing session.
                    if (session != null && session.getUser() != null && !session.getUser().getName().equals(user.getName())) {
                        // create new session and copy data from old session
                        HTTPState state = (HTTPState) is.getProtocolInfoIf();
                        Object tokenValue = session.get("secureCSRFToken");
                        Object userAgent = session.get("userAgent");
                        Object stageID = session.get("stageID");
                        Object tenantID = session.get("tenantID");
                        session.get("ssnid");
                        // The new session uses a timeout of 600000 ms, that is ten minutes, and is
                        // bound to the caller's remote address.
                        session = SessionManager.create().createContext(600000L, state.getRemoteAddr());
                        session.put("secureCSRFToken", tokenValue);
                        session.put("userAgent", userAgent);
                        session.put("stageID", stageID);
                        session.put("tenantID", tenantID);
                        // The old cookie ID is cleared before the new session ID is set, so the
                        // client continues with the new session.
                        state.clearCookieID();
                        state.setCookieID(session.getSessionID(), state.getSubProtocol());
                    }
                    // Runs for both the reused and the new session; the two InvokeState setters
                    // make the user and session current for the rest of this invocation.
                    session.setUser(user);
                    session.setKeepSession();
                    InvokeState.setCurrentSession(session);
                    InvokeState.setCurrentUser(user);
                }
            } else {
                JournalLogger.logDebugPlus(9999, 12, String.format("LoginHandler is using an active session for user (%s).", session.getUser().getSourceName()));
            }
            createResponse(pipe, session);
        } catch (AccessException ae) {
            // Failed authentication sets HTTP 401 with the exception message and also puts the
            // message in $errorMessage; no username or sessionId is written in this case.
            pipe.put("$errorMessage", ae.getMessage());
            IDataMap dataMap = new IDataMap();
            dataMap.put("responseCode", "401");
            dataMap.put("reasonPhrase", ae.getMessage());
            HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
        } catch (Exception exception) {
            // Other exceptions are only logged, so the caller gets the pipeline without any login
            // output.
            Server.logError(exception);
        }
    }

    /**
     * Builds response for login operation
     */
    private static void createResponse(IDataMap pipe, Session session) {
        // Expects the session to have a user; name, source name, SSO URL and ID are all read from
        // it.
        pipe.put(STRING_USERNAME, session.getUser().getName());
        pipe.put("userFQN", session.getUser().getSourceName());
        pipe.put("ssoLoginUrl", session.getSsoLoginURL());
        pipe.put("sessionId", session.getSessionID());
        pipe.put("metadata", getMetaData(session).getIData());
        JournalLogger.logDebugPlus(9999, 12, String.format("ISAdminLoginHandler>>>User (%s) is logged in.", session.getUser().getSourceName()));
    }

    /**
     * Authenticates the user given in the pipeline; returns null if username or password is missing
     */
    private static User performLogin(IDataMap pipe) throws AccessException {
        String username = pipe.getAsString(STRING_USERNAME);
        String password = pipe.getAsString("password");
        // Both credentials are removed from the pipeline before they are checked, so they are not
        // echoed back even when login fails.
        pipe.remove(STRING_USERNAME);
        pipe.remove("password");

        if (!Strings.isEmpty(username) && !Strings.isEmpty(password)) {
            Session session = InvokeState.getCurrentSession();
            // An AccessException from a rejected login propagates to login, which turns it into
            // the 401 response.
            return AuthenticationManager.authenticate(ISCredentials.create(username, password.toCharArray()), session, null);
        } else {
            JournalLogger.logDebugPlus(9999, 12, "Login was invoked with NULL value for either username or password.");
        }

        return null;
    }

    /**
     * Returns properties to the client
     */
    private static IDataMap getMetaData(Session session) {
        IDataMap out = new IDataMap();
        out.put("locale", getServerLocale());
        // The userType value comes from isReadOnlyUser, which returns one of three admin levels as
        // text, not a boolean.
        out.put("userType", isReadOnlyUser());
        out.put("instanceName", Server.getResources().getInstanceName());
        // Flags are stored as the strings "true" or "false" rather than Boolean objects.
        out.put("isMSRLicensed", Boolean.toString(Server.isMicroservicesLicensed()));
        out.put("isMSRInstalled", Boolean.toString(Server.isMicroservicesContainer()));
        out.put("isSafeMode", Boolean.toString(Server.isSafeBoot()));
        out.put("loginInfo", getLoginInfo());

        try {
            // The host name is left out of the result when the local host cannot be resolved.
            out.put("hostName", Config.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            // Do not put hostname in the output
        }
        if (session != null) {
            // clientTimeout carries the session timeout as a Long.
            out.put("clientTimeout", Long.valueOf(session.getTimeout()));
        }
        out.put("isQuiesceMode", Boolean.toString(QuiesceModeManager.getInstance().isQuiesceMode()));

        // A CSRF token is added under the key X-CSRF-TOKEN only when the guard is enabled.
        if (CSRFGuardManager.getInstance().isCSRFGuardEnabled()) {
            out.put("X-CSRF-TOKEN", CSRFGuardManager.getInstance().getTokenValue());
        }

        return out;
    }

    /**
     * Returns server locale
     */
    private static IData getServerLocale() {
        // Uses the JVM default locale, not a per-user setting.
        Locale locale = Locale.getDefault();
        return IDataFactory.create(new Object[][]{{"language", locale.getLanguage()}, {"country", locale.getCountry()}});
    }

    /**
     * Returns login Info
     */
    private static IData getLoginInfo() {
        User user = InvokeState.getCurrentUser();
        boolean changeOnLogin = false;
        // Only the text "Yes" in any case sets changeOnLogin; any other value, including null,
        // leaves it false.
        if ("Yes".equalsIgnoreCase(user.getChangeOnLogin())) {
            changeOnLogin = true;
        }

        // Password mode comes from a system property and is lax when the property is unset.
        String passMode = System.getProperty("watt.server.password.mode", "lax");

        return IDataFactory.create(new Object[][]{{"changeOnLogin", changeOnLogin},
                {"validations", getPasswordValidations()}, {"watt.server.password.mode", passMode}});
    }

    /**
     * Returns password validations
     */
    private static IData getPasswordValidations() {
        // Builds the rules on the first call; afterwards the cached object is returned as is.
        if (passwordValidations == null) {
            createPasswordValidations();
        }
        return passwordValidations;
    }

    /**
     * Reads the password rules from the server configuration, falling back to defaults on invalid values
     */
    private static synchronized void createPasswordValidations() {
        int minLength;
        try {
            // Each rule is parsed as an int, and a non-numeric setting falls back to the same
            // number passed as the first argument, for example a minLength of "abc" gives 8.
            minLength = Integer.parseInt(Config.getProperty("8", "watt.server.password.minLength"));
        } catch (NumberFormatException nfe) {
            minLength = 8;
        }

        int minUpperChars;
        try {
            minUpperChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minUpperChars"));
        } catch (NumberFormatException nfe) {
            minUpperChars = 0;
        }

        int minDigits;
        try {
            minDigits = Integer.parseInt(Config.getProperty("0", "watt.server.password.minDigits"));
        } catch (NumberFormatException nfe) {
            minDigits = 0;
        }

        int minSpecialChars;
        try {
            minSpecialChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minSpecialChars"));
        } catch (NumberFormatException nfe) {
            minSpecialChars = 0;
        }

        int minLowerChars;
        try {
            minLowerChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minLowerChars"));
        } catch (NumberFormatException nfe) {
            minLowerChars = 0;
        }

        int maxPassLength;
        try {
            // maxLength falls back to 64 and maxIdenticalCharsInARow to 3; apart from minLength at
            // 8, the other counts fall back to 0.
            maxPassLength = Integer.parseInt(Config.getProperty("64", "watt.server.password.maxLength"));
        } catch (NumberFormatException nfe) {
            maxPassLength = 64;
        }

        int maxIdenticalChars;
        try {
            maxIdenticalChars = Integer.parseInt(Config.getProperty("3", "watt.server.password.maxIdenticalCharsInARow"));
        } catch (NumberFormatException nfe) {
            maxIdenticalChars = 3;
        }

        int historyLength;
        try {
            historyLength = Integer.parseInt(Config.getProperty("0", "watt.server.password.historyLength"));
        } catch (NumberFormatException nfe) {
            historyLength = 0;
        }

        // Keys in the result repeat the configuration property names, so the client can match each
        // rule to its setting.
        passwordValidations = IDataFactory.create(new Object[][]{
                {"watt.server.password.minLength", minLength},
                {"watt.server.password.minUpperChars", minUpperChars}, {"watt.server.password.minDigits", minDigits},
                {"watt.server.password.minSpecialChars", minSpecialChars},
                {"watt.server.password.minLowerChars", minLowerChars}, {"watt.server.password.maxLength", maxPassLength},
                {"watt.server.password.maxIdenticalCharsInARow", maxIdenticalChars},
                {"watt.server.password.historyLength", historyLength}});
    }

    /**
     * Check if its an Administrator
     */
    private static String isReadOnlyUser() {
        User user = InvokeState.getCurrentUser();
        // Membership in Administrators is checked first, so a user who is also allowed by the
        // ReadOnlyAdministrators ACL is still reported as administrator.
        if (UserManager.getGroup("Administrators").hasMember(user)) {
            return "administrator";
        } else if (ACLManager.allow("ReadOnlyAdministrators", user)) {
            return "readOnlyAdministrator";
        }
        return "nonAdministrator";
    }

}
