package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
 * Walks the fields of a document type while its content is written, keeping the mixed-content
 * text (the *body values) that belongs before or after an element.
 */
public class EnhancedNavigator
{
    public static final String STAR_BODY = "*body";
    public static final String STAR_DOCTYPE = "*doctype";

    private final NSRecord record;
    private final NSRecord parent;
    private Object textData;
    /** Set once a *body value was written through the text field. */
    public boolean firstStarBody;

    public EnhancedNavigator(NSRecord record, NSRecord parent)
    {
        this.record = record;
        this.parent = parent;
    }

    public boolean hasStarDoctype()
    {
        return record != null && record.getFieldByName(STAR_DOCTYPE) != null;
    }

    /** Whether the text of the document type goes before its elements. */
    public boolean isLeadingText()
    {
        return record != null && record.isPreserveText() && record.isLeadingText();
    }

    /** Whether the text of the document type goes after its elements. */
    public boolean isTrailingText()
    {
        return record != null && record.isPreserveText() && !record.isLeadingText();
    }

    /** The field that holds the text of the document type, or null. */
    public NSField getTextField()
    {
        return record == null ? null : record.getFieldByName(STAR_BODY);
    }

    /** The field for the element name; a prefixed name also matches its unprefixed field. */
    public NSField matchElement(String name)
    {
        if (record == null || name == null) return null;
        NSField f = record.getFieldByName(name);
        if (f == null) {
            int colon = name.indexOf(':');
            if (colon > 0) f = record.getFieldByName(name.substring(colon + 1));
        }
        return f;
    }

    public Object getTextData()
    {
        return textData;
    }

    public void setTextData(Object textData)
    {
        this.textData = textData;
    }
}
