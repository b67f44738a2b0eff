/*
 * Holds the state the OpenAPI builders share for one generation run. This covers the parsed
 * OpenAPI model and its raw content, the selection and delta of operations to generate, and the
 * maps filled in during generation: inline schemas, service field mappings, callback services and
 * temporary inline schema doctypes. OpenAPIDataBuilder creates the instance, lets the RestData
 * builder fill the inherited fields, then copies in its own settings; the rest is added through
 * the add and put methods as generation proceeds. Getters return the live maps, so callers'
 * changes show up here.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationDelta;
import com.zallador.is.rest.RestData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenAPIData extends RestData {

    private OpenAPI openAPI;
    private String untitledKey;
    private String openAPIContent;
    /**
     * Sequence for inline schema doctypes. incrementCounter pre-increments, so its first call
     * returns 1.
     */
    private int inlineSchemaDoctypeCounter = 0;
    private Map<String, ServiceFields> serviceFieldMapping = new LinkedHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so addInlineSchemas throws
     * NullPointerException on either.
     */
    private Map<String, Schema> inlineSchemas = new ConcurrentHashMap<>();
    private Map<String, NSName> prevCallbackServices;
    /**
     * Keyed by operation id, keeping insertion order.
     */
    private Map<String, NSName> callbackServices = new LinkedHashMap<>();
    /**
     * Maps each path to its chosen methods. Null means no selection, and setPaths then adds every
     * path with all its operations.
     */
    private Map<String, Collection<HTTPMethod>> selectedOperations;
    private OperationDelta operationsDelta;
    /**
     * Filled during an update and merged into the descriptor's generated doctypes by
     * updateSelectedOprSelf.
     */
    private Map<String, NSName> tempInlineSchemas = new HashMap<>();
    

    public int incrementCounter() {
        return ++inlineSchemaDoctypeCounter;
    }

    public String getUntitledKey() {
        return untitledKey;
    }

    public OpenAPI getOpenAPI() {
        return openAPI;
    }

    public void addInlineSchemas(String name, Schema schema) {
        inlineSchemas.put(name, schema);
    }

    public Map<String, Schema> getInlineSchemas() {
        return inlineSchemas;
    }

    public Map<String, ServiceFields> getServiceFieldMapping() {
        return serviceFieldMapping;
    }

    public void addServiceFieldMapping(String serviceName, ServiceFields serviceFields) {
        serviceFieldMapping.put(serviceName, serviceFields);
    }

    public String getOpenAPIContent() {
        return openAPIContent;
    }

    public Map<String, NSName> getPrevCallbackServices() {
        return prevCallbackServices;
    }

    public void setPrevCallbackServices(Map<String, NSName> prevCallbackServices) {
        this.prevCallbackServices = prevCallbackServices;
    }

    public void addCallbackService(String operationId, NSName serviceNodeName) {
        callbackServices.put(operationId, serviceNodeName);
    }

    public void setCallbackServices(Map<String, NSName> callbackServices) {
        this.callbackServices = callbackServices;
    }

    public Map<String, NSName> getCallbackServices() {
        return callbackServices;
    }

    public Map<String, Collection<HTTPMethod>> getSelectedOperations() {
        return selectedOperations;
    }

    public void setSelectedOperations(Map<String, Collection<HTTPMethod>> selectedOperations) {
        this.selectedOperations = selectedOperations;
    }

    public OperationDelta getOperationsDelta() {
        return operationsDelta;
    }

    public void setOperationsDelta(OperationDelta operationsDelta) {
        this.operationsDelta = operationsDelta;
    }
    
    public Map<String, NSName> getTempInlineSchemas() {
        return tempInlineSchemas;
    }

    public void putTempInlineSchemas(String name, NSName nsName) {
        tempInlineSchemas.put(name, nsName);
    }

    public static class OpenAPIDataBuilder extends RestData.RestDataBuilder {

        private OpenAPI openAPI;
        private String untitledKey;
        private String openAPIContent;
        private Map<String, Collection<HTTPMethod>> selectedOperations;
        private OperationDelta operationsDelta;
        /**
         * The instance is created once per builder, so repeated build calls return the same
         * object.
         */
        private RestData data = new OpenAPIData();
        
        public OpenAPIDataBuilder(Namespace ns) {
            super(ns);
        }

        @Override
        public OpenAPIData build() {
            // The data object is handed to the parent builder before its build, so the inherited
            // fields land on this OpenAPIData instance before the OpenAPI-specific ones are copied
            // in.
            super.setData(data);
            super.build();
            ((OpenAPIData)data).openAPI = openAPI;
            ((OpenAPIData)data).untitledKey = untitledKey;
            ((OpenAPIData)data).openAPIContent = openAPIContent;
            ((OpenAPIData)data).selectedOperations = selectedOperations;
            ((OpenAPIData)data).operationsDelta = operationsDelta;
            return (OpenAPIData)data;
        }

        public OpenAPIDataBuilder setOpenAPI(OpenAPI openAPI) {
            this.openAPI = openAPI;
            return this;
        }

        public OpenAPIDataBuilder setUntitledKey(String untitledKey) {
            this.untitledKey = untitledKey;
            return this;
        }

        public OpenAPIDataBuilder setOpenAPIContent(String openAPIContent) {
            this.openAPIContent = openAPIContent;
            return this;
        }

        public OpenAPIDataBuilder setSelectedOperations(Map<String, Collection<HTTPMethod>> selectedOperations) {
            this.selectedOperations = selectedOperations;
            return this;
        }

        /**
         * Stores the delta whose updated and removed operations drive updateSelectedOprSelf,
         * updateComponents and updatePaths.
         */
        public OpenAPIDataBuilder setUpdatedOperations(OperationDelta operationsDelta) {
            this.operationsDelta = operationsDelta;
            return this;
        }
    }

}
