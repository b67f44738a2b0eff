package com.talrero.sc.distributedlocking;

/**
 * A distributed lock that a holder has on a target.
 */
public class Lock {

    private final String lockId;
    private final LockType type;
    private final String targetId;
    private final String holderId;
    private final long created;
    private final int shareCount;

    Lock(String lockId, LockType type, String targetId, String holderId, long created, int shareCount) {
        this.lockId = lockId;
        this.type = type;
        this.targetId = targetId;
        this.holderId = holderId;
        this.created = created;
        this.shareCount = shareCount;
    }

    public String getLockId() {
        return lockId;
    }

    public LockType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getLockHolder() {
        return holderId;
    }

    /** When the lock was taken (ms since 1970). */
    public long getLockTime() {
        return created;
    }

    /** How many shared locks the target had when the lock was read. */
    public int getShareCount() {
        return shareCount;
    }

    public String toString() {
        return lockId + " " + type + " " + targetId + " " + holderId;
    }
}
