package com.wm.app.b2b.server.ns;

import com.wm.data.IData;

/**
 * Keeps the locks users hold on namespace nodes, by node name.
 */
public interface LockManagerIf {

    boolean lock(String name, String user, String host);

    boolean lock(String name);

    IData getLockDetails(String name);

    IData getAllLockDetails();

    boolean isLocked(String name);

    boolean unLock(String name);

    boolean unLock(String name, String user, boolean isAdminUser);

    boolean systemUnLock(String name, boolean forceUnlock);
}
