package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SOAPHandlerRegistry is a registry for associating an IS service with URI.
 * A SOAP request to a URI bound by an HTTP listener endpoint can be routed to
 * an IS service via the SOAPHandlerRegistry.
 */
public class SOAPHandlerRegistry {

    static final SOAPHandlerRegistry _SOAPHandlerRegistry = new SOAPHandlerRegistry();

    /**
     * Maps each target string to a three-element array of handler NSName, descriptive name and
     * validation flag; every reader below casts by that position.
     */
    private Hashtable registry = new Hashtable();

    /**
     * Return the singleton instance of SOAPHandlerRegistry.
     *
     * @return the one instance of SOAPHandlerRegistry.
     */
    public static SOAPHandlerRegistry current() {
        return _SOAPHandlerRegistry;
    }

    // singleton class
    private SOAPHandlerRegistry() {
    }

    /**
     * Clears the registry of all registered targets.
     */
    public static void clear() {
        // Works on the shared singleton, so every target registered anywhere in the server is
        // removed.
        SOAPHandlerRegistry shr = current();
        shr.registry.clear();
    }

    /**
     * Registers a target and handler into the current registry.
     * The target is expected to be a URI or any string that would be used
     * by the user agent (presumably a client) to identify a target host/service.
     * The handler is expected to be an NSName representing a valid IS service.
     * @param target the String by which a URI and/or host/service may be identified.
     * @param handler the NSName of an IS service that will receive the input
     * passed in via the handler String.
     * @return true if the target/handler was successfully added to the registry.
     * @throws ServiceException if the target already exists in the registry, or if the target
     * contains any invalid/unacceptable characters.
     */
    public static boolean register(String target, NSName handler) throws ServiceException {
        // Delegates with an empty descriptive name and a null validation flag, so findDoValidate
        // returns null for targets registered this way.
        return register(target, handler, "", null);
    }

    /**
     * Registers a target and handler into the current registry.
     * The target is expected to be a URI or any string that would be used
     * by the user agent (presumably a client) to identify a target host/service.
     * The handler is expected to be an NSName representing a valid IS service.
     * @param target the String by which a URI and/or host/service may be identified.
     * @param handler the NSName of an IS service that will receive the input
     * passed in via the handler String.
     * @param name the descriptive name for the directive to be stored with the
     * other directive information.
     * @return true if the target/handler was successfully added to the registry.
     * @throws ServiceException if the target already exists in the registry, or if the target
     * contains any invalid/unacceptable characters.
     */
    public static boolean register(String target, NSName handler, String name) throws ServiceException {
        return register(target, handler, name, null);
    }

    /**
     * Registers a target and handler into the current registry.
     * The target is expected to be a URI or any string that would be used
     * by the user agent (presumably a client) to identify a target host/service.
     * The handler is expected to be an NSName representing a valid IS service.
     * @param target the String by which a URI and/or host/service may be identified.
     * @param handler the NSName of an IS service that will receive the input
     * passed in via the handler String.
     * @param name the descriptive name for the directive to be stored with the
     * other directive information.
     * @param validssoap a "yes" or "no" indicating wether or not to validate the incoming
     * SOAP message against the SOAP schema at runtime.
     * @return true if the target/handler was successfully added to the registry.
     * @throws ServiceException if the target already exists in the registry, or if the target
     * contains any invalid/unacceptable characters.
     */
    public static boolean register(String target, NSName handler, String name, String validssoap) throws ServiceException {
        // Besides characters Character.isUnicodeIdentifierPart accepts, only these punctuation
        // marks may appear in a target; a slash or a space, for example, is rejected.
        String acceptableChars = "-!.~'*()";
        SOAPHandlerRegistry shr = current();

        // A null target or handler registers nothing and returns false instead of throwing.
        if ((target != null) && (handler != null)) {
            int len = target.length();
            for (int i=0; i<len; i++) {
                // Every character is checked before the duplicate test, so an invalid target is
                // reported as invalid even if it is also already registered.
                if (!Character.isUnicodeIdentifierPart(target.charAt(i)) &&
                    acceptableChars.indexOf(target.charAt(i)) < 0) {

                    JournalLogger.logError(FAC_SOAP_UID_INVALID_CHAR,
                            88, handler.toString(), target);

                    throw new ServiceException(SOAPExceptionBundle.class,
                            SOAPExceptionBundle.INVALID_DIRECTIVE, "", target);
                }
            }

            // An existing target is never overwritten; it must be unregistered first.
            if (shr.registry.containsKey(target)) {
                JournalLogger.logError(FAC_SOAP_UID_FAILED,
                        88, handler.toString(), target);

                throw new ServiceException(SOAPExceptionBundle.class,
                        SOAPExceptionBundle.HANDLER_ALREADY_REGISTERED, "", target);
            }

            // The positions in this array (0 handler, 1 name, 2 validation flag) are what find,
            // findNSName, findLogicalName, findDoValidate, list and toString rely on.
            Object[] names = {handler, name, validssoap};
            shr.registry.put(target, names);
            return true;
        }
        else
            return false;
    }

    /**
     * Unregister the target from the current registry.
     * @param target The String to be removed from the registry.
     * @return true if the target was removed from the registry.
     */
    public static boolean unregister(String target) {
        Object o;
        SOAPHandlerRegistry shr = current();

        // Returns false for a null target or one that is not registered; nothing is thrown.
        if ((target != null) && (shr.registry.containsKey(target))) {
            o = shr.registry.remove(target);
            if (o != null)
                return true;
            else return false;
        }
        else
            return false;
    }

