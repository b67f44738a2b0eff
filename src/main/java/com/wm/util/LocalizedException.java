/*
 * A checked exception that holds either a plain message or a LocalizedMessage, plus the cause as
 * wrapped. When a LocalizedMessage is present, getMessage and getLocalizedMessage build the text
 * from it on each call in the default locale. getMsgId and getErrorDetails expose its parts.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Locale;

/**
 * A checked exception whose text comes from a message bundle: a bundle name (or class), a key
 * and substitution arguments, formatted in the locale asked for.
 */
public class LocalizedException extends Exception implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    /**
     * Null for the plain-message and cause-only constructors; the text then falls back to
     * Throwable's own message.
     */
    protected LocalizedMessage msg;
    /**
     * The same object that is passed to super as the cause; the no-argument and message-only
     * constructors leave it null.
     */
    protected Throwable wrapped;

    public LocalizedException() {
        super();
    }

    public LocalizedException(String message) {
        super(message);
    }

    /**
     * The superclass message becomes t.toString(), so getMessage returns that text when there is
     * no bundle message; a null t gives a null message and no cause.
     */
    public LocalizedException(Throwable t) {
        super(t == null ? null : t.toString(), t);
        this.wrapped = t;
    }

    public LocalizedException(String message, Throwable t) {
        super(message, t);
        this.wrapped = t;
    }

    public LocalizedException(String bundleName, String key, ClassLoader loader) {
        this(bundleName, key, null, (Object[]) null, loader);
    }

    public LocalizedException(String bundleName, String key, String substitution, ClassLoader loader) {
        // A null substitution gives no argument array, not an array holding one null.
        this(bundleName, key, null, substitution == null ? null : new Object[]{substitution}, loader);
    }

    public LocalizedException(String bundleName, String key, Object[] subs, ClassLoader loader) {
        this(bundleName, key, null, subs, loader);
    }

    public LocalizedException(String bundleName, String key, Throwable t, Object[] subs, ClassLoader loader) {
        // The superclass gets no message text because the text is built from msg when it is read.
        super(null, t);
        this.msg = new LocalizedMessage(bundleName, key, subs, loader);
        this.wrapped = t;
    }

    public LocalizedException(Class bundleClass, String key, String sourceId) {
        this(bundleClass, key, sourceId, null, (Object[]) null);
    }

    public LocalizedException(Class bundleClass, String key, String sourceId, Object parameter) {
        this(bundleClass, key, sourceId, null, parameter == null ? null : new Object[]{parameter});
    }

    public LocalizedException(Class bundleClass, String key, String sourceId, Object[] subs) {
        this(bundleClass, key, sourceId, null, subs);
    }

    public LocalizedException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(null, t);
        this.msg = new LocalizedMessage(bundleClass, key, sourceId, subs);
        this.wrapped = t;
    }

    @Override
    public String getMessage() {
        // The text is resolved again on every call, so it follows whatever default locale is in
        // effect when it is read, not at construction.
        return getLocalizedMessage(Locale.getDefault());
    }

    @Override
    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale) {
        if (msg == null) {
            return super.getMessage();
        }
        return msg.getLocalizedMessage(locale);
    }

    /**
     * The message id, such as [ISS.0012.0071], or the bundle key when the bundle does not number
     * its messages.
     */
    public String getMsgId() {
        if (msg == null) {
            return null;
        }
        // Without a numbered id the raw key is used: for example, key "noSuchService" in a plain
        // bundle makes messageId return null, so the result is "noSuchService".
        String id = msg.getMessageId();
        return id != null ? id : msg.getKey();
    }

    public Throwable getWrappedException() {
        return wrapped;
    }

    public LocalizedMessage getLocalizedMessageObject() {
        return msg;
    }

    /**
     * The parts of the message as data: the bundle, the key, the source id and the arguments.
     */
    public IData getErrorDetails() {
        // The entries go in the order bundle, key, sourceId, args (the array itself), then
        // message; message is always set, even when msg is null. The cursor is destroyed once the
        // entries are in.
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        if (msg != null) {
            c.insertAfter("bundle", msg.getBundleName());
            c.insertAfter("key", msg.getKey());
            c.insertAfter("sourceId", msg.getSourceId());
            c.insertAfter("args", msg.getSubstitutions());
        }
        c.insertAfter("message", getMessage());
        c.destroy();
        return d;
    }
}
