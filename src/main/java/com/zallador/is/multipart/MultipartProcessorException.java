package com.zallador.is.multipart;

import java.io.IOException;

/** Raised when a multipart request cannot be read or a multipart response cannot be written. */
public class MultipartProcessorException extends IOException {

    private static final long serialVersionUID = 1L;

    public MultipartProcessorException(String message) {
        super(message);
    }

    public MultipartProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
