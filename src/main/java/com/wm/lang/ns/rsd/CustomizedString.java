package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * CustomizedString of the namespace model, as its callers use it.
 */
public class CustomizedString {
    private int minLength;
    private int maxLength;
    private java.util.List pattern;
    private java.util.List enumeration;
    private String minimum;
    private boolean exclusiveMinimum;
    private String maximum;
    private boolean exclusiveMaximum;

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public java.util.List getPattern() {
        return pattern;
    }

    public java.util.List getEnumeration() {
        return enumeration;
    }

    public String getMinimum() {
        return minimum;
    }

    public boolean isExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public boolean isExclusiveMaximum() {
        return exclusiveMaximum;
    }
}
