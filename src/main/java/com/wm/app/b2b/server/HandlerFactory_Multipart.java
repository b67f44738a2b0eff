/*
 * Picks content handlers and coders for multipart requests, using two static registries that map
 * service names to classes. Registered entries are found by case-insensitive scans and built
 * through their no-argument constructors. With no entry, the fallbacks depend on whether the
 * invocation came from OpenAPI and on the request's content type. create returns
 * ContentHandler_Multipart when a coder is registered for the current service or the call came
 * from OpenAPI; otherwise it asks createContentHandler. Each map is guarded by synchronizing on
 * itself for lookup, put and remove.
 */
package com.wm.app.b2b.server;

import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.resources.ContentHandlerExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartCoder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Factory creating content handlers and coders for multipart requests.
 */
public class HandlerFactory_Multipart extends ContentHandlerFactory
{
    private static final ResourceBundle _bundle = BundleUtil.getBundle(ServerExceptionBundle.class.getName());
 
    /**
     * Service name to coder class; each access synchronizes on this map, and the handler map below
     * follows the same rule.
     */
    private final static Map<String, Class> _coders = new HashMap<String, Class>();
    private final static Map<String, Class> _content_handlers = new HashMap<String, Class>();

    @Override
    public ContentHandler create() 
    {
        final InvokeState state = InvokeState.getCurrentState();
        final NSService ns = state.getService();
        // A null service name matches no registry entry, since equalsIgnoreCase(null) is false, so
        // that case falls back to the defaults.
        String service = null;
        if (ns != null )
        {
            service = ns.toString();
        }
        if (getCoder(service) == null)
        {
            if(state.fromOpenAPI())
            {
                return new ContentHandler_Multipart();
            }
            else
            return createContentHandler(service);
        }
        else
        {
        	return new ContentHandler_Multipart();
        }
    }

    /**
     * Create an instance of the appropriate content handler.
     *
     * @param serviceName The requested service. Null if not known.
     * @throws ExceptionInInitializerError if the content handler class can not be created.
     */
    public static ContentHandler createContentHandler(String serviceName) throws ExceptionInInitializerError
    {
        final InvokeState state = InvokeState.getCurrentState();

        // Without an entry, a non-OpenAPI request whose content type is "multipart/related" in any
        // case gets ContentHandler_MultipartRelated; all others get ContentHandler_Default.
        final Class chandler = getContentHandler(serviceName);
        if (chandler == null)
        {
            if (!state.fromOpenAPI() && "multipart/related".equalsIgnoreCase(getContentType(state)))
                return new ContentHandler_MultipartRelated();
            return new ContentHandler_Default();
        }
        else if (ContentHandler.class.isAssignableFrom(chandler))
        {
            try
            {
                // newInstance needs an accessible no-argument constructor; failures become
                // ExceptionInInitializerError carrying the exception text.
                return (ContentHandler) chandler.newInstance();
            }
            catch (IllegalAccessException | InstantiationException e)
            {
                throw new ExceptionInInitializerError(e.toString());
            }
        }
        // Reached when the registered class is not a ContentHandler, so the caller gets null
        // rather than an error.
        return null;
    }

    /**
     * Create an instance of the appropriate coder.
     *
     * @param serviceName The requested service. Null if not known.
     * @throws ExceptionInInitializerError if coder can not be created.
     */
    public static Coder createCoder (String serviceName) throws ExceptionInInitializerError{
        final Class coder = getCoder(serviceName);
        if (coder == null)
        {
            // With no invocation state, the non-OpenAPI default DefaultCoder is used.
            final InvokeState iState = InvokeState.getCurrentState();
            if (iState != null && iState.fromOpenAPI())
                return new MultipartCoder();
            else
                return new DefaultCoder();
        }
        else if (Coder.class.isAssignableFrom(coder)) {
            try
            {
                return (Coder)coder.newInstance();
            }
            catch (IllegalAccessException | InstantiationException e)
            {
                throw new ExceptionInInitializerError(e.toString());
            }
        }
        else {
            // A registered class that is not a Coder is an error whose message names that class.
            String message = BundleUtil.getString(_bundle, ContentHandlerExceptionBundle.NO_CODER_OBJECT);
            message = MessageFormat.format(message, coder.getName());
            throw new ExceptionInInitializerError(message);
        }
    }

