package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * The lock manager of the "no locking" mode: nothing is ever locked, so every lock and unlock
 * succeeds and no node reports a lock.
 */
public class DummyLockManager implements LockManagerIf {

    public boolean lock(String name, String user, String host) {
        return true;
    }

    public boolean lock(String name) {
        return true;
    }

    public IData getLockDetails(String name) {
        return null;
    }

    public IData getAllLockDetails() {
        return IDataFactory.create();
    }

    public boolean isLocked(String name) {
        return false;
    }

    public boolean unLock(String name) {
        return true;
    }

    public boolean unLock(String name, String user, boolean isAdminUser) {
        return true;
    }

    public boolean systemUnLock(String name, boolean forceUnlock) {
        return true;
    }
}
