package com.talrero.sc.logging.log4j2.message;

import org.apache.logging.log4j.message.Message;

/**
 * A journal log entry as a Log4j message: the component (product id such as ISS), the
 * subcomponent (the facility), the message code and the text with its arguments in place.
 */
public class JournalLogMessage implements Message {

    private static final long serialVersionUID = 1L;

    private final String component;
    private final int facility;
    private final int code;
    private final String text;
    private final transient Object[] parameters;
    private final transient Throwable throwable;

    public JournalLogMessage(String component, int facility, int code, String text, Object[] parameters, Throwable throwable) {
        this.component = component;
        this.facility = facility;
        this.code = code;
        this.text = text;
        this.parameters = parameters;
        this.throwable = throwable;
    }

    @Override
    public String getFormattedMessage() {
        return text;
    }

    @Override
    public String getFormat() {
        return text;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    /** The key of the message in its bundle, "facility.code". */
    public String getMessageKey() {
        return facility + "." + code;
    }

    public String getLoggerComponent() {
        return component;
    }

    /** The facility, four digits wide. */
    public String getLoggerSubComponent() {
        return String.format("%04d", facility);
    }

    public int getMessageCode() {
        return code;
    }

    public String toString() {
        return text;
    }
}
