package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.util.RepoStorageService;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Utility functions which must be initialized when the server has
 * been started.
 *
 */
public class Util {

    /**
     * This initialization must be done after server start and before
     * the bulk of ISMBean initialization.
     *
     * Uses config options -
     *  watt.server.mon.auth
     *      enables secure mode for service invocations
     *
     *  watt.server.mbean.auditPerCall
     *      enables audit logging for each permitted call
     */
    static void init() {
        // Read once at init; a change to either property takes effect only after init runs again.
        // A missing or non-"true" value means false.
        useSecureMode = Boolean.valueOf(Config.getProperty("false",
                "watt.server.mon.auth")).booleanValue();
        auditPerCall = Boolean.valueOf(
                Config.getProperty("false", "watt.server.mbean.auditPerCall"))
                .booleanValue();
    }

    public static final String OBJECT_STATUS_OPERATIONAL = "OPERATIONAL";
    public static final String OBJECT_STATUS_INACTIVE = "INACTIVE";
    public static final String OBJECT_STATUS_FAILED = "FAILED";
    public static final String OBJECT_STATUS_UNKNOWN = "UNKNOWN";

    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final MessageKey[] EMPTY_MSGKEY_ARRAY = new MessageKey[0];
    public static final LString[] EMPTY_LSTRING_ARRAY = new LString[0];
    public static final String[][] EMPTY_STRING_2DIMARRAY = new String[0][0];

    static boolean useSecureMode; // watt.server.mon.auth is true or false

    /**
     * Key used to store the AttributeValue string in an LString Values object
     */
    static final String ATTRIBUTE_VALUE = "AttributeValue";

    /**
     * Key used to store the AttributeLocaleLanguage string in an LString Values
     * object
     */
    static final String ATTRIBUTE_LOCALE_LANGUAGE = "AttributeLocaleLanguage";

    /**
     * Key used to store the AttributeLocaleCountry string in an LString Values
     * object
     */
    static final String ATTRIBUTE_LOCALE_COUNTRY = "AttributeLocaleCountry";

    /** Context prefix for the repository storage used to share data */
    static final String WM_MANAGER_CTX = "WM_MANAGER_";

    /**
     * Boolean parameter indicating whether each permitted operation will be
     * accompanied by audit log entries.
     */
    static boolean auditPerCall;

    /** @return current locale */

    public static Locale getLocale() {
        Session s = Service.getSession();
        return s == null ? Locale.getDefault() : s.getLocale();
    }

    static boolean permitInvoke(NSName svc) {
        // Calls outside an invocation, before the server runs, or without a session user are
        // always permitted.
        InvokeState is = InvokeState.getCurrentState();
        if (is == null || Server.isRunning() == false
                || InvokeState.getCurrentSession().getUser() == null)
            return true;
        // A null BaseService (unknown svc) is passed on to ServiceManager as is.
        User u = Service.getUser();
        BaseService bs = Namespace.getService(svc);
        return ServiceManager.permitInvoke(u, bs);
    }

    static void auditLog(NSName svc) {
        // Off unless watt.server.mbean.auditPerCall is true; also skipped outside an invocation or
        // without a pipeline.
        if (auditPerCall == false)
            return;
        InvokeState is = InvokeState.getCurrentState();
        if (is == null)
            return;
        IData pipeline = is.getPipeline();
        BaseService bs = Namespace.getService(svc);
        if (pipeline != null) {
            // Writes two audit entries, levels 1 and 2, for the same call.
            AuditLogManager.auditLog(bs, pipeline, 1);
            AuditLogManager.auditLog(bs, pipeline, 2);
        }
    }

    /**
     * This method provides the mechanism by which an arbitary IS service is
     * invoked.
     * 
     * Outside secure mode and without a current invoke state, the service is
     * invoked with administrator privileges; otherwise it is invoked in the
     * current session.
     */
    static IData serviceInvoke(NSName svc, IData input)
            throws ResourceAccessException, ISMException {
        InvokeState is = InvokeState.getCurrentState();
        // Only internal calls with no invoke state, and only outside secure mode, run with admin
        // rights; everything else is access-checked in the caller's session.
        if (useSecureMode == false && is == null)
            return adminServiceInvoke(svc, input);

        return sessionServiceInvoke(svc, input);
    }

