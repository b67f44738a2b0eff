/*
 * Wraps one API operation from either model: the Swagger 2 form from io.swagger.models, or the
 * OpenAPI 3 form together with its path, depending on which constructor was used. The other
 * operation field stays null, so callers must read the getter that matches the source.
 */
package com.zallador.is.rest;

import io.swagger.models.Operation;

public class OperationHolder {

    String path;
    Operation swaggerOperation;
    io.swagger.v3.oas.models.Operation openapiOperation;
    
    /**
     * Path stays null here until setPath is called.
     */
    public OperationHolder(Operation operation) {
        this.swaggerOperation = operation;
    }
    public OperationHolder(String path, io.swagger.v3.oas.models.Operation operation) {
        this.path = path;
        this.openapiOperation = operation;
    }
    /**
     * @return the operation
     */
    public Operation getSwaggerOperation() {
        return swaggerOperation;
    }
    /**
     * @return the operation
     */
    public io.swagger.v3.oas.models.Operation getOpenAPIOperation() {
        return openapiOperation;
    }
    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }
}
