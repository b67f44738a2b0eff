package com.talrero.sc.directory;

/**
 * The directory system: it opens and closes sessions.
 */
public interface IDirectorySystem {

    IDirectorySession createSession() throws DirectoryException;

    void destroySession(IDirectorySession session);
}
