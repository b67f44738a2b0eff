/*
 * Checked error of directory operations; the cause form wraps, for example, the SQLException of a
 * failed authentication.
 */
package com.talrero.sc.directory;

/**
 * Error of the directory system.
 */
public class DirectoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectoryException(String message) {
        super(message);
    }

    public DirectoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
