package com.pcbsys.foundation.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Stand-in for fEventInputStream of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class fEventInputStream extends DataInputStream {

    public fEventInputStream(InputStream in) {
        super(in);
    }
}
