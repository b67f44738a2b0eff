package com.wm.app.log;

import java.util.Locale;

/**
 * One journal log message: the product and the major (facility) and minor (message) codes that
 * name it, its level, the bundle that holds its text and its parameters.
 */
public interface JournalLogEntry {

    String getProductId();

    int getMajor();

    int getMinor();

    int getLevel();

    Object[] getParms();

    long getTime();

    /**
     * The text with its message id, in the default locale.
     */
    String getMessage();

    /**
     * A log line: the time in dateFormat (none when null), the message id and the text, with the
     * bundle loaded through loader.
     */
    String getMessage(ClassLoader loader, String dateFormat);

    String getMessage(ClassLoader loader, String dateFormat, Locale locale);
}
