package com.zallador.is.dynamicvariables;

/**
 * A property value as written in the template and the value it resolves to (the same text when
 * it names no dynamic variable).
 */
public class DynamicVariable {

    private final String originalValue;
    private final String value;

    public DynamicVariable(String originalValue, String value) {
        this.originalValue = originalValue;
        this.value = value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getValue() {
        return value;
    }

    /** True when the original value named a dynamic variable that was resolved. */
    public boolean isResolved() {
        return originalValue != null && !originalValue.equals(value);
    }
}
