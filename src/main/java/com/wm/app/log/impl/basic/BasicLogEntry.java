/*
 * Holds one journal entry's codes, level, parameters and bundle name, and turns them into text
 * only when asked. getMessage puts an optional timestamp, the id from buildMessageId and the text
 * from getText into one line. getText tries the bundle, then the default text, and finally the
 * bare parameters.
 */
package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogEntry;
import com.wm.util.B2BListResourceBundle;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A journal log entry whose text is looked up in its bundle when it is written.
 */
public class BasicLogEntry implements JournalLogEntry {

    /**
     * Indexed by level code: 0 critical, 1 error, 2 warning, 3 info, 4 debug.
     */
    static final String[] LEVEL_SUFFIX = {"C", "E", "W", "I", "D"};

    protected String bundleName;
    protected String productId;
    protected int majorCode;
    protected int minorCode;
    protected int entryLevel;
    protected String defaultText;
    protected Object[] parameters;
    protected boolean lookupByMajor = true;
    /**
     * Set when the entry is built, with either constructor, not when it is written.
     */
    protected long time = System.currentTimeMillis();

    public BasicLogEntry() {
    }

    public BasicLogEntry(String bundle, String productId, int major, int minor, int level, String dfltTxt, Object[] parms, boolean lookupByMajor) {
        this.bundleName = bundle;
        this.productId = productId;
        this.majorCode = major;
        this.minorCode = minor;
        this.entryLevel = level;
        this.defaultText = dfltTxt;
        this.parameters = parms;
        this.lookupByMajor = lookupByMajor;
    }

    public String getProductId() {
        return productId;
    }

    public int getMajor() {
        return majorCode;
    }

    public int getMinor() {
        return minorCode;
    }

    public int getLevel() {
        return entryLevel;
    }

    public Object[] getParms() {
        return parameters;
    }

    public long getTime() {
        return time;
    }

    public String getBundleName() {
        return bundleName;
    }

    /**
     * The id of the message such as [ISS.0012.0071E]; levels past debug give V1, V2, ...
     */
    public String buildMessageId() {
        // Level 2 gives "W" and level 6 gives "V2". A negative level also falls to the else
        // branch, so -1 gives "V-5".
        String suffix = entryLevel >= 0 && entryLevel < LEVEL_SUFFIX.length ? LEVEL_SUFFIX[entryLevel] : "V" + (entryLevel - 4);
        // Product "ISS", major 12, minor 71 and level 1 give "[ISS.0012.0071E]". Codes wider than
        // four digits are printed in full.
        return String.format("[%s.%04d.%04d%s]", productId, majorCode, minorCode, suffix);
    }

    /**
     * The text of the message with its parameters in place, without the id.
     */
    public String getText(ClassLoader loader, Locale locale) {
        String pattern = null;
        if (bundleName != null) {
            // Major 12 and minor 71 give the key "12.71", with no zero padding; without
            // lookupByMajor the key is "71".
            String key = lookupByMajor ? majorCode + "." + minorCode : Integer.toString(minorCode);
            try {
                ResourceBundle b = loader == null ? ResourceBundle.getBundle(bundleName, locale)
                        : ResourceBundle.getBundle(bundleName, locale, loader);
                // getString throws MissingResourceException for an absent key. That is a
                // RuntimeException, so the catch below turns it into the default-text fallback.
                pattern = b instanceof B2BListResourceBundle ? ((B2BListResourceBundle) b).findText(key) : b.getString(key);
            } catch (RuntimeException e) {
                // a missing or broken bundle: the default text or the arguments stand in
                pattern = null;
            }
        }
        if (pattern == null) {
            pattern = defaultText;
        }
        if (pattern == null) {
            // no text for this number: the arguments speak for themselves
            StringBuilder sb = new StringBuilder(minorCode == 9998 ? "Exception --> " : "");
            if (parameters != null) {
                for (int i = 0; i < parameters.length; i++) {
                    sb.append(i > 0 ? " " : "").append(parameters[i]);
                }
            }
            return sb.toString();
        }
        try {
            // Null parameters become an empty array. A malformed pattern makes MessageFormat throw
            // IllegalArgumentException, and the raw pattern is then returned.
            return new MessageFormat(pattern, locale).format(parameters == null ? new Object[0] : parameters);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    public String getMessage() {
        return getMessage(null, null, null);
    }

    public String getMessage(ClassLoader loader, String dateFormat) {
        return getMessage(loader, dateFormat, null);
    }

    public String getMessage(ClassLoader loader, String dateFormat, Locale locale) {
        // The locale chosen here is used both for the bundle lookup and for formatting the
        // parameters.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        StringBuilder sb = new StringBuilder();
        if (dateFormat != null) {
            sb.append(new SimpleDateFormat(dateFormat).format(new Date(time))).append(' ');
        }
        // Without a product id, no id is written, only the time and the text.
        if (productId != null) {
            sb.append(buildMessageId()).append(' ');
        }
        sb.append(getText(loader, locale));
        return sb.toString();
    }

    public String toString() {
        return getMessage();
    }
}
