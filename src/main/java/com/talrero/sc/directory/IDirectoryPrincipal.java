package com.talrero.sc.directory;

/**
 * A user, group or role of a directory.
 */
public interface IDirectoryPrincipal {

    /** Principal types of lookups and searches. */
    int TYPE_USER = 0;
    int TYPE_GROUP = 1;
    int TYPE_ROLE = 2;

    String getID();

    String getName();

    /** The distinguished name of the principal in its directory. */
    String getDN();

    String getEmail();

    /** The directory the principal comes from. */
    IDirectoryService getDirectoryService();
}
