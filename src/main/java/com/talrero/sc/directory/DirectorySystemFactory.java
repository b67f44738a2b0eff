package com.talrero.sc.directory;

/**
 * Gives the directory system over the central user database (see MWSLibrary).
 */
public final class DirectorySystemFactory {

    private static final IDirectorySystem SYSTEM = new DatabaseDirectorySystem();

    private DirectorySystemFactory() {
    }

    public static IDirectorySystem getDirectorySystem() {
        return SYSTEM;
    }
}