    /**
     * Invokes the service in the current session, with access checks enabled.
     */
    static IData sessionServiceInvoke(NSName svc, IData input)
            throws ResourceAccessException, ISMException {
        try {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                // Forces access checks on for the current invocation so the caller cannot reach
                // services it lacks rights to.
                is.setCheckAccess(true);
            }

            IData retval = Service.doInvoke(svc, input);

            return retval;
        } catch (AccessException ae) {
            throw new ResourceAccessException(svc.toString());
        } catch (Exception e) {
            throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION,
                    new Object[] { e.getLocalizedMessage() });
        }
    }

    /*
     * Invoke an IS service as the first member of the admin group, or as
     * Administrator if none is found.
     */
    static IData adminServiceInvoke(NSName svc, IData input)
            throws ResourceAccessException, ISMException {
        try {
            Group adminGroup = UserManager.getAdminGroup();
            User admin = null;
            if (adminGroup != null) {
                Vector names = adminGroup.membershipNames();
                if (names != null) {
                    // firstElement throws on an empty membership list; that surfaces as
                    // ISMException rather than a fallback to Administrator.
                    String name = (String) names.firstElement();
                    if (name != null)
                        admin = UserManager.getUser(name);
                }
            }
            // Falls back to the fixed "Administrator" account when the admin group has no usable
            // first member.
            if (admin == null)
                admin = UserManager.getUser("Administrator");

            Session ssn = new Session("system", 0L,
                    "ism");
            return ssn.invoke(admin, svc, Values.use(input));
        } catch (AccessException ae) {
            throw new ResourceAccessException(svc.toString());
        } catch (Exception e) {
            throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION,
                    new Object[] { e.getLocalizedMessage() });
        }
    }

    /**
     * Get string from the resource bundle for default locale
     * 
     * @param key
     *            the string key value
     * @return string from the resource bundle
     */
    public static String getStringFromBundle(String key) {
        return getStringFromBundle(
                "com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key);
    }

    /**
     * Get string from the resource bundle for the given bundle name and the
     * default locale
     * 
     * @param bundleId
     *            bundle name
     * @param key
     *            resource key value
     * @return string from the resource bundle
     */
    public static String getStringFromBundle(String bundleId, String key) {
        return getStringFromBundle(bundleId, key, getLocale());
    }

    /**
     * Get string from the resource bundle for the given bundle name and locale.
     * Return the key itself if the string is not found.
     * 
     * @param bundleId
     *            bundle name
     * @param key
     *            resource key value
     * @param locale
     *            return a string for the provided locale
     * @return string from the resource bundle
     */
    public static String getStringFromBundle(String bundleId, String key,
            Locale locale) {
        try {
            // Any lookup failure falls through and returns the key itself, so callers always get a
            // non-null string for a non-null key.
            ResourceBundle bundle = ResourceBundle.getBundle(bundleId, locale);
            if (bundle == null)
                return key;

            try {
                return bundle.getString(key);
            } catch (MissingResourceException mre) {
            }
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Formats a string from the resource bundle using the default bundle Name
     * and default locale and given array of object arguments.
     * 
     * @param key
     *            resource key value
     * @param params
     *            Array of arbitrary objects to be formatted and substituted
     * @see java.text.MessageFormat.format
     * @return string from the resource bundle with formatted arguments
     */
    public static String formatStringFromBundle(String key, Object[] params) {
        return formatStringFromBundle(
                "com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key,
                getLocale(), params);
    }

    /**
     * Formats a string from the resource bundle using the provided bundle name
     * and default locale and given array of object arguments.
     * 
     * @param bundleId
     *            bundle name
     * @param key
     *            resource key value
     * @param params
     *            Array of arbitrary objects to be formatted and substituted
     * @see java.text.MessageFormat.format
     * @return string from the resource bundle with formatted arguments
     */
    public static String formatStringFromBundle(String bundleId, String key,
            Object[] params) {
        return formatStringFromBundle(bundleId, key, getLocale(), params);
    }

    /**
     * Formats a string from the resource bundle using the provided bundle name,
     * locale, and given array of object arguments.
     * 
     * @param bundleId
     *            bundle name
     * @param key
     *            resource key value
     * @param locale
     *            return a string for the provided locale
     * @param params
     *            Array of arbitrary objects to be formatted and substituted
     * @see java.text.MessageFormat.format
     * @return string from the resource bundle with formatted arguments
     */
    public static String formatStringFromBundle(String bundleId, String key,
            Locale locale, Object[] params) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleId, locale);
            if (bundle == null) {
                return key;
            }
            String format = bundle.getString(key);
            if (format == null) {
                return key;
            } else {
                if (params == null) {
                    return format;
                } else {
                    // The pattern is already set by the constructor; applyPattern repeats it. With
                    // null params the raw pattern is returned unformatted.
                    MessageFormat mf = new MessageFormat(format);
                    mf.applyPattern(format);
                    return (mf.format(params)).toString();
                }
            }
        } catch (Exception e) {
        }
        return key;
    }

    static void saveAttributeToStore(String subCtx, String key, LString value) {
        String systemName = ISServer.getServerLocation().getValue();
        RepoStorageService rh = null;
        try {
            // The store context is WM_MANAGER_ + "_" + subCtx + "_" + server location, so a subCtx
            // of "svc" on location L gives "WM_MANAGER__svc_L"; the doubled underscore comes from
            // the prefix's own trailing underscore.
            rh = new RepoStorageService(WM_MANAGER_CTX + "_" + subCtx + "_"
                    + systemName);
            Values v = new Values();
            v.put(ATTRIBUTE_VALUE, value.toString());
            // Locale parts are stored only when present; getAttributeFromStore treats a missing
            // language as no locale.
            if (value.getLocale() != null) {
                v.put(ATTRIBUTE_LOCALE_LANGUAGE, value.getLocale()
                        .getLanguage());
                v.put(ATTRIBUTE_LOCALE_COUNTRY, value.getLocale().getCountry());
            }
            rh.put(key, v);
            rh.commit();

        } catch (Exception re) {
            if (rh != null) {
                // Rolls back the partial write; the error is printed, not propagated, so callers
                // cannot tell the save failed.
                rh.rollback(true);
            }

            re.printStackTrace();
        }
    }

    static LString getAttributeFromStore(String subCtx, String key) {
        String systemName = ISServer.getServerLocation().getValue();
        RepoStorageService rh = null;
        try {
            rh = new RepoStorageService(WM_MANAGER_CTX + "_" + subCtx + "_"
                    + systemName);
            Values v = null;
            try {
                v = (Values) rh.get(key);
            } catch (Exception e) {
                // key probably didn't exist
            }
            // Commit even on a read so the storage handle is released; a missing key is treated as
            // no value.
            rh.commit();

            if (v == null)
                return null;

            String defaultValue = (String) v.get(ATTRIBUTE_VALUE);
            String defaultLocaleLanguage = (String) v
                    .get(ATTRIBUTE_LOCALE_LANGUAGE);
            String defaultLocaleCountry = (String) v
                    .get(ATTRIBUTE_LOCALE_COUNTRY);
            LString result;
            if (defaultLocaleLanguage == null) {
                result = new LString(defaultValue);
            } else {
                // Country may be null if only the language was stored.
                result = new LString(defaultValue, new Locale(
                        defaultLocaleLanguage, defaultLocaleCountry));
            }
            return result;

        } catch (Exception re) {
            if (rh != null)
                rh.rollback(true);
            // Read errors are printed and yield null, the same as a missing key.
            re.printStackTrace();
        }
        return null;
    }

}
