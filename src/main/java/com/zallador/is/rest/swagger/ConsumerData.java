/*
 * Holds the consumer-only inputs on top of the shared SwaggerData: the chosen operations and the
 * raw Swagger text. ConsumerDataBuilder hands its one instance to the parent builder through
 * setData before calling the parent build, then returns that same instance.
 */
package com.zallador.is.rest.swagger;

import com.wm.lang.ns.Namespace;
import com.wm.net.HTTPMethod;

import java.util.Collection;
import java.util.Map;

public class ConsumerData extends SwaggerData {
    
/**
 * Keys are Swagger path strings and values are the HTTP methods chosen for each path; null or
 * empty means no selection, which the doctype and RAD builders treat as every operation.
 */
private Map<String, Collection<HTTPMethod>>  selectedOperations ;
    
    private String swaggerContent;
    
    public Map<String, Collection<HTTPMethod>> getSelectedOperations() {
        return selectedOperations;
    }

    public void setSelectedOperations(Map<String, Collection<HTTPMethod>> selectedOperations) {
        this.selectedOperations = selectedOperations;
    }
    
    public String getSwaggerContent() {
        return swaggerContent;
    }

    public void setSwaggerContent(String swaggerContent) {
        this.swaggerContent = swaggerContent;
    }
    
    public static class ConsumerDataBuilder  extends SwaggerDataBuilder {

        ConsumerData data = new ConsumerData();
        public ConsumerDataBuilder(Namespace ns) {
            super(ns);
        }

        @Override
        public ConsumerData build() {
            super.setData(data);
            super.build();
            return data;
        }
        
    }

}
