package com.wm.net.mime;

import java.io.IOException;

/**
 * A MIME message that cannot be read or written.
 */
public class MimeDataException extends IOException {

    private static final long serialVersionUID = 1L;

    public MimeDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
