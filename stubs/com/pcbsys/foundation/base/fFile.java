package com.pcbsys.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for fFile of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class fFile {

    private fFile() {
    }

    public static FileInputStream openFileInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }
}
