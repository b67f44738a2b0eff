// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

import com.zallador.events.type.info.EventTypeInfoBuilder;

/**
 * The type factory service of the Digital Event Services bundle, found in the OSGi service
 * registry: gives the builders of event types.
 */
public interface TypeFactory {

    EventTypeBuilder getEventTypeBuilder();

    FieldDefinitionBuilder getFieldDefinitionBuilder();

    TypeDescriptorFactory getTypeDescriptorFactory();

    EventTypeInfoBuilder getEventTypeInfoBuilder();
}
