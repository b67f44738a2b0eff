package com.wm.app.b2b.server;

import com.wm.util.BasisRuntimeException;

import java.util.Locale;

public class ISRuntimeException extends BasisRuntimeException {
    /**
     * The B2BServMsgBundle resource bundle.
     */
    protected static String BUNDLE = "com.wm.resources.B2BServMsgBundle";
    /**
     * Set only by the three-argument constructor that takes it; every other constructor leaves it
     * false.
     */
    private boolean isTimedOut;

    /**
     * Create a new ISRuntimeException with a chained exception.
     *
     * @param excpt Throwable exception
     */
    public ISRuntimeException(Throwable excpt) {
        // Uses the fixed message id "98.9998" from this class's bundle as a generic wrapper
        // message.
        super("98.9998", BUNDLE, excpt);
    }

    /**
     * create a new ISRuntimeException.
     */
    public ISRuntimeException() {
        super();
    }

    /**
     * Create a new ISRuntimeException with a message id in the default bundle.
     *
     * @param id the message id in the default bundle.
     */
    public ISRuntimeException(String id) {
        super(id);
    }

    /**
     * Create a new ISRuntimeException with an optional set of parameters to the message associated with an id in the default bundle.
     *
     * @param id    the message id in the default bundle.
     * @param parms the message parameters
     */
    public ISRuntimeException(String id, String[] parms) {
        // Takes no bundle, so the parent class picks its own default bundle. That default may
        // differ from BUNDLE above.
        super(id, parms); // Use default bundle
    }


    /**
     * Create a new ISRuntimeException with a message id in a supplied bundle.
     *
     * @param id     the message id
     * @param bundle the name of a java resource bundle
     */
    public ISRuntimeException(String id, String bundle) {
        super(id, bundle);
    }

    /**
     * The only constructor that can mark the exception as a timeout. Callers test it with
     * isTimedOut.
     */
    public ISRuntimeException(String id, String bundle, boolean isTimedOut) {
        super(id, bundle);
        this.isTimedOut = isTimedOut;
    }

    /**
     * Create a new ISRuntimeException with a message id in a supplied bundle and associated set of OS error codes.
     *
     * @param id         the message id
     * @param bundle     the name of a resource bundle
     * @param errorCode  the OS system error code
     * @param reasonCode the OS system reason code
     */
    public ISRuntimeException(String id, String bundle, int errorCode, int reasonCode) {
        super(id, bundle, errorCode, reasonCode);
    }

    /**
     * Create a new ISRuntimeException with a message id in a supplied bundle and an optional set of parameters to the message.
     *
     * @param id     the message id
     * @param bundle the name of a resource bundle
     * @param parms  the message parameters
     */
    public ISRuntimeException(String id, String bundle, String[] parms) {
        super(id, bundle, parms);
    }

