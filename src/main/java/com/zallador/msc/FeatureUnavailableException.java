package com.zallador.msc;

/**
 * Exception thrown when a feature is not available
 * 
 */
public class FeatureUnavailableException extends RuntimeException {

	/**
	 * Constructs a new <code>FeatureUnavailableException</code> with <code>null</code> as its detail message. 
     * The cause is not initialized, and may subsequently be initialized by a call to {@link Throwable#initCause}
	 */
	public FeatureUnavailableException() {
		// Unchecked, so callers of Features.verifyAvailable need no throws clause or catch block
		// to compile.
		super();		
	}
	
	/**
	 * Constructs a new <code>FeatureUnavailableException</code> with the specified detail message. 
	 * The cause is not initialized, and may subsequently be initialized by a call to {@link Throwable#initCause}
	 *
	 * @param message
	 *        The detail message. The detail message is saved for later retrieval by the
	 *        {@link Throwable#getMessage()} method.
	 */
	public FeatureUnavailableException(String message) {
		// Features.verifyAvailable uses this form, passing the localized text from
		// Features.getExceptionMessage.
		super(message);
	}

	/**
	 * Constructs a new <code>FeatureUnavailableException</code> with the specified cause and a
	 * detail message of <code>(cause==null ? null : cause.toString())</code> typically containing
	 * the class and detail message of <code>cause</code>.
	 *
	 * @param cause
	 *        The cause (which is saved for later retrieval by the
	 *        {@link Throwable#getCause()} method).  (A <tt>null</tt> value
	 *        is permitted, and indicates that the cause is nonexistent or
	 *        unknown.)
	 */
	public FeatureUnavailableException(Throwable cause) {
		// The detail message becomes the cause's toString, or null when the cause is null.
		super(cause);
	}

	/**
	 * Constructs a new <code>FeatureUnavailableException</code> with the specified detail 
	 * message and cause.
	 * @param message
	 *        The detail message.  The detail message is saved for later 
	 *        retrieval by the {@link Throwable#getMessage()} method.
	 *        
     * @param  cause
     *        The cause (which is saved for later retrieval by the
     *        {@link Throwable#getCause()} method).  (A <tt>null</tt> value is
     *        permitted, and indicates that the cause is nonexistent or
     *        unknown.)
	 */
	public FeatureUnavailableException(String message, Throwable cause) {
		// Keeps the given message even when a cause is also supplied.
		super(message, cause);
	}

	/**
	 * Constructs a new <code>FeatureUnavailableException</code> with the specified detail 
	 * message, cause, suppression enabled or disabled, and writable stack trace 
	 * enabled or disabled.  
	 * @param message
	 *        The detail message. 
	 *        see {@link #getMessage()} 
	 *        
	 * @param cause
     *        The cause. 
     *        see {@link #getCause()}
     *        
     * @param enableSuppression
     *        whether or not suppression is enabled or disabled
     *         see {@link #getSuppressed()}
     *         
     * @param writableStackTrace
     *        whether or not the stack trace should be writable
     *         see {@link #fillInStackTrace()}
	 */
	public FeatureUnavailableException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		// Passing false for writableStackTrace skips stack capture, which suits frequent checks
		// where the trace adds nothing.
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
