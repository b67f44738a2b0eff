package com.zallador.events.type;

/** An array type: the type of its elements. */
public interface ArrayDescriptor extends TypeDescriptor {

    TypeDescriptor getElementType();
}
