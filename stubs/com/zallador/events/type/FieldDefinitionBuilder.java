// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** Builds field definitions; reset() starts the next one. */
public interface FieldDefinitionBuilder {

    FieldDefinitionBuilder setName(String name);

    FieldDefinitionBuilder setType(TypeDescriptor type);

    FieldDefinition build();

    void reset();
}
