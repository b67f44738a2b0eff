package com.wm.lang.ns.search;

/**
 * Constants of namespace searches and refactoring.
 */
public interface SearchConstants {

    /** Which side of a signature a refactored path lies in. */
    enum RefactorSignature {
        NONE, INPUT, OUTPUT
    }
}
