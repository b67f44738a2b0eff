package com.wm.lang.ns;

/**
 * Turns a document type into a publishable one and back: the publishable form carries the
 * description of its event type on the messaging provider.
 */
public class NSRecordUtil {

    private NSRecordUtil() {
    }

    /**
     * Gives the record the event description, making it publishable; null makes it a plain
     * document type again.
     */
    public static void transform(NSRecord record, EventDescription ed) {
        record.setEventDescription(ed);
    }
}
