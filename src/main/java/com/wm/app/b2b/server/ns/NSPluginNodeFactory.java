package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.NodeFactory;

import java.util.Locale;

/**
 * A node factory a package plugs in for a node type of its own.
 */
public interface NSPluginNodeFactory extends NodeFactory {

    String getNSType();

    String getDisplayName(Locale locale);

    String getDisplayInfo(Locale locale);
}
