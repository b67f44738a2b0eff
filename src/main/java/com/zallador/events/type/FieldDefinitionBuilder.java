package com.zallador.events.type;

/** Builds field definitions; reset() starts the next one. */
public interface FieldDefinitionBuilder {

    FieldDefinitionBuilder setName(String name);

    FieldDefinitionBuilder setType(TypeDescriptor type);

    FieldDefinition build();

    void reset();
}
