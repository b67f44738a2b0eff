package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSNode;

/**
 * Chooses the nodes a walk over a folder tree collects, and the folders it descends into.
 */
public interface InterfaceFilter {

    boolean include(NSNode node);

    boolean recurse(Interface folder);
}
