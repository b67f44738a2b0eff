package com.wm.app.b2b.server;

/*
 * LockData
 * Used to store a lock id (String) and a boolean telling whether
 * the lock is new or not.
 */
class LockData
{
    String lockId;
    /**
     * Tells whether the lock held by lockId was newly created.
     */
    boolean isNew;

    LockData(String lockId, boolean isNew)
    {
	this.lockId = lockId;
	this.isNew = isNew;
    }
}
