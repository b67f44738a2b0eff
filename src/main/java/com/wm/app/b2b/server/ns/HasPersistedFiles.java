package com.wm.app.b2b.server.ns;

import java.util.List;

/**
 * A node that keeps files of its own beside its node.ndf.
 */
public interface HasPersistedFiles {

    List getPersistedFiles();
}
