package com.talrero.sc.distributedlocking;

/**
 * Kinds of distributed locks: any number of holders may share a target, or one holder has it
 * exclusively.
 */
public enum LockType {
    SHARED("S"),
    EXCLUSIVE("E");

    private final String code;

    LockType(String code) {
        this.code = code;
    }

    /** The one-letter code of the type, under which the lock table keeps it. */
    public String getAbbrev() {
        return code;
    }

    static LockType fromCode(String code) {
        return "E".equals(code) ? EXCLUSIVE : SHARED;
    }
}
