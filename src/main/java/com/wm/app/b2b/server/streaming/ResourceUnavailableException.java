package com.wm.app.b2b.server.streaming;

/**
 * Indicates that a resource is not available at this time.
 * 
 */
public class ResourceUnavailableException extends StreamingSubsystemException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to true so every constructor reports a confirmed unavailability unless a caller
	 * clears it.
	 */
	private boolean _confirmed = true;
	
	/**
	 * Indicates that the resource is not available.
	 */
	public ResourceUnavailableException() {
	}

	/**
	 * Indicates that the resource is not available and encapsulates another exception.
	 */
	public ResourceUnavailableException(Throwable t) {
		super(t);
	}
	
	/**
	 * Indicates that the resource is not available and provides details.
	 */
	public ResourceUnavailableException(String bundleKey) {
		super(bundleKey);
	}

	/**
	 * Indicates that the resource is not available and provides details.
	 */
	public ResourceUnavailableException(String bundleKey, Object[] substitutions) {
		super(bundleKey, substitutions);
	}
	
	/**
	 * Returns whether the unavailability is confirmed (true by default).
	 */
	public boolean isConfirmed() {
		return _confirmed;
	}
	
	/**
	 * Sets whether the unavailability is confirmed.
	 */
	public void setConfirmed(boolean confirmed) {
		// Lets a thrower mark the unavailability as unconfirmed after construction.
		this._confirmed = confirmed;
	}
	
}
