package com.pcbsys.foundation.logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Stand-in for fLogger of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class fLogger {

    private static PrintStream _out = System.out;

    private fLogger() {
    }

    /** Sends the client's log to the file (appending). */
    public static synchronized void setOut(String file) throws IOException {
        PrintStream old = _out;
        _out = new PrintStream(new FileOutputStream(file, true), true);
        if (old != System.out && old != System.err) {
            old.close();
        }
    }

    public static synchronized void log(String message) {
        _out.println(message);
    }
}
