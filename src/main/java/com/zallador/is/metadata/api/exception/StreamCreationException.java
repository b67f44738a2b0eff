package com.zallador.is.metadata.api.exception;

/**
 * This class wraps the exception while creating JSON stream.
 * 
 */
public class StreamCreationException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public StreamCreationException(Exception e, String...obj) {
		// The base constructor logs at once, using obj[0] as the type and obj[1].
		super(e, obj);
	}

}
