package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

import com.wm.data.IData;

/**
 * An external directory of users and groups (LDAP, central users) that UserManager consults
 * when a name is not a local one. UserManager loads the implementation by class name.
 */
public interface JNDIManagerIf {

    /** Connects to the directory; false when it cannot be used. */
    boolean initialize();

    void shutdown();

    /** The user of that name, or null when the directory has none. */
    User getUser(String name);

    /** The group of that name, or null when the directory has none. */
    Group getGroup(String name);

    Enumeration listUsers();

    Enumeration listGroups();

    /** Groups whose names match searchString, one IData each. */
    Vector<IData> searchGroups(String searchString);

    DirContext getDirContext();

    Values getConfiguration();
}
