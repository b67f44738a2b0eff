// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.annotation;

/** Builds an annotation of one annotation type. */
public interface AnnotationBuilder {

    AnnotationBuilder setValue(String name, Object value);

    Annotation build();
}
