package com.talrero.sc.directory;

/**
 * A user of a directory.
 */
public interface IDirectoryUser extends IDirectoryPrincipal {
}
