package com.wm.app.b2b.server.cm;

/**
 * This exception is thrown when a resource (connection, session etc) is unavailable.
 */
public class ResourceUnavailableException extends CommonMessagingException {
    private static final long serialVersionUID = 1L;
    
	// Whether the exception has been logged yet or not
	private boolean _confirmed = true;
	
    //-------------------------------------------------------------------------
    // Constructor
	public ResourceUnavailableException() {
		super();
	}

	public ResourceUnavailableException(Throwable t) {
	    super(t);
	}

	public ResourceUnavailableException(String bundleKey) {
        super(bundleKey);
    }
    
    /**
     * Substitutions are applied to the message text resolved from CommonMessagingBundle.
     */
    public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
        super(bundleKey, substitutions);
    }
    
    //-------------------------------------------------------------------------
    // Public methods
	
	/**
	 * Definition of confirmed 
	 * 
	 * @return	<code>true</code>		 Exceptions has been logged
	 * 			<code>false</code>		 Exceptions has not been logged
	 */
	public boolean isConfirmed() {
        return _confirmed;
    }

	/**
	 * Inform if ResourceException has been confirmed - exception logged.
	 * 
	 * @param confirmed	 <code>true</code>		 Exceptions has been logged
     * 					 <code>false</code>		 Exceptions has not been logged
	 */
	public void setConfirmed(boolean confirmed) {
        // Not synchronized; callers that share one instance across threads must coordinate.
        this._confirmed = confirmed;
    }

}