    /**
     * Create a new ISRuntimeException with a message id in a supplied bundle and an optional set of parameters to the message.
     *
     * @param id         the message id
     * @param bundle     the name of a resource bundle
     * @param errorCode  the OS system error code
     * @param reasonCode the OS system reason code
     * @param parms      the message parameters
     */
    public ISRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms) {
        super(id, bundle, errorCode, reasonCode, parms);
    }

    /**
     * Create a new ISRuntimeException.  The message id is used to retrieve a message from the supplied bundle.  If the message is not found, the default message is used.
     *
     * @param id      the message id
     * @param bundle  the name of a resource bundle
     * @param dfltMsg if message not found in bundle, use dfltMsg
     */
    public ISRuntimeException(String id, String bundle, String dfltMsg) {
        super(id, bundle, dfltMsg);
    }

    /**
     * Create a new ISRuntimeException.  The message id is used to retrieve a message from the supplied bundle.  If the message is not found, the default message is used.
     *
     * @param id      the message id
     * @param bundle  the name of a resource bundle
     * @param parms   the message parameters
     * @param dfltMsg if message not found in bundle, use dfltMsg
     */
    public ISRuntimeException(String id, String bundle, String[] parms, String dfltMsg) {
        super(id, bundle, parms, dfltMsg);
    }

    /**
     * Create a new ISRuntimeException.
     *
     * @param id         the message id
     * @param bundle     the name of a resource bundle
     * @param errorCode  the OS system error code
     * @param reasonCode the OS system reason code
     * @param parms      the message parameters
     * @param dfltMsg    if message not found in bundle, use dfltMsg
     */
    public ISRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms, String dfltMsg) {
        super(id, bundle, errorCode, reasonCode, parms, dfltMsg);
    }


    /**
     * Create a new ISRuntimeException.
     *
     * @param id    the message id
     * @param excpt the chained Throwable exception
     */
    public ISRuntimeException(String id, Throwable excpt) {
        super(id, excpt);
    }

    /**
     * Create a new ISRuntimeException.
     *
     * @param id     the message id
     * @param bundle the name of a resource bundle
     * @param excpt  the chained Throwable exception
     */
    public ISRuntimeException(String id, String bundle, Throwable excpt) {
        super(id, bundle, excpt);
    }

    /**
     * Create a new ISRuntimeException.
     *
     * @param id    the message id
     * @param parms the message parameters
     * @param excpt the chained Throwable exception
     */
    public ISRuntimeException(String id, String[] parms, Throwable excpt) {
        super(id, parms, excpt);
    }

    /**
     * Create a new ISRuntimeException.
     *
     * @param id    the message id
     * @param bundle the name of the message Bundle
     * @param parms the message parameters
     * @param excpt the chained Throwable exception
     */
    public ISRuntimeException(String id, String bundle, String[] parms, Throwable excpt) {
        super(id, bundle, parms, excpt);
    }

    /**
     * Create a new ISRuntimeException with a chained exception.  The message id is used to retrieve a message from the supplied bundle.  If the message is not found, the default message is used.
     *
     * @param id      the message id
     * @param bundle  the name of a resource bundle
     * @param dfltMsg if message not found in bundle, use dfltMsg
     * @param excpt   the chained Throwable exception
     */
    public ISRuntimeException(String id, String bundle, String dfltMsg, Throwable excpt) {
        super(id, bundle, dfltMsg, excpt);
    }

    /**
     * Create a new ISRuntimeException with a chained exception and a default message, without a message id or bundle.
     * @param excpt the chained Throwable exception
     * @param dfltMsg the message to use
     */
    public ISRuntimeException(Throwable excpt, String dfltMsg) {
        // There is no id or bundle, so the text comes only from dfltMsg.
        super(null, null, dfltMsg, excpt);
    }

    /**
     * Create a new ISRuntimeException with a chained exception.
     *
     * @param id      the message id
     * @param bundle  the name of a resource bundle
     * @param parms   the message parameters
     * @param dfltMsg if message not found in bundle, use dfltMsg
     * @param excpt   the chained Throwable exception
     */
    public ISRuntimeException(String id, String bundle, String[] parms, String dfltMsg, Throwable excpt) {
        super(id, bundle, parms, dfltMsg, excpt);
    }

    /**
     * Create a new ISRuntimeException with a chained exception.
     *
     * @param id         the message id, if present.
     * @param bundle     the name of a resource bundle
     * @param errorCode  the OS system error code
     * @param reasonCode the OS system reason code
     * @param parms      the message parameters, if present.
     * @param dfltMsg    if message not found in bundle, use dfltMsg
     * @param excpt      the chained Throwable exception
     */
    public ISRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms, String dfltMsg, Throwable excpt) {
        super(id, bundle, errorCode, reasonCode, parms, dfltMsg, excpt);

    }

    /**
     * Return exception message. Uses the default locale
     *
     * @return a String containing the exception message
     */
    @Override
    public String getMessage() {
        // The message is resolved with the current server class loader, so it can depend on the
        // calling thread's context.
        return getMessage(Locale.getDefault(), ServerClassLoader.getCurrent());
    }

    /**
     * Return exception message. Uses the passed in locale.
     *
     * @param loc a <code>locale</code> object
     * @return a String containing the exception message
     */
    public String getMessage(Locale loc) {
        // Same as getMessage() but with a caller-chosen locale.
        return getMessage(loc, ServerClassLoader.getCurrent());
    }

    /**
     * Return a boolean value if the exception occurred due to timeout.
     *
     * @return a boolean.
     */
    public boolean isTimedOut() {
        return this.isTimedOut;
    }
}
