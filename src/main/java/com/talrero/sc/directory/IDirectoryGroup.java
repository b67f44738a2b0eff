package com.talrero.sc.directory;

/**
 * A group of users of a directory.
 */
public interface IDirectoryGroup extends IDirectoryPrincipal {
}
