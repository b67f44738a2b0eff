package com.zallador.is.rest;

import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;

import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.EmailProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

/**
 * Makes the Swagger 2 property of a REST parameter type and the Swagger 2 parameter of a parameter
 * source. The string formats stay StringProperty (or a subclass) so that length and pattern
 * constraints apply to them.
 */
public class SwaggerElementsFactory {

    private SwaggerElementsFactory() {
    }

    /** The property of the type, or null when there is none (a null type). */
    public static Property creatProperty(RESTParamType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case STRING:
                return new StringProperty();
            case DATE:
                return new DateProperty();
            case DATE_TIME:
                return new DateTimeProperty();
            case URI:
                return new StringProperty(StringProperty.Format.URI);
            case URL:
                return new StringProperty(StringProperty.Format.URL);
            case EMAIL:
                return new EmailProperty();
            case PASSWORD:
                return new StringProperty(type.getFormat());
            case INTEGER:
            case INT:
                return new IntegerProperty();
            case LONG:
                return new LongProperty();
            case DECIMAL:
                return new DecimalProperty();
            case FLOAT:
                return new FloatProperty();
            case DOUBLE:
                return new DoubleProperty();
            case BOOLEAN:
                return new BooleanProperty();
            case OBJECT:
                return new ObjectProperty();
            case REFERENCE:
                return new RefProperty();
            default:
                return null;
        }
    }

    /** The parameter of the source; a parameter without a source is sent in the body. */
    public static Parameter createParameter(RESTParamSourceType source) {
        if (source == null) {
            return new BodyParameter();
        }
        switch (source) {
            case QUERY:
                return new QueryParameter();
            case HEADER:
                return new HeaderParameter();
            case PATH:
                return new PathParameter();
            case FORM:
                return new FormParameter();
            default:
                return new BodyParameter();
        }
    }
}
