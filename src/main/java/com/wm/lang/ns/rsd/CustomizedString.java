/*
 * Holds the restrictions of a string value as fields that can only be read; only the
 * three-argument constructor sets any of them, and it sets only the length bounds and the pattern.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * The restrictions of a string parameter of a REST descriptor: length, pattern, allowed values, range.
 */
public class CustomizedString {
    /**
     * A length bound holds -1 when no constructor set it; the default constructor keeps both
     * bounds at -1.
     */
    private int minLength = -1;
    private int maxLength = -1;
    private String pattern;
    private List<String> enumeration;
    /**
     * The numeric bounds are BigDecimal and stay null, and each exclusive flag stays false,
     * because neither constructor sets them.
     */
    private java.math.BigDecimal minimum;
    private boolean exclusiveMinimum;
    private java.math.BigDecimal maximum;
    private boolean exclusiveMaximum;

    public CustomizedString() {
    }

    public CustomizedString(int minLength, int maxLength, String pattern) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.pattern = pattern;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public List<String> getEnumeration() {
        return enumeration;
    }

    public java.math.BigDecimal getMinimum() {
        return minimum;
    }

    public boolean isExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public java.math.BigDecimal getMaximum() {
        return maximum;
    }

    public boolean isExclusiveMaximum() {
        return exclusiveMaximum;
    }
}
