/*
 * Where the writer sends each message: the file, the console, or both.
 */
package com.wm.app.b2b.server.ssllog;

public enum LoggingDestination {
    FILE_ONLY, CONSOLE_ONLY, FILE_AND_CONSOLE;
}
