package com.wm.app.b2b.server.accountlocking;

/**
 * A locked account waiting to be unlocked: whose, since when and for how long. Ordered by the
 * time it is due, so the unlock queue hands out the first due one; two entries of the same user
 * are equal.
 */
public class LockedAccountDetails implements Comparable<LockedAccountDetails> {

    private final long blockDuration;
    private final String userId;
    private final long entryTime;

    public LockedAccountDetails(long blockDuration, String userId) {
        this.blockDuration = blockDuration;
        this.userId = userId;
        this.entryTime = System.currentTimeMillis();
    }

    /** How long the account stays locked, in milliseconds (0: until unlocked by hand). */
    public long getBlockDuration() {
        return blockDuration;
    }

    public String getUserId() {
        return userId;
    }

    public long getEntryTime() {
        return entryTime;
    }

    private long dueTime() {
        return blockDuration <= 0 ? Long.MAX_VALUE : entryTime + blockDuration;
    }

    public int compareTo(LockedAccountDetails o) {
        return Long.compare(dueTime(), o.dueTime());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LockedAccountDetails && String.valueOf(userId).equals(String.valueOf(((LockedAccountDetails) o).userId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(userId).hashCode();
    }
}
