package com.talrero.sc.directory;

/**
 * One directory of the directory system (the system's own, or an external one such as LDAP).
 */
public interface IDirectoryService {

    String getID();

    String getName();
}
