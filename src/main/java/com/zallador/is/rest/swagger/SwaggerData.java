/*
 * Extends the shared RestData, which the builders read and update, with the parsed Swagger model.
 * A nested builder fills the common fields and then attaches the model.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.lang.ns.Namespace;

import io.swagger.models.Swagger;

/**
 * 
 * All the data is stored in this data store which will be used and updated by
 * different builders.
 *
 */


public class SwaggerData extends RestData {
    private Swagger swagger;

    public Swagger getSwagger() {
        return swagger;
    }

    public void setSwagger(Swagger swagger) {
        this.swagger = swagger;
    }

    public static class SwaggerDataBuilder extends RestDataBuilder {

        private Swagger swagger;

        private SwaggerData data;

        public SwaggerDataBuilder(Namespace ns) {
            super(ns);
            data = new SwaggerData();
        }

        @Override
        public SwaggerData build() {
            // The instance is handed to the parent builder first, so super.build fills the
            // inherited fields on this same object; the Swagger model is attached afterwards.
            super.setData(data);
            super.build();
            data.swagger = swagger;
            return data;
        }

        /**
         * Replaces the instance that build fills, so it must be called before build.
         */
        public void setData(SwaggerData data) {
            this.data = data;
        }

        public SwaggerDataBuilder setSwagger(Swagger swagger) {
            this.swagger = swagger;
            return this;
        }
    }
}
