package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentManager
{
    static boolean gRunning;
    /**
     * Keys are always lower-cased by registerHandler, so lookups must lower-case too.
     */
    static Map<String, ContentHandlerFactory> gHandlers;
    static Map<String, String> wildcards;
    /**
     * Aliases from the mappings property, stored exactly as written there, while getHandler looks
     * them up with a lower-cased key.
     */
    static Map<String, String> contentMappings;
    
    /**
     * Contains no "/", so registering it never adds a wildcard entry.
     */
    private static final String DEFAULT_KEY = "$wm_default";
    
    private static final Pattern CHARSET_PARAM = Pattern.compile(";\\s*charset=", Pattern.CASE_INSENSITIVE);
    
    /** Iterator-based enumeration converter */
    private static class IteratorEnumeration implements Enumeration<String>
    {
        private Iterator<String> iterator;
        
        private IteratorEnumeration(Iterator<String> i)
        {
            iterator = i;
        }
        
        public boolean hasMoreElements()
        {
            return iterator.hasNext();
        }
        
        public String nextElement()
        {
            return iterator.next();
        }
    }
	
    /**
     * Enumerates lower-cased keys only, including DEFAULT_KEY.
     */
    public static Enumeration<String> getSupportedTypes()
    {
        return new IteratorEnumeration(gHandlers.keySet().iterator());
    }
    
    public static String getContentMapping(String key)
    {
        return contentMappings.get(key);
    }
    
    public static void init()
    {
        // A new map is created on each call, so calling init again drops every handler registered
        // earlier.
        gHandlers = Collections.synchronizedMap(new HashMap<String, ContentHandlerFactory>());
        ContentManager cm = new ContentManager();
        boolean setDefaultContentHandler = true;
        // Only a value of "false", in any case, makes CGI the default; any other value or no
        // property keeps the default handler.
        String defaultContentHandler = System.getProperty("watt.server.defaultContentHandler");
        if (defaultContentHandler != null && defaultContentHandler.equalsIgnoreCase("false")) {
            setDefaultContentHandler = false;
        }
        // Init to map text/* --> text/xml
        initWildcardMap();

        // initWildcardMap has already run at this point, which matters because registerHandler
        // writes into the wildcard map.
        if (!setDefaultContentHandler){
            registerHandler(DEFAULT_KEY, cm.new HandlerFactory_CGI());
            registerHandler("text/html", cm.new HandlerFactory_CGI());
        }else{
            registerHandler(DEFAULT_KEY, cm.new HandlerFactory_Default());
            registerHandler("text/html", cm.new HandlerFactory_Default());
            
            registerHandler("application/x-www-form-urlencoded", cm.new HandlerFactory_CGI());
        }
        
        registerHandler("text/xml", cm.new HandlerFactory_XML());
        registerHandler("application/xml", cm.new HandlerFactory_XML("application/xml"));
        registerHandler("application/x-wmrpc2", cm.new HandlerFactory_RPC2());
        registerHandler("application/x-wmrpc", cm.new HandlerFactory_RPC());
        registerHandler("application/x-wmrpc-bin", cm.new HandlerFactory_RPC());
        registerHandler("application/x-wmidatabin", cm.new HandlerFactory_IDAT());

        registerHandler("application/json", cm.new HandlerFactory_JSON());
        registerHandler("application/merge-patch+json", cm.new HandlerFactory_JSON());
        
        // One factory instance is shared by all three SOAP types.
        ContentHandlerFactory soapFactory = cm.new HandlerFactory_SOAP();
        registerHandler("application/wm-soap", soapFactory);
        registerHandler("application/soap", soapFactory);
        registerHandler("application/soap+xml", soapFactory);
        
        ContentHandlerFactory multipartFactory = new HandlerFactory_Multipart();
        registerHandler("multipart/mixed", multipartFactory);
        registerHandler("multipart/related",multipartFactory);
        registerHandler("multipart/form-data",multipartFactory);
        gRunning = true;
    }

    /**
     * Inner classes need an enclosing instance, which is why init builds one ContentManager and
     * creates each factory through it.
     */
    public class HandlerFactory_Default extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_Default();
        }
    }

    public class HandlerFactory_SOAP extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_SOAP();
        }
    }

    public class HandlerFactory_JSON extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
             return new ContentHandler_JSON();
        }
    }

    public class HandlerFactory_CGI extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_CGI();
        }
    }

    public class HandlerFactory_IDAT extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_IDAT();
        }
    }

    public class HandlerFactory_RPC2 extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_RPC2();
        }
    }

    public class HandlerFactory_RPC extends ContentHandlerFactory
    {
        public ContentHandler create()
        {
            return new ContentHandler_RPC();
        }
    }

    public class HandlerFactory_XML extends ContentHandlerFactory
    {
        /**
         * Handed to every handler this factory creates; the no-arg constructor uses "text/xml".
         */
        private String contentType;

        public HandlerFactory_XML() {
            contentType = "text/xml";
        }

        public HandlerFactory_XML(String ct) {
            contentType = ct;
        }

        public ContentHandler create()
        {
            return new ContentHandler_XML(contentType);
        }
    }

    public static void registerHandler(String content_type, ContentHandlerFactory  factory)
    {
        gHandlers.put(content_type.toLowerCase(), factory);
        
        // also check wildcards
        int idx = content_type.indexOf("/");
        if (idx > 0) {
            String root = content_type.substring(0,idx);
            String wildcard = root + "/*";
            if( ! wildcards.containsKey(wildcard))
                wildcards.put(wildcard, content_type);
        }
    }

    public static void removeHandler(String content_type)
    {
        // The handler is removed first so that the replacement search below cannot pick the
        // removed type again.
        gHandlers.remove(content_type.toLowerCase());
        
        // also check wildcards
        replaceOrRemoveWildcardMapping(content_type);
    }

   /**
    * Returns the appropriate content handler based on the content_type supplied,
    * falling back to the default handler if there is no match.
    */
   public static ContentHandler getHandler(String content_type)
    {
        return getHandler(content_type,true);
    }
   
   /**
	* Returns the appropriate content handler based on the content_type supplied.
	* If useDefault is true, and the content_type supplied does not have a matching
	* handler, the default will be returned. If useDefault is false and the content_type
	* supplied does not have a direct match, then we will see if the content_type supplied
	* contains a wildcard pattern that matches a supported non-default content type. If no
	* matching handler is found, null will be returned.
	*/
    public static ContentHandler getHandler(String content_type, boolean useDefault)
    {
        if(content_type == null)
        {
            throw new IllegalArgumentException("content_type is null");
        }
        
        String charset = null;
        // try to parse off the charset
        Matcher charsetMatcher = CHARSET_PARAM.matcher(content_type);
        // The pattern has no leading anchor, so a charset anywhere after the first semicolon is
        // found.
        int semicolIdx = charsetMatcher.find() ? charsetMatcher.start() : -1;
        // The ";charset=" parameter is split off in any case and with optional spaces after the
        // semicolon, and only when a value follows. For example, "text/xml; charset=UTF-8" gives
        // type "text/xml" and charset "UTF-8".
        if (semicolIdx > 0 && content_type.length() > charsetMatcher.end())
        {
            // Everything after "charset=" becomes the charset, including any later parameters.
            charset = content_type.substring(charsetMatcher.end());
            content_type = content_type.substring(0,semicolIdx).trim();
        }
                
        ContentHandler ch = null;
        
        // For example, a mapping "application/foo application/xml" makes a request for
        // application/foo use the application/xml factory.
        String type = contentMappings.get(content_type.toLowerCase());
        if (type == null) type = content_type;
        
        ContentHandlerFactory factory = gHandlers.get(type.toLowerCase());
        if (factory != null)
        {
            ch = factory.create();
        }
        else
        {
            // try wildcards
            if (content_type.contains("*"))
            {
                type = wildcards.get(content_type);
                if (type != null)
                    factory = gHandlers.get(type.toLowerCase());
            }
            
            // The default factory is used only when no exact or wildcard match exists and the
            // caller asked for it.
            if(factory == null && useDefault) {
                factory = gHandlers.get(DEFAULT_KEY);
            }
            
            if(factory != null) {
            	ch = factory.create();
            }
        }
        
        // The charset is applied only to handlers that extend BaseContentHandler; other handler
        // types ignore it.
        if (charset != null && ch != null && BaseContentHandler.class.isAssignableFrom(ch.getClass()))
        {
        	((BaseContentHandler)ch).setCharset(charset);
        }
        return ch;
    }
    
    /**
     * Tries each type in order without the default and returns the first handler found. It returns
     * null when the array is empty or nothing matches.
     */
    public static ContentHandler getHandler(String[] content_types)
    {
    	ContentHandler ch = null;
    	for(String type : content_types) {
    		ch = getHandler(type,false);
    		if(ch != null) {
    			break;
    		}
    	}
    	
    	return ch;
    }
    
    public static boolean isDefault(String content_type)
    {
        // Checks only the exact lower-cased key. Aliases, wildcards and charset parameters are not
        // considered, so "text/xml; charset=UTF-8" counts as default.
        if (gHandlers.get(content_type.toLowerCase()) == null)
            return true;
        return false;
    }

    private static void initWildcardMap() {
        wildcards = Collections.synchronizedMap(new HashMap<String, String>());
        contentMappings = Collections.synchronizedMap(new HashMap<String, String>());
        
        // The expected format is comma-separated pairs, each pair being a source and target
        // separated by a single space.
        String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
        
        if (mappingString != null) {
            String[] mappings = mappingString.split(",");

            for(String mapping : mappings) {
                String[] pair = mapping.trim().split(" ");
                
                if (pair.length == 2 && pair[0].contains("/*"))
                    wildcards.put(pair[0], pair[1]);
                else
                if (pair.length == 2)
                    contentMappings.put(pair[0], pair[1]);
                else {
                    // The first malformed entry logs an error, empties the wildcard map and stops
                    // reading. Aliases read before it stay in place.
                    JournalLogger.logError(2, 13);
                    wildcards.clear();
                    return;
                }
            }
        }
    }
    
    private static void replaceOrRemoveWildcardMapping(String content_type) {
        // Acts only when some wildcard points at the removed type, compared case-sensitively.
        if (wildcards.containsValue(content_type)) {
            String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
            
            // If the mappings property text contains the type anywhere, even as a substring, the
            // wildcard entry is kept.
            if (mappingString == null || !mappingString.contains(content_type)) {
                // remove no longer valid mapping
                String root = content_type.substring(0, content_type.indexOf("/"));
                String wildcard = root + "/*";
                Enumeration<String> types = getSupportedTypes();
                while (types.hasMoreElements()) {
                    String type_candidate = (String) types.nextElement();
                    int idx = type_candidate.indexOf("/");
                    if (idx > 0) {
                        String root_candidate = type_candidate.substring(0,idx);
                        if (root_candidate.equals(root)) {
                            // found a replacement
                            wildcards.put(wildcard, type_candidate);
                            return;
                        }
                    }
                }
                
                // no replacement, remove mapping
                wildcards.remove(wildcard);
            }
        }
    }
}
