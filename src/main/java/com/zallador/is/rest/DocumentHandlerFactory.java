/*
 * Chooses a descriptor handler from a requested file name. The name is matched against
 * DocumentFormatType, and its specification family selects the Swagger or OpenAPI handler, which
 * is built with the name and the matched content type.
 */
package com.zallador.is.rest;

import com.zallador.is.rest.openapi.OpenAPIDocHandler;
import com.zallador.is.rest.swagger.SwaggerDocHandler;

/**
 * 
 * DocumentHandlerFactory.java
 * 
 * Return a DocumentHandler based on the RAD document format
 */
public class DocumentHandlerFactory {

    private DocumentHandlerFactory() {
        super();
    }

    public static DocumentHandler getHandler(String format) {

        // Null and unrecognized names both yield null, so callers must check the result.
        if (format == null) {
            return null;
        }
        DocumentFormatType docFormatType = DocumentFormatType.getRADFormat(format);
        if (docFormatType != null) {
        	if (docFormatType.getType()==SpecificationType.SWAGGER)
        		return new SwaggerDocHandler(format, docFormatType.getContentType());
        	else if (docFormatType.getType()==SpecificationType.OPENAPI)
        		return new OpenAPIDocHandler(format, docFormatType.getContentType());
        }
                
        return null;
    }
}
