package com.zallador.is.rest.swagger;

/**
 * 
 * Exception which is used by swagger builders
 *
 */


public class SwaggerBuilderException extends Exception {

    /**
     * Checked exception raised by the swagger builders, carrying either a message or a cause.
     */
    private static final long serialVersionUID = 1L;

    public SwaggerBuilderException(Throwable t) {
        super(t);
    }

    public SwaggerBuilderException(String s) {
        super(s);
    }

}