    private static Class getContentHandler(String serviceName)
    {
        synchronized (_content_handlers)
        {
            for (Map.Entry<String, Class> entry : _content_handlers.entrySet())
            {
                // Matching ignores case, so a lookup for "Foo:bar" finds an entry stored as
                // "foo:BAR"; the first match in map iteration order is returned.
                if (entry.getKey().equalsIgnoreCase(serviceName))
                {
                    return entry.getValue();
                }
            }
            return null;
        }

    }

    private static Class getCoder(String serviceName)
    {
        synchronized (_coders)
        {
            for (Map.Entry<String, Class> entry : _coders.entrySet())
            {
                if (entry.getKey().equalsIgnoreCase(serviceName))
                {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    public static boolean putContentHandler (String serviceName, Class ch){
        synchronized (_content_handlers)
        {
            // The duplicate check uses the same case-insensitive lookup, so registering "A:B"
            // after "a:b" returns false and keeps the first class. Locking this monitor again
            // inside getContentHandler is allowed because Java monitors are reentrant.
            if (getContentHandler(serviceName) == null)
            {
                // A name that StringExt.isEmpty reports as empty returns true without storing
                // anything.
                if(StringExt.isEmpty(serviceName, true))
                    return true; // nothing to put

                _content_handlers.put(serviceName, ch);
                JournalLogger.logDebugPlus (1, 4, 13,
                        ch.getName(), serviceName);
                return true;
            }
            else
            {
                JournalLogger.logDebugPlus (4, 8, 13,
                        ch.getName(), serviceName);
                return false;
            }
        }
    }

    public static boolean putCoder (String serviceName, Class coder){
        synchronized (_coders)
        {
            // Same rules as putContentHandler: a case-insensitive duplicate returns false, and an
            // empty name returns true without being stored.
            if (getCoder(serviceName) == null)
            {
                if(StringExt.isEmpty(serviceName, true))
                    return true; // nothing to put

                _coders.put(serviceName, coder);
                JournalLogger.logDebugPlus (1, 6, 13,
                        coder.getName(), serviceName);
                return true;
            }
            else
            {
                JournalLogger.logDebugPlus (4, 10, 13,
                        coder.getName(), serviceName);
                return false;
            }
        }
    }

    public static boolean removeContentHandler (String serviceName){
        synchronized (_content_handlers)
        {
            // Removal uses exact-key containsKey, unlike the case-insensitive lookup, so removing
            // "A:B" when "a:b" is registered returns false.
            if (_content_handlers.containsKey(serviceName))
            {
                if(StringExt.isEmpty(serviceName, true))
                    return true; // null or empty string must not be removed.

                _content_handlers.remove(serviceName);
                JournalLogger.logDebugPlus (1, 5, 13, serviceName);
                return true;
            }
            else
            {
                JournalLogger.logDebugPlus (4, 9, 13, serviceName);
                return false;
            }
        }
    }

    public static boolean removeCoder (String serviceName)
    {
        synchronized (_coders)
        {
            // Exact-key match, as in removeContentHandler.
            if (_coders.containsKey(serviceName))
            {
                if(StringExt.isEmpty(serviceName, true))
                    return true; // null or empty string must not be removed.

                _coders.remove(serviceName);
                JournalLogger.logDebugPlus (1, 7, 13, serviceName);
                return true;
            }
            else
            {
                JournalLogger.logDebugPlus (4, 11, 13, serviceName);
                return false;
            }
        }
    }

    protected static String getContentType (InvokeState state){
        final ProtocolInfoIf httpstate = state.getProtocolInfoIf();
        // Reads the request header stored under the "Req_Header" protocol property; Accept is used
        // only when Content-Type is null or empty.
        HttpHeader hh = (HttpHeader) httpstate.getProtocolProperty("Req_Header");
        String contentTypeHeader = hh.getFieldValue("Content-Type");
        if (StringUtils.isEmpty(contentTypeHeader))
        {
            contentTypeHeader = hh.getFieldValue("Accept");
        }
        if (contentTypeHeader == null)
        {
            return null;
        }
        // Only the media type before the first ';' is returned, e.g. "multipart/related;
        // type=text/xml" gives "multipart/related", with any surrounding spaces kept.
        String[] parts = contentTypeHeader.split(";");
        if (parts != null)
        {
            return parts[0];
        }

        return null;
    }
}
