package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * The states that the XA recovery store records for a global transaction and for each resource
 * taking part in it. The names are written to the recovery log files as single tokens.
 */
public interface ITXStatus {

    /** Global: the first resource has committed; the transaction must be completed by commit. */
    int COMMITTING = 1;
    /** Resource: commit asked of the resource. */
    int RESOURCE_COMMITTING = 2;
    /** Global: every resource has committed. */
    int COMMITTED = 3;
    /** Global: rollback of the resources started. */
    int ROLLING_BACK = 4;
    /** Global: every resource has rolled back. */
    int ROLLED_BACK = 5;
    /** Resource: rollback asked of the resource. */
    int RESOURCE_ROLLING_BACK = 6;
    /** Global: the transaction started with the resources listed. */
    int STARTED = 8;
    /** Global: the transaction ended; its record can be dropped. */
    int ENDED = 11;
    /** Resource: the resource has rolled back. */
    int RESOURCE_ROLLED_BACK = 16;
    /** Resource: the resource has committed. */
    int RESOURCE_COMMITTED = 17;

    /** The name of a status constant, or UNKNOWN_n for a number that is none of them. */
    static String constantToString(int status) {
        switch (status) {
            case COMMITTING: return "COMMITTING";
            case RESOURCE_COMMITTING: return "RESOURCE_COMMITTING";
            case COMMITTED: return "COMMITTED";
            case ROLLING_BACK: return "ROLLING_BACK";
            case ROLLED_BACK: return "ROLLED_BACK";
            case RESOURCE_ROLLING_BACK: return "RESOURCE_ROLLING_BACK";
            case STARTED: return "STARTED";
            case ENDED: return "ENDED";
            case RESOURCE_ROLLED_BACK: return "RESOURCE_ROLLED_BACK";
            case RESOURCE_COMMITTED: return "RESOURCE_COMMITTED";
            default: return "UNKNOWN_" + status;
        }
    }
}
