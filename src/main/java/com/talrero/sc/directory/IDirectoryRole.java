package com.talrero.sc.directory;

/**
 * A role of the directory system; users and groups are members of roles.
 */
public interface IDirectoryRole extends IDirectoryPrincipal {
}
