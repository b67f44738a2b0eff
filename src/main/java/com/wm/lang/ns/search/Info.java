/*
 * Pairs an outcome code with an optional message. Both are final, and toString shows the code
 * alone or "CODE: message".
 */
package com.wm.lang.ns.search;

/**
 * What happened to an item: found, refactored, or not refactored (with the reason).
 */
public class Info {

    public enum InfoCode {
        FOUND, REFACTORED_OK, NOT_REFACTORED
    }

    private final InfoCode code;
    private final String message;

    public Info(InfoCode code) {
        this(code, null);
    }

    public Info(InfoCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public InfoCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, NOT_REFACTORED with message "locked" prints "NOT_REFACTORED: locked", and
        // FOUND with no message prints "FOUND".
        return message == null ? code.toString() : code + ": " + message;
    }
}