    /**
     * Find the target from the current registry.
     * @param target The key to search for.
     * @return an array holding the handler's NSName, logical name and validation flag,
     * or null if the key is not registered.
     */
    public static Object[] find(String target) {

        SOAPHandlerRegistry shr = current();
        // Hashtable.get throws NullPointerException on a null key, so callers must pass a non-null
        // target.
        Object[] value = (Object[])shr.registry.get(target);

        return value;
    }

    /**
     * Find the hanlder's NSName associated with specified target.
     *
     * @param target the URI to check.
     * @return the NSName of an IS service, or null if none associated with the specified URI.
     */
    public static NSName findNSName(String target) {

        Object[] values = find(target);

        if (values == null) {
            return null;
        }

        // Position 0 always holds the NSName because register is the only code shown that puts
        // entries.
        NSName ret = (NSName)values[0];
        return ret;
    }

    /**
     * Find the hanlder's logical name associated with specified target.
     * @param target the URI to check.
     * @return the logical name of the service, or null if none associated with the specified URI.
     */
    public static String findLogicalName(String target) {

        Object[] values = find(target);

        if (values == null) {
            return null;
        }

        String ret = (String)values[1];
        return ret;
    }

    /**
     * Checks whether the specified handler is listed as a SOAP stream handler
     * in the semicolon-separated watt.server.SOAP.streamHandlers property.
     * The "rpc" and "default" handlers are never stream handlers.
     *
     * @param handler The String representing the name of the handler to check.
     * @return true if the handler is a stream handler.
     */
    public static boolean isStreamHandler(String handler) {

        // Throws NullPointerException if handler is null. The "rpc" and "default" checks come
        // before the property lookup, so listing them in the property has no effect.
        if (handler.equals("rpc") || handler.equals("default")) {
            return false;
        }

        // The property is read on every call, so a change to it takes effect without
        // re-registering anything.
        String processors = Config.getProperty("watt.server.SOAP.streamHandlers");

        if ((processors == null) || (processors.length() < 1)) {
            return false;
        }

        String next;

        // Tokens are compared exactly, so whitespace around a semicolon becomes part of the name;
        // "a; b" matches "a" and " b" but not "b".
        StringTokenizer st = new StringTokenizer(processors, ";");

        while (st.hasMoreTokens()) {
            next = st.nextToken();
            if (handler.equals(next)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Find if we should validate the SOAP message associated with the specified target.
     * @param target the URI to check.
     * @return a "yes" or "no" indicating wether or not to validate the incoming SOAP message,
     * or null if none associated with the specified URI.
     */
    public static String findDoValidate(String target) {

        Object[] values = find(target);

        if (values == null) {
            return null;
        }

        String ret = (String)values[2];
        return ret;
    }

    /**
     * Provides a list of all the target/handler mappings.
     *
     * @return an array of IData tuples, each of which provides the target and handler
     * (in string form) for each entry in the SOAP handler registry.
     */
    public static IData[] list() {

        SOAPHandlerRegistry shr = current();
        NSName nsName;
        Object[] vals;

        Vector v = new Vector();

        // A target unregistered during this loop makes find return null, and the vals[0] access
        // then throws.
        for (Enumeration keys = shr.registry.keys(); keys.hasMoreElements();) {

            String key = (String)keys.nextElement();
            vals = find(key);
            nsName = (NSName)vals[0];
            String logicalName = (String)vals[1];
            String validateSoapData = (String)vals[2];

            IData tuple = IDataFactory.create();
            IDataCursor tuplecr = tuple.getCursor();

            tuplecr.insertAfter("directive", key);
            // Unlike the other three fields, the handler is converted to its string form.
            tuplecr.insertAfter("svcName", nsName.toString());
            // Descriptive name and validation flag may be null, for example after the two-argument
            // register.
            tuplecr.insertAfter("descriptiveName", logicalName);
            tuplecr.insertAfter("validateSOAPMessage", validateSoapData);

            v.addElement(tuple);
        }

        IData[] list = new IData[v.size()];
        // Copies the tuples into an array in enumeration order, which Hashtable does not define.
        for (int i=0; i<v.size(); i++) {
            list[i] = (IData)v.elementAt(i);
        }

        return list;
    }

    /**
     * Pretty print the registry to a String for debugging purposes.
     * @return the pretty printed registry.
     */
    @Override
    public String toString() {
      return toString("List of registered targets:");
    }

    /**
     * Pretty print the registry to a String for debugging purposes
     * @param title an optional title for the output.
     * @return the pretty printed registry.
     */
    public String toString(String title) {
        StringBuffer sb = new StringBuffer();
        sb.append(title+"\n");

        Enumeration keys = registry.keys();
        String key;
        int index = 1;

        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            // Reads through the static singleton rather than this instance's own map; the two are
            // the same only because the constructor is private.
            Object[] values = find(key);
            NSName nsName = (NSName)values[0];
            String logicalName = (String)values[1];
            String validateSoapData = (String)values[2];
            // A null descriptive name or validation flag is printed as "null".
            sb.append("  ("+(index)+") "+key+" : "+nsName+"  :  "+logicalName+" : "+validateSoapData+"\n");
            index++;
        }

        return sb.toString();
    }

    /**
     * Facility codes passed to JournalLogger.logError when register rejects a target.
     */
    public static final int FAC_SOAP_UID_FAILED = 3;
    public static final int FAC_SOAP_UID_INVALID_CHAR = 7;
}
