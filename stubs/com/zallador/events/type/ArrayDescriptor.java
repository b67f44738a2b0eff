// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** An array type: the type of its elements. */
public interface ArrayDescriptor extends TypeDescriptor {

    TypeDescriptor getElementType();
}
