package com.wm.lang.ns.openapi.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema made of other schemas: all of them, one of them, any of them, or not the one.
 */
public class ComposedSchema extends Schema {


    public enum CompositionType {
        ALL_OF, ONE_OF, ANY_OF, NOT
    }

    private CompositionType compositionType;
    private final List<Schema> schemas = new ArrayList<>();

    public CompositionType getCompositionType() {
        return compositionType;
    }

    public void setCompositionType(CompositionType compositionType) {
        this.compositionType = compositionType;
    }

    /** The schemas it is composed of. */
    public List<Schema> getSchemas() {
        return schemas;
    }

    public void addSchema(Schema schema) {
        schemas.add(schema);
    }
}
