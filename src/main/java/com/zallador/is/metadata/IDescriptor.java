/*
 * Contract for objects that give a descriptor type label and build the descriptor text for a named
 * namespace node.
 */
package com.zallador.is.metadata;

public interface IDescriptor {
    String getDescriptorType();
    String getDescriptorString() throws Exception;
    String DESCRIPTOR_NAME_MISSING = "Illegal argument : descriptor name is a required field.";
}
