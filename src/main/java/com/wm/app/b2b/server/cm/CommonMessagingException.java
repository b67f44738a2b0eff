package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;

/** 
 * Subclass of the CommException class that implements its own needed 
 * custom constructors.
 * 
 * See CommException for all constructors, getters, and methods that are inherited.
 */
public class CommonMessagingException extends CommException {
    private static final long serialVersionUID = 1L;
    public CommonMessagingException() {
        super();
    }
    public CommonMessagingException(String bundleKey) {
    	// The null sourceId is cast to String so the call resolves to the single-parameter
    	// overload rather than the Object[] one.
    	super(CommonMessagingBundle.class, bundleKey, (String)null);
    }
    public CommonMessagingException(String bundleKey, String substitution) {
    	// Bundle keys in the short constructors always resolve against CommonMessagingBundle; use
    	// the four-argument constructor to pick another bundle or pass a source id.
    	super(CommonMessagingBundle.class, bundleKey, null, substitution);
    }
    public CommonMessagingException(String bundleKey, Object[] substitutions) {
    	super(CommonMessagingBundle.class, bundleKey, null, substitutions);
    }
    public CommonMessagingException(Throwable t) {
        super(t);
    }
    public CommonMessagingException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }
    
    /**
     * Overridden only to pass through; the superclass resolves the bundle key and substitutions.
     */
    @Override
    public String getLocalizedMessage() {
        // the superclass handles all the localization details for our messages
        return super.getLocalizedMessage();
    }
}
